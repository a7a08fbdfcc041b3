// Stand-in: the share screen of the maker's share module, which can't be had. It hands the share on to
// Android's share sheet (a chooser for a plain-text ACTION_SEND naming the app) and closes.
package com.solnerel.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solnerel.kaoshi.teacher.R;

public class Page_Share extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "：教师资格考试练习，章节练习、历年真题和模拟考试。");
        startActivity(Intent.createChooser(send, "分享"));
        finish();
    }
}
