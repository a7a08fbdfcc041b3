/*
 * Deletes the questions listed in a JSON object's "dellist" array from the local tables, each
 * entry naming a table, a question id and a version. The stored "tikuversion" is raised to the
 * highest version listed, and a toast reports how many rows were removed. Deletes are applied one
 * at a time without a transaction.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class TikuDeleteTask extends AsyncTask<String, Void, String> {

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Baseline version: 1, replaced by the app's versionCode and then by the stored "tikuversion"
     * when that key exists.
     */
    private int currentVersion = 1;

    @Override
    protected String doInBackground(String... params) {
        // params[0] is JSON text, not a URL.
        return deleteQuestions(params);
    }

    @Override
    protected void onPostExecute(String json) {
        showResult(json);
    }

    public TikuDeleteTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        // Cancelling only dismisses the dialog; the task keeps running.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在更新题库");
        progressDialog.show();

    }

    /**
     * Returns the success message, or null when "dellist" is empty, the database can't be opened
     * or anything throws.
     */
    protected String deleteQuestions(String... param) {

        String result = null;
        SQLiteDatabase db = null;

        try {


            JSONObject jsonObject = new JSONObject(param[0]);

            // A missing "dellist" key throws, which is caught, and the result is null.
            JSONArray deleteList = jsonObject.getJSONArray("dellist");
            int num = 0;

            if (deleteList != null && deleteList.length() > 0) {

                db = AppConfig.openDatabase(activity);

                if (null != db) {

                    SharedPreferences preferences = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
                    PackageManager manager = activity.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                    currentVersion = info.versionCode;
                    currentVersion = preferences.getInt("tikuversion", currentVersion);


                    for (int i = 0; i < deleteList.length(); i++) {

                        // A non-numeric "ver" or "id" throws mid-loop. Deletes already done remain
                        // and the version is not saved.
                        int ver = Integer.valueOf(deleteList.getJSONObject(i).getString("ver"));
                        int quesid =Integer.valueOf(deleteList.getJSONObject(i).getString("id"));

                        // num adds the rows actually removed: 0 for an id that isn't present, and
                        // more than 1 if several rows share the quesid.
                        num= num+db.delete(quoteIdentifier(deleteList.getJSONObject(i).getString("table")), "quesid="+quesid, null);

                        // Keeps the maximum version. For example, stored 5 with entries 3, 7 and 6
                        // ends at 7.
                        if(ver>currentVersion){
                            currentVersion=ver;
                        }


                    }



                    if (db != null) {
                        db.close();
                    }

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("tikuversion", currentVersion);
                    // commit writes synchronously, which is acceptable on this background thread.
                    editor.commit();
                    result="成功更新"+num+"条考题！";


                }

            }


        } catch (Exception e) {
            if (db != null) {
                db.close();
            }

        }


        return result;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote so it is read as a single SQL
     * identifier. For example, ab"c becomes "ab""c".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    protected void showResult(String result) {
        progressDialog.cancel();

        if (null == result) {
            Toast.makeText(activity, "更新失败！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();

        }
    }


}
