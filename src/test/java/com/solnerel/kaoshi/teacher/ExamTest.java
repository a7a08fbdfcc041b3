/*
 * Robolectric tests that drive the mock-exam flow through the app's own screens. They start
 * MainActivity, open the exam card popup, take an exam in Page_Exam3, hand it in, and check the
 * stored examresult3 row, Page_ExamResult and the exam records. The helpers click real views and
 * advance the main looper, and waitFor polls for work that finishes later. AppConfig's static
 * settings are restored after each test. examCtl keeps the controller of the last exam opened, so
 * a test can later pause and resume that exam.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.data.Question;
import com.solnerel.pay.PayActivityV2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Mock exam (Page_Exam3 + QuestionFragment), hand-in, Page_ExamResult, exam records. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    private MainActivity main;
    /**
     * Static so openExam can record the controller and viewAnswersVipBranch can later pause and
     * resume the exam it handed in.
     */
    private static org.robolectric.android.controller.ActivityController<Page_Exam3> examCtl;

    /**
     * Restores the AppConfig static fields the tests change (subject, pay mode, night mode, font
     * size), so one test's settings do not carry into the next.
     */
    @After
    public void reset() {
        AppConfig.kemuId = AppConfig.kemuIds[0];
        AppConfig.payMode = 1;
        AppConfig.nightMode = false;
        AppConfig.fontSize = 16;
    }

    // ---- helpers: the app's own way in ----

    private void startMain() {
        // setup() runs create, start and resume. Idling the looper then runs whatever those steps
        // posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void sql(String sql, Object... args) {
        // Opens and closes a connection per statement, so each change is written before the screen
        // under test reads it.
        SQLiteDatabase db = AppConfig.openDatabase(main);
        db.execSQL(sql, args);
        db.close();
    }

    /** The chapter list header's 模拟考试: the exam card or the sub-subject list. */
    private View examPopup() {
        // The header exam button opens a popup. Its content is the exam card or the sub-subject
        // list, depending on the current subject.
        main.findViewById(R.id.exam).performClick();
        ShadowLooper.idleMainLooper();
        return popup().getContentView();
    }

    private static PopupWindow popup() {
        // The most recently created popup in the application, whichever screen showed it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Polls for up to 10 s, sleeping 50 ms and advancing the main looper 100 ms each round. This
     * lets background work and posted messages both make progress. It fails with "timed out" once
     * the deadline passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static Page_Exam3 openExam(Intent intent) throws InterruptedException {
        assertEquals(Page_Exam3.class.getName(), intent.getComponent().getClassName());
        // The controller is kept in examCtl before waiting, so later steps can drive this exam's
        // lifecycle.
        examCtl = Robolectric.buildActivity(Page_Exam3.class, intent).setup();
        final Page_Exam3 exam = examCtl.get();
        // Returns only once the page counter exists and the fragment for the current question has
        // its view.
        waitFor(() -> exam.pageIndexView != null && page(exam) != null);
        return exam;
    }

    /** The exam card's exam button on subject 1 (one single-answer row dropped so all 40 rows, 1045 included, are drawn). */
    private Page_Exam3 examOfSubject1() throws InterruptedException {
        startMain();
        sql("delete from exam where quesid=1040");
        click(examPopup(), R.id.exam);
        return openExam(shadowOf(main).getNextStartedActivity());
    }

    private static QuestionFragment page(Page_Exam3 exam) {
        for (Fragment f : exam.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive as well, so the match on questionIndex ==
            // currentIndex plus a non-null view picks the page on screen.
            if (f instanceof QuestionFragment && ((QuestionFragment) f).questionIndex == exam.currentIndex && f.getView() != null) {
                return (QuestionFragment) f;
            }
        }
        return null;
    }

    private static View pageView(Page_Exam3 exam) {
        return page(exam).getView();
    }

    private static int indexOf(Page_Exam3 exam, int quesId) {
        // Linear search by question id; returns -1 when the id is absent.
        for (int i = 0; i < exam.questions.size(); i++) if (exam.questions.get(i).getQuestionId() == quesId) return i;
        return -1;
    }

    /** The answer sheet (btn_pages): returns its grid after opening it. */
    private static AdapterView<?> answerSheet(Page_Exam3 exam) {
        click(exam.getWindow().getDecorView(), R.id.btn_pages);
        // The grid lives in the popup the btn_pages click just opened.
        return (AdapterView<?>) popup().getContentView().findViewById(R.id.examitem);
    }

    private static void jump(Page_Exam3 exam, int index) {
        AdapterView<?> grid = answerSheet(exam);
        // performItemClick needs a view, so the cell is built from the adapter. The 100 ms idle
        // lets the pager move before the index is checked.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(index, exam.currentIndex);
    }

    private static int cellBackground(AdapterView<?> grid, int index) {
        View cell = grid.getAdapter().getView(index, null, grid).findViewById(R.id.ll);
        // getCreatedFromResId identifies which drawable the cell's background was made from.
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    /** 交卷 and confirm; returns the result screen's intent. */
    private static Intent handIn(Page_Exam3 exam, String expectedPrompt) {
        // The hand-in button opens a confirm popup whose text states the number of unanswered
        // questions.
        click(exam.getWindow().getDecorView(), R.id.jiaoquan);
        View dialog = popup().getContentView();
        assertEquals(expectedPrompt, text(dialog, R.id.content));
        click(dialog, R.id.btnOk);
        // Confirming should start Page_ExamResult; the caller gets its intent.
        return shadowOf(exam).getNextStartedActivity();
    }

    private static String[] lastRecord(Page_Exam3 exam) {
        SQLiteDatabase db = AppConfig.openDatabase(exam);
        // The newest record is the one with the highest id.
        Cursor c = db.rawQuery("select class,score,time,datetime,data from examresult3 order by id desc limit 1", null);
        assertTrue(c.moveToFirst());
        String[] row = {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        c.close();
        db.close();
        return row;
    }

    private static Page_ExamResult result(Intent intent) {
        assertEquals(Page_ExamResult.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Page_ExamResult.class, intent).setup().get();
    }

    private static Intent resultIntent(float score) {
        // Builds a result intent directly, skipping the exam, so the score can be set freely.
        return new Intent(RuntimeEnvironment.getApplication(), Page_ExamResult.class)
                .putExtra("score", score).putExtra("times", "0:10:00").putExtra("KEMU_ID", 1);
    }

    // ---- one test per job ----

    @Test
    public void takingAnExam() throws Exception {
        final Page_Exam3 exam = examOfSubject1();
        View root = exam.getWindow().getDecorView();
        // The exam draws exactly 40 rows, and every one has linkId -1, so no linked groups appear
        // on this subject.
        assertEquals(40, exam.questions.size());
        for (Question q : exam.questions) assertEquals(-1, q.getLinkId());
        assertEquals("1/40", text(root, R.id.pages));
        assertEquals(View.GONE, root.findViewById(R.id.item).getVisibility());
        // The label counts down from one hour, so after the first ticks it reads 0:59:xx.
        waitFor(() -> text(root, R.id.fenlei_name).startsWith("0:59:"));

        // a single answer is kept and the exam moves on
        int single = exam.questions.get(0).getType() == 1 ? 0 : 1;
        jump(exam, single);
        int answer = exam.questions.get(single).getAnswer();
        // Answers are 1-based, so answer 3 clicks radioButtonC at array index 2.
        click(pageView(exam), new int[] {R.id.radioButtonA, R.id.radioButtonB, R.id.radioButtonC, R.id.radioButtonD}[answer - 1]);
        assertEquals(answer, exam.questions.get(single).getSelectedAnswer());
        // Advancing 600 ms lets the delayed automatic move to the next question run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(single + 1, exam.currentIndex);
        // The label is 1-based, so moving to index single + 1 shows single + 2.
        assertEquals((single + 2) + "/40", text(root, R.id.pages));

        // multiple choice: 提交 refuses an empty pick, then keeps the pick
        int multi = indexOf(exam, 1045);
        jump(exam, multi);
        View p = pageView(exam);
        assertEquals("提交", text(p, R.id.Confirm));
        click(p, R.id.Confirm);
        assertEquals("这是多选题，请选择答案后提交！", ShadowToast.getTextOfLatestToast());
        // -1 means unanswered: the refused submit left no selection.
        assertEquals(-1, exam.questions.get(multi).getSelectedAnswer());
        click(p, R.id.radioButtonA);
        click(p, R.id.Confirm);
        // Picking only A and submitting stores 1. That differs from the question's full answer,
        // which is why the sheet marks it wrong below.
        assertEquals(1, exam.questions.get(multi).getSelectedAnswer());

        // the answer sheet: right, wrong, unanswered
        AdapterView<?> grid = answerSheet(exam);
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals(R.drawable.bg_examitem_r, cellBackground(grid, single));
        assertEquals(R.drawable.bg_examitem_w, cellBackground(grid, multi));
        int open = 0;
        while (open == single || open == multi) open++;
        assertEquals(R.drawable.bg_examitem, cellBackground(grid, open));
        popup().dismiss();

        // night mode and font size
        click(root, R.id.nightmode);
        assertTrue(AppConfig.nightMode);
        assertEquals(exam.getResources().getColor(R.color.bg_page_night), ((ColorDrawable) root.findViewById(R.id.page).getBackground()).getColor());
        click(root, R.id.fontmode);
        click(popup().getContentView(), R.id.btn_big);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The reset value of 16 becomes 18 after one press of btn_big.
        assertEquals(18f, AppConfig.fontSize, 0f);
        // The text size is in pixels, so 18 sp times scaledDensity is expected.
        assertEquals(18f * exam.getResources().getDisplayMetrics().scaledDensity, ((TextView) pageView(exam).findViewById(R.id.question)).getTextSize(), 0.1f);

        // back asks first
        exam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出考试吗？", shadowOf(dialog).getMessage().toString());
        assertFalse(exam.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(exam.isFinishing());
        // the clock ends with the exam: no time-up dialog over the closed screen
        exam.examDuration = 0;
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(popup().isShowing());
    }

    @Test
    public void handingInStoresRecordAndOpensResult() throws Exception {
        Page_Exam3 exam = examOfSubject1();
        int single = exam.questions.get(0).getType() == 1 ? 0 : 1;
        jump(exam, single);
        int answer = exam.questions.get(single).getAnswer();
        click(pageView(exam), new int[] {R.id.radioButtonA, R.id.radioButtonB, R.id.radioButtonC, R.id.radioButtonD}[answer - 1]);

        // One answered question out of 40 leaves 39.
        Intent intent = handIn(exam, "您还有39道题未做，是否交卷？");
        // The single correct answer alone scores 1.
        assertEquals(1f, intent.getFloatExtra("score", -1), 0f);
        assertEquals(1, intent.getIntExtra("KEMU_ID", 0));
        // Handed in seconds after starting, the elapsed text begins with 0:00:0.
        assertEquals("0:00:0", intent.getStringExtra("times").substring(0, 6));
        String[] row = lastRecord(exam);
        assertEquals("1", row[0]);
        assertEquals("1.0", row[1]);
        assertEquals(intent.getStringExtra("times"), row[2]);
        // The stored time stamp has the form year年month月day日 followed by hours, minutes and
        // seconds.
        assertTrue(row[3], row[3].matches("\\d{4}年\\d\\d月\\d\\d日 \\d\\d:\\d\\d:\\d\\d"));
        // The data column holds one entry per question, 40 entries separated by |.
        assertEquals(40, row[4].split("\\|").length);
    }

    @Test
    public void resultShowsScoreAndBackQuitsAllScreens() throws Exception {
        Page_Exam3 exam = examOfSubject1();
        Page_ExamResult result = result(handIn(exam, "您还有40道题未做，是否交卷？"));
        View root = result.getWindow().getDecorView();
        // With nothing answered the score is 0, shown without a decimal part.
        assertEquals("0", text(root, R.id.score));
        assertTrue(text(root, R.id.times).startsWith("0:00:0"));
        assertEquals(AppConfig.kemuTitles[0], text(root, R.id.classic));
        assertEquals("不及格，继续努力！", text(root, R.id.words));
        assertEquals(R.drawable.bg_cheshen1, shadowOf(root.findViewById(R.id.exam_result_image).getBackground()).getCreatedFromResId());

        result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View quit = popup().getContentView();
        assertEquals("您还需要看看考试结果吗？", text(quit, R.id.content));
        click(quit, R.id.btnOk);
        assertTrue(result.isFinishing());
        // Confirming the quit popup finishes both the result screen and the exam behind it.
        assertTrue(exam.isFinishing());
    }

    @Test
    public void recordsListAndReopenInReview() throws Exception {
        startMain();
        // Three records go in, two of them for class 1, which is the current subject after reset.
        sql("insert into examresult3(class,score,time,datetime,data) values(1,'38.0','0:20:00','2024年01月02日 10:00:00','2,1|1,-1')");
        sql("insert into examresult3(class,score,time,datetime,data) values(2,'30.0','0:10:00','2024年01月03日 10:00:00','100,1')");
        sql("insert into examresult3(class,score,time,datetime,data) values(1,'12.0','0:30:00','2024年01月04日 10:00:00','3,3')");

        // the right menu's 考试记录
        ((Fragment) main.getSupportFragmentManager().findFragmentById(R.id.right_menu)).getView().findViewById(R.id.record).performClick();
        assertEquals(Page_ExamRecord3.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the exam card's 考试记录
        click(examPopup(), R.id.record);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Page_ExamRecord3.class.getName(), intent.getComponent().getClassName());
        Page_ExamRecord3 records = Robolectric.buildActivity(Page_ExamRecord3.class, intent).setup().get();
        ListView list = (ListView) records.findViewById(R.id.itemlist);
        // Only the two class 1 records are listed. The second row is the later one, numbered 2 and
        // showing 12.0.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("第2次考试（12.0分）", text(row, R.id.title));
        assertEquals("2024年01月04日 10:00:00", text(row, R.id.times));
        assertEquals("中学综合素质", text(row, R.id.tables));

        // Row 0 holds the data 2,1|1,-1, so the review loads question 2 answered 1 and question 1
        // unanswered.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final Page_Exam3 review = openExam(shadowOf(records).getNextStartedActivity());
        final View root = review.getWindow().getDecorView();
        // 999 is the review mode, with answers shown and no hand-in button.
        assertEquals(999, review.mode);
        assertEquals(2, review.questions.size());
        assertEquals(2, review.questions.get(0).getId());
        assertEquals(1, review.questions.get(0).getSelectedAnswer());
        assertEquals(-1, review.questions.get(1).getSelectedAnswer());
        assertTrue(page(review).showAnswer);
        assertEquals(View.VISIBLE, pageView(review).findViewById(R.id.exp).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.jiaoquan).getVisibility());
        // no timer: the clock label stops after the single tick review mode sends
        waitFor(() -> text(root, R.id.fenlei_name).length() > 0);
        String clock = text(root, R.id.fenlei_name);
        // Real sleep plus advanced looper time: a running clock would have changed the label by
        // now.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(clock, text(root, R.id.fenlei_name));
        assertNull(popup().getContentView().findViewById(R.id.btnOk)); // no time-up dialog over the record card
    }

    // ---- rules ----

    /** Scoring (exact answers only, each worth its score), record data format and the review keeping the order taken. */
    @Test
    public void scoringRecordFormatAndReviewOrder() throws Exception {
        Page_Exam3 exam = examOfSubject1();
        List<Question> qs = exam.questions;
        int multi = indexOf(exam, 1045);
        // Picks three indices that skip multi. For example, multi 2 gives a=0, b=3, c=4, and multi
        // 0 gives a=1, b=2, c=4.
        int a = multi == 0 ? 1 : 0, b = multi == 2 ? 3 : 2, c = multi == 4 ? 5 : 4;
        qs.get(a).setSelectedAnswer(qs.get(a).getAnswer());              // right
        // answer % 4 + 1 never equals an answer from 1 to 4 (4 gives 1, 1 gives 2), so this pick
        // is always wrong.
        qs.get(b).setSelectedAnswer(qs.get(b).getAnswer() % 4 + 1);      // wrong
        qs.get(c).setSelectedAnswer(qs.get(c).getAnswer());              // right
        qs.get(multi).setSelectedAnswer(13);                             // right (answer 13)
        List<String> taken = new ArrayList<String>();
        // Records the expected data entries, id,selected, in the order the exam shows the
        // questions.
        for (Question q : qs) taken.add(q.getId() + "," + q.getSelectedAnswer());

        Intent intent = handIn(exam, "您还有36道题未做，是否交卷？");
        // The score is 3: a, c and the full multiple-choice pick count, and b does not.
        assertEquals(3f, intent.getFloatExtra("score", -1), 0f);
        String[] row = lastRecord(exam);
        assertEquals("3.0", row[1]);
        assertEquals(String.join("|", taken), row[4]);

        // a partial multiple-choice pick earns nothing
        Page_Exam3 exam2 = examOfSubject1();
        // Choosing only part of the multiple-choice answer must earn 0.
        exam2.questions.get(indexOf(exam2, 1045)).setSelectedAnswer(1);
        assertEquals(0f, handIn(exam2, "您还有39道题未做，是否交卷？").getFloatExtra("score", -1), 0f);

        // the review rebuilds the exam in the order taken (not id order) with the saved answers
        Intent review = new Intent(main, Page_Exam3.class).putExtra("mode", 999).putExtra("KEMU_ID", 1).putExtra("data", row[4]);
        Page_Exam3 again = openExam(review);
        List<String> shown = new ArrayList<String>();
        for (Question q : again.questions) shown.add(q.getId() + "," + q.getSelectedAnswer());
        assertEquals(taken, shown);

        // a saved id no longer in the bank is skipped; all others still come back
        Page_Exam3 gone = openExam(review.putExtra("data", "99999,2|" + row[4]));
        shown.clear();
        for (Question q : gone.questions) shown.add(q.getId() + "," + q.getSelectedAnswer());
        assertEquals(taken, shown);
        assertEquals(40, gone.pagerAdapter.getCount());
    }

    /** The countdown label, the time-up path and the elapsed-time text of the result. */
    @Test
    public void clockTexts() throws Exception {
        Page_Exam3 exam = examOfSubject1();
        View root = exam.getWindow().getDecorView();
        // 124.5 s have passed, so 3600 - 124.5 = 3475.5 s remain, which is 57 min 55.5 s and shows
        // as 0:57:55.
        exam.startTime = System.currentTimeMillis() - 124500;
        exam.handler.sendEmptyMessage(exam.MSG_TICK);
        ShadowLooper.idleMainLooper();
        assertEquals("0:57:55", text(root, R.id.fenlei_name));

        // A zero duration makes the next tick treat time as used up and show the time-up popup.
        exam.examDuration = 0;
        waitFor(() -> popup() != null && popup().isShowing());
        View dialog = popup().getContentView();
        assertEquals("您已经用完了考试时间，请交卷！", text(dialog, R.id.content));
        // Without a back button, the only way out is to hand in.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnBack).getVisibility());
        // The start is moved 3725 s back just before confirming, so the recorded time is 1 h 2 min
        // 5 s, or 1:02:05.
        exam.startTime = System.currentTimeMillis() - 3725000;
        click(dialog, R.id.btnOk);
        Intent intent = shadowOf(exam).getNextStartedActivity();
        assertEquals("1:02:05", intent.getStringExtra("times"));
        assertEquals("1:02:05", lastRecord(exam)[2]);
    }

    /** Message and background by score: below 24 of 40 fails, 90 % and over is excellent. */
    @Test
    public void resultMessageByScore() {
        // Each score lies on one side of a limit: 23.5 fails, 24 passes, and 36 (90% of 40) is
        // excellent, while 35 is still a pass.
        float[] scores = {23.5f, 24f, 35f, 36f};
        String[] words = {"不及格，继续努力！", "恭喜过关，继续努力吧！", "恭喜过关，继续努力吧！", "太厉害了，我们看好你喔！"};
        int[] bgs = {R.drawable.bg_cheshen1, R.drawable.bg_cheshen2, R.drawable.bg_cheshen2, R.drawable.bg_cheshen3};
        // Whole scores drop the .0, and 23.5 keeps its fraction.
        String[] shown = {"23.5", "24", "35", "36"};
        for (int i = 0; i < scores.length; i++) {
            View root = result(resultIntent(scores[i])).getWindow().getDecorView();
            assertEquals(shown[i], text(root, R.id.score));
            assertEquals(words[i], text(root, R.id.words));
            assertEquals(bgs[i], shadowOf(root.findViewById(R.id.exam_result_image).getBackground()).getCreatedFromResId());
        }
        // the same texts where a comma is the decimal separator
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale uses a comma as the decimal separator. The score text must still use a
        // dot.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertEquals("23.5", text(result(resultIntent(23.5f)).getWindow().getDecorView(), R.id.score));
            assertEquals("24", text(result(resultIntent(24f)).getWindow().getDecorView(), R.id.score));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** 查看答案: free build or payapp returns to the exam with answers; otherwise the VIP popup. */
    @Test
    public void viewAnswersVipBranch() throws Exception {
        Page_Exam3 exam = examOfSubject1();
        Intent intent = handIn(exam, "您还有40道题未做，是否交卷？");

        // With payMode 1 and payapp false, the answers button shows the VIP popup instead of
        // closing.
        AppConfig.payMode = 1;
        Page_ExamResult paid = result(intent);
        click(paid.getWindow().getDecorView(), R.id.Button_daan);
        assertFalse(paid.isFinishing());
        View pay = popup().getContentView();
        assertTrue(text(pay, R.id.content).contains("需要开启VIP权限后才能查看模拟考试答案解析"));
        click(pay, R.id.btnOk);
        assertEquals("需要开启VIP权限后才能查看模拟考试答案解析！", ShadowToast.getTextOfLatestToast());
        assertFalse(paid.isFinishing());
        click(pay, R.id.btnBack);
        assertEquals(PayActivityV2.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        // Opening the pay screen does not set payapp.
        assertFalse(paid.getSharedPreferences("myflag", 0).getBoolean("payapp", false));

        paid.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", true).commit();
        Page_ExamResult vip = result(intent);
        click(vip.getWindow().getDecorView(), R.id.Button_daan);
        assertTrue(vip.isFinishing());
        paid.getSharedPreferences("myflag", 0).edit().putBoolean("payapp", false).commit();

        // payMode 10 opens the answers without checking payapp.
        AppConfig.payMode = 10;
        Page_ExamResult free = result(intent);
        click(free.getWindow().getDecorView(), R.id.Button_daan);
        assertTrue(free.isFinishing());
        // back on the finished exam: answers shown, no 交卷
        examCtl.pause().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, exam.currentIndex);
        assertEquals(View.GONE, exam.findViewById(R.id.jiaoquan).getVisibility());
        assertTrue(page(exam).showAnswer);
        assertEquals(View.VISIBLE, pageView(exam).findViewById(R.id.exp).getVisibility());
    }

    /** Sub-subject list → linked-group layout "999|13|1": whole groups, the shared stem shown, the result titled with the sub-subject. */
    @Test
    public void subSubjectExamDrawsLinkedGroupsWithStem() throws Exception {
        // The eighth subject's exam popup is a sub-subject list, so the subject is picked there.
        AppConfig.kemuId = AppConfig.kemuIds[7];
        startMain();
        ListView subjects = (ListView) examPopup().findViewById(R.id.itemlist);
        int geo = -1;
        for (int i = 0; i < subjects.getAdapter().getCount(); i++)
            if (((com.solnerel.data.Chapter) subjects.getAdapter().getItem(i)).getId() == 110702) geo = i;
        subjects.performItemClick(subjects.getAdapter().getView(geo, null, subjects), geo, geo);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(110702, intent.getIntExtra("KEMU_ID", 0));
        Page_Exam3 exam = openExam(intent);

        assertEquals(8, exam.questions.size());
        // Every even index is the head of its group, with linkId equal to its own questionId, and
        // the next question shares that linkId. The 8 questions therefore come as 4 whole pairs.
        for (int i = 0; i < 8; i += 2) {
            assertEquals(exam.questions.get(i).getQuestionId(), exam.questions.get(i).getLinkId());
            assertEquals(exam.questions.get(i).getLinkId(), exam.questions.get(i + 1).getLinkId());
        }
        assertEquals(View.VISIBLE, exam.findViewById(R.id.item).getVisibility());
        // The shared stem is loaded as HTML into the exam's questionView, not into the question
        // page.
        String html = shadowOf(exam.questionView).getLastLoadData().data;
        assertTrue(html, html.contains("自然地理材料1") && html.contains("http://img3.localhost"));

        // the result names the sub-subject
        Page_ExamResult result = result(handIn(exam, "您还有8道题未做，是否交卷？"));
        assertEquals("高中地理", text(result.getWindow().getDecorView(), R.id.classic));

        // a sub-subject without chapters has no questions: the exam says so and closes
        Page_Exam3 none = Robolectric.buildActivity(Page_Exam3.class,
                new Intent(main, Page_Exam3.class).putExtra("mode", 1).putExtra("KEMU_ID", 110678)).setup().get();
        // A sub-subject with no questions makes the exam finish itself after showing a toast.
        waitFor(none::isFinishing);
        assertEquals("本科目没有考试题目！", ShadowToast.getTextOfLatestToast());
    }
}
