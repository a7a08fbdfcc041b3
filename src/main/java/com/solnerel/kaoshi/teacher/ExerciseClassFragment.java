/*
 * Lists exercise chapters for the current parent class from a local SQLite table, and opens a
 * topic page for the chapter the user taps. onCreateView fills chapterItems through loadClasses,
 * using the area code kept in AppConfig, and binds the list to a TitleAdapter. For two parent
 * classes it also adds a search header and an area button. Picking an area writes the area code
 * and name back to AppConfig, refills chapterItems in place and notifies the adapter. This works
 * because the adapter holds that same list instance.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import analytics.StatsTracker;

import com.solnerel.data.Chapter;

import java.util.ArrayList;
import java.util.List;

public class ExerciseClassFragment extends Fragment {

	ListView  listView;
	String title;
	String saveTag;
	TitleAdapter adapter=null;
    private View rootView;
    
	/**
	 * Shared by the adapter and the click handlers; loadClasses clears and refills this very list
	 * instead of replacing it, so the adapter shows the new rows once notifyDataSetChanged runs.
	 */
	List<Chapter> chapterItems;
	/**
	 * Recopied from AppConfig on each onCreateView; it feeds the SQL filter in loadClasses and
	 * decides whether the search header is present.
	 */
	int fatherClassId=1;
	int pickedArea;
	Button areaButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.page_ke3, null);

	     	fatherClassId=AppConfig.currentFatherClassId;
		// A view rebuilt over this kept fragment (back stack) refills the list the adapter already
		// holds.
		if(chapterItems==null)
			chapterItems=new ArrayList<Chapter>();
		loadClasses(AppConfig.areaCode);
		
		listView = (ListView)rootView. findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Only the parent classes at classIds indexes 6 and 7 get the search header and the area
		// picker; the item click handler repeats this same test to skip the header row.
		if(fatherClassId==AppConfig.classIds[6] || fatherClassId==AppConfig.classIds[7])
		{
			final View header = getActivity().getLayoutInflater().inflate(R.layout.header_ke3, null);
			listView.addHeaderView(header);
			ImageButton searchbutton= (ImageButton)header. findViewById(R.id.Button_search);
			searchbutton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String key=((EditText)header.findViewById(R.id.text)).getText().toString();
					// A key shorter than two characters starts no search; the entered text is
					// shown back in a toast instead.
					if(key.length()<2){
						Toast.makeText(getActivity(), key, Toast.LENGTH_LONG).show();
					}
					else{
						Intent intent = new Intent();
						intent.setClass(getActivity(), Page_Search.class); 
						Bundle bundle = new Bundle();
						bundle.putString("key", key);
						bundle.putInt("fatherclass", 3);
						intent.putExtras(bundle);	  	  
						startActivity(intent);
						getActivity().overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);				 
					}
				}});
			areaButton=(Button) rootView.findViewById(R.id.areas);
			rootView.findViewById(R.id.toparea).setVisibility(View.VISIBLE);
			areaButton.setText(AppConfig.areaName);
			areaButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showAreaPopup(getActivity(),rootView. findViewById(R.id.toparea));					
				}});
		}

		// The adapter is built once per fragment instance, so a rebuilt view reattaches the
		// existing adapter; if construction throws, the trace is printed and a null adapter is set
		// on the list.
		if(adapter==null){
			try{
				adapter = new  TitleAdapter(getActivity(),chapterItems);
			}catch (Exception e) {
				e. printStackTrace() ;
			}
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
				// the search header occupies the first row
				if(fatherClassId==AppConfig.classIds[6] || fatherClassId==AppConfig.classIds[7])
					position--;
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Topic.class); 
				Bundle bundle = new Bundle();
				bundle.putInt("mode", 5);
				bundle.putInt("fatherclass",3); 
				// With the header present, tapping the second visible row gives position 1, which
				// becomes 0 and picks the first chapter; savetag joins title and id, e.g. title
				// "Unit" with id 12 gives "Unit12".
				bundle.putInt("chapterid", chapterItems.get(position). getId());
				bundle.putString("name",  chapterItems.get(position). getTitle());
				bundle.putString("savetag",  chapterItems.get(position). getTitle()+chapterItems.get(position). getId());
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);				 
			}
		}); 
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Builds a focusable drop-down under parent and lists every row of the area table ordered by
	 * id. Each row becomes a Chapter whose title is the area name and whose id is the area code.
	 */
	public void showAreaPopup(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater
				.inflate(R.layout.popup_arealist, null, false);
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAsDropDown(parent, 0, 0);
		// Back dismisses the popup; returning true for every key consumes all key events that
		// reach the popup layout.
		layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode,final KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        popup.dismiss();
                        break;
                }
                return true;
            };
        });
		ListView listView = (ListView) layout.findViewById(R.id.arealist);
		SQLiteDatabase db =AppConfig.openDatabase(this.getActivity());
		// When the database cannot be opened, a toast is shown and the method returns before the
		// popup list gets an adapter.
		if(db==null) {
			Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			return;
		}
		final List<Chapter> areas=new ArrayList<Chapter>();
		try{			 
			Cursor cursor = db.rawQuery("select * from area order by id asc", null);
			if (cursor.moveToFirst()) {
				do {
					Chapter chapter=new Chapter();
					chapter.setTitle(cursor.getString(cursor.getColumnIndex("areaname")));
					chapter.setId(cursor.getInt(cursor.getColumnIndex("areacode")));
					areas.add(chapter);
				} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}catch (Exception e) {
	}
		// The database is closed after the cursor, whether or not the query threw.
		if (db != null) {
			db.close();
		}
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(new AreaAdapter(getActivity(),areas));
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
				// The chosen area goes into AppConfig, so it is also the area used the next time
				// any view of this fragment is created.
				AppConfig.areaCode=areas.get(position). getId();
				AppConfig.areaName=areas.get(position). getTitle();				
				areaButton.setText(AppConfig.areaName);
				loadClasses(AppConfig.areaCode);
				adapter.notifyDataSetChanged(); 
				popup.dismiss();
			}
		});
	}
	/**
	 * Shows one area title per row and reuses recycled rows through the AreaHolder kept in each
	 * view's tag.
	 */
	public class AreaAdapter extends ArrayAdapter<Chapter> {
		Activity activity;
		public AreaAdapter(Activity context, List<Chapter> data) {
			super(context, 0, data);
			activity=context;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AreaHolder holder = null;
			if (view == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				view = inflater.inflate(R.layout.item_area, null);
				holder = new AreaHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				holder = (AreaHolder) view.getTag();
			}
				Chapter item = getItem(position);
				holder.title.setText(item.getTitle());
			return view;
		}
	}
	static class AreaHolder {
		TextView title;
	}
	/**
	 * Refills chapterItems with rows of zhenticlass for the current fatherClassId with mode 0,
	 * ordered by sortid; title, classid and num become each chapter's title, id and count. It does
	 * not notify the adapter, so callers must do that.
	 */
	void loadClasses(int areaCode) {
		String sql;
		SQLiteDatabase db = AppConfig.openDatabase(this.getActivity());
		if(db==null) {
			Toast.makeText(getActivity(), "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			return;
		}
		// The list is cleared only after the database opens, so a failed open keeps the previous
		// rows.
		chapterItems.clear() ;
	    try{
		     Cursor cursor ;
		     // -1 means no area filter
		     if(areaCode==-1){
				sql="select * from zhenticlass where fatherclassid="+fatherClassId+" and mode=0 order by sortid asc";
				cursor=db.rawQuery(sql,null);
		     }
		     else{
		    	sql="select * from zhenticlass where fatherclassid="+fatherClassId+" and mode=0 and area="+areaCode+" order by sortid asc";
		    	cursor=db.rawQuery(sql,null);
		     }
		    if (cursor.moveToFirst()) {
			    do {
					Chapter chapter=new Chapter();
						chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						chapter.setId(cursor.getInt(cursor.getColumnIndex("classid")));
						chapter.setCount(cursor.getInt(cursor.getColumnIndex("num")));
						chapterItems.add(chapter);
			} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		}catch (Exception e) {
		}
		if (db != null) {
			db.close();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// onPause ends and onResume starts analytics page timing under the same name, so the two
		// calls must stay paired.
		StatsTracker.onPageEnd("ke2");
	}

	@Override
	public void onResume() {
		super.onResume();
		StatsTracker.onPageStart("ke2");
		// Redraws the rows each time the fragment returns to the foreground; adapter can be null
		// here if its construction failed.
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}
}
