// Stand-in: the "获取VIP" screen of the billing service. Payment can't be had here: it says so and
// closes. It answers unpaid and never sets "payapp".
package com.solnerel.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnerel.kaoshi.teacher.R;

public class Page_GetVIP extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_notice);
        ((TextView) findViewById(R.id.stub_text)).setText(PayConfig.vipHint + "\n获取VIP在此版本中不可用，未开通VIP。");
        findViewById(R.id.stub_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
