/*
 * Robolectric tests drive the chapter list in MainActivity into the Page_Topic practice screen.
 * They check the page counter, the answers and favourites written to the SQLite exam table, the
 * tool buttons, leaving and resuming, the wrong and random lists, the paid-quota gating and the
 * multiple-choice rules. startMain must run before chapterList, row or click, because those read
 * the shared main field. open only works after an activity start has been queued, since it
 * consumes that intent. The static AppConfig fields the tests change outlive a single test, so
 * reset puts them back after each one.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The practice screen Page_Topic / TopicFragment, started from the chapter list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PracticeTest {

    /**
     * The controller is kept so tests can pause and resume MainActivity, which makes it rebuild
     * the chapter rows with fresh done counts; main stays null until startMain, which openSub
     * checks.
     */
    ActivityController<MainActivity> mainCtl;
    MainActivity main;

    @After
    public void reset() {
        // These AppConfig fields are static, so a value changed by one test (payMode, kemuId,
        // night mode from the tool button, font size from the popup) would otherwise leak into the
        // next.
        AppConfig.payMode = 1;
        AppConfig.kemuId = 1;
        AppConfig.nightMode = false;
        AppConfig.fontSize = 16;
    }

    // ---- helpers ----

    void startMain() {
        // setup() runs the activity through create, start and resume; idling the looper then runs
        // whatever it posted, so the chapter list is filled before any row is read.
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        ShadowLooper.idleMainLooper();
    }

    ExpandableListView chapterList() {
        return (ExpandableListView) main.findViewById(R.id.itemlist);
    }

    /** Row view of the given flat list position (header = 0), after layout. */
    View row(ExpandableListView list, int flat) {
        // Idling first lets pending layout finish; getChildAt takes an index relative to the first
        // visible row, so flat 2 with first visible 0 gives child 2, and a row scrolled off screen
        // gives null.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    void click(ExpandableListView list, int flat) {
        // Clicking a group row toggles its expansion and clicking a child row fires the child
        // handler; the idle afterwards lets the list re-lay out or the click's posted work run.
        list.performItemClick(row(list, flat), flat, list.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
    }

    Intent started() {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start; a null fails the test at once.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** Starts Page_Topic with the intent the app sent and waits until its pager or empty dialog shows. */
    Page_Topic open(Intent intent) throws Exception {
        Page_Topic a = Robolectric.buildActivity(Page_Topic.class, intent).setup().get();
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, so the loading has time to
        // finish and the idle runs the message that builds the pager; an alert dialog ends the
        // wait for an empty list.
        for (int i = 0; i < 200 && a.pagerAdapter == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // One last idle settles the pages the adapter has just created.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Chapter practice of sub-chapter (group, child) of the current subject's chapter list. */
    Page_Topic openSub(int group, int child) throws Exception {
        if (main == null) startMain();
        ExpandableListView list = chapterList();
        // Flat position 0 is the header and groups follow from 1, so group g sits at 1+g while the
        // groups above it are collapsed; after expanding it, its children start right below it.
        // For openSub(1,1), flat 2 expands group 1 and child 1 is at 2+1+1 = 4.
        click(list, 1 + group);
        click(list, 2 + group + child);
        return open(started());
    }

    View page(Page_Topic a) {
        // The pager keeps neighbouring fragments alive, so the current page is the TopicFragment
        // whose currentIndex matches the activity's and whose view exists; otherwise the test
        // fails with the index.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopicFragment && ((TopicFragment) f).currentIndex == a.currentIndex && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + a.currentIndex);
    }

    void tap(Page_Topic a, int id) {
        // The view is looked up inside the current page, because each page has its own option
        // buttons with the same ids.
        page(a).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    void jump(Page_Topic a, int index) {
        // btn_pages opens a popup grid of question numbers; the grid position is zero-based, so
        // jump(a, 10) goes to question 11.
        a.findViewById(R.id.btn_pages).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow grid = popup();
        android.widget.GridView g = (android.widget.GridView) grid.getContentView().findViewById(R.id.examitem);
        g.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    PopupWindow popup() {
        // Gives the newest popup the application has recorded, so after several popups only the
        // last one is seen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    String pages(Page_Topic a) {
        // The counter reads "current/total", e.g. "2/11".
        return ((TextView) a.findViewById(R.id.pages)).getText().toString();
    }

    int drawableRes(ImageView v) {
        // getCreatedFromResId yields the resource id the drawable came from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    int dbInt(String sql) {
        // Each call opens and closes its own connection. The query must return at least one row,
        // since getInt is read after moveToFirst without checking its result.
        SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        db.close();
        return v;
    }

    void dbExec(String sql) {
        SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
        // For updates and inserts only; the statement returns no rows.
        db.execSQL(sql);
        db.close();
    }

    // ---- jobs ----

    @Test
    public void chapterPractice() throws Exception {
        startMain();
        ExpandableListView list = chapterList();
        // Flat 1 is group 0; the click expands it.
        click(list, 1);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0)); // the empty sub-chapter is left out
        View sub = row(list, 2);
        assertEquals("第1节 教育观", ((TextView) sub.findViewById(R.id.title)).getText().toString());
        // The counter shows answered/total for the sub-chapter, nothing answered yet.
        assertEquals("0/11", ((TextView) sub.findViewById(R.id.chapternums)).getText().toString());
        click(list, 2);
        Intent intent = started();
        // A sub-chapter row starts the practice screen with mode 2.
        assertEquals(2, intent.getIntExtra("mode", 0));
        // Set before opening so the page built for question 1005 shows the favourite icon; the
        // assertions expect it on the second page.
        dbExec("update exam set fav=1 where quesid=1005");
        Page_Topic a = open(intent);
        assertEquals("第1节 教育观", ((TextView) a.findViewById(R.id.fenlei_name)).getText().toString());
        assertEquals("1/11", pages(a));
        assertEquals(R.drawable.tab_icon0, drawableRes((ImageView) a.findViewById(R.id.imageview_fav)));
        a.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2/11", pages(a));
        assertEquals(R.drawable.tab_icon0_p, drawableRes((ImageView) a.findViewById(R.id.imageview_fav)));

        // the chapter's do button: all of chapter 101's questions (mode 8)
        row(list, 1).findViewById(R.id.doques).performClick();
        intent = started();
        assertEquals(8, intent.getIntExtra("mode", 0));
        Page_Topic all = open(intent);
        assertEquals("第1章 职业理念", ((TextView) all.findViewById(R.id.fenlei_name)).getText().toString());
        // The whole chapter holds 23 questions, the sum that its sub-chapters do not fully cover
        // here.
        assertEquals("1/23", pages(all));
    }

    @Test
    public void answering() throws Exception {
        Page_Topic a = openSub(1, 1); // 第2节 教师法: single, multiple (135), linked stem, true/false
        View p = page(a);
        assertEquals("表述乙", ((TextView) p.findViewById(R.id.radioButtonB)).getText().toString());
        tap(a, R.id.radioButtonD); // right (4)
        assertEquals(4, dbInt("select myanswer from exam where quesid=1004"));
        assertEquals(main.getResources().getColor(R.color.font_color_green),
                ((TextView) p.findViewById(R.id.radioButtonD)).getCurrentTextColor());
        // A right answer moves on after a delay, so the clock is advanced 600 ms before the
        // counter is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("2/13", pages(a));
        tap(a, R.id.radioButtonA); // wrong
        assertEquals(main.getResources().getColor(R.color.font_color_red),
                ((TextView) page(a).findViewById(R.id.radioButtonA)).getCurrentTextColor());
        // A wrong answer shows the explanation and the page stays put, even after the same 600 ms.
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.exp).getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("2/13", pages(a));

        jump(a, 10); // 不定项选择题, answer 135
        // Confirm with nothing picked only shows the toast and stores nothing.
        tap(a, R.id.Confirm);
        assertEquals("请选择答案后再提交！", ShadowToast.getTextOfLatestToast());
        // Picked as E, A, C but stored as 135, in option order.
        tap(a, R.id.radioButtonE);
        tap(a, R.id.radioButtonA);
        tap(a, R.id.radioButtonC);
        tap(a, R.id.Confirm);
        assertEquals(135, dbInt("select myanswer from exam where quesid=1044"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("12/13", pages(a)); // linked question: stem above the pager
        assertEquals(View.VISIBLE, a.itemPanel.getVisibility());
        String stem = shadowOf((android.webkit.WebView) a.findViewById(R.id.topquestion)).getLastLoadData().data;
        // The stem is HTML in the WebView above the pager; its image links use the server URL with
        // the img3 host put in.
        assertTrue(stem, stem.contains("某教师") && stem.contains(AppConfig.serverUrl.replace("http://", "http://img3.")));
        // The scale button toggles the stem panel between 60 dp (60 * density, e.g. 120 at density
        // 2) and four sevenths of the long side with integer division, e.g. 1280 / 7 * 4 = 182 * 4
        // = 728.
        a.scaleButton.performClick();
        assertEquals((int) (60 * AppConfig.density), a.itemPanel.getLayoutParams().height);
        a.scaleButton.performClick();
        assertEquals(AppConfig.longSide / 7 * 4, a.itemPanel.getLayoutParams().height);
        a.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        // True/false questions reuse option A for the first choice, stored as 1.
        assertEquals("正确", ((TextView) page(a).findViewById(R.id.radioButtonA)).getText().toString());
        tap(a, R.id.radioButtonA);
        assertEquals(1, dbInt("select myanswer from exam where quesid=1048"));
    }

    @Test
    public void paging() throws Exception {
        Page_Topic a = openSub(0, 0); // 11 questions
        // No idle is needed: the toast for the first question is shown during the click.
        a.findViewById(R.id.btn_pre).performClick();
        assertEquals("这是第一题！", ShadowToast.getTextOfLatestToast());
        jump(a, 10);
        assertEquals("11/11", pages(a));
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("这是最后一题！", ShadowToast.getTextOfLatestToast());
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.vPager)).setCurrentItem(8); // swipe
        ShadowLooper.idleMainLooper();
        assertEquals("9/11", pages(a));
        a.findViewById(R.id.btn_pre).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("8/11", pages(a));
        // reopening the sub-chapter resumes at the saved position
        click(chapterList(), 2);
        assertEquals("8/11", pages(open(started())));
    }

    @Test
    public void tools() throws Exception {
        // payMode 10 turns off all gating, so the answer button works before answering.
        AppConfig.payMode = 10;
        Page_Topic a = openSub(0, 0);
        assertEquals(View.GONE, page(a).findViewById(R.id.exp).getVisibility());
        a.findViewById(R.id.btn_answer).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.exp).getVisibility());
        a.findViewById(R.id.btn_fav).performClick();
        assertEquals("已经加入收藏！", ShadowToast.getTextOfLatestToast());
        // The favourite button flips the fav column of the current question, 1001 here, and
        // reports each state with a toast.
        assertEquals(1, dbInt("select fav from exam where quesid=1001"));
        a.findViewById(R.id.btn_fav).performClick();
        assertEquals("已经取消收藏！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dbInt("select fav from exam where quesid=1001"));
        a.findViewById(R.id.nightmode).performClick();
        ShadowLooper.idleMainLooper();
        // Night mode is saved in the "myflag" preferences and recolours the current page's
        // question text.
        assertTrue(a.getSharedPreferences("myflag", 0).getBoolean("nightmode", false));
        assertEquals(a.getResources().getColor(R.color.font_color_night),
                ((TextView) page(a).findViewById(R.id.question)).getCurrentTextColor());
        a.findViewById(R.id.fontmode).performClick();
        ShadowLooper.idleMainLooper();
        popup().getContentView().findViewById(R.id.btn_huge).performClick();
        ShadowLooper.idleMainLooper();
        // The huge size is stored as 22 and applied in sp, so the pixel size is 22 * density
        // within half a pixel.
        assertEquals(22f, a.getSharedPreferences("myflag", 0).getFloat("fontsize", 0), 0);
        assertEquals(22 * AppConfig.density, ((TextView) page(a).findViewById(R.id.question)).getTextSize(), 0.5);

        // rows loaded but the pager not built yet (its message still queued): the taps are ignored
        click(chapterList(), 2);
        Page_Topic early = Robolectric.buildActivity(Page_Topic.class, started()).setup().get();
        // The loop sleeps without idling the main looper, so the loader fills topics while the
        // message that builds the pager stays queued.
        for (int i = 0; i < 100 && early.topics.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertNull(early.pagerAdapter);
        early.findViewById(R.id.btn_answer).performClick();
        early.findViewById(R.id.nightmode).performClick();
        assertFalse(early.showingAnswer);
        // Night mode was switched on earlier in this test and stays on, since the tap on the
        // half-built screen does nothing.
        assertTrue(AppConfig.nightMode);
        // Idling 100 ms delivers the queued message, and the pager then shows its first question.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("1/11", pages(early));
    }

    @Test
    public void leaving() throws Exception {
        Page_Topic a = openSub(0, 0);
        tap(a, R.id.radioButtonB); // 1001: right
        // The back key does not finish at once; it opens an exit popup, and btnBack there
        // dismisses it, leaving the screen open.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupWindow exit = popup();
        assertTrue(exit.isShowing());
        exit.getContentView().findViewById(R.id.btnBack).performClick();
        a.findViewById(R.id.ImageButton_back).performClick();
        exit = popup();
        exit.getContentView().findViewById(R.id.btnOk).performClick();
        // btnOk in the same popup finishes the activity.
        assertTrue(a.isFinishing());
        // The done count is saved under "donenum_" plus the sub-chapter title and its save tag.
        assertEquals(1, a.getSharedPreferences("myflag", 0).getInt("donenum_第1节 教育观1011", 0));
        // Pausing and resuming main reloads the rows, so the saved count shows up as 1/11.
        mainCtl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("1/11", ((TextView) row(chapterList(), 2).findViewById(R.id.chapternums)).getText().toString());

        // leaving a large chapter while it still loads: the loader stops without the dropped list
        dbExec("insert into exam (bankid,fatherid,zhangjie,mode,modename,answer,question,qa,qb,qc,qd) select e.bankid,"
                + "e.fatherid,9999,e.mode,e.modename,e.answer,e.question,e.qa,e.qb,e.qc,e.qd from exam e, (select id from exam limit 100)");
        Page_Topic b = Robolectric.buildActivity(Page_Topic.class, new Intent(main, Page_Topic.class).putExtra("mode", 2)
                .putExtra("chapterid", 9999).putExtra("fatherclass", 1).putExtra("savetag", "9999")).setup().get();
        // Back is pressed right after setup, while the loader is still adding rows.
        b.findViewById(R.id.ImageButton_back).performClick();
        assertTrue(b.topics.size() < 17500);
        popup().getContentView().findViewById(R.id.btnOk).performClick();
        // After confirming, the loader thread gets 500 ms to stop; the application must still hold
        // a question list afterwards.
        Thread.sleep(500);
        assertNotNull(((MainApplication) main.getApplication()).getQuestions());
    }

    @Test
    public void wrongAndRandom() throws Exception {
        startMain();
        dbExec("update exam set myanswer=3 where quesid in (1001,1005)"); // wrong, subject 1
        dbExec("update exam set myanswer=2 where quesid=1006");            // right
        // One wrong answer in zhenti and one in zhentimoni for bank 1, plus a zhentimoni row in
        // bank 2; with the two wrong exam rows the list is expected to hold four.
        dbExec("update zhenti set myanswer=9 where id=(select min(id) from zhenti where bankid=1)");
        dbExec("update zhentimoni set myanswer=9 where id=(select min(id) from zhentimoni where bankid=1)");
        dbExec("update zhentimoni set myanswer=9 where id=(select min(id) from zhentimoni where bankid=2)");
        main.findViewById(R.id.btn_mywrong).performClick();
        Intent intent = started();
        // The wrong list uses mode -1.
        assertEquals(-1, intent.getIntExtra("mode", 0));
        assertEquals("1/4", pages(open(intent)));

        main.findViewById(R.id.btn_suiji).performClick();
        intent = started();
        // The random practice uses mode 3 and draws 30 questions.
        assertEquals(3, intent.getIntExtra("mode", 0));
        assertEquals("1/30", pages(open(intent)));

        AppConfig.kemuId = 110676; // subjects 7+ pick a sub-subject first
        main.findViewById(R.id.btn_suiji).performClick();
        ShadowLooper.idleMainLooper();
        // No activity starts at once; a popup lists the two sub-subjects instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        ListView rows = (ListView) popup().getContentView().findViewById(R.id.itemlist);
        assertEquals(2, rows.getCount());
        rows.performItemClick(null, 0, 0); // 初中语文
        intent = started();
        // The first row starts practice with chapterid 110677.
        assertEquals(110677, intent.getIntExtra("chapterid", 0));
        Page_Topic a = open(intent);
        assertEquals("1/6", pages(a));
        for (com.solnerel.data.Question q : a.topics) {
            // Every drawn question must belong to the chosen sub-subject through its fatherid.
            assertTrue(q.getQuestionId() + "", dbInt("select fatherid from exam where id=" + q.getId()) == 110677);
        }
    }

    @Test
    public void quota() throws Exception {
        startMain();
        // 149 questions outside sub-chapter 1011 are marked right, so the first answer in that
        // sub-chapter is the 150th.
        dbExec("update exam set myanswer=answer where id in (select id from exam where zhangjie<>1011 limit 149)");
        Page_Topic a = openSub(0, 0);
        tap(a, R.id.radioButtonB); // right, the 150th answered: the VIP popup instead of moving on
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The quota popup replaces the usual move on, so the counter stays at 1/11.
        assertEquals("1/11", pages(a));
        PopupWindow pay = popup();
        assertTrue(((TextView) pay.getContentView().findViewById(R.id.content)).getText().toString().contains("150"));
        // btnOk continues and moves to the next question.
        pay.getContentView().findViewById(R.id.btnOk).performClick(); // 继续做题
        ShadowLooper.idleMainLooper();
        assertEquals("2/11", pages(a));
        a.findViewById(R.id.btn_answer).performClick(); // 150 is not above the limit: allowed
        assertTrue(a.showingAnswer);
        a.findViewById(R.id.btn_answer).performClick();
        tap(a, R.id.radioButtonA); // right, 151
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // btnBack in the quota popup starts the pay activity but does not set the paid flag.
        popup().getContentView().findViewById(R.id.btnBack).performClick(); // 开启权限
        assertEquals("com.solnerel.pay.PayActivityV2", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(a.getSharedPreferences("myflag", 0).getBoolean("payapp", false));
        a.findViewById(R.id.btn_answer).performClick(); // refused past the limit
        assertFalse(a.showingAnswer);
        assertTrue(((TextView) popup().getContentView().findViewById(R.id.content)).getText().toString().startsWith("查看答案解析需要开通VIP权限"));

        AppConfig.payMode = 10; // nothing gated
        a.findViewById(R.id.btn_answer).performClick();
        assertTrue(a.showingAnswer);
        // Index 4 is question 5; with gating off, its right answer moves on to 6/11 without a
        // popup.
        jump(a, 4);
        tap(a, R.id.radioButtonA);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("6/11", pages(a));
    }

    @Test
    public void emptyList() throws Exception {
        startMain();
        main.findViewById(R.id.btn_mywrong).performClick(); // nothing answered wrongly yet
        Page_Topic a = open(started());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty list shows an alert instead of a pager, and its positive button finishes the
        // screen.
        assertEquals("本版块没有题目！", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    // ---- rules ----

    int button(View page, int id) {
        // Gives the resource id of a radio button's check drawable, so right, picked and normal
        // marks can be told apart.
        return shadowOf(((android.widget.RadioButton) page.findViewById(id)).getButtonDrawable()).getCreatedFromResId();
    }

    @Test
    public void rule_multipleChoiceDigits() throws Exception {
        Page_Topic a = openSub(0, 1); // 第2节 学生观
        jump(a, 11); // stored as single choice with answer 13: shown as multiple choice
        assertEquals("多项选择题", ((TextView) page(a).findViewById(R.id.duoxiang)).getText().toString());
        // C, B and A are picked, then B again removes it, leaving A and C, stored as 13.
        tap(a, R.id.radioButtonC);
        tap(a, R.id.radioButtonB);
        tap(a, R.id.radioButtonA);
        tap(a, R.id.radioButtonB); // toggled off again
        tap(a, R.id.Confirm);
        assertEquals(13, dbInt("select myanswer from exam where quesid=1045"));
        assertEquals(View.GONE, page(a).findViewById(R.id.exp).getVisibility()); // right: no explanation
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("这是最后一题！", ShadowToast.getTextOfLatestToast()); // moves on, past the last

        jump(a, 10); // answer 24 (B, D); picking only B is wrong
        tap(a, R.id.radioButtonB);
        tap(a, R.id.Confirm);
        // A wrong multiple answer is still stored as picked, here B alone as 2.
        assertEquals(2, dbInt("select myanswer from exam where quesid=1043"));
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.exp).getVisibility());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("11/12", pages(a));
        // Jumping away and back makes the pager build the page again from the stored answer.
        jump(a, 0);
        jump(a, 10); // the rebuilt page restores the pick and marks the right options
        View p = page(a);
        assertEquals(R.drawable.btn_radio_y, button(p, R.id.radioButtonB));
        assertEquals(R.drawable.btn_radio_y, button(p, R.id.radioButtonD));
        assertEquals(R.drawable.btn_radio_nomal_a, button(p, R.id.radioButtonA));
        tap(a, R.id.radioButtonA); // answered: no more toggling
        assertEquals(R.drawable.btn_radio_nomal_a, button(page(a), R.id.radioButtonA));
    }

    @Test
    public void rule_quotaBranch() throws Exception {
        startMain();
        dbExec("update exam set myanswer=answer where id in (select id from exam where zhangjie<>1021 limit 148)");
        Page_Topic a = openSub(1, 0); // 第1节 教育法
        // A question with three options hides the whole D row.
        assertEquals(View.GONE, page(a).findViewById(R.id.selectD).getVisibility()); // three options: no row for D
        // With 148 marked, this answer is the 149th, under the limit.
        tap(a, R.id.radioButtonC); // right, 149 answered: still below the limit, moves on
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("2/12", pages(a));
        jump(a, 11); // open question (mode 5): answers refused for unpaid users even below the limit
        // Open questions change Confirm to show the reference answer instead of grading.
        assertEquals("查看参考答案", ((TextView) page(a).findViewById(R.id.Confirm)).getText().toString());
        tap(a, R.id.Confirm);
        assertEquals("需要开启VIP权限后才能查看答案解析！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_answer).performClick();
        assertFalse(a.showingAnswer);
        AppConfig.payMode = 11; // % 10 == 1: still gated
        a.findViewById(R.id.btn_answer).performClick();
        assertFalse(a.showingAnswer);

        // The "payapp" flag in "myflag" marks a paid user and lifts the gate for open questions
        // too.
        a.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).commit(); // paid
        a.findViewById(R.id.btn_answer).performClick();
        assertTrue(a.showingAnswer);
        tap(a, R.id.Confirm);
        assertEquals(View.VISIBLE, page(a).findViewById(R.id.exp).getVisibility());
    }

    @Test
    public void rule_resumeAndDoneCounts() throws Exception {
        startMain();
        // The resume position is saved under "pagenow_" plus title and save tag; 40 is past the 11
        // questions.
        main.getSharedPreferences("myflag", 0).edit().putInt("pagenow_第1节 教育观1011", 40).commit();
        // The screen counts three of these four as done in this sub-chapter.
        dbExec("update exam set myanswer=1 where quesid in (1001,1005,1009,1006)"); // earlier sessions
        Page_Topic a = openSub(0, 0);
        assertEquals("1/11", pages(a)); // saved position past the end: first question
        a.findViewById(R.id.ImageButton_back).performClick();
        popup().getContentView().findViewById(R.id.btnOk).performClick();
        assertEquals(3, a.getSharedPreferences("myflag", 0).getInt("donenum_第1节 教育观1011", 0));
        mainCtl.pause().resume();
        View sub = row(chapterList(), 2);
        assertEquals("3/11", ((TextView) sub.findViewById(R.id.chapternums)).getText().toString());
        // Progress is a whole percentage: 3 * 100 / 11 = 300 / 11 = 27.
        assertEquals(3 * 100 / 11, ((android.widget.ProgressBar) sub.findViewById(R.id.my_progress)).getProgress());
        // group row: the sum of its sub-chapters, or its own larger count stored by the do button
        assertEquals("3/23", ((TextView) row(chapterList(), 1).findViewById(R.id.chapternums)).getText().toString());
        // The do button opens the whole chapter; leaving it saves the chapter's own count, 4 here,
        // which beats the sub-chapter sum of 3 on the group row.
        row(chapterList(), 1).findViewById(R.id.doques).performClick();
        a = open(started());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup().getContentView().findViewById(R.id.btnOk).performClick();
        mainCtl.pause().resume();
        assertEquals("4/23", ((TextView) row(chapterList(), 1).findViewById(R.id.chapternums)).getText().toString());
    }
}
