/*
 * Searches the question text of one question-bank table for a keyword and lists the matches. The
 * keyword and the fatherclass value come from the starting intent, and fatherclass picks the
 * table. Each match becomes a Chapter holding its quesid as id and its question text as title. The
 * header shows the keyword and the number of hits. Tapping a row opens Page_Topic in mode 9 with
 * that quesid passed as a string.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索：在 fatherclass 对应的题库表中按关键词查找题目，点击以 Page_Topic 的 mode 9（按 quesid，显示答案）打开。
 */
public class Page_Search extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		// getExtras() is dereferenced directly, so the starting intent must carry extras.
		String key = getIntent().getExtras().getString("key");
		// When fatherclass is missing it defaults to 1, which searches the exam table.
		int fatherClass = getIntent().getExtras().getInt("fatherclass", 1);
		// 与 Page_Topic 相同：1 为 exam，2 为 zhenti，其余为 zhentimoni
		String table = fatherClass == 1 ? "exam" : fatherClass == 2 ? "zhenti" : "zhentimoni";
		final List<Chapter> results = new ArrayList<Chapter>();
		SQLiteDatabase database = AppConfig.openDatabase(this);
		// If the database does not open, results stay empty and the header reports zero hits.
		if (database != null) {
			// Only the three fixed table names can be concatenated into the SQL, while the keyword
			// is bound as a parameter. A % or _ inside the keyword still acts as a LIKE wildcard.
			// Rows come in id order, not quesid order.
			Cursor cursor = database.rawQuery("select quesid,question from " + table + " where question like ? order by id asc",
					new String[] { "%" + key + "%" });
			while (cursor.moveToNext()) {
				Chapter chapter = new Chapter();
				// The row id here is the quesid. The click handler passes it on as the search key.
				chapter.setId(cursor.getInt(0));
				chapter.setTitle(cursor.getString(1));
				results.add(chapter);
			}
			cursor.close();
			database.close();
		}
		((TextView) findViewById(R.id.class_name)).setText("“" + key + "”共找到" + results.size() + "题");
		ListView listView = (ListView) findViewById(R.id.itemlist);
		listView.setAdapter(new FavAdapter(this, results));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Page_Search.this, Page_Topic.class);
				intent.putExtra("mode", 9);
				// Page_Topic receives the quesid as a string under "key", not as an int extra.
				intent.putExtra("key", "" + results.get(position).getId());
				intent.putExtra("name", "搜索结果");
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
}
