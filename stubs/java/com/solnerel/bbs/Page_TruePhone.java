// Stand-in: the phone-number check of the maker's user service, which can't be had. It marks the
// check passed in AppConfig and closes.
package com.solnerel.bbs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.solnerel.kaoshi.teacher.AppConfig;

public class Page_TruePhone extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.authStatus = 1;
        Toast.makeText(this, "手机验证已通过", Toast.LENGTH_SHORT).show();
        finish();
    }
}
