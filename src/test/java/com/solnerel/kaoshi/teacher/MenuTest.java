/*
 * Robolectric tests for MainActivity's two drawers: the left one (subject switch, account, night
 * mode, VIP, share, about, data reset, exit) and the right one (exam records, favourites, notes,
 * statistics), plus the VIP rules that span them. Each test builds MainActivity through start,
 * which also opens one drawer, clicks a row and then checks AppConfig, SharedPreferences or the
 * question database, or rebuilds the activity the click fired through open. AppConfig's statics
 * are shared by the app and all tests, so reset writes them back before and after each test, and
 * tearDown restores the server URL read when the test instance was made.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.Page_GetVIP;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.share.Page_Share;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The left menu (SettingFragment) and the right menu (RightMenuFragment) of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Controller kept so tests can drive later lifecycle steps such as pause, resume, stop and
     * destroy on the same activity.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;
    /**
     * Read when JUnit creates the test instance, so it holds the URL current before this test;
     * notes changes the URL and tearDown writes this value back.
     */
    private final String serverUrl = AppConfig.serverUrl;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        reset();
        AppConfig.serverUrl = serverUrl;
    }

    /**
     * Runs before and after every test so no AppConfig value set by a test or by the app reaches
     * the next one; the values describe a signed-out user in paying build 1 on subject 1.
     */
    private static void reset() {
        AppConfig.payMode = 1;
        AppConfig.kemuId = 1;
        AppConfig.currentFatherClassId = 201;
        AppConfig.nightMode = false;
        AppConfig.isLogin = false;
        AppConfig.userId = 0;
        AppConfig.userName = "匿名用户";
        AppConfig.userToken = null;
        AppConfig.currentUser = AppConfig.accountName = AppConfig.accountSecret = null;
        AppConfig.userLevel = AppConfig.userScore = 0;
        AppConfig.userTag = "qian";
        AppConfig.subjectId = -1;
        AppConfig.subjectName = "所有学科";
    }

    // ---- helpers ----

    private MainActivity start(int gravity) {
        // setup runs the activity up to resume; idling runs its posted work, and the drawer is
        // then opened without animation (false) so its rows are in place and clickable at once.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        ShadowLooper.idleMainLooper();
        ((DrawerLayout) main.findViewById(R.id.drawer)).openDrawer(gravity, false);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * performClick returns true only when a click listener ran, so the assert fails on a view that
     * has none.
     */
    private void click(int id) {
        assertTrue(main.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The null check gives a clear message when the click started nothing, before the intent is
     * dereferenced.
     */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Polls up to 200 times, sleeping 50 ms and moving the main looper's clock 50 ms each time, so
     * about 10 s at most before the assert fails.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 200 && !cond.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", cond.call());
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Reads the first column of the first row of a one-value query such as count(*) and closes the
     * cursor before returning.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Number of top-level chapters the current main activity's chapter list shows, compared with
     * database counts in switchSubject and repairEmptyBank.
     */
    private int chapterCount() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.itemlist);
        return list.getExpandableListAdapter().getGroupCount();
    }

    /**
     * Robolectric records the resource id a drawable was inflated from, which is how the tests
     * tell the crown and switch icons apart.
     */
    private static int resId(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // ---- left menu ----

    @Test
    public void switchSubject() {
        start(GravityCompat.START);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        // Row i and label i belong to AppConfig.kemuIds[i] and kemuNames[i].
        int[] rows = {R.id.lay_ke1, R.id.lay_ke2, R.id.lay_ke3, R.id.lay_ke4, R.id.lay_ke5, R.id.lay_ke6, R.id.lay_ke7, R.id.lay_ke8};
        int[] texts = {R.id.txt_ke1, R.id.txt_ke2, R.id.txt_ke3, R.id.txt_ke4, R.id.txt_ke5, R.id.txt_ke6, R.id.txt_ke7, R.id.txt_ke8};
        int blue = main.getResources().getColor(R.color.font_color_blue2);
        SQLiteDatabase db = AppConfig.openDatabase(main);
        // Rows are walked from last to first, and the drawer is reopened each round because a
        // subject click closes it.
        for (int i = rows.length - 1; i >= 0; i--) {
            drawer.openDrawer(GravityCompat.START, false);
            click(rows[i]);
            for (int t = 0; t < 50; t++) { // let the closing slide run
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Calling computeScroll by hand steps the drawer's drag helper, so the slide
                // reaches the closed state under the paused looper.
                drawer.computeScroll();
            }
            assertEquals(AppConfig.kemuIds[i], AppConfig.kemuId);
            assertEquals(AppConfig.kemuIds[i], prefs("myflag").getInt("OursKemuID", 0));
            assertEquals(AppConfig.kemuNames[i], main.getSupportActionBar().getTitle());
            assertEquals(blue, ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
            // (i + 1) % 8 is the row clicked just before, as the loop counts down: for i = 0 it is
            // 1; that previous label must no longer be blue.
            assertTrue(blue != ((TextView) main.findViewById(texts[(i + 1) % 8])).getCurrentTextColor());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // The chapter list must have as many groups as the class table has rows with the
            // chosen subject as fatherclassid.
            assertEquals(count(db, "select count(*) from class where fatherclassid=" + AppConfig.kemuIds[i]), chapterCount());
        }
        db.close();
        // reopening the app keeps the saved subject
        click(R.id.lay_ke3);
        // Clearing the static id before rebuilding shows the subject comes back from OursKemuID in
        // myflag, not from memory.
        AppConfig.kemuId = 1;
        start(GravityCompat.START);
        assertEquals(AppConfig.kemuIds[2], AppConfig.kemuId);
        assertEquals(AppConfig.kemuNames[2], main.getSupportActionBar().getTitle());
    }

    @Test
    public void account() {
        start(GravityCompat.START);
        TextView name = (TextView) main.findViewById(R.id.username);
        assertEquals("尚未登录", name.getText().toString());
        // Signed out, tapping the user area goes to Page_Login; the intent is consumed here so
        // open below sees only the login button's intent.
        click(R.id.user);
        assertEquals(Page_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(R.id.btn_login);
        Page_Login login = open(main, Page_Login.class);
        ((TextView) login.findViewById(R.id.stub_name)).setText("张老师");
        // The stub_name and stub_ok controls of Page_Login sign in with the typed name and finish
        // the page.
        login.findViewById(R.id.stub_ok).performClick();
        assertTrue(login.isFinishing());
        // Pausing and resuming MainActivity makes it redraw the drawer header from the new login
        // state, as on a return from Page_Login.
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("张老师", name.getText().toString());
        assertEquals("注销", ((TextView) main.findViewById(R.id.btn_login)).getText().toString());
        click(R.id.user);
        Page_User user = open(main, Page_User.class);
        assertEquals("张老师", ((TextView) user.findViewById(R.id.username)).getText().toString());
        assertTrue(((TextView) user.findViewById(R.id.level)).getText().toString().contains("1"));

        // reopening keeps the user signed in
        reset();
        // reset cleared AppConfig's login fields, so the signed-in state after start must come
        // from what sign-in stored in the mylogin preferences.
        start(GravityCompat.START);
        assertTrue(AppConfig.isLogin);
        assertEquals("张老师", ((TextView) main.findViewById(R.id.username)).getText().toString());

        click(R.id.btn_login); // 注销
        // Sign-out empties the whole mylogin file and resets the login statics and header texts.
        assertTrue(prefs("mylogin").getAll().isEmpty());
        assertFalse(AppConfig.isLogin);
        assertEquals(0, AppConfig.userId);
        assertEquals(null, AppConfig.userToken);
        assertEquals("尚未登录", ((TextView) main.findViewById(R.id.username)).getText().toString());
        assertEquals("马上登录", ((TextView) main.findViewById(R.id.btn_login)).getText().toString());
    }

    @Test
    public void nightMode() throws Exception {
        start(GravityCompat.START);
        // auto_open is the switch icon inside the btn_nightmode row; its drawable shows the state.
        ImageView sw = (ImageView) main.findViewById(R.id.auto_open);
        assertEquals(R.drawable.btn_lightmode_off, resId(sw));
        click(R.id.btn_nightmode);
        assertTrue(AppConfig.nightMode);
        assertTrue(prefs("myflag").getBoolean("nightmode", false));
        assertEquals(R.drawable.btn_lightmode_on, resId(sw));
        // Page_Topic and Page_Exam3, both built after the switch, must paint their page background
        // with bg_page_night.
        int night = main.getResources().getColor(R.color.bg_page_night);

        // The extras name a mode, chapter and save tag for Page_Topic to open.
        Intent topic = new Intent(main, Page_Topic.class).putExtra("mode", 2).putExtra("fatherclass", 1)
                .putExtra("chapterid", 1011).putExtra("name", "t").putExtra("savetag", "t");
        Activity a = Robolectric.buildActivity(Page_Topic.class, topic).setup().get();
        assertEquals(night, ((ColorDrawable) a.findViewById(R.id.page).getBackground()).getColor());
        Intent exam = new Intent(main, Page_Exam3.class).putExtra("mode", 1).putExtra("KEMU_ID", 1);
        a = Robolectric.buildActivity(Page_Exam3.class, exam).setup().get();
        assertEquals(night, ((ColorDrawable) a.findViewById(R.id.page).getBackground()).getColor());

        // A second click turns night mode off and stores false.
        click(R.id.btn_nightmode);
        assertFalse(AppConfig.nightMode);
        assertFalse(prefs("myflag").getBoolean("nightmode", true));
        assertEquals(R.drawable.btn_lightmode_off, resId(sw));
    }

    @Test
    public void vipUnpaid() {
        start(GravityCompat.START);
        // With payMode 1 and no payapp flag the crown is grey and the get-VIP row shows; both VIP
        // rows lead to payment pages.
        assertEquals(R.drawable.gray_crown, resId((ImageView) main.findViewById(R.id.crown)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_getvip).getVisibility());
        click(R.id.btn_vip);
        open(main, PayActivityV2.class);
        click(R.id.btn_getvip);
        open(main, Page_GetVIP.class);
    }

    @Test
    public void shareAboutClearExit() throws Exception {
        start(GravityCompat.START);
        click(R.id.btn_share);
        Page_Share share = open(main, Page_Share.class);
        // Page_Share fires a chooser around a plain-text ACTION_SEND intent and finishes itself.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text starts with the app name followed by a full-width colon.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.app_name) + "："));
        assertTrue(share.isFinishing());
        click(R.id.btn_about);
        PageAbout about = open(main, PageAbout.class);
        // The about page text contains BuildInfo.VERSION_NAME.
        assertTrue(((TextView) about.findViewById(R.id.content)).getText().toString().contains(BuildInfo.VERSION_NAME));

        // 初始设置
        prefs("myflag").edit().putInt("pagenow_exam1011", 5).putInt("donenum_exam1011", 3).putInt("OursKemuID", 1)
                .putBoolean("nightmode", false).putBoolean("payapp", false).putFloat("fontsize", 18f).commit();
        // A database file and an empty file in dataDir exist before the reset, so their removal
        // can be checked.
        File db = new File(AppConfig.dbDir, AppConfig.dbName);
        new File(AppConfig.dataDir).mkdirs();
        new FileOutputStream(new File(AppConfig.dataDir, "x.png")).close();
        click(R.id.btn_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog runs the reset; waitFor needs both the restart intent and the
        // success toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && "初始化数据成功！正在重启应用...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(db.exists());
        assertEquals(0, new File(AppConfig.dataPath).list().length);
        SharedPreferences flags = prefs("myflag"); // the counts are zeroed, every other entry stays
        assertEquals(0, flags.getInt("pagenow_exam1011", -1));
        assertEquals(0, flags.getInt("donenum_exam1011", -1));
        assertEquals(18f, flags.getFloat("fontsize", 0), 0);
        assertTrue(flags.contains("OursKemuID") && flags.contains("nightmode") && flags.contains("payapp"));
        // MainActivity finishes and fires a new MainActivity, and building that one creates the
        // database file again.
        assertTrue(main.isFinishing());
        MainActivity again = open(main, MainActivity.class);
        assertTrue(db.exists());
        main = again;

        // back opens the exit popup (never its 退出)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The exit confirmation is a PopupWindow, so it is found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("是否退出应用？", ((TextView) popup.getContentView().findViewById(R.id.content)).getText().toString());
        // btnBack closes the popup and leaves the app running.
        popup.getContentView().findViewById(R.id.btnBack).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void repairEmptyBank() throws Exception {
        // Subject 1 so the restarted chapter list has groups to count.
        AppConfig.kemuId = 1;
        File db = new File(AppConfig.dbDir, AppConfig.dbName);
        db.getParentFile().mkdirs();
        new FileOutputStream(db).close(); // an empty, broken bank
        // Built without start so no drawer opens; the zero-length file makes MainActivity show the
        // repair dialog at launch.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && "修复题库成功！正在重启应用...".equals(ShadowToast.getTextOfLatestToast()));
        // The broken file is deleted before the restart; the new MainActivity writes a fresh bank,
        // shown by a nonzero size and a filled chapter list.
        assertFalse(db.exists());
        main = open(main, MainActivity.class);
        assertTrue(db.length() > 0);
        assertTrue(chapterCount() > 0);
    }

    // ---- right menu ----

    @Test
    public void examRecords() {
        start(GravityCompat.END);
        // The record row only needs to start Page_ExamRecord3.
        click(R.id.record);
        open(main, Page_ExamRecord3.class);
    }

    @Test
    public void favourites() throws Exception {
        start(GravityCompat.END);
        SQLiteDatabase db = AppConfig.openDatabase(main);
        ContentValues fav = new ContentValues();
        fav.put("fav", 1);
        db.update("exam", fav, "quesid in(1002,1003,2001)", null); // 2001: another subject
        db.update("zhenti", fav, "quesid=20002", null);
        db.update("zhentimoni", fav, "quesid=30001", null);
        // Favourites are marked straight in the three question tables before the page opens.
        click(R.id.Button_fav);
        Page_Fav3 page = open(main, Page_Fav3.class);
        TextView title = (TextView) page.findViewById(R.id.class_name);
        waitFor(() -> title.getText().toString().startsWith("共收藏"));
        // 4 = two exam rows of subject 1 (1002, 1003) + one zhenti (20002) + one zhentimoni
        // (30001); exam 2001 is left out as it belongs to another subject.
        assertEquals("共收藏4题", title.getText().toString());
        ListView list = (ListView) page.findViewById(R.id.itemlist);
        assertEquals(4, list.getAdapter().getCount());

        // a row opens Page_Topic (mode 7) at that question (the zhenti one, third row)
        list.performItemClick(null, 2, 2);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(7, intent.getIntExtra("mode", 0));
        Page_Topic topic = Robolectric.buildActivity(Page_Topic.class, intent).setup().get();
        TextView pages = (TextView) topic.findViewById(R.id.pages);
        waitFor(() -> pages.getText().toString().contains("/"));
        // 3/4 shows Page_Topic opened the whole favourite list at the tapped row, whose question
        // is 20002.
        assertEquals("3/4", pages.getText().toString());
        assertEquals(20002, topic.topics.get(topic.currentIndex).getQuestionId());

        // 清空
        page.findViewById(R.id.delall).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getChildCount());
        // Only subject 1's exam favourites (bankid=1) and every zhenti and zhentimoni favourite
        // are cleared; 2001 keeps fav=1.
        assertEquals(0, count(db, "select (select count(*) from exam where fav=1 and bankid=1)+(select count(*) from zhenti where fav=1)"
                + "+(select count(*) from zhentimoni where fav=1)"));
        assertEquals(1, count(db, "select fav from exam where quesid=2001")); // another subject's stays
        assertEquals("所有内容已经清空！", title.getText().toString());
        db.close();
        page.findViewById(R.id.ImageButton_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void notes() throws Exception {
        start(GravityCompat.END);
        click(R.id.Button_biji);
        open(main, Page_Login.class); // logged out
        // Sign-in is set straight in AppConfig instead of through the login page.
        AppConfig.isLogin = true;
        AppConfig.userId = 42;
        AppConfig.userName = AppConfig.currentUser = "u42";
        AppConfig.userToken = "t";
        AppConfig.payMode = 10; // a free build
        int port;
        // The port is released at once, so nothing listens there and the first notes sync fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AppConfig.serverUrl = "http://localhost:" + port + "/";

        // no server: opens the notes at once, nothing remembered
        click(R.id.Button_biji);
        // Even with the sync failing the notes open in mode 30, and biji30 stays unset so the next
        // click syncs again.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(30, shadowOf(main).getNextStartedActivity().getIntExtra("mode", 0));
        assertFalse(prefs("myflag").contains("biji30"));

        // The server now starts on that same port, so AppConfig.serverUrl needs no change.
        com.sun.net.httpserver.HttpServer srv = server.ServerStub.start(port, new File("stubs/server/data"));
        try {
            // A reply on question 1004 by user 42 is posted so the next sync has a note to bring
            // in.
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.serverUrl
                    + "api/PostReply?quesid=1004&userid=42&uname=u42&content=note").openConnection();
            assertEquals(200, c.getResponseCode());
            c.disconnect();
            // the screen goes before the sync ends: nothing opens, nothing crashes
            CountDownLatch gate = new CountDownLatch(1), synced = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try { gate.await(); } catch (InterruptedException e) { }
            });
            click(R.id.Button_biji);
            // The whole activity lifecycle ends while the sync waits behind gate.
            ctl.pause().stop().destroy();
            gate.countDown();
            // synced runs after the sync task on the same serial executor, so once it counts down
            // the sync has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
            assertTrue(synced.await(10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            // peek leaves the queue untouched; the finished sync must not have started anything
            // from the destroyed activity.
            assertNull(shadowOf(main).peekNextStartedActivity());
            // A fresh MainActivity syncs again with the server up and then opens the notes.
            start(GravityCompat.END);
            click(R.id.Button_biji);
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        } finally {
            srv.stop(0);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(30, intent.getIntExtra("mode", 0));
        // biji30 is set once a sync succeeds, and question 1004 is now marked exe=99 in the exam
        // table.
        assertTrue(prefs("myflag").getBoolean("biji30", false));
        SQLiteDatabase db = AppConfig.openDatabase(main);
        assertEquals(1, count(db, "select count(*) from exam where exe=99 and quesid=1004"));
        db.close();
        Page_Topic topic = Robolectric.buildActivity(Page_Topic.class, intent).setup().get();
        TextView pages = (TextView) topic.findViewById(R.id.pages);
        waitFor(() -> pages.getText().toString().contains("/"));
        // The notes list holds the single synced question, 1004.
        assertEquals("1/1", pages.getText().toString());
        assertEquals(1004, topic.topics.get(0).getQuestionId());
    }

    @Test
    public void statistics() {
        start(GravityCompat.END);
        SQLiteDatabase db = AppConfig.openDatabase(main);
        // Two exam questions answered right and one zhenti question wrong (answer+1 differs from
        // answer) give done 3, right 2, wrong 1.
        db.execSQL("update exam set myanswer=answer where quesid in(1001,1002)");
        db.execSQL("update zhenti set myanswer=answer+1 where quesid=20001");
        db.close();
        click(R.id.tongji);
        Page_Chart3 chart = open(main, Page_Chart3.class);
        assertEquals("已做：3题\n答对：2题\n答错：1题", ((TextView) chart.findViewById(R.id.content)).getText().toString());
    }

    // ---- rules ----

    /** The crown, the VIP row and the notes gate follow payMode % 10 and payapp; the expiry check clears payapp. */
    @Test
    public void vipBranches() {
        // a paid user with an expiry date: gold crown, the row shows the date
        prefs("myflag").edit().putBoolean("payapp", true).putString("qixiandate", "2099-01-02").commit();
        // payapp true with a stored expiry: gold crown, get-VIP row hidden, VIP row shown.
        start(GravityCompat.START);
        assertEquals(R.drawable.golden_crown, resId((ImageView) main.findViewById(R.id.crown)));
        assertEquals(View.GONE, main.findViewById(R.id.btn_getvip).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_vip).getVisibility());
        click(R.id.btn_vip);
        // The VIP row shows the stored expiry as a toast in 年月日 form and starts nothing.
        assertEquals("VIP到期时间：2099年1月2日", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // paid without a stored date
        prefs("myflag").edit().remove("qixiandate").commit();
        // Without a stored date the toast only says VIP is already active.
        click(R.id.btn_vip);
        assertEquals("您已经开通了VIP权限！", ShadowToast.getTextOfLatestToast());

        // Page_Topic's expiry check clears an expired payapp (a current one stays)
        Intent topic = new Intent(main, Page_Topic.class).putExtra("mode", 2).putExtra("fatherclass", 1)
                .putExtra("chapterid", 1011).putExtra("name", "t").putExtra("savetag", "t");
        prefs("myflag").edit().putString("qixiandate", "2099-01-02").commit();
        // Only onCreate runs, which is enough for the expiry check; a future date leaves payapp
        // set.
        Robolectric.buildActivity(Page_Topic.class, topic).create();
        assertTrue(prefs("myflag").getBoolean("payapp", false));
        prefs("myflag").edit().putString("qixiandate", "2000-01-01").commit();
        // A past date clears payapp and removes qixiandate.
        Robolectric.buildActivity(Page_Topic.class, topic).create();
        assertFalse(prefs("myflag").getBoolean("payapp", true));
        assertEquals(null, prefs("myflag").getString("qixiandate", null));

        // unpaid in a paying build: grey crown; the notes of a signed-in user are gated by the VIP popup
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.gray_crown, resId((ImageView) main.findViewById(R.id.crown)));
        AppConfig.isLogin = true;
        AppConfig.userId = 42;
        AppConfig.userName = AppConfig.currentUser = "u42";
        // A signed-in but unpaid user in paying build 1 gets the VIP popup instead of the notes.
        click(R.id.Button_biji);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.content)).getText().toString().contains("VIP"));
        popup.getContentView().findViewById(R.id.btnBack).performClick(); // 开启权限
        open(main, PayActivityV2.class);

        // a free build: gold crown, no VIP row
        AppConfig.payMode = 20;
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.golden_crown, resId((ImageView) main.findViewById(R.id.crown)));
        assertEquals(View.GONE, main.findViewById(R.id.btn_vip).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_getvip).getVisibility());
    }
}
