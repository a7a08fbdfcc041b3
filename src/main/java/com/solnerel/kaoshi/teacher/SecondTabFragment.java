/*
 * Fragment listing the past papers of the current father class: rows of zhenticlass with mode=1,
 * ordered by sortid. Each row keeps the paper's title, classid and question count in a Chapter. A
 * tap opens that paper's questions in Page_Topic in mode 5 with fatherclass 2. The list and its
 * adapter are fields because the click listener and onResume both use them after onCreateView has
 * filled them.
 */
package com.solnerel.kaoshi.teacher;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 历年真题：当前科目父类下的真题试卷（zhenticlass 中 mode=1，mode=0 是第三页的模拟试卷），
 * 点击在 zhenti 表（fatherclass 2）中打开该试卷的题目。
 */
public class SecondTabFragment extends Fragment {

	/**
	 * Filled once in onCreateView; the click listener reads rows from it by position.
	 */
	List<Chapter> chapterItems;
	/**
	 * Set in onCreateView. onResume uses it, which relies on the fragment lifecycle creating the
	 * view before resuming.
	 */
	TitleAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with no parent, so layout params from the container are not
		// applied.
		View rootView = inflater.inflate(R.layout.page_list, null);
		chapterItems = new ArrayList<Chapter>();
		((TextView) rootView.findViewById(R.id.class_name)).setText("历年真题");
		SQLiteDatabase db = AppConfig.openDatabase(getActivity());
		if (db != null) {
			// Columns are read by name below, so the query can select every column without
			// depending on their order.
			Cursor cursor = db.rawQuery("select * from zhenticlass where fatherclassid=? and mode=1 order by sortid asc",
					new String[] { "" + AppConfig.currentFatherClassId });
			while (cursor.moveToNext()) {
				Chapter chapter = new Chapter();
				chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				chapter.setId(cursor.getInt(cursor.getColumnIndex("classid")));
				// num is the paper's question count, shown through TitleAdapter.
				chapter.setCount(cursor.getInt(cursor.getColumnIndex("num")));
				chapterItems.add(chapter);
			}
			cursor.close();
			db.close();
		}
		ListView listView = (ListView) rootView.findViewById(R.id.itemlist);
		// The transparent selector hides the default highlight when a row is pressed.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new TitleAdapter(getActivity(), chapterItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), Page_Topic.class);
				intent.putExtra("mode", 5);
				intent.putExtra("fatherclass", 2);
				// The paper's classid is passed as chapterid, and fatherclass 2 points Page_Topic
				// at the zhenti table.
				intent.putExtra("chapterid", chapterItems.get(position).getId());
				intent.putExtra("name", chapterItems.get(position).getTitle());
				// The save tag joins title and classid, so two papers with the same title still
				// get different tags.
				intent.putExtra("savetag", chapterItems.get(position).getTitle() + chapterItems.get(position).getId());
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 回到本页时刷新完成数
		adapter.notifyDataSetChanged();
	}
}
