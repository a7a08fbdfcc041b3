// Stand-in: the sign-in screen of the maker's user service, which can't be had. It signs the typed
// name in locally (no server): it sets AppConfig's user fields and saves them in the "mylogin"
// preferences (username, userid, token, level, score), which the start reads back.
package com.solnerel.bbs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnerel.kaoshi.teacher.AppConfig;
import com.solnerel.kaoshi.teacher.R;

public class Page_Login extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_login);
        findViewById(R.id.stub_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText) findViewById(R.id.stub_name)).getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(Page_Login.this, "请输入用户名！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The same name always gets the same id, so notes kept by the server stay the user's.
                AppConfig.userId = (name.hashCode() & 0x7fffffff) % 1000000 + 1;
                AppConfig.userName = name;
                AppConfig.currentUser = name;
                AppConfig.accountName = name;
                AppConfig.userToken = "local-" + AppConfig.userId;
                AppConfig.accountSecret = AppConfig.userToken;
                AppConfig.userLevel = 1;
                AppConfig.userScore = 0;
                AppConfig.isLogin = true;
                SharedPreferences.Editor editor = getSharedPreferences("mylogin", MODE_PRIVATE).edit();
                editor.putString("username", name);
                editor.putInt("userid", AppConfig.userId);
                editor.putString("token", AppConfig.userToken);
                editor.putInt("level", AppConfig.userLevel);
                editor.putInt("score", AppConfig.userScore);
                editor.commit();
                Toast.makeText(Page_Login.this, "登录成功！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
