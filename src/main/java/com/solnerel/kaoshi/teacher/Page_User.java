/*
 * Shows the logged-in user's name and level from AppConfig, and on the submit button starts an
 * AnswerSubmitTask that posts to serverUrl followed by api/PostUserData.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 用户中心：已登录用户的用户名与等级，以及上传做题记录（AnswerSubmitTask）。
 */
public class Page_User extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_user);
		((TextView) findViewById(R.id.username)).setText(AppConfig.userName);
		((TextView) findViewById(R.id.level)).setText("等级：" + AppConfig.userLevel);
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built on every click because an AsyncTask instance can only be
				// executed once.
				new AnswerSubmitTask(Page_User.this).execute(AppConfig.serverUrl + "api/PostUserData");
			}
		});
	}
}
