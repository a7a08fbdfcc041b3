/*
 * Lists the exams saved for the current subject and its child subjects, oldest first. Tapping a
 * row reopens Page_Exam3 in mode 999 with that exam's subject id and answer string.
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

import com.solnerel.data.ExamRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 考试记录：当前科目（及其子科目）存于 examresult3 的考试，点击以回顾模式（999）重开 Page_Exam3。
 */
public class Page_ExamRecord3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		((TextView) findViewById(R.id.class_name)).setText("考试记录");
		// Declared final so the click listener can read it; it stays empty when the database is
		// missing, which gives an empty list.
		final List<ExamRecord> records = new ArrayList<ExamRecord>();
		SQLiteDatabase database = AppConfig.openDatabase(this);
		if (database != null) {
			// Page_Exam3 存的 class 是考试的科目，6 以上科目的考试存的是其子科目的 classid
			Cursor cursor = database.rawQuery("select * from examresult3 where class=? or class in(select classid from class where fatherclassid=?) order by id asc",
					new String[] { "" + AppConfig.kemuId, "" + AppConfig.kemuId });
			while (cursor.moveToNext()) {
				ExamRecord record = new ExamRecord();
				record.setSubjectId(cursor.getInt(cursor.getColumnIndex("class")));
				record.setScore(cursor.getString(cursor.getColumnIndex("score")));
				record.setDate(cursor.getString(cursor.getColumnIndex("datetime")));
				record.setData(cursor.getString(cursor.getColumnIndex("data")));
				records.add(record);
			}
			cursor.close();
			database.close();
		}
		ListView listView = (ListView) findViewById(R.id.itemlist);
		listView.setAdapter(new ExamRecordAdapter(this, records));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Page_ExamRecord3.this, Page_Exam3.class);
				intent.putExtra("mode", 999);
				// position indexes records directly because the adapter was built from this same
				// list in the same order.
				intent.putExtra("KEMU_ID", records.get(position).getSubjectId());
				// The packed answer string is passed unchanged, so the exam can be rebuilt from
				// the saved answers.
				intent.putExtra("data", records.get(position).getData());
				startActivity(intent);
			}
		});
	}
}
