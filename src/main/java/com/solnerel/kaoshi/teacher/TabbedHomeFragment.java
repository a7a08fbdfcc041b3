/*
 * Shows a four-tab home screen: a bottom bar of four buttons, each with a label and an icon, and a
 * content area R.id.realtabcontent that holds one child fragment at a time. onCreateView binds the
 * views, hides the second tab for two subjects, highlights tab 1 and shows its fragment. A click
 * on the tab already in selectedTab is ignored. Any other click greys every tab through resetTabs,
 * highlights the clicked one, replaces the content with a new fragment and updates selectedTab.
 */
package com.solnerel.kaoshi.teacher;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TabbedHomeFragment extends Fragment {
    private View rootView;
    private LinearLayout tabButton1;
    private LinearLayout tabButton2;
    private LinearLayout tabButton3;
    private LinearLayout tabButton4;
    private TextView tabText1;
    private TextView tabText2;
    private TextView tabText3;
    private TextView tabText4;
    private ImageView tabIcon1;
    private ImageView tabIcon2;
    private ImageView tabIcon3;
    private ImageView tabIcon4;
    ImageButton backButton;
    /**
     * Starts at 1 to match the first tab shown in onCreateView; the click handlers compare against
     * it to skip the visible tab.
     */
    int selectedTab = 1; // 当前选中的标签页
    Typeface typeface;

    final int codeValue1 = 256;
    final int codeValue2 = 257;
    final int codeValue3 = 258;
    final int codeValue4 = 259;
    final int codeValue5 = 260;
    final int codeValue6 = 261;
    final int codeValue7 = 262;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载布局资源文件page_main.xml
        rootView = inflater.inflate(R.layout.page_main, null);

        // Loads light.otf from the app assets each time the view is created;
        // Typeface.createFromAsset throws if the asset is absent.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"light.otf");
        // bindViews must run first, because resetTabs and the highlight below use the fields it
        // fills.
        bindViews();
        resetTabs();
        // Tab隐藏
        if (AppConfig.kemuId==AppConfig.kemuIds[6]){
            tabButton2.setVisibility(View.GONE);
        }else if (AppConfig.kemuId==AppConfig.kemuIds[7]){
            tabButton2.setVisibility(View.GONE);
        }
        tabText1.setTextColor(getResources().getColor(R.color.botword));
        tabIcon1.setImageResource(R.drawable.ico_ke1_p);
        showFirstTab();

        return rootView;
    }

    // 检查网络是否可用
    public boolean isNetworkAvailable(Context context) {
        // Returns false for a null context or when there is no active network; otherwise it
        // reports whether the active network is available.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo != null) {
                return activeInfo.isAvailable();
            }
        }
        return false;
    }

    //将按钮等组件放入内存
    public void bindViews() {

        tabButton1 = (LinearLayout) rootView.findViewById(R.id.btn1);
        tabButton2 = (LinearLayout) rootView.findViewById(R.id.btn2);
        tabButton3 = (LinearLayout) rootView.findViewById(R.id.btn3);
        tabButton4 = (LinearLayout) rootView.findViewById(R.id.btn4);

        tabText1 = (TextView) rootView.findViewById(R.id.text1);
        tabText2 = (TextView) rootView.findViewById(R.id.text2);
        tabText3 = (TextView) rootView.findViewById(R.id.text3);
        tabText4 = (TextView) rootView.findViewById(R.id.text4);

        tabIcon1 = (ImageView) rootView.findViewById(R.id.image1);
        tabIcon2 = (ImageView) rootView.findViewById(R.id.image2);
        tabIcon3 = (ImageView) rootView.findViewById(R.id.image3);
        tabIcon4 = (ImageView) rootView.findViewById(R.id.image4);

        tabButton1.setClickable(true);
        tabButton2.setClickable(true);
        tabButton4.setClickable(true);
        tabButton3.setClickable(true);

        tabButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicking the current tab returns early, so its fragment is not rebuilt.
                if (selectedTab == 1)
                    return;
                resetTabs();
                tabText1.setTextColor(getResources().getColor(R.color.botword));
                tabIcon1.setImageResource(R.drawable.ico_ke1_p);
                showFirstTab();
                selectedTab = 1;
            }
        });

        tabButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab == 2)
                    return;
                resetTabs();
                tabText2.setTextColor(getResources().getColor(R.color.botword));
                tabIcon2.setImageResource(R.drawable.ico_ke2_p);
                showSecondTab();
                selectedTab = 2;

            }
        });

        tabButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab == 3)
                    return;
                resetTabs();
                tabText3.setTextColor(getResources().getColor(R.color.botword));
                tabIcon3.setImageResource(R.drawable.ico_ke3_p);
                showThirdTab();
                selectedTab = 3;
            }
        });

        tabButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab == 4)
                    return;
                resetTabs();
                tabText4.setTextColor(getResources().getColor(R.color.botword));
                tabIcon4.setImageResource(R.drawable.ico_ke4_p);
                showFourthTab();
                selectedTab = 4;
            }
        });
    }

    // 重置tab选项
    public void resetTabs() {
        // 0xff808080 is an opaque grey. Every tab goes back to the grey label and the plain icon,
        // and the caller then switches one tab to R.color.botword and its pressed icon.
        tabText1.setTextColor(0xff808080);
        tabText2.setTextColor(0xff808080);
        tabText3.setTextColor(0xff808080);
        tabText4.setTextColor(0xff808080);
        tabIcon1.setImageResource(R.drawable.ico_ke1);
        tabIcon2.setImageResource(R.drawable.ico_ke2);
        tabIcon3.setImageResource(R.drawable.ico_ke3);
        tabIcon4.setImageResource(R.drawable.ico_ke4);
    }

    // 加载第一个标签页的Fragment
    private void showFirstTab() {
        Fragment firstTabFragment = new ChapterListFragment();
        // Uses the activity's fragment manager, so realtabcontent is looked up in the activity's
        // views. replace removes the previous tab fragment, so each switch starts a fresh instance
        // and the old one's state is lost.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realtabcontent, firstTabFragment);
        ft.commit();
    }

    // 加载第二个标签页的Fragment
    private void showSecondTab() {
        Fragment secondTabFragment = new SecondTabFragment();
        // Same pattern as showFirstTab; commit is asynchronous, so the swap takes place when the
        // fragment manager runs its pending transactions.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realtabcontent, secondTabFragment);
        ft.commit();
    }

    // 加载第三个标签页的Fragment
    private void showThirdTab() {
        Fragment thirdTabFragment = new ExerciseClassFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realtabcontent, thirdTabFragment);
        ft.commit();
    }

    // 加载第四个标签页的Fragment
    private void showFourthTab() {
        Fragment fourthTabFragment = new SyllabusFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.realtabcontent, fourthTabFragment);
        ft.commit();
    }

    // 显示提示信息
    public void showToast(String message) {
        // Uses LENGTH_LONG and needs the fragment attached, since getActivity() supplies the
        // context.
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

}
