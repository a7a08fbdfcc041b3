/*
 * Shows a two-level syllabus in an animated expandable list, built from a JSON array. The array
 * comes from the "dagangdata" SharedPreferences cache or from the server. onCreateView sets up the
 * list and adapter, then either parses the cached text or calls loadSyllabus. loadSyllabus
 * downloads on a background thread and passes the text to the Handler on the main thread, which
 * parses it and caches it with the current AppConfig.dagangVersion. parseSyllabus rebuilds the
 * shared groups list in place for the adapter to read, and tapping a child opens Page_Daganginfo
 * with that child's ids.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.StatsTracker;

import com.solnerel.data.ChapterItem;
import com.idunnololz.widgets.AnimatedExpandableListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyllabusFragment extends Fragment {

	AnimatedExpandableListView expandableList;
	private View rootView;
	private LinearLayout progressContainer; 
	private AnimationDrawable loadingAnimation;

	/**
	 * Passed as-is to the adapter, so parseSyllabus clears and refills it rather than replacing
	 * it; it lives as long as the fragment, so a rebuilt view starts from the last parsed groups.
	 */
	private List<ChapterItem> groups =new ArrayList<ChapterItem>();  
	SyllabusAdapter adapter=null; 

	int fatherId=1; 
	int pageCount;
	String firstTitle,secondTitle;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.page_ke4, null);

		// Always 0 here, so the cache keys are dagang_0 and DagangVersion_0 and the request asks
		// for fatherid 0.
		fatherId=0;

		expandableList = (AnimatedExpandableListView) rootView.findViewById(R.id.itemlist);  
		expandableList.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		expandableList.setGroupIndicator(null); 
		
		// Groups kept from an earlier view are marked collapsed, because the new list starts with
		// every group collapsed and getGroupView picks the icon from this flag.
		for(ChapterItem group :groups){
			group.setExpanded(false);
		}
		adapter=new SyllabusAdapter(getActivity());
		adapter.setGroups(groups); 
		expandableList.setAdapter(adapter); 
		
 
		// Returns true so that the default unanimated toggle does not also run; the expanded state
		// is stored on the item as well, so a recycled row still draws the right icon.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				ImageView expandIcon=(ImageView) v.findViewById(R.id.img_expand);
				if (expandableList.isGroupExpanded(groupPosition)) {
					groups.get(groupPosition).setExpanded(false);  
					expandableList.collapseGroupWithAnimation(groupPosition);	
					expandIcon.setImageResource(R.drawable.ico_expand_open);
				} else {
					groups.get(groupPosition).setExpanded(true);	 
					expandableList.expandGroupWithAnimation(groupPosition);
					expandIcon.setImageResource(R.drawable.ico_expand_close);
				}
				return true;
			}
		});

		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(); 
				intent.setClass(getActivity(), Page_Daganginfo.class); 
				Bundle bundle=new Bundle(); 
				// The child's class id, title and tag value are passed to the detail page as
				// extras.
				bundle.putInt("classid", groups.get(groupPosition).getChildren().get(childPosition).getClassId());  
				bundle.putString("title", groups.get(groupPosition).getChildren().get(childPosition).getTitle());  
				bundle.putInt("tag", groups.get(groupPosition).getChildren().get(childPosition).getTag());  
				intent.putExtras(bundle);  				 
				startActivity(intent); 
				getActivity().overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);			
				return true; 
			}
		});

		 
		
		SharedPreferences settings = getActivity().getSharedPreferences("dagangdata", 0);
		
		// use the cached syllabus unless it is older than the current version
		if(settings.getInt("DagangVersion_"+fatherId, 0)>=AppConfig.dagangVersion){
			String syllabusContent=settings.getString("dagang_"+fatherId,null);
			// A cached string of 20 characters or fewer is not parsed; if the cache yields no
			// groups at all, the server is asked even though the cached version is current.
			if((syllabusContent!=null)&&(syllabusContent.length())>20){
				parseSyllabus(syllabusContent);
			}
			if(groups.size()==0){
				loadSyllabus();
			}
		}
		else{
			loadSyllabus();
		}
		
		return rootView;
	} 
	
	/**
	 * what codes passed from the download thread to the handler; each result ends in exactly one
	 * of them.
	 */
	final int MSG_ERROR=0x109;	
	final int MSG_SUCCESS=0x108;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the handler was created. Both branches first stop the
			// animation and hide the progress view set up by loadSyllabus, which must have run
			// before any message arrives.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case MSG_SUCCESS:
					loadingAnimation.stop();
					progressContainer.setVisibility(View.GONE);  
					String jsonString = (String) msg.obj;  
					// Only a non-empty body is parsed and cached, together with the current
					// syllabus version, so later views can skip the download.
					if(jsonString!=null){  
						if(jsonString.length()>0){ 
							parseSyllabus(jsonString); 
							// The answer may come after the fragment left its activity, so the view's
							// context is used.
							SharedPreferences settings = rootView.getContext().getSharedPreferences("dagangdata", 0);
							SharedPreferences.Editor editor = settings.edit();	
							editor.putString("dagang_"+fatherId, jsonString); 
							editor.putInt("DagangVersion_"+fatherId, AppConfig.dagangVersion);
							editor.commit();
						}						 
					} 
					break; 
				// On failure nothing is parsed or cached, so the list keeps what it showed and the
				// next view creation tries the server again unless a current cache exists.
				case MSG_ERROR: 
					loadingAnimation.stop();
					progressContainer.setVisibility(View.GONE); 
					break;  
				} 
			}
			super.handleMessage(msg);
		}
	};  
	
	/**
	 * Shows the loading animation, then reads the whole response on a new thread and joins the
	 * lines without separators. The text is posted as MSG_SUCCESS; any exception, including a
	 * 5-second connect or read timeout, posts MSG_ERROR instead.
	 */
	private void loadSyllabus(){
		progressContainer = (LinearLayout) rootView.findViewById(R.id.progress); 
		View pbView=rootView.findViewById(R.id.pb); 
		pbView.setVisibility(View.VISIBLE);
		progressContainer.setVisibility(View.VISIBLE);
		// Held in a field because the handler stops it later; the cast requires the pb view's
		// background to be an AnimationDrawable.
		loadingAnimation = (AnimationDrawable) pbView.getBackground();
		loadingAnimation.start();

		new Thread(new Runnable(){ 
			@Override
			public void run() { 
				try {
					URL url = new URL(AppConfig.serverUrl+"api/DagangList?appid=50&fatherid="+fatherId); 
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					conn.setDoInput(true); 
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					conn.connect(); 
					InputStream is=conn.getInputStream();
					StringBuffer sb= new StringBuffer();   
					BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
					String line = ""; 
					String jsonString;
					while ((line = br.readLine()) != null) { 
						sb.append(line); 
					} 
					br.close();
					conn.disconnect();
					jsonString=sb.toString(); 
					Message msg = handler. obtainMessage(MSG_SUCCESS,jsonString);
					handler. sendMessage(msg);
				} catch (Exception e) {
					// 发送消息通知UI线程错误
					handler. sendMessage(handler. obtainMessage( MSG_ERROR, "网络错误！")); 
				}
			}
		}).start();
		
	}
	
	/**
	 * Makes a ChapterItem from each array entry, dropping "[2017]" from titles. Items whose fid
	 * equals fatherId become groups, and each group gets the items whose fid equals its cid.
	 * Example: {cid 5, fid 0}, {cid 9, fid 5} and {cid 11, fid 5} give one group 5 with children 9
	 * and 11. Deeper levels are not attached to anything.
	 */
	private void parseSyllabus(String json){
		try {
			JSONArray  array = new JSONArray(json);
			List<ChapterItem> tags =new ArrayList<ChapterItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ChapterItem tag=new ChapterItem();
				tag.setTitle(obj.getString("title").replace("[2017]", ""));
				tag.setClassId(obj.getInt("cid"));
				tag.setParentId(obj.getInt("fid"));
				tag.setTag(obj.getInt("tag"));
				tag.setExpanded(false); 
				tag.setHasChild(false);
				tags.add(tag);
			}
			// Cleared only after every entry has parsed, so a malformed entry throws before this
			// point and leaves the previous groups in place.
			groups.clear();
			// top-level entries are those whose parent is this page's father id
			for(int i=0;i<tags.size();i++)
				if(tags.get(i).getParentId()==fatherId)
					groups.add  (tags.get(i));			 
			for(int i=0;i<groups.size();i++){
				List<ChapterItem> children =new ArrayList<ChapterItem>();
				for(int j=0;j<tags.size();j++){
					if(tags.get(j).getParentId()==groups.get(i).getClassId())
						children.add(tags.get(j));
				}
				groups.get(i).setChildren( children);
				// Every group is marked as having children, including a group whose child list
				// came out empty.
				groups. get(i).setHasChild( true);
			}
			adapter.notifyDataSetChanged(); 
		} catch (Exception e) { 
		}
	}	 
	
	@Override
	public void onPause() {
		super.onPause();
		// Page timing is ended here and started in onResume under the same name, so the two must
		// stay paired.
		StatsTracker.onPageEnd("ke1");
	}

	@Override
	public void onResume() {
		super.onResume();
		StatsTracker.onPageStart("ke1");
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Used by both row types: indicator is the expand icon in group rows and the connector line in
	 * child rows.
	 */
	static class ItemHolder {
		TextView title;
		ImageView indicator;
	}

	/**
	 * Reads groups and children straight from the list given to setGroups, which must be called
	 * before the adapter is attached. Child rows go through getRealChildrenCount and
	 * getRealChildView so the base adapter can animate them.
	 */
	private class SyllabusAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		private List<ChapterItem> groups; 
		private LayoutInflater inflater; 
		private Context context;
		private SharedPreferences flags;
		@Override 
		public Object getChild(int groupPosition, int childPosition) {  
			return getChildItem(groupPosition, childPosition); 
		} 
		@Override 
		public Object getGroup(int groupPosition) {  
			return getGroupItem(groupPosition); 
		}
		public SyllabusAdapter(Context context) { 
			inflater = LayoutInflater.from(context); 
			this.context=context;		 
			// Done counts are read from the "myflag" preferences when group rows are drawn.
			flags=context.getSharedPreferences("myflag", 0);
		} 
		public void setGroups(List<ChapterItem> groups) { 
			this.groups = groups; 
		} 
		@Override 
		public int getGroupCount() {  
			return groups.size(); 
		}    
		@Override 
		public int getRealChildrenCount(int groupPosition) {   
			return groups.get(groupPosition).getChildren().size(); 
		}
			
		public ChapterItem getGroupItem(int groupPosition) { 
			return groups.get(groupPosition); 
		} 
		public ChapterItem getChildItem(int groupPosition, int childPosition) {  
			return groups.get(groupPosition).getChildren().get(childPosition); 
		} 
		@Override 
		public long getGroupId(int groupPosition) {  
			// Ids are just positions; they are reported as stable even though parseSyllabus may
			// reorder or replace the groups.
			return groupPosition; 
		} 
		@Override 
		public long getChildId(int groupPosition, int childPosition) { 
			return childPosition; 
		} 
		@Override 
		public boolean hasStableIds() { 
			return true; 
		} 
		@Override 
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,  ViewGroup parent) {   
			ItemHolder holder = null; 
			ChapterItem item = getGroupItem(groupPosition);
			if (convertView == null) { 
				holder = new ItemHolder(); 
				convertView = inflater.inflate(R.layout.item_dagang_top, parent, false);  
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.indicator = (ImageView)convertView.findViewById(R.id.img_expand);
				convertView.setTag(holder); 
			} else {  
				holder = (ItemHolder) convertView.getTag(); 
			}
			holder.title.setText(item.getTitle());
			// Reads the done count stored under donenum_ plus title plus class id, then builds
			// done/total markup, green when the count equals the item's tag value and red
			// otherwise; e.g. 3 of 5 gives a red 3 followed by /5.
			int doneCount=flags. getInt("donenum_"+item. getTitle()+item.getClassId(), 0);
			String donenum;
			if(doneCount==item. getTag())				
				donenum ="<font color=#009946>"+doneCount+"</font>/"+item. getTag();	
			else 
				donenum = "<font color=#d4543a>"+doneCount+"</font>/"+item. getTag();	
			// The icon follows the stored flag rather than isExpanded, matching what the group
			// click handler sets.
			if(item.isExpanded())
				holder.indicator.setImageResource(R.drawable.ico_expand_close);
			else
				holder.indicator.setImageResource(R.drawable.ico_expand_open);
				 
			return convertView; 
		}    
		@Override 
		public boolean isChildSelectable(int groupPosition, int childPosition) {   
			return true; 
		}    
		@Override 
		public View getRealChildView(int groupPosition, int childPosition,   boolean isLastChild, View convertView, ViewGroup parent) { 
			ItemHolder holder = null;
			ChapterItem item = getChildItem(groupPosition, childPosition); 
			if (convertView == null) { 
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.item_dagang_sub, parent, false);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.indicator = (ImageView) convertView.findViewById(R.id.line);
				convertView.setTag(holder); 
			} else {       
				holder = (ItemHolder) convertView.getTag(); 
			}
			holder.title.setText(item.getTitle()); 
			// Only the last child of a group gets the end line; with three children, position 2
			// gets line_end and positions 0 and 1 get line_normal.
			if(childPosition==groups.get(groupPosition).getChildren().size()-1)
				holder.indicator.setImageResource(R.drawable.line_end);
			else 
				holder.indicator.setImageResource(R.drawable.line_normal);
			return convertView; 
		} 
	}
	
}
