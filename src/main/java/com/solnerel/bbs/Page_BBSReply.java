/*
 * Shows all notes for one question. It reads the question id and title from the intent extras and
 * binds an empty adapter to the list. It then starts ReplyFetchWithImeiTask, which fills that
 * adapter when the server answers; the back button only finishes the page.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.data.ReplyItem;
import com.solnerel.kaoshi.teacher.AppConfig;
import com.solnerel.kaoshi.teacher.BbsReplyAdapter;
import com.solnerel.kaoshi.teacher.R;

import java.util.ArrayList;

/**
 * 一道题的全部笔记（extras: quesid, title）。
 */
public class Page_BBSReply extends Activity {

    /** 一次读取的笔记条数 */
    private static final int ITEM_NUM = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_bbsreply);
        Bundle bundle = getIntent().getExtras();
        // A missing quesid falls back to 0, which is still sent to the server as quesid=0.
        int quesid = bundle.getInt("quesid", 0);
        ((TextView) findViewById(R.id.bbs_title)).setText(bundle.getString("title"));
        findViewById(R.id.bbs_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter starts empty, so the list shows nothing until the fetch returns, and it
        // stays empty if the fetch fails.
        BbsReplyAdapter adapter = new BbsReplyAdapter(this, new ArrayList<ReplyItem>());
        ((ListView) findViewById(R.id.bbs_list)).setAdapter(adapter);
        // Only page 0 with up to ITEM_NUM (100) items is requested; this page never fetches a
        // second page.
        new ReplyFetchWithImeiTask(adapter, this).execute(AppConfig.serverUrl
                + "api/GetReplyDataNew?pageid=0&itemnum=" + ITEM_NUM + "&appid=50&userid="
                + AppConfig.userId + "&quesid=" + quesid);
    }
}
