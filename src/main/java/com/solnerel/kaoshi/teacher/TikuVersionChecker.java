/*
 * Fetches a version JSON from a fixed server path and, on the UI thread, compares its "version"
 * with the stored "tikuversion". When the server's version is newer, it shows a popup. Choosing
 * update starts TikuDeleteTask with the same JSON, which reads its "dellist", and then
 * TikuUpdateTask against the update URL. Both tasks read and write the same "tikuversion"
 * preference, and the code here starts them back to back without waiting for either.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TikuVersionChecker extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private View anchorView;
    private ProgressDialog progressDialog;
    /**
     * Baseline version: 1, then the app's versionCode, then the stored value.
     */
    private int currentVersion = 1;

    @Override
    protected String doInBackground(Void... params) {
        // The URL is built from AppConfig.serverUrl rather than from the params.
        return fetchVersionJson(params);
    }

    @Override
    protected void onPostExecute(String json) {
        checkVersion(json);
    }

    public TikuVersionChecker(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    protected String fetchVersionJson(Void... params) {
        try {
            String urlstr = AppConfig.serverUrl + "zydata/tikudel/tiku50.htm";
            StringBuffer sb = new StringBuffer();
            URL url = new URL(urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            conn.disconnect();

            return sb.toString();

        } catch (Exception e) {
            // With null or unparsable text, checkVersion ends in its catch block and no prompt
            // appears.
            return null;
        }
    }

    protected void checkVersion(String json) {

        try {

            SharedPreferences preferences = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);

            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            currentVersion = info.versionCode;
            // The stored value wins; versionCode is used only when the key is absent.
            currentVersion = preferences.getInt("tikuversion", currentVersion);

            JSONObject jsonObject = new JSONObject(json);

            int newversion = jsonObject.getInt("version");

            // For example, stored 12 with server 15 shows the prompt, while server 12 or 0 shows
            // nothing.
            if (newversion != 0 && newversion > currentVersion) {
                // The full JSON is passed along unchanged so the delete task can read its
                // "dellist".
                showUpdatePrompt(activity, anchorView, "发现题库有题目更新，是否马上更新？", json);
            }

        } catch (Exception e) {


        }

    }

    public void showUpdatePrompt(Context context, View anchorView, String content, final String json) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_pay, null, false);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        // Any touch that reaches the root view dismisses the popup. Returning false leaves the
        // event unconsumed.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // The layout's btnOk is relabelled as the cancel action, and btnBack below as the update
        // action.
        Button btnCancel = (Button) popupView.findViewById(R.id.btnOk);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        Button btnUpdate = (Button) popupView.findViewById(R.id.btnBack);
        btnUpdate.setText("更新题库");
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                // The delete task is started first and the update task right after.
                new TikuDeleteTask(activity).execute(json);
                new TikuUpdateTask(activity).execute(AppConfig.serverUrl + "zydata/tikuupdate/tiku50.htm");
            }
        });

        ImageView ivCancel = (ImageView) popupView.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView tvContent = (TextView) popupView.findViewById(R.id.content);
        // The message is rendered as HTML, so markup in it is shown formatted.
        tvContent.setText(Html.fromHtml(content));


    }


}
