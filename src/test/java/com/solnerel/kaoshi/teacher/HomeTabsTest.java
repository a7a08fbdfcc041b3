/*
 * Robolectric tests that drive MainActivity's four bottom tabs, the 强化练习 button and the search
 * header, then follow each activity the app fires by rebuilding it from the recorded intent. setUp
 * points AppConfig.serverUrl at a port that was just free and is closed again, so any fetch fails
 * unless a test starts a local HTTP server with startServer or builds its own HttpServer. tearDown
 * stops that server and writes the shared AppConfig statics back. The helpers idle the main looper
 * after each click so posted work runs, and waitFor polls for results that background threads
 * deliver later.
 */
package com.solnerel.kaoshi.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerel.data.ChapterItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home tabs, syllabus, strengthening practice and search, each started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Local HTTP server of the current test, or null; tearDown stops it with no delay so its port
     * is released before the next test runs.
     */
    HttpServer stub;

    @Before
    public void setUp() throws Exception {
        // A connection to this port is refused, so code that fetches takes its failure path unless
        // a test replaces this URL with a live server's.
        AppConfig.serverUrl = "http://localhost:" + freePort() + "/"; // nothing listens there
    }

    @After
    public void tearDown() {
        if (stub != null) stub.stop(0);
        // AppConfig fields are static and outlive each activity and test, so the values these
        // tests set are written back here to keep later tests independent of run order.
        AppConfig.serverUrl = "http://localhost:8080/";
        AppConfig.kemuId = 1;
        AppConfig.currentFatherClassId = 201;
        AppConfig.areaCode = -1;
        AppConfig.areaName = "全部地区";
        AppConfig.payMode = 1;
        AppConfig.idSearchEnabled = true;
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed on return, so the port
     * is only likely, not certain, to stay free for the caller.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts server.ServerStub on a fresh port, serving files under stubs/server/data relative to
     * the working directory, then points the app at it; the server is kept in the stub field so
     * tearDown stops it.
     */
    void startServer() throws Exception {
        int port = freePort();
        stub = server.ServerStub.start(port, new File("stubs/server/data"));
        AppConfig.serverUrl = "http://localhost:" + port + "/";
    }

    /**
     * Mode 0 is MODE_PRIVATE; the app under test reads the same files (myflag, dagangdata), so
     * values written here are exactly what it sees.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static MainActivity start(int kemuId) {
        // commit writes synchronously, so OursKemuID is stored before the activity is built and
        // reads the subject to show.
        prefs("myflag").edit().putInt("OursKemuID", kemuId).commit();
        // setup runs the activity through create, start, resume and visible; idling afterwards
        // runs the fragment transactions and other work it posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Clicks a bottom tab button and returns whatever fragment then sits in realtabcontent, which
     * is how the tests see which fragment a tab shows.
     */
    static Fragment tab(MainActivity a, int button) {
        a.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Polls at most 200 rounds, about 10 s of wall time: each round sleeps so background threads
     * progress and advances the paused main looper by the same 50 ms so their posted callbacks
     * run; the final assert fails the test on timeout.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // Page_Topic posts its result 50 ms later
        }
        assertTrue(done.call());
    }

    /** Takes the activity the app just started, checks its class and builds it with that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric records started intents instead of launching them, and
        // getNextStartedActivity removes the one it returns, so each intent can be consumed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The target activity is built from the intent the app fired, so its extras (mode,
        // chapterid and so on) are the values under test.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Page_Topic fills its pages label once its questions are loaded, so a nonempty label is the
     * signal that topics can be read.
     */
    static Page_Topic loaded(final Page_Topic t) throws Exception {
        waitFor(() -> ((TextView) t.findViewById(R.id.pages)).getText().length() > 0);
        return t;
    }

    static void clickRow(ListView list, int position) {
        // The adapter builds the row view itself so the click handler receives a real row rather
        // than null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Types the key into the fragment's search field and presses its search button; the result
     * (toast, popup or started activity) is left for the caller to assert.
     */
    static void search(Fragment f, String key) {
        ((EditText) f.getView().findViewById(R.id.text)).setText(key);
        f.getView().findViewById(R.id.Button_search).performClick();
        ShadowLooper.idleMainLooper();
    }

    // 1. tabs swap the fragment below them and highlight the chosen one
    @Test
    public void tabsShowTheirFragmentAndHighlightIt() {
        // Buttons are clicked in the order 2, 3, 4, 1, so every click switches away from the
        // fragment shown before it and the last one returns to tab 1.
        MainActivity a = start(1);
        int[] buttons = { R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn1 };
        int[] texts = { R.id.text2, R.id.text3, R.id.text4, R.id.text1 };
        Class<?>[] shown = { SecondTabFragment.class, ExerciseClassFragment.class, SyllabusFragment.class,
                ChapterListFragment.class };
        int chosen = a.getResources().getColor(R.color.botword);
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(shown[i], tab(a, buttons[i]).getClass());
            assertEquals(chosen, ((TextView) a.findViewById(texts[i])).getCurrentTextColor());
            // (i + 3) % 4 is the tab clicked just before: for i = 0 it is index 3 (text1), for i =
            // 1 it is index 0 (text2); that previously chosen label must fall back to grey
            // 0xff808080.
            assertEquals(0xff808080, ((TextView) a.findViewById(texts[(i + 3) % 4])).getCurrentTextColor());
        }
    }

    // 1./5. tab 2 and 强化练习 are hidden for the two subjects the code names
    @Test
    public void tab2AndQianghuaHiddenForKemuIds6And7() {
        // kemuIds[7] hides both controls while kemuIds[5] keeps them; each start writes OursKemuID
        // and builds a new activity, so the second check is not carried over from the first.
        MainActivity a = start(AppConfig.kemuIds[7]);
        assertEquals(View.GONE, a.findViewById(R.id.btn2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_qianghua).getVisibility());
        a = start(AppConfig.kemuIds[5]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_qianghua).getVisibility());
    }

    // 2. tab 2: past papers of the subject; a row opens that paper from zhenti with its done count
    @Test
    public void secondTabOpensPastPaperFromZhenti() throws Exception {
        // The done count is stored under donenum_ followed by the paper title and a number;
        // presetting 2 makes the row for a paper of three questions read 2/3.
        prefs("myflag").edit().putInt("donenum_2019年下半年真题20151", 2).commit();
        MainActivity a = start(1);
        ListView list = (ListView) tab(a, R.id.btn2).getView().findViewById(R.id.itemlist);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2019年下半年真题", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Two done out of the three questions that t.topics.size() confirms below.
        assertEquals("2/3", ((TextView) row.findViewById(R.id.chapternums)).getText().toString());
        clickRow(list, 0);
        Page_Topic t = loaded(next(a, Page_Topic.class));
        assertEquals(3, t.topics.size());
        assertEquals("zhenti", t.topics.get(0).tableName);
        assertEquals(20001, t.topics.get(0).getQuestionId());
        TextView q = (TextView) t.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.question);
        // The question must begin with 第1题： and the rest must hold no further 第, so the first
        // question is numbered once and from 1; the text itself is the failure message.
        assertTrue(q.getText().toString(), q.getText().toString().matches("第1题：[^第]*"));
    }

    // 3. tab 3: area popup refilters the classes; a row opens them from zhentimoni; search opens Page_Search
    @Test
    public void exerciseClassAreaPopupRowAndSearch() throws Exception {
        // kemuIds[6] is a subject that shows the search header and the area button, which subject
        // 1 in areaFilter does not.
        MainActivity a = start(AppConfig.kemuIds[6]);
        Fragment f = tab(a, R.id.btn3);
        // its view is rebuilt over the kept fragment, as on a return from the back stack
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        ListView list = (ListView) f.getView().findViewById(R.id.itemlist);
        assertEquals(1 + 2, list.getAdapter().getCount()); // header + both classes of 207
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.toparea).getVisibility());
        f.getView().findViewById(R.id.areas).performClick();
        // The area list lives in a PopupWindow, so it is reached through Robolectric's record of
        // the latest popup rather than the activity's view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView areas = (ListView) popup.getContentView().findViewById(R.id.arealist);
        assertEquals(4, areas.getAdapter().getCount());
        clickRow(areas, 2); // 上海 31
        // Choosing a row closes the popup, writes its name on the area button and reloads the
        // classes for that area.
        assertFalse(popup.isShowing());
        assertEquals("上海", ((TextView) f.getView().findViewById(R.id.areas)).getText().toString());
        // One class of this subject is left for the chosen area, plus the header row.
        assertEquals(1 + 1, list.getAdapter().getCount());
        // Position 0 is the header, so position 1 is the only class left; it must open Page_Topic
        // in mode 5 on chapter 20702 from the zhentimoni table.
        list.performItemClick(null, 1, 0);
        Page_Topic t = loaded(next(a, Page_Topic.class));
        assertEquals(5, t.getIntent().getIntExtra("mode", 0));
        assertEquals("zhentimoni", t.topics.get(0).tableName);
        assertEquals(20702, t.getIntent().getIntExtra("chapterid", 0));

        // In this fragment a one-character key starts nothing and the toast shows just the key,
        // unlike the chapter list header checked in searchKeyChecks.
        search(f, "教");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("教", ShadowToast.getTextOfLatestToast());
        // Two characters pass the check and open Page_Search, whose first match must contain the
        // key.
        search(f, "教育");
        Page_Search s = next(a, Page_Search.class);
        ListView found = (ListView) s.findViewById(R.id.itemlist);
        assertTrue(found.getAdapter().getCount() > 0);
        assertTrue(((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.title)).getText()
                .toString().contains("教育"));
    }

    // 3. rule: the area filter lists only the chosen area's classes, -1 (全部地区) all of them
    @Test
    public void areaFilter() {
        // Area code and name are set before start so the fragment's first load already filters by
        // 北京 (11) and its button shows that name.
        AppConfig.areaCode = 11;
        AppConfig.areaName = "北京";
        MainActivity a = start(AppConfig.kemuIds[7]);
        ExerciseClassFragment f = (ExerciseClassFragment) tab(a, R.id.btn3);
        // Of the two classes of this subject only 20801 is listed for area 11.
        assertEquals(1, f.chapterItems.size());
        assertEquals(20801, f.chapterItems.get(0).getId());
        assertEquals("北京", ((TextView) f.getView().findViewById(R.id.areas)).getText().toString());
        // loadClasses can be called directly with an area code: 44 matches none of the classes and
        // -1 brings back both.
        f.loadClasses(44);
        assertEquals(0, f.chapterItems.size());
        f.loadClasses(-1);
        assertEquals(2, f.chapterItems.size());
        // other subjects get neither search header nor area button
        a = start(1);
        f = (ExerciseClassFragment) tab(a, R.id.btn3);
        assertEquals(View.GONE, f.getView().findViewById(R.id.toparea).getVisibility());
        // Only one row, since no search header is added for subject 1.
        assertEquals(1, ((ListView) f.getView().findViewById(R.id.itemlist)).getAdapter().getCount());
    }

    // 1. a top-level chapter with no questions still binds, with no progress
    @Test
    public void chapterGroupWithNoQuestions() {
        MainActivity a = start(1);
        // The class table is changed after launch, so visiting tab 2 and back to tab 1 replaces
        // the chapter fragment and binds its list again with num=0 for class 102.
        ServerFeaturesTest.dbExec("update class set num=0 where classid=102");
        tab(a, R.id.btn2);
        ExpandableListView list = (ExpandableListView) tab(a, R.id.btn1).getView().findViewById(R.id.itemlist);
        // Group 1 is read as the changed chapter; 0/0 with a progress of 0 shows the row binds
        // with a total of zero questions.
        View row = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals("0/0", ((TextView) row.findViewById(R.id.chapternums)).getText().toString());
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.my_progress)).getProgress());
    }

    // 4. a syllabus answer that comes after the tab was left is still cached
    @Test
    public void syllabusAnswerAfterLeavingTab() throws Exception {
        // The handler blocks on this latch, so the syllabus reply is held back until the test has
        // already left tab 4.
        final CountDownLatch answer = new CountDownLatch(1);
        stub = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        stub.createContext("/", ex -> {
            try { answer.await(); } catch (InterruptedException e) { }
            // The body uses unquoted keys and single quotes, the same form as the cached syllabus
            // JSON in syllabusCacheVersusFetch.
            byte[] body = "[{cid:1,fid:0,tag:0,title:'职业理念'}]".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        stub.start();
        // The port comes from the bound server rather than freePort, since HttpServer was created
        // on port 0.
        AppConfig.serverUrl = "http://localhost:" + stub.getAddress().getPort() + "/";
        MainActivity a = start(1);
        // Opening tab 4 starts the fetch; switching to tab 1 then removes that fragment while the
        // request is still waiting.
        tab(a, R.id.btn4);
        tab(a, R.id.btn1);
        // Releasing the reply only now makes the result arrive after its fragment is gone; the
        // test passes only if it is still written to dagangdata under dagang_0.
        answer.countDown();
        waitFor(() -> prefs("dagangdata").getString("dagang_0", "").contains("职业理念"));
    }

    // 4. tab 4: syllabus fetched, cached, groups expand, a child opens Page_Daganginfo
    @Test
    public void syllabusFetchedCachedAndOpened() throws Exception {
        startServer();
        MainActivity a = start(1);
        Fragment f = tab(a, R.id.btn4);
        final ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.itemlist);
        // The fetch runs off the main thread, so the group count is polled until the three groups
        // from the server's data appear.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress).getVisibility());
        // The fetch stores both the JSON and a version under keys ending in _0; a later open
        // compares that version with AppConfig.dagangVersion, as syllabusCacheVersusFetch checks.
        assertEquals(1, prefs("dagangdata").getInt("DagangVersion_0", 0));
        assertTrue(prefs("dagangdata").getString("dagang_0", "").contains("育人为本"));

        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // Clicking a group header toggles it open, and the header's expand icon switches to
        // ico_expand_close.
        list.performItemClick(group, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        assertEquals(R.drawable.ico_expand_close, shadowOf(((android.widget.ImageView) group.findViewById(R.id.img_expand))
                .getDrawable()).getCreatedFromResId());
        // Flat position 1 is the first child of the opened group 0; it opens Page_Daganginfo with
        // that child's title and the cached content.
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), 1, 0);
        Page_Daganginfo d = next(a, Page_Daganginfo.class);
        assertEquals("教育观", ((TextView) d.findViewById(R.id.class_name)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.content)).getText().toString().contains("育人为本"));
        // Clicking the same header again collapses the group.
        list.performItemClick(group, 0, 0);
        assertFalse(list.isGroupExpanded(0));
    }

    // 4. rule: a current cache is read (and parsed into groups and children) without a fetch; a stale or
    // too short one is fetched, and a failed fetch hides the spinner
    @Test
    public void syllabusCacheVersusFetch() throws Exception {
        // cid 5 and 6 have fid 0 and become groups, 9 has fid 5 and becomes a child of 5, and 12
        // has fid 9, a grandchild, which is left out; the [2017] prefix is stripped from 甲's
        // title.
        String json = "[{cid:5,fid:0,tag:2,title:'[2017]甲'},{cid:9,fid:5,tag:1,title:'乙'},"
                + "{cid:12,fid:9,tag:1,title:'丙'},{cid:6,fid:0,tag:0,title:'丁'}]";
        // Storing the current AppConfig.dagangVersion marks the cache as fresh, so the tab reads
        // it with no server running.
        prefs("dagangdata").edit().putString("dagang_0", json).putInt("DagangVersion_0", AppConfig.dagangVersion).commit();
        MainActivity a = start(1);
        Fragment f = tab(a, R.id.btn4);
        ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.itemlist);
        // The spinner is already hidden right after the tab opens, which shows no fetch was
        // started.
        assertEquals(View.GONE, f.getView().findViewById(R.id.progress).getVisibility());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        ChapterItem first = (ChapterItem) list.getExpandableListAdapter().getGroup(0);
        assertEquals("甲", first.getTitle());
        assertEquals(1, first.getChildren().size()); // 丙 is below a child: not shown
        assertEquals("乙", ((ChapterItem) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));

        // stale version: fetched from the server and cached again
        prefs("dagangdata").edit().putInt("DagangVersion_0", AppConfig.dagangVersion - 1).commit();
        startServer();
        // Going to tab 1 and back to tab 4 makes a new fragment read the now stale version and
        // fetch from the server started above.
        tab(a, R.id.btn1);
        final ExpandableListView fetched = (ExpandableListView) tab(a, R.id.btn4).getView().findViewById(R.id.itemlist);
        waitFor(() -> fetched.getExpandableListAdapter().getGroupCount() == 3);
        // The fetch writes the current version back next to the new JSON.
        assertEquals(AppConfig.dagangVersion, prefs("dagangdata").getInt("DagangVersion_0", 0));

        // cache too short to count, the server fails (a socket that never answers, then closes): spinner hidden
        stub.stop(0);
        stub = null;
        // [] counts as too short to use even with a current version, which forces a fetch.
        prefs("dagangdata").edit().putString("dagang_0", "[]").commit();
        try (ServerSocket mute = new ServerSocket(0)) {
            AppConfig.serverUrl = "http://localhost:" + mute.getLocalPort() + "/";
            tab(a, R.id.btn1);
            final Fragment failed = tab(a, R.id.btn4);
            // While the request is pending on the socket that never accepts, the spinner stays
            // visible.
            assertEquals(View.VISIBLE, failed.getView().findViewById(R.id.progress).getVisibility());
            // Closing the socket makes the pending request fail; the fragment must then hide the
            // spinner and show no groups.
            mute.close();
            waitFor(() -> failed.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(0, ((ExpandableListView) failed.getView().findViewById(R.id.itemlist))
                    .getExpandableListAdapter().getGroupCount());
        }
    }

    // 5. 强化练习 lists pages of the subject's questions; a row opens that page numbered from its first question
    @Test
    public void qianghuaOpensPagedPractice() throws Exception {
        MainActivity a = start(1);
        a.findViewById(R.id.btn_qianghua).performClick();
        Page_Qianghua3 q = next(a, Page_Qianghua3.class);
        ListView list = (ListView) q.findViewById(R.id.itemlist);
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the second page, labelled 11-20, and its count is pageSize questions.
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().contains("11-20"));
        assertEquals(AppConfig.pageSize + "题", ((TextView) row.findViewById(R.id.chapternums)).getText().toString());
        clickRow(list, 1);
        Page_Topic t = loaded(next(q, Page_Topic.class));
        // mode 12 comes from Page_Qianghua3; the first question of the second page is numbered
        // pageSize + 1, so numbering continues across pages instead of restarting at 1.
        assertEquals(12, t.getIntent().getIntExtra("mode", 0));
        assertEquals(AppConfig.pageSize, t.topics.size());
        assertEquals(AppConfig.pageSize + 1, t.topics.get(0).getNumber());
    }

    // 6. search from the chapter list header on a free build: Page_Search lists the matches, a tap opens one
    @Test
    public void chapterSearchOpensPageSearch() throws Exception {
        // payMode 10 is a free build, so the text search is not stopped by the VIP popup.
        AppConfig.payMode = 10;
        MainActivity a = start(1);
        // The chapter list is the fragment shown at launch, so no tab needs clicking before the
        // search.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        search(f, "学生");
        Page_Search s = next(a, Page_Search.class);
        ListView list = (ListView) s.findViewById(R.id.itemlist);
        assertTrue(list.getAdapter().getCount() > 0);
        clickRow(list, 0);
        Page_Topic t = loaded(next(s, Page_Topic.class));
        // The tapped match opens alone, as a single question from the exam table whose content
        // holds the key.
        assertEquals(1, t.topics.size());
        assertEquals("exam", t.topics.get(0).tableName);
        assertTrue(t.topics.get(0).getContent().contains("学生"));
    }

    // 6. rule: the key checks: too short, numeric ID lookup (when enabled), VIP popup for unpaid users of a paying build
    @Test
    public void searchKeyChecks() throws Exception {
        MainActivity a = start(1);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        search(f, "1");
        // A one-character key fails the length check with this toast and starts nothing.
        assertEquals("关键词长度要求两个字以上！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With idSearchEnabled, an all-digit key is taken as a question id: Page_Topic opens in
        // mode 9 on question 1001 with its answer shown.
        search(f, "1001");
        Page_Topic t = loaded(next(a, Page_Topic.class));
        assertEquals(9, t.getIntent().getIntExtra("mode", 0));
        assertTrue(t.showingAnswer);
        assertEquals(1001, t.topics.get(0).getQuestionId());

        AppConfig.idSearchEnabled = false; // a numeric key is then a text search, gated like any other
        // payMode 1 is a paying build and payapp is unset, so the text search is stopped by the
        // VIP popup instead of opening Page_Search.
        search(f, "1001");
        assertNull(shadowOf(a).getNextStartedActivity());
        PopupWindow vip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(vip.isShowing());
        assertTrue(((TextView) vip.getContentView().findViewById(R.id.content)).getText().toString().contains("VIP"));
        vip.dismiss();

        prefs("myflag").edit().putBoolean("payapp", true).commit(); // a paid user of the paying build
        // With payapp true the same gate lets the text search through to Page_Search.
        search(f, "学生");
        next(a, Page_Search.class);
    }
}
