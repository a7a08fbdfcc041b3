/*
 * Holds app-wide settings and session state in public static fields that pages read and write
 * directly, plus helpers that open the question database and pick a level icon. The subject arrays
 * are parallel and indexed by position 0..7, so kemuIds, kemuNames, kemuTitles, examTitles,
 * kemuAllNums and classIds must keep the same length and order. MainApplication fills the path
 * fields, and MainActivity loads the saved subject, display and login values at start.
 */
package com.solnerel.kaoshi.teacher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import java.io.File;

/**
 * 全局设置。各页面直接读写这些静态字段。
 */
public class AppConfig {
    // 服务器地址（以 / 结尾）；题目图片在同一服务器的 img3. 主机名下
    public static String serverUrl = "http://localhost:8080/";

    // 版本标志：payMode % 10 == 0 为免费版，不做 VIP 限制
    public static int payMode = 1;
    // 强化练习等分页模式每页的题数
    public static int pageSize = 10;
    public static boolean idSearchEnabled = true;
    public static boolean showTableId = false;
    public static int dagangVersion = 1;

    /*
     * 科目（SettingFragment 的八行依次对应下标 0..7）：
     * 0..5 = 1..6：中学综合素质、中学教育知识与能力、小学综合素质、小学教育教学知识与能力、幼儿综合素质、幼儿保教知识与能力，
     *   class 表中 fatherclassid=科目 的是章，章下是节（题目 fatherid=章，zhangjie=节）。
     * 6 = 110676 初中学科知识与教学能力（子科目 110677..110689），7 = 110696 高中学科知识与教学能力（子科目 110697..110709），
     *   class 表中 fatherclassid=科目 的是子科目，子科目下是章（题目 fatherid=子科目，zhangjie=章）。
     * classIds[i]：kemuIds[i] 的真题分类（zhenticlass 的 fatherclassid）。
     */
    public static int[] kemuIds = {1, 2, 3, 4, 5, 6, 110676, 110696};
    public static String[] kemuNames = {"中学综合素质", "中学教育知识与能力", "小学综合素质", "小学教育教学知识与能力",
            "幼儿综合素质", "幼儿保教知识与能力", "初中学科知识与教学能力", "高中学科知识与教学能力"};
    public static String[] kemuTitles = {"中学综合素质", "中学教育知识", "小学综合素质", "小学教育知识",
            "幼儿综合素质", "保教知识与能力", "初中学科知识", "高中学科知识"};
    public static String[] examTitles = {"中学综合素质模拟考试", "中学教育知识与能力模拟考试", "小学综合素质模拟考试",
            "小学教育教学知识与能力模拟考试", "幼儿综合素质模拟考试", "幼儿保教知识与能力模拟考试",
            "初中学科知识与教学能力模拟考试", "高中学科知识与教学能力模拟考试"};
    public static String[] kemuAllNums = {"精选考题", "精选考题", "精选考题", "精选考题", "精选考题", "精选考题",
            "13个学科", "13个学科"};
    /**
     * classIds[i] is paired with kemuIds[i]; MainActivity copies the matching entry into
     * currentFatherClassId, so kemuId 110676 (index 6) gives 207.
     */
    public static int[] classIds = {201, 202, 203, 204, 205, 206, 207, 208};
    // 当前科目（保存为 myflag 的 OursKemuID）及其真题分类
    public static int kemuId = 1;
    /**
     * Starts at 201, the pair of the default kemuId 1, so the two agree before MainActivity
     * updates them.
     */
    public static int currentFatherClassId = 201;
    // 考试抽题时 fatherid/zhangjie in(...) 列表的起始值
    public static int baseClassId = -1;
    // 学科筛选（-1：所有学科）
    public static int subjectId = -1;
    public static String subjectName = "所有学科";
    // 真题地区筛选（-1：所有地区）
    public static int areaCode = -1;
    public static String areaName = "全部地区";

    // 文件：dataPath 为本应用的数据目录（初始设置时清空），题库在 dbDir/dbName，图片缓存在 dataDir/pic
    public static String dataPath;
    /**
     * Set by MainApplication.onCreate to dataPath plus /data, and dbDir to dataPath plus /db; both
     * are null until then.
     */
    public static String dataDir;
    public static String dbDir;
    public static String dbName = "tiku.db";

    // 显示
    public static boolean nightMode = false;
    public static float fontSize = 16;
    public static float density = 1;
    /**
     * Both sides are filled in MainActivity.loadSettings from the display metrics.
     */
    public static int screenWidth;  // 屏幕短边
    public static int longSide;     // 屏幕长边

    // 用户（未登录时 currentUser、userToken 为 null）
    public static boolean isLogin = false;
    public static String currentUser;
    public static String userToken;
    public static int userId = 0;
    public static String userName = "匿名用户";
    public static String userTag = "qian";
    public static int userScore = 0;
    public static int userLevel = 0;
    public static int adminLevel = 0;   // 999 为管理员
    public static String accountName;
    public static String accountSecret;
    public static int authType = 1;     // 1：发笔记前需要手机验证
    public static int authStatus = 0;   // 1：手机已验证

    /** 打开题库；题库文件不存在或打不开时返回 null。 */
    public static SQLiteDatabase openDatabase(Context context) {
        // dbDir must already be set by MainApplication. The existence check returns null at once
        // when the bundled database has not been installed yet.
        File file = new File(dbDir, dbName);
        if (!file.exists()) {
            return null;
        }
        try {
            // Each call opens a new handle, which the caller must close; Page_Chart3 and
            // Page_ExamRecord3 close theirs after reading.
            return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            return null;
        }
    }

    /** 纠错等处署名用的用户名；未登录为匿名用户。 */
    public static String getUserName(Context context) {
        // Both checks are needed: a logged-in state with a null name still falls back to the
        // anonymous name.
        return isLogin && userName != null ? userName : "匿名用户";
    }

    private static final int[] levelImages = {R.drawable.ico_level1, R.drawable.ico_level2, R.drawable.ico_level3,
            R.drawable.ico_level4, R.drawable.ico_level5};

    /** 按用户等级（1..5）显示等级图标。 */
    public static void setLevelImage(ImageView view, int level) {
        // The level is clamped to 1..5 before indexing: level 3 picks index 2, while 0 or below
        // shows the level-1 icon and 7 shows the level-5 icon.
        view.setImageResource(levelImages[Math.max(1, Math.min(level, levelImages.length)) - 1]);
    }
}
