/*
 * Runs each server feature of the app end to end against ServerStub, a local HTTP server started
 * fresh for every test on a free port. Each test starts it with empty NOTES, REPORTS and UPLOADS
 * lists, which later assertions read back directly. Tests drive the activities through
 * Robolectric: a click records an intent, next() takes it, and open() builds the target activity.
 * Network work runs on real threads, so waitFor() alternates idling the main looper with real
 * sleeps until a condition holds. The later tests call the checker, task and image-getter classes
 * directly, with AppConfig reset after each test.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_TruePhone;
import com.solnerel.bbs.ReplySubmitTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ServerStub;

/** The server features against the replacement server (stubs/server), started here on a free port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerFeaturesTest {

    /**
     * Bound in startServer and stopped in reset, so each test gets its own server.
     */
    HttpServer server;
    /**
     * Set only by startMain; tests that never call it leave it null.
     */
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        // ServerStub keeps these lists in static fields, so they are cleared here or entries from
        // an earlier test would change the counts asserted below.
        ServerStub.NOTES.clear();
        ServerStub.REPORTS.clear();
        ServerStub.UPLOADS.clear();
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed before the stub binds
        // that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = ServerStub.start(port, new File("stubs/server/data"));
        // The trailing slash matters because callers append paths such as "api/PostReply"
        // directly.
        AppConfig.serverUrl = "http://localhost:" + port + "/";
    }

    @After
    public void reset() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
        // AppConfig's fields are static, so login state, admin level and server URL set by one
        // test would otherwise carry into the next.
        AppConfig.serverUrl = "http://localhost:8080/";
        AppConfig.isLogin = false;
        AppConfig.currentUser = AppConfig.userToken = AppConfig.accountName = AppConfig.accountSecret = null;
        AppConfig.userId = 0;
        AppConfig.userName = "匿名用户";
        AppConfig.userLevel = 0;
        AppConfig.adminLevel = 0;
        AppConfig.authType = 1;
        AppConfig.authStatus = 0;
    }

    // ---- helpers ----

    static void waitFor(Callable<Boolean> c) throws Exception {
        // 200 rounds of 50 ms of looper time plus 50 ms of real sleep give roughly a 10-second
        // limit; the sleep lets background threads finish their HTTP calls, and the idle runs the
        // callbacks they post.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (c.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    void startMain() {
        // setup() takes the activity through create, start and resume; the idle after it runs
        // whatever those steps posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    static Intent next(Activity a) {
        // Robolectric records a started activity rather than launching it, and this call consumes
        // the record, so each started activity can be taken only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // The recorded intent is replayed by hand, which is how these tests move from one screen
        // to the next.
        T a = Robolectric.buildActivity(c, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Practice of sub-chapter (0, child) of subject 1, started from the chapter list. */
    Page_Topic openSub(int child) throws Exception {
        startMain();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.itemlist);
        // Clicking flat position 1 expands the first chapter; its children then follow it, so
        // child n sits at flat position 2 + n, e.g. openSub(1) clicks position 3.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(2 + child), 2 + child, list.getItemIdAtPosition(2 + child));
        final Page_Topic a = open(Page_Topic.class, next(main));
        // pagerAdapter is only set once the questions have loaded, so it marks the Page_Topic as
        // ready.
        waitFor(() -> a.pagerAdapter != null);
        return a;
    }

    static View page(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive too, so only the fragment with a view and
            // the user-visible hint is taken as the page on screen.
            if (type.isInstance(f) && f.getView() != null && f.getUserVisibleHint()) return f.getView();
        }
        throw new AssertionError("no page");
    }

    static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static PopupWindow popup() {
        // Returns the most recently shown popup, or null if none has been shown yet;
        // versionCheckDeleteAndUpdate relies on this being the same object when nothing new
        // appears.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void postNote(int quesid, int userid, String uname, String content) {
        // Posts straight to the server, skipping the UI, so that notes by another user exist;
        // sex=0 is what later gives the ico_girl avatar.
        ReplySubmitTask.post(AppConfig.serverUrl + "api/PostReply", "quesid=" + quesid + "&userid=" + userid
                + "&uname=" + ReplySubmitTask.encode(uname) + "&level=3&sex=0&content=" + ReplySubmitTask.encode(content));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int dbInt(String sql) {
        SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(sql, null);
        // -99 stands for "no row" so it cannot be mistaken for a count such as 0.
        int v = c.moveToFirst() ? c.getInt(0) : -99;
        c.close();
        db.close();
        return v;
    }

    static void dbExec(String sql) {
        SQLiteDatabase db = AppConfig.openDatabase(RuntimeEnvironment.getApplication());
        db.execSQL(sql);
        db.close();
    }

    static SharedPreferences flags() {
        // Mode 0 is MODE_PRIVATE; this file holds the stored "tikuversion" and the "donenum_"
        // counters.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myflag", 0);
    }

    // ---- jobs ----

    /** Notes in Page_Topic: notes load with answers shown; 写笔记 with sign-in and phone check; own note deleted. */
    @Test
    public void notesUnderQuestionInTopic() throws Exception {
        final Page_Topic a = openSub(0);
        int quesid = a.topics.get(a.currentIndex).getQuestionId();
        // User 77 is not the tester's own id, so this note must show as someone else's.
        postNote(quesid, 77, "网友甲", "别人的笔记");
        // Showing the answer is what makes the notes list load.
        click(a.findViewById(R.id.btn_answer));
        final ListView list = (ListView) page(a, TopicFragment.class).findViewById(R.id.itemlist);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View other = list.getAdapter().getView(0, null, list);
        assertEquals("网友甲", text(other, R.id.uname));
        assertEquals("网友笔记", text(other, R.id.mybiji));
        assertEquals(R.drawable.ico_girl, shadowOf(((ImageView) other.findViewById(R.id.head)).getDrawable()).getCreatedFromResId());

        // The same button is clicked three times: first it sends the user to sign in, then to the
        // phone check, and only once both pass does it open the note dialog.
        View submit = page(a, TopicFragment.class).findViewById(R.id.submitBtn);
        click(submit);
        Page_Login login = open(Page_Login.class, next(a));
        ((EditText) login.findViewById(R.id.stub_name)).setText("小明");
        click(login.findViewById(R.id.stub_ok));
        click(submit);
        // The Page_TruePhone stub sets authStatus to 1 and finishes on creation, so opening it is
        // enough to pass the check.
        open(Page_TruePhone.class, next(a));
        click(submit);
        View dialog = popup().getContentView();
        View ok = dialog.findViewById(R.id.btnOk);
        // 300dp at xhdpi (2 px per dp) is 600 px.
        assertEquals(600, dialog.getWidth()); // the 300dp card, though inflated without a parent
        assertTrue(ok.isShown() && ok.getWidth() >= ok.getMinimumWidth());
        click(ok);
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.contentTxt)).setText("我的笔记");
        click(ok);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("笔记发表成功！", ShadowToast.getTextOfLatestToast());
        // The user's own new note is listed first, ahead of the other user's.
        View mine = list.getAdapter().getView(0, null, list);
        assertEquals("我的笔记", text(mine, R.id.content));
        assertEquals("我的笔记", text(mine, R.id.mybiji));
        // The server keeps notes in posting order, so index 1 is the note just written and must
        // carry the signed-in user's id.
        assertEquals("" + AppConfig.userId, ServerStub.NOTES.get(1).get("userid"));

        click(mine.findViewById(R.id.btn_delone));
        waitFor(() -> "已删除1条笔记！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ServerStub.NOTES.size());
        // Deleting one's own note leaves the other user's note on the server.
        assertEquals("别人的笔记", ServerStub.NOTES.get(0).get("content"));
    }

    /** Notes in an exam under review: the question's notes, 更多 → Page_BBSReply, admin's 删除全部 (DelALL). */
    @Test
    public void notesInExamReviewAndMore() throws Exception {
        startMain();
        // Adds one stored exam-3 result so the record list has a row to open.
        dbExec("insert into examresult3 (class, score, time, datetime, data) values (1, '50', '0:10:00', '2026-01-01', '1,2|2,1')");
        postNote(1001, 77, "网友甲", "第一条");
        postNote(1002, 77, "网友甲", "第二条");
        postNote(1001, 78, "网友乙", "第三条");
        Activity records = open(Page_ExamRecord3.class, new Intent());
        ListView rl = (ListView) records.findViewById(R.id.itemlist);
        rl.performItemClick(null, 0, 0);
        final Page_Exam3 exam = open(Page_Exam3.class, next(records));
        waitFor(() -> exam.pagerAdapter != null && exam.pagerAdapter.getCount() > 0);
        final ListView list = (ListView) page(exam, QuestionFragment.class).findViewById(R.id.itemlist);
        // Only the two notes on question 1001 show; the one on 1002 belongs to another question.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("第三条", text(list.getAdapter().getView(0, null, list), R.id.content));

        click(page(exam, QuestionFragment.class).findViewById(R.id.morebbs));
        Intent more = next(exam);
        // 更多 passes the current question's id to the full reply list.
        assertEquals(1001, more.getIntExtra("quesid", 0));
        Page_BBSReply bbs = open(Page_BBSReply.class, more);
        final Adapter all = ((ListView) bbs.findViewById(R.id.bbs_list)).getAdapter();
        waitFor(() -> all.getCount() == 2);
        // Set before getView so the row is built with the admin's delete control.
        AppConfig.adminLevel = 999;
        View row = all.getView(1, null, null);
        assertEquals("网友甲", text(row, R.id.uname));
        click(row.findViewById(R.id.btn_del));
        // Deleting 网友甲's row removes both of his notes, including the one on question 1002: three
        // notes minus two leaves only 网友乙's.
        waitFor(() -> "已删除2条笔记！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ServerStub.NOTES.size());
        assertEquals("网友乙", ServerStub.NOTES.get(0).get("uname"));
    }

    /** 纠错 refuses empty text, else posts question id, text, user and contact; the server's answer shows. */
    @Test
    public void errorReport() throws Exception {
        Page_Topic a = openSub(0);
        click(page(a, TopicFragment.class).findViewById(R.id.btnjiucuo));
        View dialog = popup().getContentView();
        click(dialog.findViewById(R.id.btnOk));
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        // An empty report is refused locally and nothing reaches the server.
        assertTrue(ServerStub.REPORTS.isEmpty());
        ((EditText) dialog.findViewById(R.id.contentTxt)).setText("答案有误");
        ((EditText) dialog.findViewById(R.id.contact)).setText("13800000000");
        click(dialog.findViewById(R.id.btnOk));
        // The toast shows the server's own reply, which echoes the question id and the report
        // count.
        waitFor(() -> "已收到第1001题的纠错，共1条，谢谢！".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> r = ServerStub.REPORTS.get(0);
        assertEquals("1001", r.get("quesid"));
        assertEquals("答案有误", r.get("content"));
        // The contact is sent prefixed with the user name, here the anonymous default that reset()
        // restores.
        assertEquals("匿名用户： 13800000000", r.get("contact"));
    }

    /** Jobs 3 and 4 (one click starts both): the start's version check prompts; 更新题库 deletes the listed
     *  questions, then applies the change list keeping the user's answers; the highest version is stored. */
    @Test
    public void versionCheckDeleteAndUpdate() throws Exception {
        startMain();
        // Marks an answer and a favourite before updating, so the test can check that both survive
        // the changed question.
        dbExec("update exam set myanswer=2, fav=1 where quesid=1001");
        waitFor(() -> popup() != null && popup().isShowing());
        assertEquals("发现题库有题目更新，是否马上更新？", text(popup().getContentView(), R.id.content));
        // btnBack is the button that starts the update here.
        click(popup().getContentView().findViewById(R.id.btnBack));
        // showedToast checks every toast shown, not just the latest, since the delete and update
        // tasks may finish in either order.
        waitFor(() -> ShadowToast.showedToast("成功更新1条考题！") && ShadowToast.showedToast("成功更新3条考题！"));
        assertEquals(0, dbInt("select count(*) from exam where quesid in (1005, 1006)"));
        assertEquals(1, dbInt("select count(*) from exam where quesid=9001"));
        assertEquals(1, dbInt("select count(*) from exam where quesid=1001 and question like '（已更新）%' and myanswer=2 and fav=1"));
        // 33 is the highest version among the applied entries, and it is what stops the next start
        // from prompting.
        assertEquals(33, flags().getInt("tikuversion", 0));

        // the stored version is now the server's: the next start does not prompt
        PopupWindow before = popup();
        startMain();
        // Real sleep gives the start's background version check time to answer before the looper
        // is idled.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The same popup object means no new prompt appeared.
        assertTrue(popup() == before);
    }

    /** The user centre's upload; nothing answered → 提交失败！ and nothing sent; else the server's Result. */
    @Test
    public void answerUpload() throws Exception {
        startMain();
        // The Page_Login stub signs in locally and sets accountSecret, which the upload sends.
        Page_Login login = open(Page_Login.class, new Intent());
        ((EditText) login.findViewById(R.id.stub_name)).setText("小红");
        click(login.findViewById(R.id.stub_ok));
        // A counter alone does not count as an answer, as the first submit shows.
        flags().edit().putInt("donenum_1011", 3).commit();
        click(main.findViewById(R.id.user));
        final Page_User user = open(Page_User.class, next(main));
        click(user.findViewById(R.id.btn_submit));
        waitFor(() -> "提交失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ServerStub.UPLOADS.isEmpty());

        dbExec("update exam set myanswer=2 where quesid in (1001, 1005)");
        dbExec("update zhenti set myanswer=1 where quesid=20001");
        click(user.findViewById(R.id.btn_submit));
        // 3 is the two exam answers plus the one zhenti answer; the counter is not counted.
        waitFor(() -> "小红：已提交3条答题记录！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("小红|" + AppConfig.accountSecret, ServerStub.UPLOADS.get(0).get("account"));
        // Each table is written as name@id|answer pairs joined by commas, tables are joined by ^,
        // and the uddata counters come last.
        assertEquals("exam@1001|2,1005|2^zhenti@20001|1^uddata@donenum_1011|3", ServerStub.UPLOADS.get(0).get("content"));
    }

    /** A question image comes from the img3. host, is cached as dataDir/pic/<url hash>.<ext>, replaces the
     *  placeholder, and a tap shows it enlarged (or toasts when damaged / not yet downloaded). */
    @Test
    public void questionImages() throws Exception {
        // Sub-chapter 1 opens on question 1002, whose text holds an image.
        Page_Topic a = openSub(1);
        assertEquals(1002, a.topics.get(a.currentIndex).getQuestionId());
        final TextView q = (TextView) page(a, TopicFragment.class).findViewById(R.id.question);
        String url = AppConfig.serverUrl.replace("http://", "http://img3.") + "pic/q1.png";
        // The cache name is the full URL's hashCode followed by the URL's extension.
        final File cached = new File(AppConfig.dataDir + "/pic/" + url.hashCode() + ".png");
        // The span's drawable is read before the download finishes; it is updated in place, so its
        // bounds changing from the placeholder's width shows the image arrived.
        final Drawable shown = ((Spanned) q.getText()).getSpans(0, q.length(), ImageSpan.class)[0].getDrawable();
        final int placeholderWidth = a.getResources().getDrawable(R.drawable.bg_pic_s).getIntrinsicWidth();
        waitFor(() -> cached.exists() && shown.getBounds().width() != placeholderWidth);
        assertEquals(40, ((BitmapDrawable) Drawable.createFromPath(cached.getPath())).getBitmap().getWidth());
        // The drawable shown after download has the same bounds as one built afresh from the
        // cached file.
        assertEquals(new HtmlImageGetter(q, null, 3).getDrawable(url).getBounds(), shown.getBounds()); // scaled as from the cache

        ClickableSpan tap = ((Spanned) q.getText()).getSpans(0, q.length(), ClickableSpan.class)[0];
        tap.onClick(q);
        ShadowLooper.idleMainLooper();
        assertTrue(popup().isShowing());
        assertNotNull(((ImageView) popup().getContentView()).getDrawable());

        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Bytes that are not an image make the tap report the image as damaged.
            out.write("broken".getBytes());
        }
        tap.onClick(q);
        assertEquals("图片损坏！", ShadowToast.getTextOfLatestToast());
        cached.delete();
        // With the file gone, the tap reports the image as still downloading instead of showing
        // it.
        tap.onClick(q);
        assertEquals("图片正在下载中...", ShadowToast.getTextOfLatestToast());
    }

    // ---- rules the jobs rest on ----

    /** Version comparison: versionCode (30) until a version is stored, then the stored one; 0 never prompts. */
    @Test
    public void versionComparison() throws Exception {
        // Port 1 is unreachable, so the start's own version check gets no answer and leaves no
        // popup to confuse the checks below.
        AppConfig.serverUrl = "http://localhost:1/";
        startMain();
        TikuVersionChecker checker = new TikuVersionChecker(main, main.findViewById(R.id.drawer));
        // With no stored version, versionCode 30 is compared; 30 is not newer, so there is no
        // prompt.
        checker.checkVersion("{\"version\":30}");
        assertNull(popup());
        checker.checkVersion("{\"version\":0}");
        assertNull(popup());
        flags().edit().putInt("tikuversion", 40).commit();
        checker.checkVersion("{\"version\":33}");
        assertNull(popup());
        // Once 40 is stored it replaces versionCode: 33 is below it and 41 is above it, so only 41
        // prompts.
        checker.checkVersion("{\"version\":41}");
        assertNotNull(popup());
    }

    /** Delete list: entries in any order store the highest ver, absent ids count 0, an empty list fails;
     *  change list: entries at or below the stored version are skipped, a server that can't be reached fails. */
    @Test
    public void deleteAndChangeApplication() throws Exception {
        startMain();
        TikuDeleteTask del = new TikuDeleteTask(main);
        // 1004 is deleted and 99999 is absent, counting 0, so the total is 1; the stored version
        // is 45 although the 42 entry comes later.
        assertEquals("成功更新1条考题！", del.deleteQuestions("{\"dellist\":[{\"ver\":\"45\",\"id\":\"1004\",\"table\":\"exam\"},"
                + "{\"ver\":\"42\",\"id\":\"99999\",\"table\":\"exam\"}]}"));
        assertEquals(45, flags().getInt("tikuversion", 0));
        assertNull(del.deleteQuestions("{\"dellist\":[]}"));

        flags().edit().putInt("tikuversion", 32).commit();
        TikuUpdateTask upd = new TikuUpdateTask(main);
        // With 32 stored, only one entry of the change list is newer, so 1001 keeps its text and
        // 9001 is not inserted, while the version rises to 33.
        assertEquals("成功更新1条考题！", upd.downloadQuestions(AppConfig.serverUrl + "zydata/tikuupdate/tiku50.htm"));
        assertEquals(0, dbInt("select count(*) from exam where quesid in (1006, 9001)"));
        assertEquals(1, dbInt("select count(*) from exam where quesid=1001 and question not like '（已更新）%'"));
        assertEquals(33, flags().getInt("tikuversion", 0));
        // An unreachable server gives null and leaves the stored version unchanged.
        assertNull(upd.downloadQuestions("http://localhost:1/zydata/tikuupdate/tiku50.htm"));
        assertEquals(33, flags().getInt("tikuversion", 0));
    }

    /** Answer string: counters go only with at least one answer; tables without answers are left out. */
    @Test
    public void answerStringFormat() throws Exception {
        startMain();
        flags().edit().putInt("donenum_1011", 3).putInt("other", 1).commit();
        AnswerSubmitTask task = new AnswerSubmitTask(main);
        // Counters alone produce an empty string: with no answers at all, nothing is sent.
        assertEquals("", task.collectAnswers());
        dbExec("update zhentimoni set myanswer=0 where quesid=30001");
        // An answer of 0 still counts, and the "other" flag is left out, so not every preference
        // is sent.
        assertEquals("zhentimoni@30001|0^uddata@donenum_1011|3", task.collectAnswers());
    }

    /** Cache file: a valid cached image is used without the server; a damaged one is deleted and fetched again. */
    @Test
    public void imageCacheFile() throws Exception {
        startMain();
        TextView tv = new TextView(main);
        Drawable placeholder = main.getResources().getDrawable(R.drawable.bg_pic_s);
        // The host is unreachable, so any real image must come from the cache.
        String url = "http://img3.localhost:1/pic/q1.jpg";
        File cached = new File(AppConfig.dataDir + "/pic/" + url.hashCode() + ".jpg");
        cached.getParentFile().mkdirs();
        // A PNG stored under the .jpg name is still decoded, since the cache name comes from the
        // URL and not from the content.
        Files.copy(new File("stubs/server/data/images/pic/q1.png").toPath(), cached.toPath());
        Drawable d = new HtmlImageGetter(tv, placeholder, 1).getDrawable(url);
        assertFalse(d instanceof HtmlImageGetter.ScaledPlaceholderDrawable);
        assertTrue(d.getBounds().width() > 0);

        Files.write(cached.toPath(), "broken".getBytes());
        d = new HtmlImageGetter(tv, placeholder, 1).getDrawable(url);
        // An undecodable cached file gives the placeholder and is deleted so that it can be
        // fetched again.
        assertTrue(d instanceof HtmlImageGetter.ScaledPlaceholderDrawable);
        assertFalse(cached.exists());
    }
}
