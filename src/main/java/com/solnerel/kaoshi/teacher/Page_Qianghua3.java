/*
 * Builds the practice list, one row per page of questions of each type in the current subject. For
 * each of seven type conditions it counts the matching exam rows in the subject's chapters and
 * splits that count into pages of AppConfig.pageSize. Each page becomes a Chapter whose id packs
 * the Page_Topic mode and the page number as mode * 100 + page. A tap unpacks that id and opens
 * Page_Topic on that page. The database is opened once, used for all seven counts and closed
 * before the list is shown.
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
 * 强化练习：当前科目的题目按题型分页（每页 AppConfig.pageSize 题），点击以 Page_Topic 的分页模式打开该页。
 */
public class Page_Qianghua3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		((TextView) findViewById(R.id.class_name)).setText("强化练习");
		// Page_Topic 的分页模式及其题目条件
		int[] modes = { 12, 13, 14, 18, 19, 20, 21 };
		// names and conditions are matched to modes by index, so the three arrays must stay the
		// same length and in the same order.
		String[] names = { "全部题目", "单项选择题", "判断题", "多项选择题", "不定项选择题", "主观题", "材料题" };
		String[] conditions = { "1=1", "mode=1", "mode=2", "mode=3", "mode=4", "mode=5", "linkid<>-1" };
		final List<Chapter> pages = new ArrayList<Chapter>();
		SQLiteDatabase database = AppConfig.openDatabase(this);
		// The null check sits in the loop condition, so when no database opens no counts run and
		// the list is shown empty.
		for (int i = 0; database != null && i < modes.length; i++) {
			// 与 Page_Topic 相同的范围：exam 中属于当前科目各章（fatherid）的题目
			Cursor cursor = database.rawQuery("select count(*) from exam where " + conditions[i]
					+ " and fatherid in(select classid from class where fatherclassid=?)", new String[] { "" + AppConfig.kemuId });
			// count(*) returns one row even when nothing matches, so the fallback of 0 is only
			// reached if the cursor has no first row.
			int total = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
			// A type with zero matching questions adds no rows. For example, with a page size of
			// 20 and 45 questions this runs for pages 0, 1 and 2.
			for (int page = 0; page * AppConfig.pageSize < total; page++) {
				// Only the last page can be short: in the 45-question example, page 2 gets min(20,
				// 45 - 40) = 5 questions.
				int count = Math.min(AppConfig.pageSize, total - page * AppConfig.pageSize);
				Chapter chapter = new Chapter();
				// The title shows a 1-based range, so page 2 of that example reads 41-45.
				chapter.setTitle(names[i] + "（第" + (page * AppConfig.pageSize + 1) + "-" + (page * AppConfig.pageSize + count) + "题）");
				// 行 id = 模式 * 100 + 页号
				chapter.setId(modes[i] * 100 + page);
				// The count is the exact number of questions on this page, not the type's total.
				chapter.setCount(count);
				pages.add(chapter);
			}
		}
		if (database != null) {
			database.close();
		}
		ListView listView = (ListView) findViewById(R.id.itemlist);
		listView.setAdapter(new QianghuaAdapter(this, pages));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Chapter chapter = pages.get(position);
				Intent intent = new Intent(Page_Qianghua3.this, Page_Topic.class);
				intent.putExtra("mode", chapter.getId() / 100);
				intent.putExtra("chapterid", chapter.getId() % 100);
				// fatherclass 1 is the value Page_Search maps to the exam table, which is the same
				// table counted above.
				intent.putExtra("fatherclass", 1);
				intent.putExtra("name", chapter.getTitle());
				// The save tag includes the packed id, so it differs for every page of every type.
				intent.putExtra("savetag", "qianghua" + chapter.getId());
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
}
