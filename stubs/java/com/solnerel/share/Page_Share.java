// Stand-in: the share screen of the maker's share service, which can't be had. It says sharing is
// not available and closes.
package com.solnerel.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnerel.kaoshi.teacher.R;

public class Page_Share extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_notice);
        ((TextView) findViewById(R.id.stub_text)).setText("分享功能在此版本中不可用。");
        findViewById(R.id.stub_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
