/*
 * Background task that sends an error report for one question. The params are, in order, the URL,
 * the quesid, the report text and a contact string. doInBackground builds a form body and posts it
 * through ReplySubmitTask.post. onPostExecute hands the reply to ReplySubmitTask.isOk together
 * with the activity.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.solnerel.bbs.ReplySubmitTask;

/**
 * 纠错：params = {url, quesid, 错误说明, "用户： 联系方式"}，以表单 POST 到 api/PostJiucuo，
 * 显示服务器的 Result 文本。
 */
public class ErrorReportTask extends AsyncTask<String, Void, String> {

    /**
     * Held for onPostExecute, which runs on the UI thread after the post finishes.
     */
    private Activity activity;

    public ErrorReportTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        // params needs at least four entries. The quesid goes into the body as is, while the
        // report text and contact are passed through ReplySubmitTask.encode first.
        return ReplySubmitTask.post(params[0], "appid=50&quesid=" + params[1]
                + "&content=" + ReplySubmitTask.encode(params[2]) + "&contact=" + ReplySubmitTask.encode(params[3]));
    }

    @Override
    protected void onPostExecute(String result) {
        ReplySubmitTask.isOk(activity, result);
    }
}
