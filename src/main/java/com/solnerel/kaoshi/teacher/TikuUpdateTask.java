/*
 * Downloads a JSON array of question changes and applies each entry newer than the stored
 * "tikuversion" to its named local table. exe 1 updates a row, exe 2 inserts one and exe 3 deletes
 * one, all inside one transaction. After committing, it saves the highest version seen and reports
 * the number of entries applied. The flow is onPreExecute (spinner), then downloadQuestions in the
 * background, then showResult on the UI thread.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class TikuUpdateTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    /**
     * Baseline version: 1, then the app's versionCode, then the stored "tikuversion" if present.
     */
    private int currentVersion = 1;
    private Activity activity;

    @Override
    protected String doInBackground(String... params) {
        return downloadQuestions(params);
    }

    @Override
    protected void onPostExecute(String json) {
        showResult(json);
    }

    public TikuUpdateTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在更新题库");
        progressDialog.show();

    }

    /**
     * Returns the success message, or null when the download, parsing or any database step fails.
     */
    protected String downloadQuestions(String... urls) {

        SharedPreferences preferences = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);

        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            currentVersion = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the baseline stays at 1.
            e.printStackTrace();
        }

        currentVersion = preferences.getInt("tikuversion", currentVersion);

        SQLiteDatabase db = null;
        try {

            StringBuffer sb = new StringBuffer();
            URL url = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // HTTP errors throw here, before the database is opened, so nothing changes and null
            // is returned.
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            conn.disconnect();

            db = AppConfig.openDatabase(activity);

            if (null == db) {
                // Returns before the transaction starts, leaving both the tables and the stored
                // version untouched.
                return null;
            }
            // All changes go in one transaction, so a failed run leaves the database as it was.
            db.beginTransaction();

            int version = 0;
            int num = 0;
            // Starts at the stored version, so the saved value never goes down.
            int topver = currentVersion;


            // The reply must be a top-level JSON array; anything else throws and rolls back.
            JSONArray questionList = new JSONArray(sb.toString());

            if (questionList != null && questionList.length() > 0) {

                for (int i = 0; i < questionList.length(); i++) {

                    // "version" arrives as a string. A non-numeric value aborts the run, rolling
                    // back earlier changes with the version unsaved, so the next run fetches
                    // those entries again.
                    version = Integer.valueOf(questionList.getJSONObject(i)
                            .getString("version"));

                    // Entries at or below the stored version are skipped. currentVersion is not
                    // changed in the loop, so entry order doesn't matter. For example, stored 10
                    // with entries 9, 11 and 12 applies two, giving topver 12 and num 2.
                    if (version > currentVersion) {

                        String tablename = quoteIdentifier(questionList.getJSONObject(i).getString(
                                "tablename"));
                        // Any exe value other than 1, 2 or 3 changes nothing but is still counted
                        // in num.
                        int exe = Integer.valueOf(questionList.getJSONObject(i)
                                .getString("exe"));
                        if (version > topver) {
                            topver = version;
                        }
                        //修改
                        if (exe == 1) {
                            // The update sets 15 columns and leaves myanswer and fav in the row as
                            // they were. Any missing key throws and rolls back the whole run.
                            ContentValues values = new ContentValues();

                            values.put("zhangjie", questionList.getJSONObject(i)
                                    .getString("zhangjie"));
                            values.put("quesid", questionList.getJSONObject(i)
                                    .getString("quesid"));
                            values.put("bankid", questionList.getJSONObject(i)
                                    .getString("bankid"));
                            values.put("linkid", questionList.getJSONObject(i)
                                    .getString("linkid"));
                            values.put("fatherid", questionList.getJSONObject(i)
                                    .getString("fatherid"));
                            values.put("mode", questionList.getJSONObject(i)
                                    .getString("mode"));
                            values.put("answer", questionList.getJSONObject(i)
                                    .getString("answer"));
                            values.put("modename", questionList.getJSONObject(i)
                                    .getString("modename"));
                            values.put("topquestion", questionList.getJSONObject(i)
                                    .getString("topquestion"));
                            values.put("question", questionList.getJSONObject(i)
                                    .getString("question"));
                            values.put("qa", questionList.getJSONObject(i)
                                    .getString("qa"));
                            values.put("qb", questionList.getJSONObject(i)
                                    .getString("qb"));
                            values.put("qc", questionList.getJSONObject(i)
                                    .getString("qc"));
                            values.put("qd", questionList.getJSONObject(i)
                                    .getString("qd"));
                            values.put("explan", questionList.getJSONObject(i)
                                    .getString("explan"));


                            // Matches by the integer quesid. If no row matches, nothing changes,
                            // but the entry is still counted.
                            db.update(tablename, values, "quesid="
                                    + Integer.valueOf(questionList.getJSONObject(i)
                                    .getString("quesid")), null);

                        } else if (exe == 2) {
                            // Unlike the update, the insert also takes myanswer and fav from the
                            // server.
                            ContentValues values = new ContentValues();

                            values.put("zhangjie", questionList.getJSONObject(i)
                                    .getString("zhangjie"));
                            values.put("quesid", questionList.getJSONObject(i)
                                    .getString("quesid"));
                            values.put("bankid", questionList.getJSONObject(i)
                                    .getString("bankid"));
                            values.put("linkid", questionList.getJSONObject(i)
                                    .getString("linkid"));
                            values.put("fatherid", questionList.getJSONObject(i)
                                    .getString("fatherid"));
                            values.put("mode", questionList.getJSONObject(i)
                                    .getString("mode"));
                            values.put("answer", questionList.getJSONObject(i)
                                    .getString("answer"));
                            values.put("myanswer", questionList.getJSONObject(i)
                                    .getString("myanswer"));

                            values.put("fav", questionList.getJSONObject(i)
                                    .getString("fav"));

                            values.put("modename", questionList.getJSONObject(i)
                                    .getString("modename"));
                            values.put("topquestion", questionList.getJSONObject(i)
                                    .getString("topquestion"));
                            values.put("question", questionList.getJSONObject(i)
                                    .getString("question"));
                            values.put("qa", questionList.getJSONObject(i)
                                    .getString("qa"));
                            values.put("qb", questionList.getJSONObject(i)
                                    .getString("qb"));
                            values.put("qc", questionList.getJSONObject(i)
                                    .getString("qc"));
                            values.put("qd", questionList.getJSONObject(i)
                                    .getString("qd"));
                            values.put("explan", questionList.getJSONObject(i)
                                    .getString("explan"));

                            // SQLiteDatabase.insert returns -1 on a constraint failure instead of
                            // throwing, so a rejected insert neither aborts the run nor changes
                            // num.
                            db.insert(tablename, null,
                                    values);

                        } else if (exe == 3) {

                            db.delete(tablename, "quesid="
                                    + Integer.valueOf(questionList.getJSONObject(i)
                                    .getString("quesid")), null);

                        }


                        // Counts entries processed, not rows affected.
                        num = num + 1;


                    }
                }


            }

            if (db != null) {
                // Marking the transaction successful before endTransaction is what commits it;
                // without it, endTransaction rolls back.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }

            // The version is saved only after the commit. If the process dies in between, the old
            // version stays and the same entries are applied again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("tikuversion", topver);
            editor.commit();

            return "成功更新" + num + "条考题！";
        } catch (Exception e) {
            // endTransaction without setTransactionSuccessful rolls back. The isOpen check skips
            // this when the database was already closed after commit.
            if (db != null && db.isOpen()) {
                db.endTransaction();
                db.close();
            }

        }


        return null;
    }

    /**
     * Same quoting as in TikuDeleteTask: wraps the name in double quotes and doubles embedded
     * quotes.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    protected void showResult(String result) {
        // If the user cancelled the spinner earlier, cancelling it again has no effect.
        progressDialog.cancel();

        if (null == result) {
            Toast.makeText(activity, "更新失败！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();

        }
    }


}
