/*
 * Runs a timed, paged exam backed by a local SQLite question bank, and also replays a stored
 * attempt when mode is 999. onCreate starts a loader thread that fills the shared questions list.
 * It either rebuilds a saved "id,answer|id,answer" string or draws random questions per section,
 * then posts MSG_LOAD_DONE to the UI handler. That handler starts TimerThread, builds the
 * ViewPager, and later turns timer ticks, time-up, submission and WebView reloads into UI work on
 * the main thread. Submission scores the answers, inserts a row into examresult3 and opens
 * Page_ExamResult. questions, questionCount, finished and remainingTime are written by the loader,
 * timer and UI threads alike.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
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

import com.solnerel.data.Question;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for one exam sitting. The group-question stem sits in a WebView above the pager, and
 * each question is a QuestionFragment page. Every cross-thread update is routed through the
 * Handler built in onCreate.
 */
@SuppressLint({ "InflateParams"})
public class Page_Exam3 extends FragmentActivity {

    // Filled by the loader thread and read by the pager, submit and answer-sheet code. An entry's
    // selectedAnswer of -1 means unanswered. confirmExit sets this field to null, so UI callbacks
    // check it before use.
    List<Question> questions;
    // Created on the main thread in onCreate, so handleMessage always runs there. The loader
    // thread, TimerThread, the popups, refreshView and scheduleReturnToTop all post to it.
    Handler handler;
    // Stays null until MSG_LOAD_DONE calls setupPager. Several click listeners return early while
    // it is null, so taps made during loading are ignored.
    QuestionPagerAdapter pagerAdapter;
    // Renders the shared stem of linked (group) questions. It is assigned in onCreate after
    // applyNightMode's first call, so that call skips re-rendering.
    WebView questionView;
    // Shown only when the current question has a linkid other than -1. The scale button switches
    // its height between a collapsed and an expanded size.
    RelativeLayout questionPanel;
    // timeView and pageIndexView are looked up only in the MSG_LOAD_DONE case, before the timer
    // starts and before the first showQuestion, so neither is null when ticks or page changes
    // arrive.
    TextView titleView, timeView, pageIndexView;
    ImageButton scaleButton;

    // Opened in onCreate and used by both the loader thread and the UI thread. confirmExit closes
    // it and sets it to null before finishing.
    private SQLiteDatabase database;
    // The MSG_* values only serve as Message.what codes. They must stay distinct from each other
    // and from the literal 1 that scheduleReturnToTop posts, or handleMessage would take the wrong
    // branch.
    final int MSG_TICK = 1929;
    final int MSG_SUBMIT_CONFIRMED = 1928;
    final int MSG_TIME_UP = 1927;
    final int MSG_TOO_MANY_WRONG = 1926;
    boolean flag = false;
    // Set by the loader thread once the list is built. It is read as the pager's page count and as
    // the upper bound in nextQuestion.
    private int questionCount = 0;
    // Written only by PageChangeListener.onPageSelected. prevQuestion and nextQuestion step from
    // it and never change it directly.
    int currentIndex = 0;
    int wrongLimit = 3;
    // remainingTime starts positive so that TimerThread's loop test passes until the first tick
    // has replaced it with the real remaining time. startTime is set when loading completes.
    long startTime = 0, remainingTime = 1000 * 10;
    // Set by submission, time-up, the too-many-wrong message, review mode and exit. It stops
    // TimerThread, is passed to each newly created fragment, and makes onResume reset the pager.
    boolean finished = false;
    final int MSG_LOAD_DONE = 0x106;
    final int MSG_RELOAD_VIEW = 0x108;

    // Exam length in milliseconds: 1000 * 60 * 60 = 3,600,000, i.e. one hour.
    long examDuration = 1000 * 60 * 60;
    // SQL condition restricting questions to the subject's classes, built by the loader thread and
    // then reused by every section query.
    private String classWhereClause;
    // mode 999 means replaying a stored attempt, and any other value runs a new exam. kemuId
    // selects both the section layout and the class filter.
    int mode, kemuId;
    private ViewPager viewPager;
    // Only read in mode 999. It holds the stored attempt in the same "id,answer|id,answer" form
    // that the submit step writes.
    String data = null;
    // Last stem HTML without the page wrapper. applyNightMode re-renders it with a new background,
    // and it stays "" until a linked question has been shown.
    private String currentHtml = "";
    private LinearLayout progressLayout;
    private AnimationDrawable progressAnimDrawable;

    // linkid of the stem currently loaded in questionView, with -1 meaning none yet. Consecutive
    // pages of the same group compare against it and skip reloading the WebView.
    private int currentQuestionId = -1;

    // Builds the screen, starts loading questions in the background and wires the buttons. Every
    // step that needs loaded data is deferred to the MSG_LOAD_DONE case of the handler.
    @SuppressLint({ "HandlerLeak", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.page_exam3);
        // Locks portrait so the activity is not recreated by rotation while the loader and timer
        // threads hold references to it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // questionView is still null here, so this call only sets the night-mode icon and page
        // background.
        applyNightMode(AppConfig.nightMode);
        database = AppConfig.openDatabase(this);
        // Without a database nothing can load. The toast asks the user to restore data from the
        // side menu's initial settings, and the return stops setup before any code touches the
        // null database.
        if (database == null) {
            Toast.makeText(
                    this,
                    "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        questionPanel = (RelativeLayout) findViewById(R.id.item);
        questionView = (WebView) findViewById(R.id.topquestion);
        questionView.getSettings().setDefaultTextEncodingName("utf-8");

        // TEXT_AUTOSIZING exists only from API 19, so older devices use NORMAL.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            questionView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            questionView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        }

        progressLayout = (LinearLayout) findViewById(R.id.progress);
        View progressView = findViewById(R.id.pb);
        progressView.setVisibility(View.VISIBLE);
        // The pb view's background has to be an AnimationDrawable for this cast. It animates until
        // MSG_LOAD_DONE stops it.
        progressAnimDrawable = (AnimationDrawable) progressView.getBackground();
        progressAnimDrawable.start();

        Bundle extras = getIntent().getExtras();

        // A missing "mode" extra means a normal exam (1), and a missing "KEMU_ID" means subject 1.
        mode = extras.getInt("mode", 1);
        kemuId = extras.getInt("KEMU_ID", 1);

        data = extras.getString("data");

        questions = new ArrayList<Question>();
        classWhereClause = "";

        // A replayed attempt cannot be submitted again, so the submit button is hidden.
        if (mode == 999) {
            ((Button) findViewById(R.id.jiaoquan)).setVisibility(View.GONE);
        }

        handler = new Handler() {

            @SuppressLint("SimpleDateFormat")
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    // Posted by scheduleReturnToTop 500 ms after the request. It moves to the next
                    // page, or toasts on the last one.
                    case 1:
                        nextQuestion();
                        break;

                    case MSG_TOO_MANY_WRONG:

                        // Setting finished first lets TimerThread leave its loop on its next check
                        // without also raising MSG_TIME_UP. The type 2 dialog offers only the OK
                        // button, which submits.
                        Page_Exam3.this.finished = true;
                        Page_Exam3.this.showConfirmDialog(
                                Page_Exam3.this,
                                findViewById(R.id.btn_pages),
                                "你已经错了6道题，考试不及格！！！",
                                2);

                        break;

                    // Submission. It computes the elapsed time, scores the answers, serialises
                    // them, stores the result and opens the result screen.
                    case MSG_SUBMIT_CONFIRMED:

                        Page_Exam3.this.finished = true;
                        long seconds = System.currentTimeMillis();
                        seconds = seconds - Page_Exam3.this.startTime;

                        // Elapsed seconds are wrapped to one day and then split. For example, 3725
                        // s gives 1 hour, 3725 % 3600 = 125, so 2 minutes and 5 seconds, displayed
                        // as "1:02:05".
                        seconds /= 1000;
                        seconds %= 86400;

                        long hours = seconds / 3600;
                        seconds = seconds % 3600;
                        long minutes = seconds / 60;
                        seconds = seconds % 60;

                        String elapsedTime = "" + hours + ":"
                                + padTwoDigits(String.valueOf(minutes)) + ":"
                                + padTwoDigits(String.valueOf(seconds));// 计算目前已经耗时多少
                        // A question scores its own score only when selectedAnswer equals the
                        // stored answer. The sum is a float because section scores come from the
                        // layout string.
                        float score = 0;
                        // Serialised as "id,selected" pairs joined by "|", with no leading
                        // separator for the first. Two questions give, for example, "12,2|40,-1",
                        // the same form mode 999 parses back.
                        String examData = "";
                        for (int i = 0; i < Page_Exam3.this.questions
                                .size(); i++) {
                            if (Page_Exam3.this.questions.get(i).getAnswer() == Page_Exam3.this.questions
                                    .get(i).getSelectedAnswer()) {
                                score += Page_Exam3.this.questions.get(i).getScore();
                            }
                            if (i == 0) {
                                examData += "" + Page_Exam3.this.questions.get(i).getId() + ","
                                        + Page_Exam3.this.questions.get(i).getSelectedAnswer();
                            } else {
                                examData += "|" + Page_Exam3.this.questions.get(i).getId() + ","
                                        + Page_Exam3.this.questions.get(i).getSelectedAnswer();
                            }
                        }
                        long dateTaken = System.currentTimeMillis();
                        Date nowTime = new Date(dateTaken);
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy年MM月dd日 HH:mm:ss");
                        String useDate = sdf.format(nowTime);// 当前系统时间

                        // The insert's row id is ignored. The result screen opens whether or not
                        // the insert succeeded.
                        saveExamResult("" + kemuId, "" + score, elapsedTime,
                                useDate, examData);

                        Intent intent;
                        intent = new Intent();
                        intent.setClass(Page_Exam3.this, Page_ExamResult.class);
                        Bundle bundle = new Bundle();
                        bundle.putFloat("score", score);
                        bundle.putCharSequence("times", elapsedTime);
                        bundle.putInt("KEMU_ID", kemuId);
                        intent.putExtras(bundle);
                        Page_Exam3.this.startActivity(intent);
                        overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out);

                        break;

                    // Remaining time is recomputed from the wall clock on every tick instead of
                    // decremented, so late or missed ticks cause no drift. After 1,000,000 ms,
                    // remaining = 2,600,000 ms = 2600 s, shown as "0:43:20".
                    case MSG_TICK:

                        long now = System.currentTimeMillis();
                        remainingTime = examDuration - (now - startTime);

                        // At zero or below the label keeps its last value. TimerThread then sees
                        // remainingTime <= 0, leaves its loop and posts MSG_TIME_UP.
                        if (remainingTime > 0) {
                            hours = remainingTime / 1000 % 86400 / 3600;
                            minutes = remainingTime / 1000 % 86400 % 3600 / 60;
                            seconds = remainingTime / 1000 % 86400 % 3600 % 60;

                            String minuteText = padTwoDigits(String.valueOf(minutes));
                            String secondText = padTwoDigits(String.valueOf(seconds));
                            timeView.setText("" + hours + ":" + minuteText + ":" + secondText);
                        }
                        break;

                    case MSG_RELOAD_VIEW:
                        Page_Exam3.this.questionView.reload();
                        break;

                    // Loading finished. The spinner stops first so it also stops on the early
                    // exits below.
                    case MSG_LOAD_DONE:
                        progressAnimDrawable.stop();
                        progressLayout.setVisibility(LinearLayout.GONE);
                        // The exam was left while loading, and the exit dropped the list.
                        if (questions == null) {
                            break;
                        }
                        // An empty result means the subject has no questions. The activity closes
                        // rather than show a zero-page pager.
                        if (questionCount == 0) {
                            showToast("本科目没有考试题目！");
                            finish();
                            break;
                        }
                        timeView = (TextView) findViewById(R.id.fenlei_name);
                        // startTime is taken here, after loading, so database time does not count
                        // against the exam.
                        startTime = System.currentTimeMillis();
                        // In review mode finished is already true, so this thread sends one tick
                        // and stops without posting MSG_TIME_UP.
                        new TimerThread().start();
                        pageIndexView = (TextView) findViewById(R.id.pages);
                        setupPager(0);
                        break;

                    // Time is up. Only OK is offered, and it posts MSG_SUBMIT_CONFIRMED like a
                    // normal submit.
                    case MSG_TIME_UP:
                        Page_Exam3.this.finished = true;
                        Page_Exam3.this.showConfirmDialog(
                                Page_Exam3.this,
                                findViewById(R.id.btn_pages),
                                "您已经用完了考试时间，请交卷！",
                                2);

                        break;

                    default:
                        break;
                }
            }

        };


        // Loader thread. It runs every question query off the UI thread and publishes results
        // through the fields and the handler only.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The loader fills the list it started with, even if the exit dialog drops the
                // field meanwhile.
                final List<Question> questions = Page_Exam3.this.questions;
                Cursor cursor = null;
                // Review mode. The attempt is finished from the start, so fragments are created in
                // finished state.
                if (mode == 999) {
                    Page_Exam3.this.finished = true;
                    // Each "|" entry must have the form "id,answer", with both parts parsing as
                    // integers. str collects the ids comma-joined, e.g. "12,40,7", for the IN
                    // clause.
                    String[] entries = Page_Exam3.this.data.split("\\|");
                    String[] savedIds = new String[entries.length];
                    String[] savedAnswers = new String[entries.length];
                    String str = "";
                    for (int i = 0; i < entries.length; i++) {
                        savedIds[i] = entries[i].split(",")[0];
                        savedAnswers[i] = entries[i].split(",")[1];

                        int questionId = Integer.valueOf(savedIds[i]).intValue();
                        if (i == 0) {
                            str += questionId;
                        } else {
                            str = str + "," + questionId;
                        }
                    }
                    // Rows are collected here in query order. The matching loop below reorders
                    // them.
                    List<Question> loaded = new ArrayList<Question>();
                    try {
                        cursor = database
                                .rawQuery(
                                        "select * from exam where id in(" + str
                                                + ")", null);
                        // questionCount is first the number of rows found. It can be lower than
                        // the number of saved entries when ids repeat or no longer exist, so it is
                        // set again to the questions kept once they are matched below.
                        Page_Exam3.this.questionCount = cursor.getCount();

                        if (cursor.moveToFirst()) {
                            for (int i = 0; i < Page_Exam3.this.questionCount; i++) {
                                Question question = new Question();
                                question.setId(cursor.getInt(cursor.getColumnIndex("id")));
                                question.setQuesId(cursor.getInt(cursor
                                                .getColumnIndex("quesid")));
                                question.setMode(cursor.getInt(cursor
                                        .getColumnIndex("mode")));
                                question.setModeName(cursor.getString(cursor
                                        .getColumnIndex("modename")));
                                question.setTopQuestion(cursor.getString(cursor
                                        .getColumnIndex("topquestion")));
                                question.setQuestion(cursor.getString(cursor
                                        .getColumnIndex("question")));
                                question.setAnswer(cursor.getInt(cursor
                                        .getColumnIndex("answer")));
                                question.setChapter(cursor.getInt(cursor
                                        .getColumnIndex("zhangjie")));
                                question.setExplanation(cursor.getString(cursor
                                        .getColumnIndex("explan")));

                                // Null option columns become "" so the replaceAll below never runs
                                // on null.
                                String str1 = cursor.getString(cursor
                                        .getColumnIndex("qa")) == null ? "" : cursor
                                        .getString(cursor.getColumnIndex("qa"));
                                String str2 = cursor.getString(cursor
                                        .getColumnIndex("qb")) == null ? "" : cursor
                                        .getString(cursor.getColumnIndex("qb"));
                                String str3 = cursor.getString(cursor
                                        .getColumnIndex("qc")) == null ? "" : cursor
                                        .getString(cursor.getColumnIndex("qc"));
                                String str4 = cursor.getString(cursor
                                        .getColumnIndex("qd")) == null ? "" : cursor
                                        .getString(cursor.getColumnIndex("qd"));
                                String str5 = cursor.getString(cursor
                                        .getColumnIndex("qe")) == null ? "" : cursor
                                        .getString(cursor.getColumnIndex("qe"));
                                // For example "<p>A</p>" becomes "<br>A<br>", and
                                // attribute-bearing tags such as "<p class=x>" match too.
                                String pattern = "</?p[^>]*>";           //将HTML中的所有<P>标签去除，避免排版混乱
                                String newa = str1.replaceAll(pattern, "<br>");
                                String newb = str2.replaceAll(pattern, "<br>");
                                String newc = str3.replaceAll(pattern, "<br>");
                                String newd = str4.replaceAll(pattern, "<br>");
                                String newe = str5.replaceAll(pattern, "<br>");
                                question.setOptionA(newa);
                                question.setOptionB(newb);
                                question.setOptionC(newc);
                                question.setOptionD(newd);
                                question.setOptionE(newe);
                                // Replayed questions all count 1 point. No score is recomputed in
                                // this mode because submit is hidden.
                                question.setScore(1.0f);
                                question.setSelectedAnswer(-1);

                                question.setLinkId(cursor.getInt(cursor
                                        .getColumnIndex("linkid")));

                                // A stored answer above 10 on a mode below 3 reclassifies the
                                // question as multiple choice (mode 3). For example, answer 12
                                // with mode 1 becomes mode 3.
                                if (cursor.getInt(cursor.getColumnIndex("answer")) > 10
                                        && cursor
                                        .getInt(cursor
                                                .getColumnIndex("mode")) < 3) {
                                    question.setMode(3);
                                    question.setModeName("多项选择题");
                                }

                                loaded.add(question);
                                cursor.moveToNext();
                            }
                        }

                    } catch (Exception localException) {
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception localException3) {
                            }
                        }
                    }

                    // The outer loop walks the saved order and the inner loop finds the matching
                    // row. Questions therefore end up in the order they were taken, not the
                    // query's order, each with its saved answer restored. Saved ids with no row
                    // are skipped.
                    for (int i = 0; i < savedIds.length; i++) {
                        // A saved id that appears twice adds the same Question object twice. That
                        // object ends with the later entry's answer.
                        for (int i2 = 0; i2 < loaded.size(); i2++) {

                            if (loaded.get(i2).getId() == (Integer
                                    .valueOf(savedIds[i]).intValue())) {
                                loaded
                                        .get(i2)
                                        .setSelectedAnswer(Integer
                                                .valueOf(savedAnswers[i])
                                                .intValue());
                                questions.add(loaded
                                        .get(i2));

                            }
                        }
                    }
                    Page_Exam3.this.questionCount = questions.size();
                } else {
                    // Layout strings list sections separated by commas, each as
                    // "mode|count|score". "1|40|1" draws 40 mode-1 questions worth 1 point each,
                    // and "999|13|1" draws 13 question groups.
                    Map<Integer, String> examLayouts = new HashMap<Integer, String>();
                    examLayouts.put(AppConfig.kemuIds[0], "1|40|1");
                    examLayouts.put(AppConfig.kemuIds[1], "1|40|1");
                    examLayouts.put(AppConfig.kemuIds[2], "1|40|1");
                    examLayouts.put(AppConfig.kemuIds[3], "1|40|1");
                    examLayouts.put(AppConfig.kemuIds[4], "1|40|1");
                    examLayouts.put(AppConfig.kemuIds[5], "1|40|1");

                    examLayouts.put(10, "1|30|1");
                    examLayouts.put(110702, "999|13|1");
                    String layout = "";

                    // Ids below 7 and 110702 use their own entry, and every other subject falls
                    // back to the key-10 layout. An id below 7 must be one of the keys put above,
                    // or layout is null.
                    if (Page_Exam3.this.kemuId == 110702
                            || Page_Exam3.this.kemuId < 7) {
                        layout = examLayouts.get(Page_Exam3.this.kemuId);
                    } else {
                        layout = examLayouts.get(10);
                    }
                    String[] sections = layout.split(",");
                    int sectionMode = 0;
                    cursor = null;
                    try {
                        // The filter lists every child class of kemuId, starting with
                        // AppConfig.baseClassId. Ids below 7 filter on fatherid and the others
                        // filter on zhangjie. If no class row exists, it lists baseClassId alone.
                        cursor = database
                                .rawQuery(
                                        "select * from class where fatherclassid ="
                                                + Page_Exam3.this.kemuId+" order by ID asc", null);
                        if (Page_Exam3.this.kemuId < 7)
                            Page_Exam3.this.classWhereClause = "fatherid in("
                                    + AppConfig.baseClassId;
                        else
                            Page_Exam3.this.classWhereClause = "zhangjie in("
                                    + AppConfig.baseClassId;
                        // With child classes 21 and 22 the loop appends ",21,22", and the closing
                        // step yields "zhangjie in(<baseClassId>,21,22) ".
                        if (cursor.moveToFirst()) {
                            do {
                                Page_Exam3.this.classWhereClause += ","
                                        + cursor.getInt(cursor
                                        .getColumnIndex("classid"));
                            } while (cursor.moveToNext());
                        }
                        // If this query fails the clause is left empty or unclosed. The section
                        // queries then fail inside their own catch blocks, questionCount ends at
                        // 0, and the load-done step shows the no-questions toast.
                        Page_Exam3.this.classWhereClause += ") ";
                    } catch (Exception localException) {
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception localException3) {
                            }
                        }
                    }
                    // Each section parses its mode, count and per-question score from its
                    // "|"-separated fields.
                    for (int i = 0; i < sections.length; i++) {
                        sectionMode = Integer
                                .valueOf(sections[i].split("\\|")[0])
                                .intValue();
                        int sectionCount = Integer
                                .valueOf(
                                        sections[i].split("\\|")[1])
                                .intValue();
                        float sectionScore = Float.parseFloat(sections[i].split(
                                "\\|")[2]);

                        // Ordinary sections take up to sectionCount random standalone rows
                        // (linkid=-1) of that mode. Fewer matching rows simply give a shorter
                        // exam.
                        if (sectionMode != 999) {//按题型随机抽取单独的题目

                            try {
                                cursor = database
                                        .rawQuery(
                                                "select * from exam where "
                                                        + Page_Exam3.this.classWhereClause
                                                        + " and mode="
                                                        + sectionMode
                                                        + " and linkid=-1 order BY RANDOM() LIMIT "
                                                        + sectionCount, null);
                                if (cursor.moveToFirst()) {
                                    for (int j = 0; j < cursor.getCount(); j++) {
                                        Question localQuestion = new Question();
                                        localQuestion.setId(cursor
                                                .getInt(cursor
                                                        .getColumnIndex("id")));
                                        localQuestion.setQuesId(cursor.getInt(cursor
                                                .getColumnIndex("quesid")));
                                        localQuestion.setMode(cursor.getInt(cursor
                                                .getColumnIndex("mode")));
                                        localQuestion
                                                .setModeName(cursor.getString(cursor
                                                        .getColumnIndex("modename")));
                                        localQuestion
                                                .setTopQuestion(cursor.getString(cursor
                                                        .getColumnIndex("topquestion")));
                                        localQuestion
                                                .setQuestion(cursor.getString(cursor
                                                        .getColumnIndex("question")));
                                        localQuestion.setAnswer(cursor.getInt(cursor
                                                .getColumnIndex("answer")));
                                        localQuestion.setChapter(cursor.getInt(cursor
                                                .getColumnIndex("zhangjie")));
                                        localQuestion.setExplanation(cursor.getString(cursor
                                                .getColumnIndex("explan")));

                                        String str1 = cursor.getString(cursor
                                                .getColumnIndex("qa")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qa"));
                                        String str2 = cursor.getString(cursor
                                                .getColumnIndex("qb")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qb"));
                                        String str3 = cursor.getString(cursor
                                                .getColumnIndex("qc")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qc"));
                                        String str4 = cursor.getString(cursor
                                                .getColumnIndex("qd")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qd"));
                                        String str5 = cursor.getString(cursor
                                                .getColumnIndex("qe")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qe"));

                                        String pattern = "</?p[^>]*>";           //将HTML中的所有<P>标签去除，避免排版混乱
                                        String newa = str1.replaceAll(pattern, "<br>");
                                        String newb = str2.replaceAll(pattern, "<br>");
                                        String newc = str3.replaceAll(pattern, "<br>");
                                        String newd = str4.replaceAll(pattern, "<br>");
                                        String newe = str5.replaceAll(pattern, "<br>");
                                        localQuestion.setOptionA(newa);
                                        localQuestion.setOptionB(newb);
                                        localQuestion.setOptionC(newc);
                                        localQuestion.setOptionD(newd);
                                        localQuestion.setOptionE(newe);

                                        // Every question in the section gets the layout's score,
                                        // which submission sums for correct answers.
                                        localQuestion
                                                .setScore(sectionScore);
                                        localQuestion.setSelectedAnswer(-1);

                                        localQuestion.setLinkId(cursor.getInt(cursor
                                                .getColumnIndex("linkid")));

                                        if (cursor.getInt(cursor
                                                .getColumnIndex("answer")) > 10
                                                && cursor.getInt(cursor
                                                .getColumnIndex("mode")) < 3) {
                                            localQuestion.setMode(3);
                                            localQuestion
                                                    .setModeName("多项选择题");
                                        }

                                        questions
                                                .add(localQuestion);
                                        cursor.moveToNext();
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception localException2) {
                            }
                        } else {

                            // Group questions are loaded in two steps. First, count random group
                            // heads are picked (rows whose linkid equals their own quesid). Then
                            // every row linked to those heads is loaded, and ordering by quesid
                            // keeps each group's rows together. The leading 0 keeps the IN list
                            // valid, and if no head is found linkFilter remains "1=0", so no row is added.
                            try {
                                String linkFilter = "1=0";

                                cursor = database
                                        .rawQuery(
                                                "select quesid from exam where linkid<>-1 and  linkid=quesid and " + Page_Exam3.this.classWhereClause
                                                        + " order BY RANDOM() LIMIT " + sectionCount, null);
                                if (cursor.moveToFirst()) {
                                    linkFilter = "linkid in(0";

                                    do {
                                        linkFilter += "," + cursor.getInt(cursor
                                                .getColumnIndex("quesid"));
                                    } while (cursor.moveToNext());
                                    linkFilter += ") ";
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }
                                // A group contributes all its linked rows, so a group section
                                // usually adds more than sectionCount questions.
                                cursor = database
                                        .rawQuery(
                                                "select * from exam where "
                                                        + linkFilter
                                                        + " order BY quesid asc", null);

                                if (cursor.moveToFirst()) {
                                    for (int j = 0; j < cursor.getCount(); j++) {
                                        Question localQuestion = new Question();
                                        localQuestion.setId(cursor
                                                .getInt(cursor
                                                        .getColumnIndex("id")));
                                        localQuestion.setQuesId(cursor.getInt(cursor
                                                .getColumnIndex("quesid")));
                                        localQuestion.setMode(cursor.getInt(cursor
                                                .getColumnIndex("mode")));
                                        localQuestion
                                                .setModeName(cursor.getString(cursor
                                                        .getColumnIndex("modename")));
                                        localQuestion
                                                .setTopQuestion(cursor.getString(cursor
                                                        .getColumnIndex("topquestion")));
                                        localQuestion
                                                .setQuestion(cursor.getString(cursor
                                                        .getColumnIndex("question")));
                                        localQuestion.setAnswer(cursor.getInt(cursor
                                                .getColumnIndex("answer")));
                                        localQuestion.setChapter(cursor.getInt(cursor
                                                .getColumnIndex("zhangjie")));

                                        localQuestion.setExplanation(cursor.getString(cursor
                                                .getColumnIndex("explan")));

                                        String str1 = cursor.getString(cursor
                                                .getColumnIndex("qa")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qa"));
                                        String str2 = cursor.getString(cursor
                                                .getColumnIndex("qb")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qb"));
                                        String str3 = cursor.getString(cursor
                                                .getColumnIndex("qc")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qc"));
                                        String str4 = cursor.getString(cursor
                                                .getColumnIndex("qd")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qd"));
                                        String str5 = cursor.getString(cursor
                                                .getColumnIndex("qe")) == null ? ""
                                                : cursor.getString(cursor
                                                .getColumnIndex("qe"));

                                        String pattern = "</?p[^>]*>";           //将HTML中的所有<P>标签去除，避免排版混乱
                                        String newa = str1.replaceAll(pattern, "<br>");
                                        String newb = str2.replaceAll(pattern, "<br>");
                                        String newc = str3.replaceAll(pattern, "<br>");
                                        String newd = str4.replaceAll(pattern, "<br>");
                                        String newe = str5.replaceAll(pattern, "<br>");
                                        localQuestion.setOptionA(newa);
                                        localQuestion.setOptionB(newb);
                                        localQuestion.setOptionC(newc);
                                        localQuestion.setOptionD(newd);
                                        localQuestion.setOptionE(newe);

                                        localQuestion
                                                .setScore(sectionScore);
                                        localQuestion.setSelectedAnswer(-1);

                                        localQuestion.setLinkId(cursor.getInt(cursor
                                                .getColumnIndex("linkid")));

                                        if (cursor.getInt(cursor
                                                .getColumnIndex("answer")) > 10
                                                && cursor.getInt(cursor
                                                .getColumnIndex("mode")) < 3) {
                                            localQuestion.setMode(3);
                                            localQuestion
                                                    .setModeName("多项选择题");
                                        }

                                        questions
                                                .add(localQuestion);
                                        cursor.moveToNext();
                                    }
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception localException) {
                            }
                        }

                    }
                    // The count comes from the list itself, since section sizes can fall short of
                    // or exceed the layout counts.
                    Page_Exam3.this.questionCount = questions
                            .size();
                }

                ((MainApplication) Page_Exam3.this.getApplication()).setQuestionList(questions);
                Message localMessage = new Message();
                localMessage.what = MSG_LOAD_DONE;
                // The short delay posts completion after the list and count are written. The
                // handler then reads both on the UI thread.
                Page_Exam3.this.handler.sendMessageDelayed(localMessage, 50);

            }
        }).start();

        LinearLayout preLayout = (LinearLayout) findViewById(R.id.btn_pre);
        LinearLayout nextLayout = (LinearLayout) findViewById(R.id.btn_next);
        LinearLayout pageLayout = (LinearLayout) findViewById(R.id.btn_pages);
        preLayout.setClickable(true);
        nextLayout.setClickable(true);
        pageLayout.setClickable(true);
        // No adapter check is needed. Before loading, currentIndex is 0, so prevQuestion only
        // shows the first-question toast.
        preLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                prevQuestion();
            }
        });
        nextLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // nextQuestion uses viewPager, which exists only once setupPager has run.
                if (pagerAdapter == null) {
                    return;
                }
                nextQuestion();
            }
        });
        pageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                    return;
                }
                showAnswerSheet(Page_Exam3.this,
                        findViewById(R.id.btn_pages));
            }
        });

        ((Button) findViewById(R.id.jiaoquan))
                .setOnClickListener(new OnClickListener() {
                    // Counts unanswered questions (selectedAnswer -1) to word the confirmation.
                    // With 3 left it asks whether to submit with 3 questions undone. Both variants
                    // use type 1, so cancel is offered.
                    public void onClick(View v) {
                        if (pagerAdapter == null) {
                            return;
                        }
                        int i = 0;
                        for (Question q : questions) {
                            if (q.getSelectedAnswer() == -1)
                                i++;
                        }

                        if (i == 0) {
                            showConfirmDialog(Page_Exam3.this,
                                    findViewById(R.id.btn_pages), "时间尚未结束，是否交卷？",
                                    1);

                        } else {
                            showConfirmDialog(Page_Exam3.this,
                                    findViewById(R.id.btn_pages), "您还有" + i
                                            + "道题未做，是否交卷？", 1);
                        }
                    }
                });

        ((ImageButton) findViewById(R.id.nightmode))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                            return;
                        }
                        // Night mode is flipped in the global AppConfig and persisted under
                        // "nightmode" in the "myflag" preferences. The pager is then refreshed so
                        // its pages are rebuilt.
                        SharedPreferences localSharedPreferences = Page_Exam3.this
                                .getSharedPreferences("myflag", Context.MODE_PRIVATE);
                        SharedPreferences.Editor localEditor = localSharedPreferences
                                .edit();
                        if (AppConfig.nightMode) {
                            Page_Exam3.this.applyNightMode(false);
                            localEditor.putBoolean("nightmode", false);
                            AppConfig.nightMode = false;
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.ico_day_moon);
                        } else {
                            Page_Exam3.this.applyNightMode(true);
                            localEditor.putBoolean("nightmode", true);
                            AppConfig.nightMode = true;
                            ((ImageButton) v)
                                    .setImageResource(R.drawable.ico_day_sun);
                        }
                        localEditor.commit();
                        // getItemPosition returns POSITION_NONE for question fragments, so this
                        // forces new fragments for the visible pages.
                        Page_Exam3.this.pagerAdapter.notifyDataSetChanged();
                    }
                });

        ((ImageButton) findViewById(R.id.fontmode))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (questions == null || questions.size() == 0 || pagerAdapter == null) {
                            return;
                        }
                        showFontSizeMenu(Page_Exam3.this,
                                findViewById(R.id.fontmode));
                    }
                });

        scaleButton = (ImageButton) findViewById(R.id.btn_scale);
        scaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stem panel. Any height above 60 dp collapses to 60 dp, otherwise it
                // expands to 4/7 of the long screen side. With longSide 1920 this is 1920 / 7 =
                // 274, times 4 = 1096 px, since the integer division runs first.
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) questionPanel.getLayoutParams();
                if (params1.height > (int) (60 * AppConfig.density)) {
                    params1.height = (int) (60 * AppConfig.density);

                    ((ImageButton) v).setImageResource(R.drawable.ico_dropbig);

                } else {
                    params1.height = AppConfig.longSide / 7 * 4;
                    ((ImageButton) v).setImageResource(R.drawable.ico_dropsmall);
                }
                questionPanel.setLayoutParams(params1);

            }
        });
    }

    // Sets the toggle icon and page background for the mode. When a stem is already loaded it
    // re-renders that stem with the matching body colour (#0076a9 at night, #ffffff by day) and
    // schedules a reload.
    private void applyNightMode(boolean flag) {

        if (flag) {
            ((ImageButton) findViewById(R.id.nightmode))
                    .setImageResource(R.drawable.ico_day_sun);
            ((RelativeLayout) findViewById(R.id.page))
                    .setBackgroundColor(getResources().getColor(
                            R.color.bg_page_night));

        } else {
            ((ImageButton) findViewById(R.id.nightmode))
                    .setImageResource(R.drawable.ico_day_moon);
            ((RelativeLayout) findViewById(R.id.page))
                    .setBackgroundColor(getResources().getColor(
                            R.color.bg_page_sunny));
        }

        if (questionView != null && !currentHtml.equals("")) {
            String str = flag ? "#0076a9" : "#ffffff";

            if (android.os.Build.VERSION.SDK_INT >= 13) {
                questionView.loadData(buildHtml(currentHtml, str), "text/html; charset=utf-8", "utf-8");
            } else {
                questionView.loadData(URLEncoder.encode(buildHtml(currentHtml, str)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
            }
            refreshView();
        }
    }

    // Left-pads single characters with "0": "7" becomes "07", while "12" and "" are returned
    // unchanged.
    private String padTwoDigits(String str) {
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    // Creates the pager and adapter once loading is done. The listener keeps currentIndex and the
    // stem panel in step with swipes.
    private void setupPager(int index) {
        viewPager = (ViewPager) findViewById(R.id.vPager);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // On a new pager at position 0, selecting 0 again changes nothing, so no onPageSelected
        // call arrives, and the first page is shown by hand below.
        viewPager.setCurrentItem(index);

		/*
		 * 手动预加载第1题，供第一次调用
		 */
        if (index == 0) {
            showQuestion(index);
        }
    }

    // Updates the "n/total" label, for example index 4 of 40 shows "5/40". Linked questions show
    // the stem panel, and a new group loads its stem into the WebView.
    private void showQuestion(int i) {
        pageIndexView.setText(((i+1)+"")+"/" + questionCount);
        if (questions.get(i).getLinkId() != -1) {
            questionPanel.setVisibility(View.VISIBLE);
            // Pages sharing a linkid reuse the loaded stem. If pages 3 and 4 both have linkid 17,
            // only page 3 queries and loads it.
            if (currentQuestionId != questions.get(i).getLinkId()) {
                // The id is recorded before the query, so a failed lookup is not retried while the
                // user stays in that group.
                currentQuestionId=questions.get(i).getLinkId();
                // When no row matches, topQuestion stays "" and the stem shows only the trailing
                // line breaks.
                String topQuestion = "";
                Cursor localCursor = null;

                try {
                    localCursor = database.rawQuery(
                            "select topquestion from  exam  where quesid ="
                                    + currentQuestionId, null);

                    if (localCursor.moveToFirst()) {
                        topQuestion = localCursor.getString(localCursor
                                .getColumnIndex("topquestion"));
                    }
                } catch (Exception localException) {
                } finally {
                    if (localCursor != null) {
                        try {
                            localCursor.close();
                        } catch (Exception localException2) {
                        }
                    }
                }

                String pattern = "http://";
                String fullUrl = AppConfig.serverUrl.replace(pattern, pattern + "img3.");
                currentHtml = topQuestion.replace("<span style=\"color:#000000; \"> 1、</span>", "").replace("http://imagehost.example/", fullUrl) + "<br><br><br>";
                String str = AppConfig.nightMode ? "#0076a9" : "#ffffff";
                // From API 13 the HTML goes to loadData as is, plus signs included. Below that it
                // is URL-encoded first, so the replacement turns encoded spaces back into spaces
                // while literal plus signs stay encoded as "%2B".
                if (android.os.Build.VERSION.SDK_INT >= 13) {
                    questionView.loadData(buildHtml(currentHtml, str), "text/html; charset=utf-8", "utf-8");
                } else {
                    questionView.loadData(URLEncoder.encode(buildHtml(currentHtml, str)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
                }

                refreshView();
            }
        } else {
            // currentQuestionId is kept, so returning to the same group shows the panel again
            // without reloading, as the WebView still holds that stem.
            questionPanel.setVisibility(View.GONE);
        }
    }

    // Asks the handler to reload questionView 200 ms later on the UI thread. Both stem renderers
    // call this after loadData.
    public void refreshView() {
        Message reloadMessage = new Message();
        reloadMessage.what = MSG_RELOAD_VIEW;
        handler.sendMessageDelayed(reloadMessage, 200L);
    }

    // Wraps body HTML in a page that fixes the viewport width, caps images at 100% width so they
    // fit the panel, and uses line-height 1.5 and the given background colour.
    private String buildHtml(String body, String backgroundColor) {
        return ("<html>"
                + "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}.bak{line-height:1.5; background-color:" + backgroundColor + "}</style></head>" + "<body class=\"bak\">" + body + "</body></html>");
    }

    @SuppressLint("NewApi")
    public void nextQuestion() {

        // Valid pages run from 0 to questionCount - 1. With 40 questions, page 39 shows the
        // last-question toast. currentIndex itself changes later in onPageSelected.
        if (this.currentIndex < this.questionCount - 1) {
            viewPager.setCurrentItem(currentIndex + 1);

        } else {
            showToast("这是最后一题！");
        }
    }

    public void prevQuestion() {

        if (this.currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        } else {
            showToast("这是第一题！");
        }

    }

    // Posts what=1, which the handler turns into nextQuestion after 500 ms.
    public void scheduleReturnToTop() {
        Message localMessage = new Message();
        localMessage.what = 1;
        this.handler.sendMessageDelayed(localMessage, 500L);
    }

    // Arguments are height, then width. Scaling 200x100 (width x height) to newHeight 50 and
    // newWidth 100 gives factors 0.5 and 0.5. If createBitmap returns null, the original bitmap is
    // returned.
    public Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
                true);
        if (newBM == null) {
            newBM = origin;
        }
        return newBM;
    }

    public void showToast(String str) {

        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    // Full-screen answer sheet with one grid cell per question in seven columns. Choosing a cell
    // jumps there, and touching the sheet or pressing back closes it.
    public void showAnswerSheet(Context context, View anchor) {
        View popupView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_exam, null, false);

        // The sheet covers the screen.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        GridView gridView = (GridView) popupView.findViewById(R.id.examitem);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setNumColumns(7);

        gridView.setAdapter(new ExamItemAdapter(this, this.questions));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {
                popupWindow.dismiss();
                // The page change triggers onPageSelected, which updates currentIndex and the stem
                // panel. Picking the current page changes nothing.
                viewPager.setCurrentItem(position);
            }
        });
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v,
                                   MotionEvent event) {
                popupWindow.dismiss();
                // Returning false lets the touch continue to the grid, so a cell tap both
                // dismisses the sheet and reaches the item click listener.
                return false;
            }
        });
        popupView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes every key while the sheet is
                // open.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    // Shared confirmation popup. OK always posts MSG_SUBMIT_CONFIRMED. Type 1 shows the back
    // button and type 2 hides it, while other values leave the layout's default.
    public void showConfirmDialog(Context context, View anchor,
                                  String message, int type) {
        View popupView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_dialog, null, false);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        // Any touch on the popup's root dismisses it without submitting.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        Button button1 = (Button) popupView.findViewById(R.id.btnOk);
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message localMessage = new Message();
                localMessage.what = MSG_SUBMIT_CONFIRMED;
                handler.sendMessage(localMessage);
                popupWindow.dismiss();
            }
        });
        Button button2 = (Button) popupView.findViewById(R.id.btnBack);
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        ((ImageView) popupView.findViewById(R.id.ivCancel))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
        TextView textView = (TextView) popupView.findViewById(R.id.content);
        textView.setText(message);
        if (type == 1) {
            button2.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            button2.setVisibility(View.GONE);
        }
    }

    // Centred popup with four text sizes: 14, 16, 18 and 22. A choice is applied and persisted by
    // setFontSize, and back closes the popup.
    public void showFontSizeMenu(Context context,
                                 View anchor) {
        View popupView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_fontmode, null, false);

        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        popupView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                }
                // Returning true consumes every key while the menu has focus, not just back.
                return true;
            }
        });
        Button button1 = (Button) popupView.findViewById(R.id.btn_small);
        Button button2 = (Button) popupView.findViewById(R.id.btn_middle);
        Button button3 = (Button) popupView.findViewById(R.id.btn_big);
        Button button4 = (Button) popupView.findViewById(R.id.btn_huge);
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(14.0F);
                popupWindow.dismiss();
            }
        });
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(16.0F);
                popupWindow.dismiss();
            }
        });
        button3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(18.0F);
                popupWindow.dismiss();
            }
        });
        button4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFontSize(22.0F);
                popupWindow.dismiss();
            }
        });
    }

    // Inserts one attempt into examresult3 and returns the new row id, or -1 when
    // SQLiteDatabase.insert fails. data uses the "id,answer|..." form that mode 999 replays.
    public long saveExamResult(String subjectId, String score,
                               String time, String dateTime, String data) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("class", subjectId);
        localContentValues.put("score", score);
        localContentValues.put("time", time);
        localContentValues.put("datetime", dateTime);
        localContentValues.put("data", data);
        return this.database.insert("examresult3", null, localContentValues);
    }

    // Stores the size globally and under "fontsize" in "myflag", then rebuilds the pages. Callers
    // reach this only through the font menu, which is gated on pagerAdapter being non-null.
    private void setFontSize(float size) {
        AppConfig.fontSize = size;
        SharedPreferences localSharedPreferences = getSharedPreferences(
                "myflag", Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putFloat("fontsize", size);
        localEditor.commit();
        this.pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held back key repeats with counts above 0. Only the first press opens the dialog, so
        // repeats do not stack dialogs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            confirmExit();
        }
        // super.onKeyDown is never called, so the activity's own back handling does not run.
        // Leaving happens only through confirmExit.
        return false;
    }

    // Exit confirmation. Cancel (取消) just closes the dialog, and the exam continues.
    public void confirmExit() {
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle("提示");
        localBuilder.setMessage("确定要退出考试吗？");
        localBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // The database is closed and questions cleared before finish. Afterwards nothing
                // on this screen may touch either. Marking the exam finished ends the timer thread.
                finished = true;
                if (database != null) {
                    database.close();
                    database = null;
                }
                if (questions != null) {
                    questions.clear();
                    questions = null;
                }
                finish();
            }
        });
        localBuilder.setNegativeButton("取消", null);
        localBuilder.show();
    }

    // Ends the analytics page session that onResume starts under the same "Page_Exam3" name.
    @Override
    public void onPause() {
        super.onPause();
        analytics.StatsTracker.onPageEnd("Page_Exam3");
        analytics.StatsTracker.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On returning from the result screen, a finished exam jumps to question 1, hides the
        // submit button and rebuilds the pages in finished state. Review mode is excluded because
        // it starts finished. Outside review mode, finished only becomes true after loading (or on
        // leaving, after which the screen does not resume), so viewPager and pagerAdapter exist here.
        if ((this.finished) && (this.mode != 999)) {
            this.viewPager.setCurrentItem(0);
            ((Button) findViewById(R.id.jiaoquan)).setVisibility(View.GONE);
            this.pagerAdapter.notifyDataSetChanged();
        }
        analytics.StatsTracker.onPageStart("Page_Exam3");
        analytics.StatsTracker.onActivityResume(this);
    }

    // Only page selection is acted on. Scroll callbacks are ignored.
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        }

        public void onPageSelected(int position) {
            currentIndex = position;

            showQuestion(currentIndex);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    }

    // Pages map one-to-one to question indexes. Each page is a new QuestionFragment carrying its
    // position and the finished value at creation time.
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read live, so the page count follows questionCount as set by the loader thread.
            return questionCount;
        }


        @Override
        public Fragment getItem(int position) {
            // Pages created before submission keep finished false until notifyDataSetChanged
            // replaces them, as onResume does after the result screen.
            return QuestionFragment.newInstance(position, finished);
        }

        @Override
        public int getItemPosition(Object object) {
			/*
			 * 这样处理ViewPager才能动态刷新视图
			 */
            if (object.getClass().getName().equals(QuestionFragment.class.getName())) {
                return POSITION_NONE;
            }
            // Anything other than a question fragment keeps the default position handling.
            return super.getItemPosition(object);
        }
    }


    // Countdown driver. Each second it posts MSG_TICK, so the UI thread recomputes remainingTime,
    // and it stops once that value reaches 0 or the exam is finished.
    public class TimerThread extends Thread {
        public void run() {
            do {
                try {
                    Thread.sleep(1000L);
                    Message localMessage = new Message();
                    localMessage.what = MSG_TICK;
                    handler.sendMessage(localMessage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while ((Page_Exam3.this.remainingTime > 0L)
                    && (!Page_Exam3.this.finished));
            // Submission, exit, review mode and the too-many-wrong message all set finished first,
            // so MSG_TIME_UP is posted only when the clock itself ran out.
            if (!finished) {
                Message localMessage = new Message();
                localMessage.what = MSG_TIME_UP;
                handler.sendMessage(localMessage);
            }
        }
    }

}
