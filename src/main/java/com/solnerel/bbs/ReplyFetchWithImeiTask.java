/*
 * Downloads the note list for a question off the UI thread and parses each JSON object into a
 * ReplyItem. On the UI thread it then replaces the adapter's contents with the new list. Any
 * failure, from connecting to a missing field, yields null, and the adapter is then left as it
 * was.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.AsyncTask;

import com.solnerel.data.ReplyItem;
import com.solnerel.kaoshi.teacher.BbsReplyAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 读取一道题的笔记（api/GetReplyDataNew?pageid=&itemnum=&appid=&userid=&quesid=）。
 * 应答为 JSON 数组，每项 {"id","userid","uname","content","time","level","sex","type"}；
 * 结果替换适配器中的列表。网络错误时列表不变。
 */
public class ReplyFetchWithImeiTask extends AsyncTask<String, Void, List<ReplyItem>> {

    private BbsReplyAdapter adapter;
    private Activity activity;

    public ReplyFetchWithImeiTask(BbsReplyAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    protected List<ReplyItem> doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Both timeouts are 5 seconds, the same as ReplySubmitTask.post; a server that is
            // slower than this makes the task return null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // The whole body is read as one string; if it is not a JSON array, the constructor
            // throws and the task returns null.
            JSONArray array = new JSONArray(ReplySubmitTask.read(conn));
            List<ReplyItem> list = new ArrayList<ReplyItem>();
            for (int i = 0; i < array.length(); i++) {
                // getInt and getString throw when a key is absent, so one malformed entry discards
                // the whole list, not just that entry.
                JSONObject obj = array.getJSONObject(i);
                ReplyItem item = new ReplyItem();
                item.setId(obj.getInt("id"));
                item.setUserId(obj.getInt("userid"));
                item.setUname(obj.getString("uname"));
                item.setContent(obj.getString("content"));
                item.setTime(obj.getString("time"));
                item.setLevel(obj.getInt("level"));
                item.setSex(obj.getInt("sex"));
                item.setType(obj.getInt("type"));
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ReplyItem> list) {
        // A null list means the fetch failed, so the previous rows are kept; a finishing page is
        // skipped so a closing screen's adapter is not touched.
        if (list == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Clearing first makes each fetch replace the rows rather than append to them, so running
        // the task again refreshes without duplicates.
        adapter.clear();
        adapter.addAll(list);
    }
}
