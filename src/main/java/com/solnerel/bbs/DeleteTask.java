/*
 * Sends a delete request for one note through ReplySubmitTask's form POST off the UI thread, then
 * shows the server's reply text on the UI thread; the caller chooses the endpoint by the URL it
 * passes.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.AsyncTask;

import com.solnerel.kaoshi.teacher.AppConfig;

/**
 * 删除笔记：params = {url, 笔记id}。api/DelTopic 删除这一条，api/DelALL（管理员）删除该用户的全部笔记。
 * 显示服务器的 Result 文本。
 */
public class DeleteTask extends AsyncTask<String, Void, String> {

    private Activity activity;

    public DeleteTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // post returns null on a network error, and isOk then shows its network-error toast
        // instead of a Result text.
        return ReplySubmitTask.post(params[0], "appid=50&id=" + params[1] + "&userid=" + AppConfig.userId);
    }

    @Override
    protected void onPostExecute(String result) {
        ReplySubmitTask.isOk(activity, result);
    }
}
