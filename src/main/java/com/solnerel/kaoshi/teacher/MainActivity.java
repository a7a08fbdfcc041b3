/*
 * Starts the app. It copies the bundled database on first run and loads saved settings into
 * AppConfig. It then builds a drawer layout with settings on the left, a second menu on the right
 * and the tabbed home page as content. The subject lookup reads AppConfig.kemuId, so loadSettings
 * must run before it. It also starts a database version check and routes the back key to closing
 * the drawers or to the settings exit popup.
 */
package com.solnerel.kaoshi.teacher;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 主界面：内容为首页（TabbedHomeFragment），左侧菜单为设置（SettingFragment），右侧菜单为 RightMenuFragment。
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawer;
    private SettingFragment settingFragment;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any page can open the database, and depends on MainApplication having
        // already set dbDir.
        installDatabase();
        loadSettings();
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        // 标题栏左侧按钮打开左侧菜单，右侧菜单从屏幕右边缘滑出
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();
        settingFragment = new SettingFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_menu, settingFragment)
                .replace(R.id.right_menu, new RightMenuFragment())
                .replace(R.id.content_frame, new TabbedHomeFragment())
                .commit();
        // Finds the index of the saved subject, then sets its real-exam class id and the title. If
        // the saved id matches no slot, the defaults stay and the title is left unchanged.
        for (int i = 0; i < AppConfig.kemuIds.length; i++) {
            if (AppConfig.kemuIds[i] == AppConfig.kemuId) {
                AppConfig.currentFatherClassId = AppConfig.classIds[i];
                getSupportActionBar().setTitle(AppConfig.kemuNames[i]);
            }
        }
        // The drawer is passed in, which gives the version check a view to work with.
        new TikuVersionChecker(this, drawer).execute();
    }

    // 首次启动时把 assets 中的题库（tiku.sql）写入 AppConfig.dbDir/dbName
    private void installDatabase() {
        File db = new File(AppConfig.dbDir, AppConfig.dbName);
        if (db.exists()) {
            return;
        }
        // Creates the db directory on first run, since the private files directory starts without
        // it.
        db.getParentFile().mkdirs();
        // The database is built under a temporary name and renamed only at the end, so db.exists()
        // stays false while the build is in progress.
        File tmp = new File(AppConfig.dbDir, AppConfig.dbName + ".tmp");
        // Any temp file left by an earlier run is removed first, so the build starts from an empty
        // database.
        tmp.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getAssets().open("tiku.sql"), "UTF-8"));
            // All statements run in one transaction, which is faster than one commit per line and
            // is rolled back unless setTransactionSuccessful is reached.
            database.beginTransaction();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each non-blank line of tiku.sql is executed as one whole statement, so the file
                // must keep exactly one statement per line.
                if (line.trim().length() > 0) {
                    database.execSQL(line);
                }
            }
            database.setTransactionSuccessful();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // inTransaction guards endTransaction, so it is called only when beginTransaction was
            // actually reached.
            if (database.inTransaction()) {
                database.endTransaction();
            }
            database.close();
        }
        tmp.renameTo(db);
    }

    // 读取保存的科目、夜间模式、字号以及屏幕尺寸
    private void loadSettings() {
        SharedPreferences pref = getSharedPreferences("myflag", 0);
        // Each saved value overrides its default only when it is present; otherwise the getter
        // falls back to the current AppConfig value.
        AppConfig.kemuId = pref.getInt("OursKemuID", AppConfig.kemuId);
        AppConfig.nightMode = pref.getBoolean("nightmode", false);
        AppConfig.fontSize = pref.getFloat("fontsize", AppConfig.fontSize);
        // 读取登录信息（登录页保存在 mylogin 中）
        SharedPreferences login = getSharedPreferences("mylogin", 0);
        // A saved token alone decides the logged-in state; the name is copied into userName,
        // currentUser and accountName, and the token into userToken and accountSecret.
        if (login.getString("token", null) != null) {
            AppConfig.isLogin = true;
            AppConfig.userName = AppConfig.currentUser = AppConfig.accountName = login.getString("username", null);
            AppConfig.userId = login.getInt("userid", 0);
            AppConfig.userToken = AppConfig.accountSecret = login.getString("token", null);
            AppConfig.userLevel = login.getInt("level", 0);
            AppConfig.userScore = login.getInt("score", 0);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        AppConfig.density = dm.density;
        // Storing the short and long sides keeps the values independent of orientation: 1080x1920
        // or 1920x1080 both give screenWidth 1080 and longSide 1920.
        AppConfig.screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        AppConfig.longSide = Math.max(dm.widthPixels, dm.heightPixels);
    }

    // 关闭菜单，显示内容
    public void closeMenus() {
        drawer.closeDrawers();
    }

    // 切换内容页
    public void showContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the left drawer; any other item goes
        // to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat, so holding back acts only once; back is always
        // consumed here and never finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawer.isDrawerOpen(GravityCompat.START) || drawer.isDrawerOpen(GravityCompat.END)) {
                closeMenus();
            } else {
                // With both drawers closed, back shows SettingFragment's exit popup instead of
                // leaving.
                settingFragment.showExitPopupAtLogin();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
