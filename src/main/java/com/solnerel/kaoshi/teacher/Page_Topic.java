/*
 * Shows a pager of exam questions read from the local SQLite question bank, with answer display,
 * favourites, night mode, font size, a linked-stem panel and a free-use limit. onCreate reads the
 * intent extras and picks the question table and the free limit. It then starts a background
 * thread that runs one of many queries chosen by mode, turns each row into a Question, and fills
 * topics. The thread hands control back through the handler with MSG_TOPIC_READY, which builds the
 * pager at the start page, or with MSG_NO_TOPICS, which shows an exit dialog. After that, page
 * changes drive showTopic and the saved position. The loader thread, the handler and the click
 * listeners share topics, topicCount and startPage, and the exit popup ends this by closing the
 * database and setting topics to null.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.DataHelper;
import com.solnerel.data.JNIUtils;
import com.solnerel.data.Question;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import analytics.StatsTracker;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Portrait-only question screen. Every button listener except back and scale returns early until
 * the loader has filled topics and initPager has created pagerAdapter.
 */
@SuppressLint({ "InflateParams" })
public class Page_Topic extends FragmentActivity {

    // Pager and adapter
    private ViewPager viewPager = null;
    // Created only in initPager, so it stays null until the loader finishes; the button guards
    // test it for that reason.
    TopicPagerAdapter pagerAdapter;
    // Filled by the loader thread, published to the application object, and set to null by the
    // exit popup; the loader and the handler both check for null to detect that the user has left.
    List<Question> topics;
    // Opened in onCreate; the exit popup and the no-topics dialog close it and set it to null.
    private SQLiteDatabase database = null;
    // UI references
    private LinearLayout progressLayout;
    private AnimationDrawable loadingAnimation;
    ImageButton scaleButton;
    TextView pageCounter;
    RelativeLayout itemPanel;
    // Starts as the "page" extra. The loader replaces it with the saved position for resumable
    // modes and resets it to 0 when it lies past the last question.
    int startPage;

    // Extra parameters from intent
    Bundle extras;
    // Chooses the loader query. It is compared directly and also as mode % 100, so, for example,
    // 112 is not one of the direct values -1, 7, 9 or 30 and is loaded as the paged mode 12.
    int mode;
    // Its meaning depends on mode: a chapter id (2, 5), a father id (8), a parent class (3), a row
    // limit (6), or, as chapterId % 100, a page number (12 to 21).
    int chapterId;
    String title;
    String searchKey;

    // State
    private int topicCount = 0;
    // Index of the page shown, kept in step by TopicPageChangeListener and used by the answer,
    // favourite and grid actions.
    int currentIndex = 0;
    int retryLimit = 3;
    // Read when each page fragment is created, so changing it only takes effect after
    // notifyDataSetChanged rebuilds the pages; mode 9 sets it true during loading.
    boolean showingAnswer = false;
    // Question table for single-table modes, chosen from the fatherclass extra; it also prefixes
    // the per-table payflag preference key.
    String tableName = "exam";

    private WebView questionView = null;

    // Handler message codes
    final int MSG_TOPIC_READY = 262;
    final int MSG_NO_TOPICS = 263;
    final int MSG_RELOAD_WEB = 264;
    Handler handler;

    DataHelper dataHelper = new DataHelper();
    // Suffix for the "pagenow_" and "donenum_" preference keys, so each list remembers its own
    // position and done count.
    private String saveTag = "";
    // Number of answered questions in the table after which unpaid users get the pay popup: 150,
    // 50 or 80 depending on the table.
    public int pageLimit = 10;
    // HTML of the stem now shown; kept so applyNightMode can render it again with the other
    // background. An empty value means no stem has been loaded.
    private String currentHtml = "";
    // Link id of the stem now in the web view; showTopic queries and reloads only when this
    // changes, so consecutive questions with the same stem do not flicker.
    private int lastLinkId = -1;

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @SuppressLint({ "HandlerLeak", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_topic3);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before questionView is looked up, so here it only recolours views; the stem render
        // is skipped because questionView is still null and currentHtml is empty.
        applyNightMode(AppConfig.nightMode);

        // Load preferences
        if(PayConfig.priceInfo.equals(PayConfig.defaultPriceInfo)){
            SharedPreferences shared = getSharedPreferences("myflag", 0);
            AppConfig.kemuId = shared.getInt("OursKemuID", AppConfig.kemuId);
            PayConfig.priceInfo = shared.getString("priceinfo", PayConfig.priceInfo);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Sides are stored as shortest and longest so they do not depend on orientation: a
            // 1920x1080 report gives screenWidth 1080 and longSide 1920.
            AppConfig.screenWidth = Math.min(dm.heightPixels, dm.widthPixels);
            AppConfig.longSide = Math.max(dm.heightPixels, dm.widthPixels);
            AppConfig.density = dm.density;
        }

        // Open database
        database = AppConfig.openDatabase(this);
        // Without a database nothing can be queried, so the screen toasts and finishes; the return
        // keeps the rest of onCreate from running.
        if (database == null) {
            Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Init UI components
        itemPanel = (RelativeLayout) findViewById(R.id.item);
        questionView = (WebView) findViewById(R.id.topquestion);
        questionView.getSettings().setDefaultTextEncodingName("utf-8");
        // Text autosizing is used on KitKat and later; older releases fall back to the normal
        // layout algorithm.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            questionView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            questionView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        }
        progressLayout = (LinearLayout) findViewById(R.id.progress);
        View loadingView = findViewById(R.id.pb);
        // The loading animation runs until the handler gets MSG_TOPIC_READY or MSG_NO_TOPICS.
        loadingView.setVisibility(View.VISIBLE);
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();
        loadingAnimation.start();
        pageCounter = (TextView) findViewById(R.id.pages);

        // Get intent extras
        extras = this.getIntent().getExtras();
        // Defaults apply when a key is missing: mode 1, chapter 0, father 0, page 0.
        mode = extras.getInt("mode", 1);
        chapterId = extras.getInt("chapterid", 0);
        int fatherId = extras.getInt("fatherclass", 0);
        title = extras.getString("name");
        searchKey = extras.getString("key");
        startPage = extras.getInt("page", 0);
        saveTag = extras.getString("savetag");

        // Set title
        TextView fenlei = (TextView) findViewById(R.id.fenlei_name);
        fenlei.setText(title);

        // Determine table name and page limit based on father ID
        if (fatherId == 1) {
            tableName = "exam";
            this.pageLimit = 150;
        } else if (fatherId == 2) {
            tableName = "zhenti";
            this.pageLimit = 50;
        } else {
            tableName = "zhentimoni";
            this.pageLimit = 80;
        }

        // Check pay status
        checkPayExpiry();
        SharedPreferences sharedPrefer = this.getPreferences(0);
        // Restores the answered count saved the last time the limit was hit, from this activity's
        // own preferences under, for example, "exampayflag".
        answeredCount = sharedPrefer.getInt(tableName + "payflag", 0);

        topics = new ArrayList<Question>();

        // Handler for UI updates
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by scheduleAnswerCheck. It either moves to the next question or, for
                    // unpaid users over the limit, shows the pay popup and stays on the current
                    // question.
                    case 1:
                        // Unpaid users may only answer up to pageLimit questions in this table
                        boolean isPayed = getSharedPreferences("myflag", Activity.MODE_PRIVATE).getBoolean("payapp", false);
                        // The limit applies only when payMode % 10 is not 0 and "payapp" is false:
                        // payMode 21 gives 1, so the limit is on; payMode 30 gives 0, so it is
                        // off.
                        if (AppConfig.payMode % 10 != 0 && !isPayed) {
                            Cursor c = null;
                            int numll = 0;
                            try {
                                // Counts the rows in the current table whose myanswer is not -1,
                                // across all banks. A failing query counts as 0 answered, which
                                // lets the user continue.
                                c = database.rawQuery("select id from " + tableName + " where myanswer<>-1", null);
                                numll = c.getCount();
                            } catch (Exception e) {
                                numll = 0;
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                            // With pageLimit 50 and 50 answered rows, the popup is shown instead
                            // of advancing. The count is also saved so the answer button enforces
                            // the limit on later visits.
                            if (numll >= pageLimit) {
                                showPayPopup(
                                        Page_Topic.this,
                                        findViewById(R.id.topbanner),
                                        "本栏您已经做超过" + pageLimit + "道题，继续做题查看答案解析需要开通VIP权限.<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"
                                                + PayConfig.vipHint + "</font>");
                                answeredCount = numll;
                                SharedPreferences mySharePre = getPreferences(0);
                                SharedPreferences.Editor editor = mySharePre.edit();
                                editor.putInt(tableName + "payflag", answeredCount);
                                editor.commit();
                            } else {
                                nextTopic();
                            }
                        } else {
                            nextTopic();
                        }
                        break;
                    // arg1 carries the start page chosen by the loader.
                    case MSG_TOPIC_READY:
                        loadingAnimation.stop();
                        progressLayout.setVisibility(View.GONE);
                        int topicIndex = msg.arg1;
                        // An index outside the list, or a list the exit handler dropped, leaves the
                        // loader hidden and builds no pager.
                        if (topicIndex >= 0 && topicIndex < topicCount && topics != null) {
                            initPager(topicIndex);
                        }
                        break;
                    // An empty result leaves nothing to show, so the only action is an exit dialog
                    // that finishes the screen and closes the database.
                    case MSG_NO_TOPICS:
                        loadingAnimation.stop();
                        progressLayout.setVisibility(View.GONE);
                        new AlertDialog.Builder(Page_Topic.this).setTitle("提示")
                                .setMessage("本版块没有题目！")
                                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        if (database != null) {
                                            database.close();
                                            database = null;
                                        }
                                    }
                                }).create().show();
                        break;
                    // Posted 200 ms after each loadData by scheduleReload, so the stem web view
                    // loads the same HTML a second time.
                    case MSG_RELOAD_WEB:
                        questionView.reload();
                        break;
                }
            }
        };
        // Questions are loaded off the UI thread. topicCount stays 0 until loading ends, so the
        // adapter treats the list as empty until then; the buttons wait for the pager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Modes -1, 7, 9 and 30 collect questions from all three tables. Every other mode
                // reads one table, chosen by mode % 100.
                if (mode == -1 || mode == 7 || mode == 9 || mode == 30) {
                    if (mode == 9) {
                        // Questions listed by quesid, looked up in every table
                        String[] tableArray = new String[]{"exam", "zhenti", "zhentimoni"};
                        // searchKey is a comma-separated list of quesids. Parts that do not parse
                        // as a long are skipped, so "12, x,7" becomes "12,7" and only numbers
                        // reach the SQL.
                        String[] quesIDSet = searchKey.split(",");
                        String quesIdList = "";
                        for (int i = 0; i < quesIDSet.length; i++) {
                            long quesIdValue;
                            try {
                                quesIdValue = Long.parseLong(quesIDSet[i].trim());
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            if (quesIdList.length() == 0) {
                                quesIdList += quesIdValue;
                            } else {
                                quesIdList += "," + quesIdValue;
                            }
                        }
                        // Questions loaded by id open with answers already shown.
                        showingAnswer = true;
                        Cursor cursor = null;
                        // Shared across the three tables so numbering continues: two hits in exam
                        // and one in zhenti get indexes 1, 2 and 3.
                        int occurrence = 0;
                        for (int tableIndex = 0; tableIndex < tableArray.length; tableIndex++) {
                            try {
                                cursor = database.rawQuery("select * from "
                                        + tableArray[tableIndex] + " where quesid in(" + quesIdList + ")  order by id asc", null);
                                if (cursor.moveToFirst()) {
                                    do {
                                        occurrence++;
                                        Question question = new Question();
                                        question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                        question.setIndex(occurrence);
                                        question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                                        question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
                                        question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion")));
                                        question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                                        question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
                                        question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
                                        question.setExplanation(cursor.getString(cursor.getColumnIndex("explan")));
                                        question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
                                        String optionA = cursor.getString(cursor.getColumnIndex("qa")) == null ? "" : cursor.getString(cursor.getColumnIndex("qa"));
                                        String optionB = cursor.getString(cursor.getColumnIndex("qb")) == null ? "" : cursor.getString(cursor.getColumnIndex("qb"));
                                        String optionC = cursor.getString(cursor.getColumnIndex("qc")) == null ? "" : cursor.getString(cursor.getColumnIndex("qc"));
                                        String optionD = cursor.getString(cursor.getColumnIndex("qd")) == null ? "" : cursor.getString(cursor.getColumnIndex("qd"));
                                        String optionE = cursor.getString(cursor.getColumnIndex("qe")) == null ? "" : cursor.getString(cursor.getColumnIndex("qe"));
                                        // Opening and closing p tags, with any attributes, become
                                        // <br>, so "<p>A</p>" turns into "<br>A<br>" and options
                                        // render inline.
                                        String para = "</?p[^>]*>";
                                        Pattern p = Pattern.compile(para);
                                        Matcher m = p.matcher(optionA);
                                        String cleanA = m.replaceAll("<br>");
                                        m = p.matcher(optionB);
                                        String cleanB = m.replaceAll("<br>");
                                        m = p.matcher(optionC);
                                        String cleanC = m.replaceAll("<br>");
                                        m = p.matcher(optionD);
                                        String cleanD = m.replaceAll("<br>");
                                        m = p.matcher(optionE);
                                        String cleanE = m.replaceAll("<br>");
                                        question.setOptionA(cleanA);
                                        question.setOptionB(cleanB);
                                        question.setOptionC(cleanC);
                                        question.setOptionD(cleanD);
                                        question.setOptionE(cleanE);
                                        question.setMyAnswer(cursor.getInt(cursor.getColumnIndex("myanswer")));
                                        question.setFav(cursor.getInt(cursor.getColumnIndex("fav")));
                                        question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));
                                        question.status = 0;
                                        question.selected = false;
                                        question.tableName = tableArray[tableIndex];
                                        // A row whose answer value is above 10 while its mode is
                                        // below 3 is shown as mode 3 with the multiple-choice
                                        // label; the database row is not changed.
                                        if (cursor.getInt(cursor.getColumnIndex("answer")) > 10 && cursor.getInt(cursor.getColumnIndex("mode")) < 3) {
                                            question.setMode(3);
                                            question.setModeName("多项选择题");
                                        }
                                        topics.add(question);
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception e) {
                            } finally {
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        }
                    } else {
                        // Wrong answers, favourites or marked questions from every table, without duplicates
                        String[] tableArray = new String[]{"exam", "zhenti", "zhentimoni"};
                        // The default matches the -1 case. Java's % keeps the sign of the
                        // dividend, so -1 % 100 is -1 and that branch is taken.
                        String whereClause = "answer<>myanswer AND  myanswer<>-1";
                        if (mode % 100 == -1) {
                            whereClause = "answer<>myanswer AND myanswer<>-1";
                        } else if (mode % 100 == 7) {
                            whereClause = "fav=1";
                        } else if (mode % 100 == 30) {
                            whereClause = "exe=99";
                        }
                        // Holds the ids already taken. A question found in more than one table is
                        // kept only from the first table in the order exam, zhenti, zhentimoni.
                        List<String> dupList = new ArrayList<String>();
                        int occurrence = 0;
                        Cursor cursor = null;
                        for (int tableIndex = 0; tableIndex < tableArray.length; tableIndex++) {
                            try {
                                // Unlike mode 9, these lists are limited to the current
                                // AppConfig.kemuId.
                                cursor = database.rawQuery("select * from " + tableArray[tableIndex] + " where " + whereClause + " AND bankid=" + AppConfig.kemuId + " order by id asc", null);
                                if (cursor.moveToFirst()) {
                                        boolean hasMoreTopics = true;
                                        do {
                                        occurrence++;
                                        Question question = new Question();
                                        question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                        question.setIndex(occurrence);
                                        question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                                        question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
                                        question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion")));
                                        question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                                        question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
                                        question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
                                        question.setExplanation(cursor.getString(cursor.getColumnIndex("explan")));
                                        question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
                                        String optionA = cursor.getString(cursor.getColumnIndex("qa")) == null ? "" : cursor.getString(cursor.getColumnIndex("qa"));
                                        String optionB = cursor.getString(cursor.getColumnIndex("qb")) == null ? "" : cursor.getString(cursor.getColumnIndex("qb"));
                                        String optionC = cursor.getString(cursor.getColumnIndex("qc")) == null ? "" : cursor.getString(cursor.getColumnIndex("qc"));
                                        String optionD = cursor.getString(cursor.getColumnIndex("qd")) == null ? "" : cursor.getString(cursor.getColumnIndex("qd"));
                                        String optionE = cursor.getString(cursor.getColumnIndex("qe")) == null ? "" : cursor.getString(cursor.getColumnIndex("qe"));
                                        String para = "</?p[^>]*>";
                                        Pattern p = Pattern.compile(para);
                                        Matcher m = p.matcher(optionA);
                                        String cleanA = m.replaceAll("<br>");
                                        m = p.matcher(optionB);
                                        String cleanB = m.replaceAll("<br>");
                                        m = p.matcher(optionC);
                                        String cleanC = m.replaceAll("<br>");
                                        m = p.matcher(optionD);
                                        String cleanD = m.replaceAll("<br>");
                                        m = p.matcher(optionE);
                                        String cleanE = m.replaceAll("<br>");
                                        question.setOptionA(cleanA);
                                        question.setOptionB(cleanB);
                                        question.setOptionC(cleanC);
                                        question.setOptionD(cleanD);
                                        question.setOptionE(cleanE);
                                        question.setMyAnswer(cursor.getInt(cursor.getColumnIndex("myanswer")));
                                        question.setFav(cursor.getInt(cursor.getColumnIndex("fav")));
                                        question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));
                                        question.status = 0;
                                        question.selected = false;
                                        question.tableName = tableArray[tableIndex];
                                        if (cursor.getInt(cursor.getColumnIndex("answer")) > 10 && cursor.getInt(cursor.getColumnIndex("mode")) < 3) {
                                            question.setMode(3);
                                            question.setModeName("多项选择题");
                                        }
                                        // occurrence has already been incremented, so a skipped
                                        // duplicate leaves a gap: if the second row repeats, the
                                        // kept rows get indexes 1 and 3.
                                        boolean isDuplicate = false;
                                        if (dupList.contains("" + question.getQuestionId())) {
                                            isDuplicate = true;
                                        } else {
                                            dupList.add("" + question.getQuestionId());
                                        }
                                        if (!isDuplicate) {
                                            topics.add(question);
                                        }
                                        hasMoreTopics = cursor.moveToNext();
                                    } while (hasMoreTopics);
                                }
                            } catch (Exception e) {
                            } finally {
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Cursor cursor = null;
                    // Restricts the query to the chapters of the current bank (or of the chosen chapter group)
                    String otherConditions = "1=1";
                    // Only paged modes (above 10) and random mode 3 need this class filter. The
                    // other modes keep "1=1", which matches every row.
                    if (mode % 100 > 10 || mode % 100 == 3) {
                        Cursor c = null;
                        try {
                            // When kemuId is at least 7, mode 3 filters by the sub-chapters of the
                            // chosen chapterId. Every other case filters by the sub-classes of the
                            // current bank.
                            if (AppConfig.kemuId >= 7 && mode % 100 == 3) {
                                c = database.rawQuery("select * from class where fatherclassid ="
                                        + chapterId + " order by ID asc", null);
                                if (c.moveToFirst()) {
                                    // The list starts with -1 so it is never empty: classids 4 and
                                    // 5 give " zhangjie in(-1,4,5) ". With no rows,
                                    // otherConditions stays "1=1".
                                    otherConditions = " zhangjie in(-1";
                                    do {
                                        otherConditions += "," + c.getInt(c.getColumnIndex("classid"));
                                    } while (c.moveToNext());
                                    otherConditions += ") ";
                                }
                            } else {
                                c = database.rawQuery("select * from class where fatherclassid ="
                                        + AppConfig.kemuId + " order by ID asc", null);
                                if (c.moveToFirst()) {
                                    // Same pattern against fatherid, using the classes whose
                                    // father is the current bank.
                                    otherConditions = " fatherid in(-1";
                                    do {
                                        otherConditions += "," + c.getInt(c.getColumnIndex("classid"));
                                    } while (c.moveToNext());
                                    otherConditions += ") ";
                                }
                            }
                        } catch (Exception e7) {
                        } finally {
                            if (c != null) {
                                try {
                                    c.close();
                                } catch (Exception e6) {
                                }
                            }
                        }
                    }
                    int occurrence = 0;
                    try {
                        // Exactly one branch runs, chosen by mode % 100. Modes 2 and 5 read one
                        // chapter, 8 reads one father class, 3 draws a sample, 6 searches, and 12
                        // to 21 read one page.
                        if (mode % 100 == 2) {
                            cursor = database.rawQuery("select * from " + tableName + " where zhangjie="
                                    + chapterId + " order by quesid asc", null);
                        } else if (mode % 100 == 8) {
                            cursor = database.rawQuery("select * from " + tableName + " where fatherid="
                                    + chapterId + " order by zhangjie,quesid asc", null);
                        } else if (mode % 100 == 3) {
                            // Random practice: up to 30 rows in random order from the filtered
                            // classes, so each visit gives a different set.
                            cursor = database.rawQuery("select * from " + tableName + " where " + otherConditions
                                    + "  order BY RANDOM() limit 30", null);
                        } else if (mode % 100 == 5) {
                            cursor = database.rawQuery("select * from " + tableName + " where zhangjie="
                                    + chapterId + " order by id asc", null);
                        } else if (mode % 100 == 6) {
                            // The search text goes in as a bound parameter inside % wildcards, and
                            // chapterId is reused here as the row limit.
                            cursor = database.rawQuery("select * from " + tableName + " where explan like ?"
                                    + " order by id asc limit " + chapterId, new String[]{"%" + searchKey + "%"});
                        } else if (mode % 100 == -1) {
                            // These two read only the exam table, unlike the all-table branch
                            // above that handles -1 and 7 exactly.
                            cursor = database.rawQuery(
                                    "select * from exam where answer<>myanswer AND  myanswer<>-1 order by zhangjie asc",
                                    null);
                        } else if (mode % 100 == 7) {
                            cursor = database.rawQuery(
                                    "select * from exam where fav=1  order by id asc", null);
                        } else if (mode % 100 == 12) {
                            // The page number is chapterId % 100: with pageSize 50 and chapterId
                            // 203, page 3 skips 150 rows and returns rows 151 to 200.
                            cursor = database.rawQuery("select * from exam where " + otherConditions
                                    + "  order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 13) {
                            // Modes 13, 14, 18, 19 and 20 restrict the same paged query to
                            // question mode 1, 2, 3, 4 and 5 in turn; mode 21 instead keeps rows
                            // that have a linked stem.
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where mode=1 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 14) {
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where mode=2 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 18) {
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where mode=3 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 19) {
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where mode=4 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 20) {
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where mode=5 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        } else if (mode % 100 == 21) {
                            cursor = database.rawQuery("select * from " + tableName
                                    + " where linkid<>-1 and" + otherConditions
                                    + " order by zhangjie,quesid asc limit " + AppConfig.pageSize
                                    + " offset " + (AppConfig.pageSize * (chapterId % 100)), null);
                        }
                        // If no branch matched, cursor is still null. The exception this raises is
                        // caught below, topics stays empty, and the screen ends at the no-topics
                        // dialog.
                        if (cursor.moveToFirst()) {
                            do {
                                occurrence++;
                                Question question = new Question();
                                question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                // Paged modes number from the page start, so the first row on page
                                // 3 with pageSize 50 gets index 151; other modes start at 1.
                                if (mode % 100 > 10) {
                                    question.setIndex(AppConfig.pageSize * (chapterId % 100) + occurrence);
                                } else {
                                    question.setIndex(occurrence);
                                }
                                question.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
                                question.setModeName(cursor.getString(cursor.getColumnIndex("modename")));
                                question.setTopQuestion(cursor.getString(cursor.getColumnIndex("topquestion")));
                                question.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                                question.setAnswer(cursor.getInt(cursor.getColumnIndex("answer")));
                                question.setChapter(cursor.getInt(cursor.getColumnIndex("zhangjie")));
                                question.setExplanation(cursor.getString(cursor.getColumnIndex("explan")));
                                question.setQuesId(cursor.getInt(cursor.getColumnIndex("quesid")));
                                String optionA = cursor.getString(cursor.getColumnIndex("qa")) == null ? "" : cursor.getString(cursor.getColumnIndex("qa"));
                                String optionB = cursor.getString(cursor.getColumnIndex("qb")) == null ? "" : cursor.getString(cursor.getColumnIndex("qb"));
                                String optionC = cursor.getString(cursor.getColumnIndex("qc")) == null ? "" : cursor.getString(cursor.getColumnIndex("qc"));
                                String optionD = cursor.getString(cursor.getColumnIndex("qd")) == null ? "" : cursor.getString(cursor.getColumnIndex("qd"));
                                String optionE = cursor.getString(cursor.getColumnIndex("qe")) == null ? "" : cursor.getString(cursor.getColumnIndex("qe"));
                                String para = "</?p[^>]*>";
                                Pattern p = Pattern.compile(para);
                                Matcher m = p.matcher(optionA);
                                String cleanA = m.replaceAll("<br>");
                                m = p.matcher(optionB);
                                String cleanB = m.replaceAll("<br>");
                                m = p.matcher(optionC);
                                String cleanC = m.replaceAll("<br>");
                                m = p.matcher(optionD);
                                String cleanD = m.replaceAll("<br>");
                                m = p.matcher(optionE);
                                String cleanE = m.replaceAll("<br>");
                                question.setOptionA(cleanA);
                                question.setOptionB(cleanB);
                                question.setOptionC(cleanC);
                                question.setOptionD(cleanD);
                                question.setOptionE(cleanE);
                                question.setMyAnswer(cursor.getInt(cursor.getColumnIndex("myanswer")));
                                question.setFav(cursor.getInt(cursor.getColumnIndex("fav")));
                                question.setLinkId(cursor.getInt(cursor.getColumnIndex("linkid")));
                                question.status = 0;
                                question.selected = false;
                                // All rows here come from the single table chosen in onCreate,
                                // which is also where favourites for them are written.
                                question.tableName = tableName;
                                if (cursor.getInt(cursor.getColumnIndex("answer")) > 10 && cursor.getInt(cursor.getColumnIndex("mode")) < 3) {
                                    question.setMode(3);
                                    question.setModeName("多项选择题");
                                }
                                topics.add(question);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e2) {
                            }
                        }
                    }
                }
                // The user left before loading ended: the exit handler has dropped the list.
                if (topics == null) {
                    // The list is not published and no message is sent, so nothing runs against
                    // the closed screen.
                    return;
                }
                ((MainApplication) getApplication()).setQuestionList(topics);
                // Set only after the list is complete, so the adapter's count never covers a
                // partly filled list.
                topicCount = topics.size();
                if (topicCount <= 0) {
                    Message message = new Message();
                    message.what = MSG_NO_TOPICS;
                    // The 50 ms delay posts the result to the UI thread through the same handler
                    // as the success path.
                    handler.sendMessageDelayed(message, 50);
                    return;
                }
                // Chapter and paged lists resume at the page saved under saveTag. Search,
                // wrong-answer, favourite, id, random and marked lists keep the "page" extra
                // instead.
                if (mode != 6 && mode != -1 && mode != 7 && mode != 9 && mode != 3 && mode != 30) {
                    SharedPreferences shared = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
                    startPage = shared.getInt("pagenow_" + saveTag, 0);
                }
                // A saved page beyond the end starts over: saved 40 with 30 questions becomes 0.
                if (startPage > (topicCount - 1)) {
                    startPage = 0;
                }
                Message message = new Message();
                message.what = MSG_TOPIC_READY;
                message.arg1 = startPage;
                handler.sendMessageDelayed(message, 50);
            }
        }).start();
        // The listeners below are attached at once, before loading ends; the guards inside them
        // cover the time before the pager exists.
        LinearLayout btnPrevious = (LinearLayout) findViewById(R.id.btn_pre);
        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_next);
        LinearLayout btnAnswer = (LinearLayout) findViewById(R.id.btn_answer);
        LinearLayout btnFavorite = (LinearLayout) findViewById(R.id.btn_fav);
        LinearLayout btnPages = (LinearLayout) findViewById(R.id.btn_pages);

        btnPrevious.setClickable(true);
        btnNext.setClickable(true);
        btnAnswer.setClickable(true);
        btnFavorite.setClickable(true);
        btnPages.setClickable(true);

        btnPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previousTopic();
            }
        });
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTopic();
            }
        });
        btnAnswer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to toggle before the pager exists or after the exit popup has dropped
                // the list.
                if (topics == null || pagerAdapter == null) {
                    return;
                }
                boolean isPayed = getSharedPreferences("myflag", Activity.MODE_PRIVATE).getBoolean("payapp", false);
                // Unpaid users with payMode % 10 equal to 1 hit the paywall when answeredCount is
                // above pageLimit or when the current question's type is 5; everyone else can
                // toggle answers.
                if (((answeredCount > pageLimit || topics.get(currentIndex).getType() == 5) && AppConfig.payMode % 10 == 1) && !isPayed) {
                    showPayPopup(
                            Page_Topic.this,
                            findViewById(R.id.topbanner),
                            "查看答案解析需要开通VIP权限.<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"
                                    + PayConfig.vipHint + "</font>");
                } else {
                    // Flips the flag and the icon. notifyDataSetChanged then makes every page
                    // fragment be rebuilt with the new flag, because getItemPosition returns
                    // POSITION_NONE.
                    if (showingAnswer) {
                        showingAnswer = false;
                        ImageView iv = (ImageView) findViewById(R.id.imageview_answer);
                        iv.setImageResource(R.drawable.tab_icon1);
                    } else {
                        showingAnswer = true;
                        ImageView iv = (ImageView) findViewById(R.id.imageview_answer);
                        iv.setImageResource(R.drawable.tab_icon1_p);
                    }
                    // JNIUtils.a is called with this activity on each toggle that passes the pay
                    // check.
                    JNIUtils.a(Page_Topic.this);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
        btnFavorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topics == null || pagerAdapter == null) {
                    return;
                }
                // Updates the row by id in the question's own table, which matters for lists
                // merged from several tables, and then updates the in-memory copy and the icon to
                // match.
                if (topics.get(currentIndex).getFav() == 0) {
                    updateFavorite(topics.get(currentIndex).tableName, 1, topics.get(currentIndex).getId());
                    topics.get(currentIndex).setFav(1);
                    ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
                    iv.setImageResource(R.drawable.tab_icon0_p);
                    showToast("已经加入收藏！");
                } else {
                    updateFavorite(topics.get(currentIndex).tableName, 0, topics.get(currentIndex).getId());
                    topics.get(currentIndex).setFav(0);
                    ImageView iv = (ImageView) findViewById(R.id.imageview_fav);
                    iv.setImageResource(R.drawable.tab_icon0);
                    showToast("已经取消收藏！");
                }
            }
        });
        btnPages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topics == null || pagerAdapter == null) {
                    return;
                }
                showTopicGrid(
                        Page_Topic.this,
                        findViewById(R.id.btn_pages));
            }
        });
        ImageButton imageButtonBack = (ImageButton) findViewById(R.id.ImageButton_back);
        imageButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitPopup(Page_Topic.this,
                        findViewById(R.id.topbanner));
            }
        });
        ImageButton imageButtonNightMode = (ImageButton) findViewById(R.id.nightmode);
        imageButtonNightMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topics == null || pagerAdapter == null) {
                    return;
                }
                SharedPreferences sharedPreferences = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
                Editor editor = sharedPreferences.edit();
                // Toggles the theme, stores the choice under "nightmode", and rebuilds the pages
                // so the fragments pick up the new AppConfig.nightMode.
                if (AppConfig.nightMode) {
                    applyNightMode(false);
                    editor.putBoolean("nightmode", false);
                    AppConfig.nightMode = false;
                    ImageButton iv = (ImageButton) v;
                    iv.setImageResource(R.drawable.btn_night);
                } else {
                    applyNightMode(true);
                    editor.putBoolean("nightmode", true);
                    AppConfig.nightMode = true;
                    ImageButton iv = (ImageButton) v;
                    iv.setImageResource(R.drawable.btn_sun);
                }
                editor.commit();
                pagerAdapter.notifyDataSetChanged();
            }
        });
        ImageButton imageButtonFontMode = (ImageButton) findViewById(R.id.fontmode);
        imageButtonFontMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topics == null || pagerAdapter == null) {
                    return;
                }
                showFontPopup(
                        Page_Topic.this,
                        findViewById(R.id.fontmode));
            }
        });
        scaleButton = (ImageButton) findViewById(R.id.btn_scale);
        scaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the stem panel between a 60 dp strip and 4/7 of the long side. With
                // density 3 the strip is 180 px; with longSide 1920, integer division gives 1920/7
                // = 274, then 274*4 = 1096 px.
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) itemPanel.getLayoutParams();
                if (p.height > (int) (60 * AppConfig.density)) {
                    p.height = (int) (60 * AppConfig.density);
                    ImageButton iv = (ImageButton) v;
                    iv.setImageResource(R.drawable.ico_dropbig);
                } else {
                    p.height = AppConfig.longSide / 7 * 4;
                    ImageButton iv = (ImageButton) v;
                    iv.setImageResource(R.drawable.ico_dropsmall);
                }
                itemPanel.setLayoutParams(p);
            }
        });
    }

    // Recolours the page, both banners, the page counter and the font and night icons, then
    // renders any loaded stem again with the matching background.
    private void applyNightMode(boolean isNightMode) {
        if (isNightMode) {
            RelativeLayout page = (RelativeLayout) findViewById(R.id.page);
            page.setBackgroundColor(getResources().getColor(R.color.bg_page_night));
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.topbanner);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.topbanner_night));
            ImageButton imageButton = (ImageButton) findViewById(R.id.fontmode);
            imageButton.setImageResource(R.drawable.btn_font_night);
            ImageButton nightModeButton = (ImageButton) findViewById(R.id.nightmode);
            nightModeButton.setImageResource(R.drawable.btn_sun);
            LinearLayout botBanner = (LinearLayout) findViewById(R.id.botbanner);
            botBanner.setBackgroundColor(getResources().getColor(R.color.topbanner_night));
            LinearLayout pagesButton = (LinearLayout) findViewById(R.id.btn_pages);
            pagesButton.setBackgroundResource(R.drawable.ico_imgbgr_night);
            TextView textView = (TextView) findViewById(R.id.pages);
            textView.setTextColor(getResources().getColor(R.color.color_wihte2));
        } else {
            RelativeLayout page = (RelativeLayout) findViewById(R.id.page);
            page.setBackgroundColor(getResources().getColor(R.color.bg_page_sunny));
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.topbanner);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.topbanner));
            ImageButton imageButton = (ImageButton) findViewById(R.id.fontmode);
            imageButton.setImageResource(R.drawable.btn_font);
            ImageButton nightModeButton = (ImageButton) findViewById(R.id.nightmode);
            nightModeButton.setImageResource(R.drawable.btn_night);
            LinearLayout botBanner = (LinearLayout) findViewById(R.id.botbanner);
            botBanner.setBackgroundResource(R.drawable.bg_corner_all_white);
            LinearLayout pagesButton = (LinearLayout) findViewById(R.id.btn_pages);
            pagesButton.setBackgroundResource(R.drawable.ico_imgbgr);
            TextView textView = (TextView) findViewById(R.id.pages);
            textView.setTextColor(getResources().getColor(R.color.color_gray));
        }
        // Rendering is skipped until a stem has been loaded, which also covers the call from
        // onCreate before questionView exists.
        if (questionView != null && !currentHtml.equals("")) {
            String bgColor = "#ffffff";
            if (isNightMode) {
                // The stem background is white by day and #00618b at night; showTopic uses the
                // same two colours.
                bgColor = "#00618b";
            }
            // From HONEYCOMB_MR2 on, the raw HTML is loaded. On older releases it is URL-encoded
            // first, and the plus signs URLEncoder writes for spaces are turned back into spaces.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                questionView.loadData(buildHtml(currentHtml, bgColor)
                        .replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
            } else {
                questionView.loadData(
                        URLEncoder.encode(buildHtml(currentHtml, bgColor)).replaceAll("\\+", " "),
                        "text/html; charset=utf-8", "utf-8");
            }
            scheduleReload();
        }

    }

    // A new pager starts on page 0, so setCurrentItem(0) fires no page-selected event. For that
    // case showTopic is called directly; any other index reaches showTopic through the listener.
    private void initPager(int index) {
        viewPager = (ViewPager) findViewById(R.id.vPager);
        pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new TopicPageChangeListener());
        viewPager.setCurrentItem(index);
        if (index == 0) {
            showTopic(index);
        }
    }

    // The parameter shadows the field. It refreshes the favourite icon, the counter and the
    // linked-stem panel for the given index.
    private void showTopic(int currentIndex) {

        if(topics.get(currentIndex).getFav() == 1){
            ImageView imageView = (ImageView) findViewById(R.id.imageview_fav);
            imageView.setImageResource(R.drawable.tab_icon0_p);
        }else{
            ImageView imageView = (ImageView) findViewById(R.id.imageview_fav);
            imageView.setImageResource(R.drawable.tab_icon0);
        }
        // The counter is one-based: index 4 of 30 questions shows "5/30".
        pageCounter.setText((currentIndex + 1) + "/" + topicCount);

        // Questions sharing a linked stem show that stem in the web view above the pager
        if (topics.get(currentIndex).getLinkId() != -1) {
            itemPanel.setVisibility(View.VISIBLE);
            // The query and web view load are skipped while consecutive questions share the same
            // link id.
            if (lastLinkId != topics.get(currentIndex).getLinkId()) {
                lastLinkId = topics.get(currentIndex).getLinkId();
                Cursor c = null;
                String topQuestion = "";
                try {
                    // The stem is the topquestion of the row whose quesid equals the link id, read
                    // from the same table as the current question. A missing row or a failing
                    // query leaves an empty stem.
                    c = database.rawQuery(
                            "select topquestion from  " + topics.get(currentIndex).tableName + "  where quesid =" + lastLinkId,
                            null);
                    if (c.moveToFirst()) {
                        topQuestion = c.getString(c.getColumnIndex("topquestion"));
                    }
                } catch (Exception e) {
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                topQuestion = topQuestion == null ? "" : topQuestion;
                // The leading numbering span is removed. Image paths on the fixed content host are
                // redirected to a host derived from AppConfig.serverUrl.
                String imageHostUrl = AppConfig.serverUrl.replace("http://", "http://img3.");
                String contentInfo = topQuestion.replace(
                        "<span style=\"color:#000000; \"> 1、</span>", "").replace("http://content.example/", imageHostUrl);
                // Trailing breaks leave blank space at the bottom of the panel.
                currentHtml = contentInfo + "<br><br><br>";
                String bgColor = "#ffffff";
                if (AppConfig.nightMode) {
                    bgColor = "#00618b";
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    questionView.loadData(buildHtml(currentHtml, bgColor)
                            .replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
                } else {
                    questionView.loadData(
                            URLEncoder.encode(buildHtml(currentHtml, bgColor)).replaceAll("\\+", " "),
                            "text/html; charset=utf-8", "utf-8");
                }
                // Each new stem load is followed by a delayed reload of the web view.
                scheduleReload();
            }
        } else {
            itemPanel.setVisibility(View.GONE);
        }
    }

    // Posts MSG_RELOAD_WEB with a 200 ms delay; the handler then reloads the stem web view.
    public void scheduleReload() {
        Message message = new Message();
        message.what = MSG_RELOAD_WEB;
        handler.sendMessageDelayed(message, 200);
    }

    // Wraps the body in a page with a device-width, non-zoomable viewport, images capped at the
    // view width, 1.5 line height and the given background colour.
    private String buildHtml(String questionText, String bgColor) {
        String headHtml = "<head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "
                + "<style>img{max-width: 100%; width:auto; height:auto;}.bak{line-height:1.5; background-color:"
                + bgColor + "}</style></head>";
        return "<html>" + headHtml + "<body class=\"bak\">" + questionText + "</body></html>";
    }

    // Only page selection matters here; scroll events are ignored.
    public class TopicPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // The position is saved on every selection, so leaving the screen by any route keeps
            // the last page for the next visit.
            currentIndex = position;
            savePagePosition(saveTag, currentIndex);
            showTopic(currentIndex);
        }
    }

    // JNIUtils.a is called when leaving indexes 1, 4, 7 and so on, that is, when currentIndex % 3
    // is 1.
    public void nextTopic() {
        if (currentIndex % 3 == 1) {
            JNIUtils.a(this);
        }
        // With topicCount still 0 during loading, this falls through to the last-question toast.
        if (currentIndex < topicCount - 1) {
            viewPager.setCurrentItem(currentIndex + 1);
        } else {
            showToast("这是最后一题！");
        }
    }

    public void previousTopic() {
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        } else {
            showToast("这是第一题！");
        }
    }

    // Posts message 1 with a 500 ms delay; the handler then applies the free-use limit before
    // moving to the next question.
    public void scheduleAnswerCheck() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 500);
    }

    // Short toast on the activity context; used for edge-of-list and favourite notices.
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Full-screen pay popup with HTML content. "继续做题" advances and closes it, "开启权限" opens the pay
    // screen, and a touch, the cancel icon or back closes it.
    public void showPayPopup(Context context, View parent, String content) {
        View viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_pay, null, false);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(viewPopup, width, height, true);
        viewPopup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                // The touch is not consumed, so the child buttons still receive it after the
                // dismiss.
                return false;
            }
        });
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        // A background drawable is set so the popup can be dismissed by touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        Button btnOk = (Button) viewPopup.findViewById(R.id.btnOk);
        btnOk.setText("继续做题");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTopic();
                popupWindow.dismiss();
            }
        });
        Button btnBack = (Button) viewPopup.findViewById(R.id.btnBack);
        btnBack.setText("开启权限");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pay screen is opened on top of this popup, which stays shown.
                Intent intent = new Intent();
                intent.setClass(Page_Topic.this, PayActivityV2.class);
                Page_Topic.this.startActivity(intent);
            }
        });
        RelativeLayout out = (RelativeLayout) viewPopup.findViewById(R.id.out);
        out.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        ImageView ivCancel = (ImageView) viewPopup.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView contentView = (TextView) viewPopup.findViewById(R.id.content);
        // The content is parsed as HTML so the <br> and font colour markup in the messages take
        // effect.
        contentView.setText(Html.fromHtml(content));
    }

    // Count of answered questions used by the answer-button paywall. It is restored from
    // preferences in onCreate and updated when the handler finds the limit reached.
    public int answeredCount;

    // Grid of all questions, eight per row, scrolled to the current one. Tapping a cell closes the
    // popup and jumps the pager there, and the page listener then saves the position.
    public void showTopicGrid(Context context, View parent) {
        View viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_exam, null, false);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(viewPopup, width, height, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        GridView gView = (GridView) viewPopup.findViewById(R.id.examitem);
        gView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gView.setNumColumns(8);
        gView.setAdapter(new ExamAnswerAdapter(Page_Topic.this, topics));
        gView.setSelection(currentIndex);
        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                popupWindow.dismiss();
                viewPager.setCurrentItem(position);
            }
        });
        viewPopup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        viewPopup.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        popupWindow.dismiss();
                        break;
                }
                // Returning true consumes every key while the grid has focus, not only back.
                return true;
            }
        });
        ImageButton ibExit = (ImageButton) viewPopup.findViewById(R.id.exit);
        ibExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    // Stores the page under "pagenow_" plus the tag, for example "pagenow_ch3", in the shared
    // "myflag" preferences the loader reads.
    public void savePagePosition(String tag, int pages) {
        SharedPreferences sharedPrefer = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        Editor editor = sharedPrefer.edit();
        editor.putInt("pagenow_" + tag, pages);
        editor.commit();
    }

    // Stores the done count under "donenum_" plus the tag, in the same preferences file as the
    // page position.
    public void saveDoneCount(String tag, int doneCount) {
        SharedPreferences mySharPreferences = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharPreferences.edit();
        editor.putInt("donenum_" + tag, doneCount);
        editor.commit();
    }

    // Returns true only when at least one row with that id was changed.
    public boolean updateFavorite(String tableName, int isFav, int id) {
        ContentValues args = new ContentValues();
        args.put("fav", isFav);
        return database.update(tableName, args, "id=" + id, null) > 0;
    }

    @SuppressLint("InflateParams")
    public void showFontPopup(Context context, View parent) {
        // Small centred popup with four size buttons; each stores a size and closes the popup.
        View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_fontmode, null, false);
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popupView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        popupWindow.dismiss();
                        break;
                }
                return true;
            }
        });
        Button smallButton = (Button) popupView.findViewById(R.id.btn_small);
        Button middleButton = (Button) popupView.findViewById(R.id.btn_middle);
        Button bigButton = (Button) popupView.findViewById(R.id.btn_big);
        Button hugeButton = (Button) popupView.findViewById(R.id.btn_huge);
        smallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizes are 14, 16, 18 and 22 for small, middle, big and huge.
                setFontSize(14);
                popupWindow.dismiss();
            }
        });
        middleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(16);
                popupWindow.dismiss();
            }
        });
        bigButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(18);
                popupWindow.dismiss();
            }
        });
        hugeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(22);
                popupWindow.dismiss();
            }
        });
    }

    // Stores the size in AppConfig and under "fontsize", then rebuilds the pages. pagerAdapter is
    // set here because the font button returns early before the pager exists.
    @SuppressLint("InflateParams")
    private void setFontSize(float fontSize) {
        AppConfig.fontSize = fontSize;
        SharedPreferences sharedPrefer = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefer.edit();
        editor.putFloat("fontsize", fontSize);
        editor.commit();
        pagerAdapter.notifyDataSetChanged();
    }

    // Confirm-exit popup. Confirming finishes the screen, closes the database, stores the done
    // count and drops the list; the other button or a touch only closes the popup.
    public void showExitPopup(final Context context, View parent) {
        View viewPopup = LayoutInflater.from(context).inflate(R.layout.popup_exit, null, false);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        final PopupWindow popupWindow = new PopupWindow(viewPopup, width, height, true);
        viewPopup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        Button btnOk = (Button) viewPopup.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules the end of the activity, so the cleanup below still runs
                // in this click.
                Page_Topic.this.finish();
                popupWindow.dismiss();
                if (database != null) {
                    database.close();
                    database = null;
                }
                if (topics != null) {
                    int doneCount = 0;
                    // A question counts as done when getOldAnswer is not -1: three such questions
                    // in a list of 30 store 3.
                    for (int i = 0; i < topicCount; i++) {
                        if (topics.get(i).getOldAnswer() != -1) {
                            doneCount++;
                        }
                    }
                    saveDoneCount(saveTag, doneCount);
                    topics.clear();
                    // Setting the field to null tells a loader thread that is still running, and
                    // the ready handler, to stop.
                    topics = null;
                }
            }
        });
        Button btnBack = (Button) viewPopup.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    // For paid users, compares today with the stored expiry date and clears the paid flag, the
    // date and both trade numbers once that date has passed.
    private void checkPayExpiry() {
        SharedPreferences sharedPreferences = getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        String qixianDate = sharedPreferences.getString("qixiandate", null);
        boolean ispay = sharedPreferences.getBoolean("payapp", false);
        int daysSinceExpiry = 0;
        if (ispay) {
            try {
                Date now = new Date();
                Date dateFormat = new SimpleDateFormat("yyyy-MM-dd").parse(qixianDate);
                // Negative means the expiry day lies before today: expiry on the 8th checked on
                // the 10th gives -2. An unparsable date leaves 0, so the paid state is kept.
                daysSinceExpiry = daysBetween(now, dateFormat);
            } catch (ParseException e) {
                System.out.println(e.getMessage());
            }
            // The paid period has ended: clear the paid state
            if (daysSinceExpiry < 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("payapp", false);
                editor.putString("qixiandate", null);
                editor.putString("WXOutTradNo", null);
                editor.putString("ZFBOutTradNo", null);
                editor.commit();
            }
        }
    }

    // Both dates are moved to local midnight before subtracting, so the result counts calendar
    // days; the millisecond difference is divided by 86,400,000 and truncated toward zero.
    int daysBetween(Date smdate, Date bdate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        smdate = cal.getTime();
        cal.setTime(bdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        bdate = cal.getTime();
        // For example, 3 days at midnight apart gives 259,200,000 ms, divided by 86,400,000, which
        // is 3.
        long between_days = (bdate.getTime() - smdate.getTime()) / (1000 * 3600 * 24);
        return (int) between_days;
    }

    // Pages are fragments that can be destroyed and recreated. The count comes from topicCount, so
    // the pager has no pages until loading ends.
    public class TopicPagerAdapter extends FragmentStatePagerAdapter {
        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return topicCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its position and the answer flag as it stands when the fragment is
            // created.
            return TopicFragment.newInstance(position, showingAnswer);
        }

        // POSITION_NONE makes the pager recreate question pages when the data set changes
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every TopicFragment makes notifyDataSetChanged rebuild
            // every page, which is how the answer, night-mode and font changes reach pages already
            // shown.
            return object.getClass().getName().equals(
                    TopicFragment.class.getName()) ? POSITION_NONE
                    : super.getItemPosition(object);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and activity statistics start on resume and end in onPause under the same page
        // name.
        StatsTracker.onPageStart("Page_Topic");
        StatsTracker.onActivityResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press opens the exit popup instead of leaving directly; held-key repeats
        // are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitPopup(this, findViewById(R.id.topbanner));
            return false;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatsTracker.onPageEnd("Page_Topic");
        StatsTracker.onActivityPause(this);
    }
}
