/*
 * Posts a new note as a URL-encoded form off the UI thread, then shows the server's Result text
 * and runs the callback when Status is 1. Its static helpers are shared with the other tasks: post
 * sends a form and returns the body or null, read joins a response into UTF-8 text, and isOk
 * parses the {Status, Result} reply. DeleteTask and ReplyFetchWithImeiTask reuse them.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnerel.kaoshi.teacher.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 发表笔记：params = {url, quesid, content}，以表单 POST 到 api/PostReply，
 * 服务器返回 {"Status":1,"Result":"..."}；成功后调用 SubmitCallback.onSubmitted() 刷新列表。
 */
public class ReplySubmitTask extends AsyncTask<String, Void, String> {

    /**
     * Called on the UI thread, and only when isOk reports Status 1.
     */
    public interface SubmitCallback {
        void onSubmitted();
    }

    private Activity activity;
    private SubmitCallback callback;

    public ReplySubmitTask(Activity activity, SubmitCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // The content and the user name go through encode because they may hold &, = or non-ASCII
        // text; for example, content a&b is sent as content=a%26b. The numeric values are appended
        // as they are.
        return post(params[0], "appid=50&quesid=" + params[1] + "&content=" + encode(params[2])
                + "&userid=" + AppConfig.userId + "&uname=" + encode(AppConfig.userName) + "&level=" + AppConfig.userLevel);
    }

    @Override
    protected void onPostExecute(String result) {
        if (isOk(activity, result)) {
            callback.onSubmitted();
        }
    }

    /**
     * A null input becomes an empty value, so a null userName is sent as uname= with nothing after
     * it.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** POST 表单并返回应答文本；网络错误时返回 null */
    public static String post(String urlstr, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
            // setDoOutput must come before getOutputStream; without it, the connection does not
            // give a request body stream.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(form.getBytes("UTF-8"));
            // The body is closed before read() opens the input stream, so the full form has been
            // sent when the response is read.
            os.close();
            return read(conn);
        } catch (Exception e) {
            return null;
        }
    }

    /** 读出应答文本（UTF-8） */
    public static String read(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuffer sb = new StringBuffer();
        String line;
        // readLine drops line breaks, so a multi-line reply is joined with no separator; JSON
        // still parses, but any newlines inside the text are lost.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /** 显示服务器的 Result 文本（网络错误时"网络错误！"），Status 为 1 时返回 true */
    public static boolean isOk(Activity activity, String result) {
        try {
            JSONObject json = new JSONObject(result);
            Toast.makeText(activity, json.getString("Result"), Toast.LENGTH_SHORT).show();
            // The toast is shown before Status is read, so a failure reply's Result message is
            // displayed too; a reply that has Result but no Status shows that text and then the
            // network-error toast.
            return json.getInt("Status") == 1;
        } catch (Exception e) {
            Toast.makeText(activity, "网络错误！", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
