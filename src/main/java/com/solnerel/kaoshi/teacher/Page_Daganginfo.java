/*
 * Shows one syllabus entry: the title from the extras, and the HTML content of the cached entry
 * whose cid equals the classid extra, both on the shared text layout.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 大纲条目：标题，以及 SyllabusFragment 缓存的大纲数据（dagangdata 的 dagang_0）中该条目（cid = classid）的 content。
 */
public class Page_Daganginfo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_text);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.class_name)).setText(bundle.getString("title"));
		try {
			// Defaults to an empty array, so when nothing is cached the page shows only the title.
			JSONArray array = new JSONArray(getSharedPreferences("dagangdata", 0).getString("dagang_0", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				// Every entry with a matching cid overwrites the text, so with duplicates the last
				// one wins; an entry without cid makes getInt throw, which ends the loop early.
				if (entry.getInt("cid") == bundle.getInt("classid")) {
					((TextView) findViewById(R.id.content)).setText(Html.fromHtml(entry.optString("content")));
				}
			}
		} catch (Exception e) {
		}
	}
}
