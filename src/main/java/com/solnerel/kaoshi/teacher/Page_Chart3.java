/*
 * Counts the current subject's answered and correctly answered questions across all three question
 * tables with one query, and shows answered, right and wrong totals on the shared text layout.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 做题统计：当前科目在三个题库表中已做、答对、答错的题数（myanswer 与 answer 比较，-1 为未做）。
 */
public class Page_Chart3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_text);
		((TextView) findViewById(R.id.class_name)).setText("做题统计");
		int answered = 0, right = 0;
		SQLiteDatabase database = AppConfig.openDatabase(this);
		// If the database is missing, every count shows 0.
		if (database != null) {
			// The union joins the three tables, and the where clause keeps answered rows of the
			// current subject. total(answer=myanswer) adds 1 for each matching row and gives 0
			// rather than NULL when nothing matches. For example, 10 answered with 7 matching
			// shows 7 right and 3 wrong.
			Cursor cursor = database.rawQuery("select count(*),total(answer=myanswer) from (select answer,myanswer,bankid from exam"
					+ " union all select answer,myanswer,bankid from zhenti union all select answer,myanswer,bankid from zhentimoni)"
					+ " where myanswer<>-1 and bankid=?", new String[] { "" + AppConfig.kemuId });
			if (cursor.moveToFirst()) {
				answered = cursor.getInt(0);
				right = cursor.getInt(1);
			}
			cursor.close();
			database.close();
		}
		((TextView) findViewById(R.id.content)).setText("已做：" + answered + "题\n答对：" + right + "题\n答错：" + (answered - right) + "题");
	}
}
