/*
 * The application singleton, created before any activity. It sets the data, database and cache
 * paths in AppConfig and keeps the question list shared by the answering pages. It also records
 * activities so that exit() can finish them all together.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.Application;

import com.solnerel.data.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用对象：保存做题页面共用的题目列表，并登记打开的页面以便一起退出。
 */
public class MainApplication extends Application {
    private static MainApplication instance;
    private List<Question> questions = new ArrayList<Question>();
    private List<Activity> activities = new ArrayList<Activity>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set here, so getInstance() returns null only before the application has been
        // created.
        instance = this;
        AppConfig.dataPath = getFilesDir().getAbsolutePath();
        AppConfig.dbDir = AppConfig.dataPath + "/db";
        AppConfig.dataDir = AppConfig.dataPath + "/data";
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Replaces the list reference; a page that still holds the old list keeps seeing the old one.
     */
    public void setQuestionList(List<Question> questions) {
        this.questions = questions;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /** 关闭所有登记过的页面。 */
    public void exit() {
        for (Activity activity : activities) {
            activity.finish();
        }
        // Clearing after finishing means a second exit() call does nothing; this class has no way
        // to remove an activity that finishes on its own.
        activities.clear();
    }
}
