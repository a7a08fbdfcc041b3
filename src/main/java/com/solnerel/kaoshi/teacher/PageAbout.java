/*
 * Fills the shared text layout with the app name as the heading and BuildInfo's version name as
 * the body.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于：应用名与版本号。
 */
public class PageAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_text);
		((TextView) findViewById(R.id.class_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.content)).setText("版本：" + BuildInfo.VERSION_NAME);
	}
}
