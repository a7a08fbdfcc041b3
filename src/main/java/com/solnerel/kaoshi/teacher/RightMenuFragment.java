/*
 * Builds the side menu with four entries, for exam records, favourites, notes and statistics, each
 * starting another activity with a slide transition. The notes entry is gated. Logged-out users go
 * to the login page, and paid builds without the stored VIP flag get a pay popup. Otherwise the
 * first visit per app version runs SyncNotesTask, which fetches question ids, marks them through
 * markQuestionsDone, saves a per-version flag and calls openNotesTopic. Later visits go straight
 * to openNotesTopic.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RightMenuFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.page_rightmenu, null);

        LinearLayout record = (LinearLayout) rootView.findViewById(R.id.record);
        LinearLayout Button_fav = (LinearLayout) rootView.findViewById(R.id.Button_fav);
        LinearLayout Button_biji = (LinearLayout) rootView.findViewById(R.id.Button_biji);
        LinearLayout tongji = (LinearLayout) rootView.findViewById(R.id.tongji);

        record.setClickable(true);
        Button_fav.setClickable(true);
        // Button_biji is not set clickable here; setOnClickListener below makes it clickable
        // anyway.
        tongji.setClickable(true);

        try {
            PackageManager packageManager = getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            // Feeds the per-version sync flag key; if the lookup fails it stays 0 and the key
            // becomes biji0.
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        record.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_ExamRecord3.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
            }
        });

        Button_biji.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Any one of these counts as logged out and sends the user to Page_Login: no
                // current user, the login flag false, the anonymous user name, or user id 0.
                if (AppConfig.currentUser==null || !AppConfig.isLogin || AppConfig.userName.equals("匿名用户") || AppConfig.userId==0) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Page_Login.class);
                    startActivity(intent);
                }else {
                    //VIP权限检测
                    SharedPreferences preferences = getActivity().getSharedPreferences("myflag", 0);
                    boolean viptag = preferences.getBoolean("payapp", false);
                    //AppConfig.appCode%10==0为免费用户
                    if (AppConfig.payMode%10!=0 && !viptag ) {
                        showPayPrompt(getActivity(),rootView.findViewById(R.id.Button_biji), "需要开启VIP权限后才能查看所有笔记题目！"
                                +"<br><br><font color=#cb3725>"+PayConfig.vipHint+"</font>");
                    }else{
                        // The key carries the version code, for example biji12, so after an update
                        // with a new code the sync runs once more.
                        if (preferences.getBoolean("biji"+appVersionCode, false))
                            openNotesTopic();
                        else {//从云端获取数据
                            // The current user id goes in as a query parameter; the reply is
                            // handled in SyncNotesTask.onPostExecute.
                            new SyncNotesTask(getActivity()).execute(AppConfig.serverUrl + "api/GetBijiData?appid=50&userid="+AppConfig.userId);
                        }
                    }
                }
            }
        });

        Button_fav.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_Fav3.class);
                Bundle bd = new Bundle();
                bd.putInt("mode", 5);
                bd.putInt("fatherclass", 1);
                bd.putString("name", "难点考题收藏");
                intent.putExtras(bd);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
            }
        });

        tongji.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Page_Chart3.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
            }
        });

        return rootView;
    }

    // 显示付费提示，做popwindow显示，box的形式
    public void showPayPrompt(Context context, View parent,String message) {
        // 获取自定义布局文件popup_pay.xml的视图
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_pay, null,false);
        // MATCH_PARENT both ways and focusable, so the popup covers the screen and takes input
        // until dismissed.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        // Touches that reach the popup root itself dismiss it; returning false leaves the event
        // unconsumed.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });

        // 设置动画效果
        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
        // 这里是位置显示方式,在屏幕的中央
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        // The btnOk view is relabelled as cancel and only closes the popup, while btnBack becomes
        // the button that opens PayActivityV2.
        Button btnCancel = (Button) popupView.findViewById(R.id.btnOk);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        Button btnBack = (Button) popupView.findViewById(R.id.btnBack);
        btnBack.setText("开启权限");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it3 = new Intent();
                it3.setClass(getActivity(), PayActivityV2.class);
                startActivity(it3);
                popupWindow.dismiss();
            }
        });

        ImageView imgCancel = (ImageView) popupView.findViewById(R.id.ivCancel);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView tv = (TextView) popupView.findViewById(R.id.content);
        // The message is parsed as HTML, so the br and font tags built by the caller render as
        // line breaks and coloured text.
        tv.setText(Html.fromHtml(message));
        return;
    }


    /**设置 题目完成
     * @param ids 所有需要做标记的题目
     */
    public void markQuestionsDone(List<String> ids) {
        // Nothing changes when the database cannot be opened; the handle is closed after all three
        // updates.
        SQLiteDatabase db = AppConfig.openDatabase(getActivity());
        if(db==null)return;
        String []tableNames ={"exam","zhenti","zhentimoni"};
        for(int k = 0; k< tableNames.length; k++) {
            // Seeding with -1 keeps the IN list valid when no id passes the filter. For ids 12,
            // abc and -3 the list becomes -1,12,-3, and abc is dropped. The same string is rebuilt
            // for each table.
            String ques = "-1";
            for (int j = 0; j < ids.size(); j++) {
                String id = ids.get(j);
                // 只拼接数字编号，防止SQL注入
                if (id != null && id.matches("-?\\d+"))
                    ques = ques + "," + id;
            }
            ContentValues cv = new ContentValues();
            cv.put("exe",99);
            // Sets exe to 99 for each matching quesid in exam, zhenti and zhentimoni; other rows
            // keep their value.
            db.update(tableNames[k], cv, "quesid in(" +  ques + ")", null);
        }
        db.close();
    }

    /**
     * Ids are appended on each sync and never removed, so a later sync by the same fragment marks
     * the earlier ids again as well.
     */
    private List<String> noteIds =new ArrayList<String>();
    // 同步笔记部分
    class SyncNotesTask extends AsyncTask<String,Object,String> {
        ProgressDialog progressDialog = null;
        private Activity activity;
        public SyncNotesTask(Activity activity){
            this.activity=activity;
        }
        // 后台获取服务器数据，在线程中执行异步任务
        protected String downloadNotes(String... urls) {
            try {
               // Reads the whole response with the platform default charset and joins lines
               // without their line breaks; any failure returns null.
               StringBuffer sb = new StringBuffer();
                URL url = new URL(urls[0]);//创建一个url对象
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();//使用HttpURLConnection打开连接
                InputStream in = urlConnection.getInputStream();//得到输入流，即获得了网页的内容
                BufferedReader br = new BufferedReader(new InputStreamReader(in));//通过输入流获得下载数据
                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line);
                br.close();
                urlConnection.disconnect();
                return sb.toString();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            // Cancelable, so the user can close the dialog, though the task itself keeps running.
            progressDialog.setCancelable(true);
            progressDialog.setTitle("正在同步云端记录...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            return downloadNotes(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            // Stops here when the fragment is detached, since later steps use getActivity() and
            // startActivity.
            if (!isAdded()) return;//界面已离开（片段已分离），不再处理结果
            progressDialog.cancel();
            // A failed download still opens the topic list without saving the flag, so the next
            // click tries the sync again.
            if(result==null){
                openNotesTopic();
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(result);
                // Only a non-empty array saves the flag. For a reply ["5","9"], questions 5 and 9
                // are marked and biji plus the version code is set true. An empty array leaves the
                // flag unset, so the next click fetches again.
                if(jsonArray.length()>0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String qid = jsonArray.getString(i);
                        noteIds.add(qid);
                    }
                    markQuestionsDone(noteIds);
                    SharedPreferences preferences = activity.getSharedPreferences("myflag", 0);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("biji"+appVersionCode, true);
                    editor.commit();
                }

            } catch (Exception e) {}
            // Parse errors are ignored, so the list opens in every case that reaches this point.
            openNotesTopic();
        }
    }

    /**
     * The single exit of the notes flow, reached whether the sync succeeded, failed or was
     * skipped.
     */
    public void openNotesTopic(){
            Intent intent = new Intent();
            intent.setClass(getActivity(), Page_Topic.class);
            Bundle bd = new Bundle();
            bd.putInt("mode", 30);
            bd.putInt("fatherclass", 1);
            bd.putString("name", "笔记题目");
            intent.putExtras(bd);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
    }



    View rootView;
    private int appVersionCode;
}
