/*
 * Shows the chapter tree for the current subject (AppConfig.kemuId) and is the starting point for
 * practice, exams and search. onCreateView reads top-level chapters and their sub-chapters from
 * the local question database into `chapters`. The same list is handed to ChapterAdapter and read
 * by the click listeners, so positions and expanded flags stay in step between them. Progress on
 * each row comes from "donenum_" counters in the "myflag" SharedPreferences, and onResume
 * refreshes the adapter so new counts show. When the database is missing or yields no chapters,
 * the user is offered a repair that deletes the database file and relaunches the app.
 */
package com.solnerel.kaoshi.teacher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.Chapter;
import com.solnerel.data.ChapterItem;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;
import com.idunnololz.widgets.AnimatedExpandableListView;
import analytics.StatsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment that holds the expandable chapter list, its header of practice buttons and the popups
 * those buttons open.
 */
public class ChapterListFragment extends Fragment {
	
	private View rootView; 
	/**
	 * Null until onCreateView gets past the database check, so the early return there leaves it
	 * unset.
	 */
	AnimatedExpandableListView chapterList;
	/**
	 * Top-level chapters in sortid order. The adapter holds this same list instance, so expanded
	 * flags set by the group click listener are what getGroupView reads to choose the arrow icon.
	 */
	List<ChapterItem> chapters;
	/**
	 * Stays null when onCreateView returns early because the database could not be opened, which
	 * is why onResume checks it before refreshing.
	 */
	ChapterAdapter adapter = null;
	/**
	 * The default of 1 is replaced by AppConfig.kemuId at the start of onCreateView, before any
	 * query uses it.
	 */
	int subjectId = 1;
	String subjectTitle;
	String subjectName;
	int kemuCount;
	
	/*
	 * 生命周期
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.page_ke1, null);
		
		TextView allNum;

		// The current subject id is the fatherclassid whose rows become the top-level chapters.
		subjectId = AppConfig.kemuId ;
		
		int chapterId = 0;

		chapters = new ArrayList<ChapterItem>();
		
		// 读取数据
	
		SQLiteDatabase database = AppConfig.openDatabase(getActivity());
		
		// With no database the fragment offers a repair and returns at once, leaving the list,
		// adapter and header buttons unset.
		if(null == database)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示")
			.setMessage("检测到您最近使用第三方软件进行了手机清理操作，本软件的缓存数据已被清空，题库数据遭到破坏，需要修复题库后才能继续使用。")
			.setPositiveButton("修复题库", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) 
				{   
					// repairDatabase deletes a file and restarts the app, so it is moved off the
					// dialog's click callback onto its own thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							repairDatabase();
						}
					}).start();
				}      
			}).setNegativeButton("取消", null).create().show();
			
			return rootView;
		}
		
		// Any exception while reading leaves `chapters` with whatever rows were read so far, and
		// the empty-list check below catches a total failure.
		try {
			// Top level: every class row whose fatherclassid is the subject id, ordered by sortid
			// so the list matches the stored order.
			Cursor cur = database.rawQuery("select * from class where fatherclassid="
					+ subjectId + " order by sortid asc", null);
			if (cur.moveToFirst()) {
				do {
					ChapterItem chapter = new ChapterItem();
					chapter.setTitle(cur.getString(cur.getColumnIndex("title")));
					chapterId = cur.getInt(cur.getColumnIndex("classid"));
					chapter.setClassId(chapterId);
					chapter.setNum(cur.getInt(cur.getColumnIndex("num")));

					int hasChild = cur.getInt(cur.getColumnIndex("haschild"));
					
					// Only rows flagged haschild == 1 get a second query, and they are the only
					// ones given a children list here.
					if (hasChild == 1) {
						chapter.setHasChild(true);
						List<ChapterItem> children = new ArrayList<ChapterItem>();
						
						Cursor curChild = database.rawQuery(
								"select * from class where fatherclassid=" + chapter.getClassId() + " order by sortid asc", null);
						if (curChild.moveToFirst()) {
							do {
								ChapterItem child = new ChapterItem();
								child.setTitle(curChild.getString(curChild.getColumnIndex("title")));
								child.setClassId(curChild.getInt(curChild.getColumnIndex("classid")));
								child.setNum(curChild.getInt(curChild.getColumnIndex("num")));
								// Sub-chapters with num 0 are dropped. This also keeps the
								// percentage in getRealChildView from dividing by zero.
								if(curChild.getInt(curChild.getColumnIndex("num"))>0)
									children.add(child);

							} 
							while (curChild.moveToNext());
						}
						curChild.close();
						
						chapter.setChildren(children);
					} else {
						chapter.setHasChild(false);
					}
					// Every group starts collapsed, matching the list's own initial state so the
					// arrow icon agrees with it.
					chapter.setExpanded(false);
					chapters.add(chapter);
				} while (cur.moveToNext());
			}

			if (cur != null) {
				cur.close();
			}
		} catch (Exception e) {
		}
		
		// Unlike the null-database case, an empty result shows the repair dialog but still builds
		// the (empty) list and header below.
		if(chapters.size() == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("提示")
			.setMessage("检测到您最近使用第三方软件进行了手机清理操作，本软件的缓存数据已被清空，题库数据遭到破坏，需要修复题库后才能继续使用。")
			.setPositiveButton("修复题库", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) 
				{   
					new Thread(new Runnable() {
						@Override
						public void run() {
							repairDatabase();
						}
					}).start();
				}      
			}).setNegativeButton("取消", null).create().show();

		}
		
		// The database is closed once both levels are read. Later popups open their own
		// connection.
		if (database != null) {
			database.close();
		}
		
		chapterList = (AnimatedExpandableListView) rootView.findViewById(R.id.itemlist);
		// A transparent selector and no group indicator, because rows draw their own expand icon
		// (img_expand).
		chapterList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		chapterList.setGroupIndicator(null);
		
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.header_ke1, null);
		chapterList.addHeaderView(header);
		
		allNum = (TextView) header.findViewById(R.id.allnum);
		
		// Finds the position of the current subject in AppConfig.kemuIds and shows the matching
		// total from kemuAllNums. If no id matches, allNum keeps the text from the layout.
		for(int i=0;i<AppConfig.kemuIds.length;i++)
		{
			if(AppConfig.kemuId == AppConfig.kemuIds[i])
			{
				allNum.setText(AppConfig.kemuAllNums[i]);
				break;
			}
		}
		
		adapter = new ChapterAdapter(getActivity());
		adapter.setChapters(chapters);
		chapterList.setAdapter(adapter);

		// Returning true consumes the click, so ExpandableListView does not run its own instant
		// expand. The animated collapse or expand, the stored flag and the icon are handled here
		// instead.
		chapterList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				
				ImageView imageView ;
				
				imageView = (ImageView) v.findViewById(R.id.img_expand);
				// The flag on the ChapterItem is updated with the list state, so a recycled group
				// view redraws the right icon in getGroupView.
				if (chapterList.isGroupExpanded(groupPosition)) {
					chapters.get(groupPosition).setExpanded(false);
					chapterList.collapseGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_open);
					
				} else {
					chapters.get(groupPosition).setExpanded(true);
					chapterList.expandGroupWithAnimation(groupPosition);
					imageView.setImageResource(R.drawable.ico_expand_close);
					
				}
				
				return true;
			}

		});
		
		chapterList.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {

				// Opens practice (mode 2) for one sub-chapter, passing its class id and title.
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Topic.class);
				Bundle bundle = new Bundle();

				bundle.putInt("mode", 2);
				bundle.putInt("fatherclass", 1);
				bundle.putInt("chapterid", chapters.get(groupPosition).getChildren().get(childPosition).getClassId());
				bundle.putString("name", chapters.get(groupPosition).getChildren().get(childPosition).getTitle());
				// savetag is title followed by class id, the same suffix the adapter reads as
				// "donenum_" + title + classId to show progress for this row.
				bundle.putString("savetag", chapters.get(groupPosition).getChildren().get(childPosition).getTitle()+chapters.get(groupPosition).getChildren().get(childPosition).getClassId());
				
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				return true;
			}
		});
		
		LinearLayout qianghua = (LinearLayout) header.findViewById(R.id.btn_qianghua);
		LinearLayout btnwrong = (LinearLayout) header.findViewById(R.id.btn_mywrong);
		LinearLayout btnRand = (LinearLayout) header.findViewById(R.id.btn_suiji);
		LinearLayout btnExam = (LinearLayout) header.findViewById(R.id.exam);
		
		//按键动画
		
		btnwrong.setOnTouchListener(pressEffectListener);
		// Every header button shares the press-scale animation. The listener returns false, so the
		// click listeners below still fire.
		btnRand.setOnTouchListener(pressEffectListener);
		qianghua.setOnTouchListener(pressEffectListener);
		btnExam.setOnTouchListener(pressEffectListener);
		
		// The strengthening button is hidden for the subjects at indexes 6 and 7 of
		// AppConfig.kemuIds and shown for all others.
		if(AppConfig.kemuId == AppConfig.kemuIds[6] || AppConfig.kemuId == AppConfig.kemuIds[7])
			qianghua.setVisibility(View.GONE);
		else
			qianghua.setVisibility(View.VISIBLE);
		
		// 错题练习
		btnwrong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Topic.class);
				Bundle bundle = new Bundle();

				// Wrong-answer practice uses mode -1 with a fixed chapterid of 21 instead of a
				// chapter from the list.
				bundle.putInt("mode", -1);
				bundle.putInt("chapterid", 21);
				bundle.putString("name", "错题练习");

				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		// 随机练习

		btnRand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// This tests the raw kemuId value, not its index. Below 7, random practice starts
				// at once over the whole subject. From 7 up, a popup lists the subject's child
				// classes to choose from.
				if(AppConfig.kemuId<7)
				{
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Topic.class);
					Bundle bundle = new Bundle();
	
					bundle.putInt("mode", 3);
					bundle.putInt("fatherclass", 1);
					bundle.putString("name", "随机练习");
	
					intent.putExtras(bundle);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				else
				{
			        showRandomPopup(getActivity(), getActivity().findViewById(R.id.itemlist));
				}
			}
		});

		// 强化练习
		qianghua.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Qianghua3.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		// 模拟考试
		btnExam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Stays empty when the current kemuId matches none of the first eight kemuIds
				// entries.
				String examTitle = "";
				
				// Each branch pairs kemuIds[i] with examTitles[i], so the two arrays must stay
				// index-aligned.
				if(AppConfig.kemuId == AppConfig.kemuIds[0])
				{
					examTitle = AppConfig.examTitles[0];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[1])
				{
					examTitle = AppConfig.examTitles[1];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[2])
				{
					examTitle = AppConfig.examTitles[2];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[3])
				{
					examTitle = AppConfig.examTitles[3];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[4])
				{
					examTitle = AppConfig.examTitles[4];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[5])
				{
					examTitle = AppConfig.examTitles[5];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[6])
				{
					examTitle = AppConfig.examTitles[6];
				}
				else if(AppConfig.kemuId == AppConfig.kemuIds[7])
				{
					examTitle = AppConfig.examTitles[7];
				}
				
				// Same threshold as the random-practice check (kemuId < 7). These subjects get a
				// fixed exam description and start an exam on the subject itself. Higher ids get a
				// list of child classes to pick from.
				if(AppConfig.kemuId<=6)
				{
					showExamSelectPopup(getActivity(), getActivity().findViewById(R.id.itemlist), examTitle, 
						"<font color=#009946>考试总分：</font>40分<br>" +
						"<font color=#009946>及格分数：</font>24分<br>" +
						"<font color=#009946>考试题型：</font>选择题<br>" +
						"<font color=#009946>考试时间：</font>60分钟");
				}
				else
				{
					showExamSubjectPopup(getActivity(), getActivity().findViewById(R.id.itemlist), examTitle);
				}
			}
		});
		
		// 搜索页面
		
		ImageButton btnSearch = (ImageButton)header.findViewById(R.id.Button_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					
					// The search text comes from the root layout, not from the header the button
					// sits in.
					EditText keyInput = (EditText)rootView.findViewById(R.id.text);
					String key = keyInput.getText().toString();	
					// Counts UTF-16 chars, so two Chinese characters pass. Searches shorter than 2
					// are refused, which also makes substring(0, 2) below safe.
					if(key.length() < 2)
					{
						Toast.makeText(getActivity(), "关键词长度要求两个字以上！", Toast.LENGTH_LONG).show();
					}
					else
					{
						// When id search is on and the first two characters pass isNumeric, the
						// search is treated as an id lookup (mode 9). For example "12ab" takes
						// this path, while "a1" goes to text search.
						if(AppConfig.idSearchEnabled && isNumeric(key.substring(0, 2)))
						{
							Intent intent = new Intent();   
						    intent.setClass(getActivity(), Page_Topic.class);
						    Bundle bundle = new Bundle(); 
		
						    bundle.putInt("mode", 9);
						    bundle.putString("key", key);
						    bundle.putString("name", "查找ID");
						    bundle.putInt("page", 0);
						    
						    intent.putExtras(bundle);
						    startActivity(intent);
						    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else
						{
							SharedPreferences prefs = getActivity().getSharedPreferences("myflag",  
				                    Context.MODE_PRIVATE);  
				            // "payapp" in the "myflag" preferences marks a paid install. The
				            // adapter reads its progress counters from this same file.
				            boolean payed = prefs.getBoolean("payapp", false);  
							// Text search is gated only when payMode has a nonzero last digit and
							// the app is not paid. For example payMode 11 gives 1 and shows the
							// VIP popup, while payMode 20 gives 0 and goes straight to search.
							if(AppConfig.payMode%10!=0 && !payed)
							{
							    showVipPopup(getActivity(), 
							    		rootView.findViewById(R.id.itemlist), 
							    	"需要开启VIP权限后才能使用搜索题库功能。<br>VIP开启后可以使用本app所有功能！<br><br>"+
									"<font color=#cb3725>"+PayConfig.vipHint+"</font>");
							}
							else
							{
								Intent intent = new Intent();
								intent.setClass(getActivity(), Page_Search.class);
								Bundle bundle = new Bundle();
		
								bundle.putString("key", key);
								bundle.putInt("fatherclass", 1);
		
								intent.putExtras(bundle);
								startActivity(intent);
								getActivity()
										.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						}
					}
				}
		});
		
		return rootView;
	}
	
	/**
	 * Accepts an optional leading '-' or '+' followed by zero or more digits, nothing else. "12"
	 * and "-5" match, and so do "" and a lone "-". "1a" does not match.
	 */
	public static boolean isNumeric(String str){ 
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$"); 
        return pattern.matcher(str).matches();    
    }
	
	// 开启会员
	
	public void showVipPopup(final Context context, View viewLocation,  String content){  
        
        LayoutInflater inflater = (LayoutInflater) context
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_pay, null, false);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Any touch that reaches the root view closes the popup. Returning false lets the touch
        // carry on being dispatched.
        contentView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(viewLocation, Gravity.CENTER, 0, 0);  
        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        

        Button button_cancel = (Button) contentView.findViewById(R.id.btnOk);
        button_cancel.setText("取消");  
        button_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
        });

        Button button_ok = (Button) contentView.findViewById(R.id.btnBack);
        button_ok.setText("开启权限");  
        button_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Starts the payment activity and only then dismisses the popup.
				intent.setClass(getActivity(), PayActivityV2.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
        });

        ImageView iv = (ImageView) contentView.findViewById(R.id.ivCancel);
        iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
        });

        TextView contentText = (TextView) contentView.findViewById(R.id.content);
        contentText.setText(Html.fromHtml(content));
    }  
	
	// 模拟考试选择
	
public void showExamSelectPopup(Context context, View viewLocation, String title, String content){  
        
        LayoutInflater inflater = (LayoutInflater) context
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_examselect, null, false);
        final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(viewLocation, Gravity.CENTER, 0, 0);  
        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框

        Button btnExam = (Button) contentView.findViewById(R.id.exam);
        btnExam.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				// mode 1 with KEMU_ID set to the current subject, so the exam draws from the whole
				// subject.
				intent.setClass(getActivity(), Page_Exam3.class);
				Bundle bundle = new Bundle();
				bundle.putInt("mode", 1);
				bundle.putInt("KEMU_ID", AppConfig.kemuId);
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				popupWindow.dismiss();
			}
        });

        Button btnRecord = (Button) contentView.findViewById(R.id.record);
        btnRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opening the record leaves this popup showing. Only the exam button and the close
				// icon dismiss it.
				intent.setClass(getActivity(), Page_ExamRecord3.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
				
			}
        });

        ImageView iv = (ImageView) contentView.findViewById(R.id.ivCancel);
        iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
        });
        
        TextView contentText = (TextView) contentView.findViewById(R.id.content);
        contentText.setText(Html.fromHtml(content));
        
        TextView titleText = (TextView) contentView.findViewById(R.id.title);
        titleText.setText(Html.fromHtml(title));
        
        ImageView img = (ImageView) contentView.findViewById(R.id.imgs);
        img.setImageResource(R.drawable.kjj2);
        
    }  

/**
 * Popup listing the current subject's child classes, each starting an exam on that class. The list
 * is read from the database each time the popup opens.
 */
public void showExamSubjectPopup(Context context, View viewLocation, String title){  
    
    LayoutInflater inflater = (LayoutInflater) context
    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(R.layout.popup_examselectsub, null, false);
    final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.showAtLocation(viewLocation, Gravity.CENTER, 0, 0);  
    // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框

    Button btnRecord = (Button) contentView.findViewById(R.id.record);
    btnRecord.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), Page_ExamRecord3.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
			
		}
    });

    ImageView iv = (ImageView) contentView.findViewById(R.id.ivCancel);
    iv.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
    });
    
    // Final so the item-click listener can map a tapped position back to the class id.
    final List<Chapter> subjects = new ArrayList<Chapter>();
    
    TextView titleText = (TextView) contentView.findViewById(R.id.title);
    titleText.setText(Html.fromHtml(title));
    
    ListView listview = (ListView) contentView.findViewById(R.id.itemlist);//获取列表
  	listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
  	
  	// Shadows the field of the same name with the current subject id at the time the popup opens.
  	int subjectId = AppConfig.kemuId ;
     // 读取科目
    SQLiteDatabase database = AppConfig.openDatabase(getActivity());
    
    // The popup is already on screen at this point. Without a database only a toast explains the
    // problem.
    if(database == null)
    {
    	Toast.makeText(getActivity(),
				"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG)
				.show();
    	
    	
    	return;
    }
    
    subjects.clear();
    
    try {

    	// Same top-level query as onCreateView, but rows are kept as flat Chapter objects with no
    	// child lookup and no filtering on num.
    	Cursor cur = database.rawQuery("select * from class where fatherclassid="+subjectId+" order by sortid asc", null);
    	if (cur.moveToFirst()) {

    	 do 
    	 {
    		Chapter subject = new Chapter();
			subject.setTitle(cur.getString(cur.getColumnIndex("title")));
			subject.setId(cur.getInt(cur.getColumnIndex("classid")));
			subject.setCount(cur.getInt(cur.getColumnIndex("num")));
			
    		subjects.add(subject);

    	 } while (cur.moveToNext());

    	}

    	if (cur != null) {
    		cur.close();
    	}

    } catch (Exception e) {

    }

    if (database != null) {
    	database.close();
    }
    
    // Uses ExamSelectAdapter, the same adapter the random-practice popup uses to list classes.
    ExamSelectAdapter adapter = new ExamSelectAdapter(getActivity(),subjects);
  	listview.setAdapter(adapter);
  			
  	listview.setOnItemClickListener(new OnItemClickListener() {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  			
  			Intent intent = new Intent();
  			intent.setClass(getActivity(), Page_Exam3.class);
  			Bundle bundle = new Bundle();
  			bundle.putInt("mode", 1);
  			// The tapped class id is passed as KEMU_ID, so Page_Exam3 treats the child class as
  			// the subject to examine.
  			bundle.putInt("KEMU_ID",subjects.get(position).getId());
  			intent.putExtras(bundle);
  			startActivity(intent);
  			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  			popupWindow.dismiss();
  			
  		}
  	});

  }  


// 随机练习选择
	
public void showRandomPopup(Context context, View viewLocation){  
    
    // Builds the same class list as showExamSubjectPopup, but a tap starts random practice limited
    // to that class instead of an exam.
    LayoutInflater inflater = (LayoutInflater) context
    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(R.layout.popup_selectrand, null, false);
    final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    popupWindow.showAtLocation(viewLocation, Gravity.CENTER, 0, 0);  
    // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框

    ImageView iv = (ImageView) contentView.findViewById(R.id.ivCancel);
    iv.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
    });
    
    final List<Chapter> subjects = new ArrayList<Chapter>();
    
    TextView titleText = (TextView) contentView.findViewById(R.id.title);
    titleText.setText(Html.fromHtml("随机练习"));
    
    ListView listview = (ListView) contentView.findViewById(R.id.itemlist);//获取列表
  	listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
  	
  	int subjectId = AppConfig.kemuId ;
     // 读取科目
    SQLiteDatabase database = AppConfig.openDatabase(getActivity());
    
    // The database check is inverted compared with showExamSubjectPopup, but the result is the
    // same: a toast and an early return when the database cannot be opened.
    if(database!=null)
    {
	    subjects.clear();
	    
	    try {
	
	    	Cursor cur = database.rawQuery("select * from class where fatherclassid="+subjectId+" order by sortid asc", null);
	    	if (cur.moveToFirst()) {
	
	    	 do 
	    	 {
	    		Chapter subject = new Chapter();
				subject.setTitle(cur.getString(cur.getColumnIndex("title")));
				subject.setId(cur.getInt(cur.getColumnIndex("classid")));
				subject.setCount(cur.getInt(cur.getColumnIndex("num")));
				
	    		subjects.add(subject);
	
	    	 } while (cur.moveToNext());
	
	    	}
	
	    	if (cur != null) {
	    		cur.close();
	    	}
	
	    } catch (Exception e) {
	
	    }
	
	    if (database != null) {
	    	database.close();
	    }  	
    }
	else
    {
    	Toast.makeText(getActivity(),
				"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG)
				.show();
    	
    	return;
    }
    
    // The popup stays open after an item is chosen, because this listener never calls dismiss.
    ExamSelectAdapter adapter = new ExamSelectAdapter(getActivity(),subjects);
  	listview.setAdapter(adapter);
  			
  	listview.setOnItemClickListener(new OnItemClickListener() {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  			
  			Intent intent = new Intent();
  			intent.setClass(getActivity(), Page_Topic.class);
  			Bundle bundle = new Bundle();
  			bundle.putInt("mode", 3);
  			bundle.putInt("fatherclass", 1);
  			// Random practice (mode 3) is scoped to the chosen class by chapterid. The direct path
  			// in onCreateView sends no chapterid.
  			bundle.putInt("chapterid",subjects.get(position).getId());
  			bundle.putString("name", "随机练习");

  			intent.putExtras(bundle);
  			startActivity(intent);
  			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  		}
  	});

  }  

/**
 * Runs on the worker thread started by the repair dialogs. It deletes the database file, queues a
 * success toast and relaunches the app. Any exception is swallowed, so a failure shows nothing.
 */
public void repairDatabase()
{
	try
	{
		// Deleting the file is the whole repair. The database is presumably recreated by whatever
		// sets it up at launch; that code is not in this class.
		String fname = AppConfig.dbDir+"/"+AppConfig.dbName;
		File file = new File(fname);
		if(file.exists())
			file.delete();
		
		Message msg;
		msg = new Message();
		msg.what = 1;
		// The toast is posted to messageHandler so it is shown on that handler's thread instead of
		// this worker thread, 50 ms after the request.
		messageHandler.sendMessageDelayed(msg, 50);

		// 重启app
		restartApp();
		
	}catch(Exception e){}
}

/**
 * Finishes the hosting activity, then starts the package's launch intent with
 * FLAG_ACTIVITY_CLEAR_TOP, so the app comes back from its entry screen.
 */
private void restartApp() {
    getActivity().finish();
    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
}
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that creates the
	 * fragment. Message 1 is the repair-success toast sent by repairDatabase.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == 1) {
				Toast.makeText(getActivity(),
						"修复题库成功！正在重启应用...", Toast.LENGTH_SHORT)
						.show();
			} 
		}
	};
  
  @Override
	public void onResume() {
		// Starts the "ke1" page timing, which onPause ends. It then redraws the rows, because
		// practice screens opened from here may have changed the donenum counters.
		super.onResume();
		StatsTracker.onPageStart("ke1");
		if(adapter!=null)
		adapter.notifyDataSetChanged();
	}

  @Override
	public void onPause() {
		super.onPause();
		StatsTracker.onPageEnd("ke1");
	}
  
	/**
	 * Shared by group and child rows. doButton is filled only for group rows, and imageView holds
	 * the expand arrow in group rows and the tree line in child rows.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView chapterNumsView;
		ImageView imageView;
		ProgressBar progressBar;
		ImageButton doButton;
	}

	/**
	 * Adapter for the animated expandable list. It implements the getReal* child hooks that
	 * AnimatedExpandableListView calls in place of the usual child methods. Rows show title,
	 * done/total counts and a progress bar read from SharedPreferences each time a row is bound.
	 */
	private class ChapterAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private List<ChapterItem> chapters;
		private LayoutInflater inflater;
		private Context context;
		
		/**
		 * The "myflag" preferences hold the per-chapter "donenum_" + title + classId counters that
		 * every row reads.
		 */
		private SharedPreferences prefs ; 

		public ChapterAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			
			prefs = this.context.getSharedPreferences("myflag",  
                    Context.MODE_PRIVATE); 
		}

		/**
		 * Keeps the caller's list rather than a copy, so changes the fragment makes to it show on
		 * the next redraw.
		 */
		public void setChapters(List<ChapterItem> chapters) {
			this.chapters = chapters;
		}

		@Override
		public int getGroupCount() {
			return chapters.size();
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			// Counts only the sub-chapters kept by the num > 0 filter in onCreateView.
			return chapters.get(groupPosition).getChildren().size();
		}

		public ChapterItem getGroupItem(int groupPosition) {
			return chapters.get(groupPosition);
		}

		public ChapterItem getChildItem(int groupPosition, int childPosition) {
			
			return chapters.get(groupPosition).getChildren().get(childPosition);
		}

		/**
		 * Ids are list positions, both for groups and for children within a group.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildItem(groupPosition, childPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupItem(groupPosition);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Binds a sub-chapter row, reusing convertView and its ViewHolder when the list recycles a
		 * row.
		 */
		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			final ChapterItem item = getChildItem(groupPosition, childPosition);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_tree_sub, parent, false);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
				holder.imageView = (ImageView) convertView.findViewById(R.id.line);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.titleView.setText(item.getTitle());
			
			// The key is title followed by class id, the same value the child click sends as
			// savetag.
			int donenum = prefs.getInt("donenum_"+item.getTitle()+item.getClassId(), 0);
			
			// Done count in color, then a slash and the question total. For example 12 of 40
			// renders as "12/40" with the 12 colored.
			String  countText = "<font color=#00a1e0>"+donenum+"</font>/"+item.getNum();
			
			holder.chapterNumsView.setText(Html.fromHtml(countText));
			
			// The last sub-chapter in its group gets the end-of-branch line image, and every other
			// one the continuing line.
			if (childPosition == chapters.get(groupPosition).getChildren().size() - 1) {
				holder.imageView.setImageResource(R.drawable.line_end);
				
			} else {
				holder.imageView.setImageResource(R.drawable.line_normal);
				
			}
			
			// Integer percent, truncated. For example 30 done of 120 gives 3000/120 = 25, and 1 of
			// 3 gives 33. num is never 0 here because zero-question sub-chapters are filtered out
			// on load.
			int percent = donenum*100/item.getNum();
			
			holder.progressBar.setProgress(percent);

			return convertView;
		}

		/**
		 * Binds a top-level chapter row: count, progress bar, expand icon and the button that
		 * practices the whole chapter.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			final ChapterItem item = getGroupItem(groupPosition);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_tree_top, parent, false);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
				holder.doButton =  (ImageButton) convertView.findViewById(R.id.doques);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img_expand);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);	
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(item.getTitle());
			
			// Sum of the stored done counts of every sub-chapter in this group.
			int donenum_child = 0;
			
			for(int i = 0;i<item.getChildren().size();i++)
			{
				donenum_child += prefs.getInt("donenum_"+item.getChildren().get(i).getTitle()+item.getChildren().get(i).getClassId(), 0);
			}
			
			int donenum = prefs.getInt("donenum_"+item.getTitle()+item.getClassId(), 0);
			
			// Shows the larger of the chapter's own counter and its children's total. For example,
			// own 10 and children 15 + 20 gives 35.
			if(donenum<donenum_child)
				donenum = donenum_child;
			
			String  countText = "<font color=#00a1e0>"+donenum+"</font>/"+item.getNum();
			
			holder.chapterNumsView.setText(Html.fromHtml(countText));
			
			// Same percentage as for child rows, from the chosen count: 50 of 200 gives 25. Top-level
			// chapters are not filtered by num, so one with no questions shows 0.
			int percent = item.getNum() == 0 ? 0 : donenum*100/item.getNum();
			holder.progressBar.setProgress(percent);

			// Reads the flag the group click listener keeps, not isExpanded, to choose the icon.
			if (item.isExpanded()) {
				holder.imageView.setImageResource(R.drawable.ico_expand_close);
				
			} else {
				holder.imageView.setImageResource(R.drawable.ico_expand_open);
				
			}
			
			// The listener is set again on every bind so a recycled row acts on the chapter it now
			// shows. It opens mode 8 practice over the whole chapter, with the same title +
			// classId savetag.
			holder.doButton.setOnClickListener(new OnClickListener() { 
				
				public void onClick(View v) { 
				    Intent intent = new Intent();   
				    intent.setClass(context, Page_Topic.class);
				    Bundle bundle = new Bundle(); 
				    
				    bundle.putInt("mode", 8);
				    bundle.putInt("fatherclass", 1);
				    bundle.putInt("chapterid", item.getClassId());
				    bundle.putString("name", item.getTitle());
				    bundle.putString("savetag", item.getTitle()+item.getClassId());
				    
				    intent.putExtras(bundle);
				    startActivity(intent);
				    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} 
			 }); 
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}

	/**
	 * Press feedback shared by the header buttons. On touch-down the view shrinks to 90% around
	 * its center over 200 ms, then plays back once, about 400 ms in all. Returning false leaves
	 * the touch to the view's click handling.
	 */
	OnTouchListener pressEffectListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				AnimationSet anim = new AnimationSet(true);

				ScaleAnimation scale = new ScaleAnimation(1, 0.9f, 1, 0.9f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(200);
				scale.setRepeatMode(Animation.REVERSE);
				scale.setRepeatCount(1);
				anim.addAnimation(scale);
				v.startAnimation(anim);
			}
			return false;
		}

	};

	
}
