/*
 * Builds and drives the settings menu shown inside MainActivity. It shows login and VIP state,
 * toggles night mode, picks the current exam subject, and offers share, about, data-wipe and exit
 * actions. Most state lives in static AppConfig fields and in the "myflag" and "mylogin"
 * SharedPreferences: the click handlers change that state, and onResume reads it back to redraw
 * the labels, crown, switch icon and subject highlight. onCreateView must run before onResume or
 * any handler, since they all find views through rootView, and onAttach must run before a subject
 * click, which uses the stored MainActivity. Choosing a subject saves it, closes the menus and
 * swaps in a fresh TabbedHomeFragment, while wiping data empties the data folder on a worker
 * thread, zeroes progress counters and relaunches the app.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.bbs.Page_Login;
import com.solnerel.pay.Page_GetVIP;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.share.Page_Share;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingFragment extends Fragment {

	/**
	 * Root of the inflated page_setting layout. Every handler and resetSubjectColors look views up
	 * through it, so it is null until onCreateView has run.
	 */
	View rootView;
	/**
	 * Kept as a field because onResume switches its visibility each time the page is shown,
	 * depending on VIP state.
	 */
	LinearLayout getVipLayout;
	private TextView usernameText;
	private Button loginButton;

	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cast at attach time, so a host that is not a MainActivity fails here with a
		// ClassCastException instead of on the first subject click.
		mainActivity = (MainActivity) activity;
	}

	// 页面显示时刷新登录、VIP、夜间模式和科目选中状态
	@Override
	public void onResume() {
		super.onResume();

		// 显示登录状态
		if (AppConfig.isLogin && AppConfig.userToken != null) {
			usernameText.setText(AppConfig.userName);
			loginButton.setText("注销");
		} else {
			usernameText.setText("尚未登录");
			loginButton.setText("马上登录");
		}

		// 设置VIP状态皇冠
		SharedPreferences pref = getActivity().getSharedPreferences(
				"myflag", Activity.MODE_PRIVATE);

		// payapp reads as false when the key was never written.
		boolean payflag = pref.getBoolean("payapp", false);
		// VIP comes from either a payMode whose last decimal digit is 0 or the stored payapp flag.
		// For example, payMode 20 gives 20 % 10 == 0, so the crown turns gold and both VIP rows
		// are hidden. payMode 21 with payapp true also gives the gold crown but hides only the
		// get-VIP row.
		if (AppConfig.payMode % 10 == 0 || payflag) { // VIP
			((ImageView) rootView.findViewById(R.id.crown))
					.setImageResource(R.drawable.golden_crown);

			getVipLayout.setVisibility(View.GONE);

			// Only the payMode route hides btn_vip, so a user with just the purchase flag can
			// still tap it to see the expiry toast.
			if (AppConfig.payMode % 10 == 0) {

				((LinearLayout) rootView.findViewById(R.id.btn_vip))
						.setVisibility(View.GONE);

			}
		} else {

			((ImageView) rootView.findViewById(R.id.crown))
					.setImageResource(R.drawable.gray_crown);
			getVipLayout.setVisibility(View.VISIBLE);
		}

		// Redrawn on every resume because nightMode is a static flag that can change while this
		// page is off screen.
		if (AppConfig.nightMode) {
			((ImageView) rootView.findViewById(R.id.auto_open))
					.setImageResource(R.drawable.btn_lightmode_on);

		} else {
			((ImageView) rootView.findViewById(R.id.auto_open))
					.setImageResource(R.drawable.btn_lightmode_off);
		}

		// Every subject is greyed first, then the current one is highlighted. If kemuId
		// matches none of kemuIds[0..7], nothing is highlighted. This chain needs kemuIds to hold
		// at least eight entries.
		resetSubjectColors();

		if (AppConfig.kemuId == AppConfig.kemuIds[0]) {

			((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke1))
					.setImageResource(R.drawable.ico_point_blue);

		} else if (AppConfig.kemuId == AppConfig.kemuIds[1]) {
			((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke2))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[2]) {
			((TextView) rootView.findViewById(R.id.txt_ke3)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke3))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[3]) {
			((TextView) rootView.findViewById(R.id.txt_ke4)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke4))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[4]) {
			((TextView) rootView.findViewById(R.id.txt_ke5)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke5))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[5]) {
			((TextView) rootView.findViewById(R.id.txt_ke6)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke6))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[6]) {
			((TextView) rootView.findViewById(R.id.txt_ke7)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke7))
					.setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.kemuId == AppConfig.kemuIds[7]) {
			((TextView) rootView.findViewById(R.id.txt_ke8)).setTextColor(getActivity()
					.getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke8))
					.setImageResource(R.drawable.ico_point_blue);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the root's layout params are not resolved against the
		// container. The view is kept in rootView for every later lookup.
		rootView = inflater.inflate(R.layout.page_setting, null);

		usernameText = ((TextView) rootView.findViewById(R.id.username));
		loginButton = (Button) rootView.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppConfig.isLogin && AppConfig.userToken != null) {
					// 注销：清除登录信息
					Editor editor = getActivity().getSharedPreferences(
							"mylogin", Activity.MODE_PRIVATE).edit();

					// clear() removes every key in mylogin, not only the token. commit writes
					// synchronously before the in-memory AppConfig values are reset.
					editor.clear();
					editor.commit();

					// Resets the AppConfig user fields to the anonymous defaults. Setting userId
					// to 0 also makes the avatar tap below open the login page.
					AppConfig.userToken = null;
					AppConfig.userName = "匿名用户";
					AppConfig.userTag = "qian";
					AppConfig.isLogin = false;
					AppConfig.userScore = 0;
					AppConfig.userLevel = 0;
					AppConfig.currentUser = null;
					AppConfig.userId = 0;

					// Labels are set directly here because onResume does not run again while the
					// page stays visible.
					usernameText.setText("尚未登录");
					loginButton.setText("马上登录");

				} else { // 用户尚未登录，直接打开登录页面
					// When the login page closes, this fragment resumes and onResume redraws the
					// name and button from AppConfig.
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
				}
			}

		});

		// 打开各学科
		Typeface type_light = Typeface.createFromAsset(getActivity().getAssets(),
				"light.otf");

		LinearLayout lay_ke1 = (LinearLayout) rootView.findViewById(R.id.lay_ke1);
		LinearLayout lay_ke2 = (LinearLayout) rootView.findViewById(R.id.lay_ke2);

		LinearLayout lay_ke3 = (LinearLayout) rootView.findViewById(R.id.lay_ke3);
		LinearLayout lay_ke4 = (LinearLayout) rootView.findViewById(R.id.lay_ke4);

		LinearLayout lay_ke5 = (LinearLayout) rootView.findViewById(R.id.lay_ke5);
		LinearLayout lay_ke6 = (LinearLayout) rootView.findViewById(R.id.lay_ke6);

		LinearLayout lay_ke7 = (LinearLayout) rootView.findViewById(R.id.lay_ke7);
		LinearLayout lay_ke8 = (LinearLayout) rootView.findViewById(R.id.lay_ke8);

		// One shared listener serves all eight subject rows and tells them apart by view id.
		lay_ke1.setOnClickListener(subjectClickListener);
		lay_ke2.setOnClickListener(subjectClickListener);
		lay_ke3.setOnClickListener(subjectClickListener);
		lay_ke4.setOnClickListener(subjectClickListener);
		lay_ke5.setOnClickListener(subjectClickListener);
		lay_ke6.setOnClickListener(subjectClickListener);
		lay_ke7.setOnClickListener(subjectClickListener);
		lay_ke8.setOnClickListener(subjectClickListener);

		((TextView) rootView.findViewById(R.id.txt_ke1)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt_ke2)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt_ke3)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt_ke4)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt_ke5)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt_ke6)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt_ke7)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt_ke8)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt2)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt3)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt5)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt6)).setTypeface(type_light);

		((TextView) rootView.findViewById(R.id.txt7)).setTypeface(type_light);
		((TextView) rootView.findViewById(R.id.txt8)).setTypeface(type_light);

		LinearLayout btn_clear = (LinearLayout) rootView
				.findViewById(R.id.btn_clear);

		LinearLayout btn_about = (LinearLayout) rootView
				.findViewById(R.id.btn_about);

		LinearLayout btn_share = (LinearLayout) rootView
				.findViewById(R.id.btn_share);

		LinearLayout btn_nightmode = (LinearLayout) rootView
				.findViewById(R.id.btn_nightmode);

		LinearLayout btn_vip = (LinearLayout) rootView.findViewById(R.id.btn_vip);

		getVipLayout = (LinearLayout) rootView.findViewById(R.id.btn_getvip);

		// Opens the VIP purchase page with a custom enter/exit animation. onResume shows this row
		// only while the user is not VIP.
		getVipLayout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_GetVIP.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.popup_enter2, R.anim.popup_exit2);

			}
		});

		btn_vip.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flags are read again on each click rather than reusing what onResume saw.
				SharedPreferences pref = getActivity().getSharedPreferences(
						"myflag", Activity.MODE_PRIVATE);

				boolean payflag = pref.getBoolean("payapp", false);
				// qixiandate is parsed as yyyy-MM-dd. A null value means no expiry was stored,
				// which leads to the plain "already VIP" toast.
				String qixiandate_str = pref.getString("qixiandate", null);

				if (payflag) {
					if (qixiandate_str != null) {

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date qixiandate;
						try {
							// If the stored string does not parse, the exception is swallowed and
							// no toast appears at all.
							qixiandate = sdf.parse(qixiandate_str);
							// Reformatted into the year-month-day pattern with Chinese unit
							// characters; month and day are not zero-padded.
							qixiandate_str = formatDate(qixiandate, "yyyy年M月d日");

							Toast.makeText(
									getActivity(),
									"VIP到期时间：" + qixiandate_str,
									Toast.LENGTH_LONG).show();

						} catch (Exception e) {

						}

					} else {

						Toast.makeText(getActivity(),
								"您已经开通了VIP权限！", Toast.LENGTH_SHORT).show();
					}

				} else { // 尚未注册

					// Users without the payapp flag go to the payment screen instead.
					Intent intent = new Intent();
					intent.setClass(getActivity(), PayActivityV2.class);
					startActivity(intent);

				}

			}
		});

		btn_nightmode.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences pref = getActivity().getSharedPreferences(
						"myflag", Activity.MODE_PRIVATE);

				Editor editor = pref.edit();

				// Flips the static flag and stores it under nightmode in myflag so it survives a
				// restart. The icon is updated here because onResume redraws it only on resume.
				if (AppConfig.nightMode) {
					editor.putBoolean("nightmode", false);
					AppConfig.nightMode = false;

					((ImageView) rootView.findViewById(R.id.auto_open))
							.setImageResource(R.drawable.btn_lightmode_off);

				} else {
					editor.putBoolean("nightmode", true);
					AppConfig.nightMode = true;

					((ImageView) rootView.findViewById(R.id.auto_open))
							.setImageResource(R.drawable.btn_lightmode_on);
				}

				// The in-memory flag has already changed even if this synchronous write fails,
				// since commit's result is not checked.
				editor.commit();

			}

		});

		btn_share.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开分享页面
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Share.class);
				startActivity(intent);

				// 淡出淡入效果
				getActivity().overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}
		});

		btn_clear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the positive button starts the wipe; the negative button passes a null
				// listener, so it just closes the dialog.
				new AlertDialog.Builder(getActivity())
				.setTitle("清除所有数据")
				.setMessage("您将要清除所有数据，恢复到首次安装软件状态，" + "是否确定执行？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

						// The file deletion runs on a new thread, so a large data folder does not
						// block the UI thread during the dialog click.
						new Thread(new Runnable() {
							public void run() {
								clearAllData();

							}
						}).start();

					}
				}).setNegativeButton("取消", null).create().show();
			}
		});

		btn_about.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 打开关于页面
				Intent intent = new Intent();
				intent.setClass(getActivity(), PageAbout.class);
				startActivity(intent);
				// 淡出淡入效果
				getActivity().overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);

			}
		});

		((ImageView) rootView.findViewById(R.id.user))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Tests userId and userName rather than isLogin and the token used by the
						// login button. After logout userName is still non-null but userId is 0,
						// so the tap opens the login page.
						if (AppConfig.userId > 0 && AppConfig.userName != null) {
							// 打开用户中心页面
							Intent intent = new Intent();
							intent.setClass(getActivity(), Page_User.class);
							startActivity(intent);

							// 淡出淡入效果
							getActivity().overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);

						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(), Page_Login.class);
							startActivity(intent);

						}

					}
				});

		return rootView;

	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			return format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "time wrong";

	}

	/**
	 * lay_ke1..lay_ke8 map to kemuIds[0..7] and kemuNames[0..7] by position. Adding a subject
	 * needs a matching case here, a branch in onResume() and entries in resetSubjectColors.
	 */
	View.OnClickListener subjectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 获取ActionBar对象
			final ActionBar ab = ((MainActivity) getActivity())
					.getSupportActionBar();

			// Each case stores the kemuIds entry at the row's index, redraws the highlight and
			// sets the action-bar title from kemuNames at that same index.
			switch (v.getId()) {
			case R.id.lay_ke1:
				// kemuId is set before the colours are reset, so the highlight and the
				// saved value agree.
				AppConfig.kemuId = AppConfig.kemuIds[0];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke1))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke1))
						.setImageResource(R.drawable.ico_point_blue);

				// The title is read from the same index as the id, so kemuNames must stay aligned
				// with kemuIds.
				ab.setTitle(AppConfig.kemuNames[0]);
				break;
			case R.id.lay_ke2:

				AppConfig.kemuId = AppConfig.kemuIds[1];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke2))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke2))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[1]);
				break;
			case R.id.lay_ke3:

				AppConfig.kemuId = AppConfig.kemuIds[2];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke3))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke3))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[2]);
				break;
			case R.id.lay_ke4:

				AppConfig.kemuId = AppConfig.kemuIds[3];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke4))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke4))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[3]);
				break;
			case R.id.lay_ke5:

				AppConfig.kemuId = AppConfig.kemuIds[4];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke5))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke5))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[4]);
				break;
			case R.id.lay_ke6:

				AppConfig.kemuId = AppConfig.kemuIds[5];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke6))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke6))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[5]);
				break;
			case R.id.lay_ke7:

				AppConfig.kemuId = AppConfig.kemuIds[6];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke7))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke7))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[6]);
				break;
			case R.id.lay_ke8:

				AppConfig.kemuId = AppConfig.kemuIds[7];

				resetSubjectColors();

				((TextView) rootView.findViewById(R.id.txt_ke8))
						.setTextColor(getActivity().getResources()
								.getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke8))
						.setImageResource(R.drawable.ico_point_blue);

				ab.setTitle(AppConfig.kemuNames[7]);
				break;
			// An unknown id leaves kemuId unchanged, but the code after the switch still saves it
			// and reloads the home page.
			default:
				break;

			}

			// 将科目编号保存
			SharedPreferences pref = getActivity().getSharedPreferences(
					"myflag", Activity.MODE_PRIVATE);

			Editor editor = pref.edit();
			// OursKemuID is the myflag key under which the chosen subject is stored.
			editor.putInt("OursKemuID", AppConfig.kemuId);
			// classIds is read at the index where kemuIds matches, so it must be at least as long
			// as kemuIds. For example, if kemuId equals kemuIds[2], currentFatherClassId becomes
			// classIds[2]. With no match the previous class id stays, and with duplicate ids the
			// last match wins.
			for (int i = 0; i < AppConfig.kemuIds.length; i++) if (AppConfig.kemuIds[i] == AppConfig.kemuId) AppConfig.currentFatherClassId = AppConfig.classIds[i];
			editor.commit();

			// 切换到科目列表页面
			mainActivity.closeMenus();
			// A new TabbedHomeFragment is built on every click, so the list always reflects the
			// subject just saved.
			TabbedHomeFragment indexFragment = new TabbedHomeFragment();
			mainActivity.showContent(indexFragment);

			// Any subject filter is reset to "all subjects" whenever a new exam subject is chosen.
			AppConfig.subjectId = -1; // 属于什么科目？-1 ：所有科目
			AppConfig.subjectName = "所有学科";

		}

	};

	/**
	 * Paints all eight subject labels grey and all eight markers with the plain dot; callers then
	 * colour the single selected row blue. It reads rootView, so it needs onCreateView to have
	 * run.
	 */
	private void resetSubjectColors() {
		((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));

		((TextView) rootView.findViewById(R.id.txt_ke3)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke4)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));

		((TextView) rootView.findViewById(R.id.txt_ke5)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke6)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));

		((TextView) rootView.findViewById(R.id.txt_ke7)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke8)).setTextColor(getActivity()
				.getResources().getColor(R.color.font_color_sunny_gray));

		((ImageView) rootView.findViewById(R.id.ico_ke1))
				.setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke2))
				.setImageResource(R.drawable.ico_point);

		((ImageView) rootView.findViewById(R.id.ico_ke3))
				.setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke4))
				.setImageResource(R.drawable.ico_point);

		((ImageView) rootView.findViewById(R.id.ico_ke5))
				.setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke6))
				.setImageResource(R.drawable.ico_point);

		((ImageView) rootView.findViewById(R.id.ico_ke7))
				.setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke8))
				.setImageResource(R.drawable.ico_point);
	}

	public void showExitPopupAtLogin() {
		// Uses the login button only as an anchor that supplies a window, since the popup is
		// centred. It needs rootView, so it must come after onCreateView.
		showExitPopup(getActivity(), rootView.findViewById(R.id.btn_login));
	}

	public void showExitPopup(Context context, View parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_exit, null, false);
		// The popup fills the screen and is focusable, so it takes key and touch input while
		// shown.
		final PopupWindow popupWindow = new PopupWindow(popupView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		// A touch that reaches the popup's root view dismisses it. Returning false leaves the
		// event unconsumed.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 点击空白关闭弹框

				popupWindow.dismiss();

				return false;
			}
		});

		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

		// The popup_exit layout is reused: its OK button is relabelled as the exit action and
		// given a red background here.
		Button exitButton = (Button) popupView.findViewById(R.id.btnOk);
		exitButton.setText("退出");
		exitButton.setBackgroundResource(R.drawable.bg_btn_red_s);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish closes the host activity, then System.exit(0) ends the whole process.
				getActivity().finish();
				System.exit(0);

				popupWindow.dismiss();

			}
		});

		Button cancelButton = (Button) popupView.findViewById(R.id.btnBack);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				popupWindow.dismiss();

			}
		});

		TextView textview = (TextView) (popupView.findViewById(R.id.content));
		textview.setText("是否退出应用？");

	}

	/**
	 * 恢复到首次安装软件状态，所有数据清除
	 */
	public void clearAllData() {
		try {
			// Passing false keeps the dataPath directory itself and removes only what is inside
			// it.
			deleteFiles(AppConfig.dataPath, false);

			Message message = new Message();
			message.what = 1;
			// This method runs on the worker thread started from the wipe dialog. The toast is
			// therefore routed through messageHandler, with a 50 ms delay, instead of being shown
			// from this thread.
			messageHandler.sendMessageDelayed(message, 50);

		} catch (IOException ex) {
		}
		// 重置各科目的阅读进度和完成数量
		SharedPreferences pref = getActivity().getSharedPreferences(
				"myflag", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();

		// The preferences are reset even if deleteFiles throws, and they are reset before
		// restartApp is called. The edits are only applied at commit, so looping over the keys
		// while editing them is fine.
		for (String key : pref.getAll().keySet()) {
			// Keys are matched by substring, so any key containing pagenow_ or donenum_ is set to
			// 0. Other myflag keys, such as the saved subject, nightmode and payapp, are kept.
			if (key.contains("pagenow_") || key.contains("donenum_")) {
				editor.putInt(key, 0);
			}

		}
		editor.commit();

		// Runs after the synchronous commit, so the relaunched activity reads the zeroed counters.
		restartApp();
	}

	/**
	 * Created as a field, so it handles messages on the Looper of the thread that built the
	 * fragment. Only what == 1, sent by clearAllData, produces a toast.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(getActivity(),
						"初始化数据成功！正在重启应用...", Toast.LENGTH_SHORT)
						.show();

			}
		}
	};

	/**
	 * 重启应用程序
	 */
	private void restartApp() {
		// 退出程序
		getActivity().finish();

		// 再打开程序
		Intent intent = getActivity().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getPackageName());
		// If an instance of the launch activity is already in the task, CLEAR_TOP removes the
		// activities above it rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 *            文件或目录路径
	 * @param del
	 *            是否删除此文件
	 * @throws IOException
	 */
	public void deleteFiles(String path, boolean del) throws IOException {
		// A null or empty path returns at once without touching the file system.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles returns null on an I/O error, and the loop then treats the directory
				// as having no children. Children always get del true, so everything below the
				// root is removed depth first.
				for (int i = 0; files != null && i < files.length; i++) {
					deleteFiles(files[i].getAbsolutePath(), true);
				}
			}
			// This check runs after the recursion, so a directory is examined only once its
			// children are gone. For example, with dataPath holding a/x.txt and y.txt and del
			// false, x.txt, the now-empty a and y.txt are deleted, and dataPath remains.
			if (del) {
				if (!file.isDirectory()) {
					// The boolean result of delete is ignored, so a failed delete is silent.
					file.delete();
				} else {
					File[] left = file.listFiles();
					// A directory that still has entries, for example because a child could not be
					// deleted, is left in place.
					if (left != null && left.length == 0) {
						file.delete();
					}
				}
			}
		}
	}

}
