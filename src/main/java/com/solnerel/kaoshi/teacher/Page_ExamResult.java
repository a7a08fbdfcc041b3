/*
 * Shows the result screen after a mock exam: the score and elapsed time arrive as Intent extras,
 * the subject title is resolved from static config or the database, and the score is placed in one
 * of three bands that pick the background image and the remark. The band limits depend on the
 * subject's full score of 40 or 30. When static pay or screen config has been reset, it is first
 * refilled from the "myflag" preferences. The answer button, the answer choice in the back-key
 * popup and the "看答案" button in the pay popup finish this screen only when the pay rules allow it;
 * otherwise a pay popup leads to PayActivityV2. The back button and the popup's exit choice close
 * the whole app through MainApplication.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.pay.PayActivityV2;
import com.solnerel.pay.PayConfig;
import analytics.StatsTracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Page_ExamResult extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.page_examresult);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// When PayConfig.priceInfo still equals its default, the static state is taken as reset:
		// the subject id and price text are reloaded from "myflag", and the screen metrics are
		// measured again.
		if (PayConfig.priceInfo.equals(PayConfig.defaultPriceInfo)) {
			SharedPreferences myflag = getSharedPreferences("myflag",
					Context.MODE_PRIVATE);
			AppConfig.kemuId = myflag.getInt("OursKemuID", AppConfig.kemuId);
			PayConfig.priceInfo = myflag.getString("priceinfo",
					PayConfig.priceInfo);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int h = dm.heightPixels;
			int w = dm.widthPixels;
			// Short and long sides are stored by size, not by orientation, so a 1080x1920 display
			// gives screenWidth 1080 and longSide 1920 either way.
			AppConfig.screenWidth = Math.min(h, w);
			AppConfig.longSide = Math.max(h, w);
			AppConfig.density = dm.density;
		}

		// getExtras() is dereferenced directly, so this screen must be started with extras. A
		// missing "score" reads as 1.
		Bundle bundle = this.getIntent().getExtras();
		float score = bundle.getFloat("score", 1f);
		bundle.getInt("mode", 0);
		String times = bundle.getString("times");
		int kemuId = bundle.getInt("KEMU_ID", 1);

		TextView scoreView = (TextView) findViewById(R.id.score);
		TextView timesView = (TextView) findViewById(R.id.times);
		TextView remarkView = (TextView) findViewById(R.id.words);
		TextView titleView = (TextView) findViewById(R.id.classic);

		Typeface fontFace = Typeface.createFromAsset(getAssets(),
				"light.otf"); // 这里的name就是字体名称，一般放在assets文件夹下

		scoreView.setText(formatScore(score));
		timesView.setText(times);

		scoreView.setTypeface(fontFace); // 设置字体
		timesView.setTypeface(fontFace);
		remarkView.setTypeface(fontFace);

		String title = "考试结果";
		// The title is matched against AppConfig.kemuId, the static subject, for the six known
		// ids. Only an unknown id falls through to the database.
		if (AppConfig.kemuId == AppConfig.kemuIds[0]) {
			title = AppConfig.kemuTitles[0];
		} else if (AppConfig.kemuId == AppConfig.kemuIds[1]) {
			title = AppConfig.kemuTitles[1];
		} else if (AppConfig.kemuId == AppConfig.kemuIds[2]) {
			title = AppConfig.kemuTitles[2];
		} else if (AppConfig.kemuId == AppConfig.kemuIds[3]) {
			title = AppConfig.kemuTitles[3];
		} else if (AppConfig.kemuId == AppConfig.kemuIds[4]) {
			title = AppConfig.kemuTitles[4];
		} else if (AppConfig.kemuId == AppConfig.kemuIds[5]) {
			title = AppConfig.kemuTitles[5];
		} else {
			SQLiteDatabase database = AppConfig.openDatabase(this);
			if (database != null) {
				try {

					// This lookup uses the KEMU_ID extra (default 1), not AppConfig.kemuId. If the
					// query fails or returns no row, the exception is swallowed and the title
					// stays "考试结果".
					Cursor cursor = database.rawQuery(
							"select * from class where classid="
									+ kemuId, null);
					if (cursor.moveToFirst()) {
						title = cursor.getString(cursor.getColumnIndex("title"));
					}

					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} catch (Exception e) {

				}

				if (database != null) {
					database.close();
				}
			}
		}
		titleView.setText(title);

		// A full score of 40 is the default. It drops to 30 only when kemuId is at least 7 and
		// also equals kemuIds[1].
		int max = 40;
		if (AppConfig.kemuId >= 7) {
			if (AppConfig.kemuId == AppConfig.kemuIds[1]) {
				max = 30;
			}
		}

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.exam_result_image);

		// Limits use integer arithmetic. With max 40: below 24 fails, 24 up to below 36 passes, 36
		// and above is excellent. With max 30 the limits are 18 and 27.
		if (score < (max * 60 / 100)) {
			rl.setBackgroundResource(R.drawable.bg_cheshen1);
			remarkView.setText("不及格，继续努力！");
		} else if (score >= (max * 60 / 100) && score < (max * 90 / 100)) {
			rl.setBackgroundResource(R.drawable.bg_cheshen2);
			remarkView.setText("恭喜过关，继续努力吧！");
		} else {
			rl.setBackgroundResource(R.drawable.bg_cheshen3);
			remarkView.setText("太厉害了，我们看好你喔！");
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.Button_back);
		// Asks for confirmation before quitting. Confirming exits the whole app, not just this
		// screen.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						Page_ExamResult.this);
				builder.setTitle("提示");
				builder.setMessage("是否退出？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int i) {
								MainApplication.getInstance().exit();
								overridePendingTransition(
										android.R.anim.slide_in_left,
										android.R.anim.slide_out_right);
							}
						});
				builder.setNegativeButton("取消", null);
				builder.show();

			}
		});

		Button btnOk = (Button) findViewById(R.id.Button_daan);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myflag = getSharedPreferences("myflag",
						Context.MODE_PRIVATE);
				boolean payapp = myflag.getBoolean("payapp", false);

				// Answers open freely when payMode's last decimal digit is 0 (for example 10 or
				// 20) or when the "payapp" flag is set. Otherwise the VIP pay popup is shown
				// instead of finishing.
				if (AppConfig.payMode % 10 == 0 || payapp) {
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					finish();
				} else {
					showPayPopup(
							Page_ExamResult.this,
							findViewById(R.id.contentall),
							"需要开启VIP权限后才能查看模拟考试答案解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"
									+ PayConfig.vipHint + "</font>");
				}
			}
		});
	}

	/**
	 * Drops the decimals of a whole score: 38.0 formats as "38.00" and returns "38". Any other
	 * value returns the float's own string, so 37.5 gives "37.5".
	 */
	public String formatScore(float s) {
		// Locale.US keeps '.' as the decimal separator, so the split below always yields a second
		// part.
		DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
		String score = decimalFormat.format(s);
		String[] strs = score.split("\\.");

		if (strs[1].equals("00")) {
			return strs[0];
		} else {
			return s + "";
		}
	}

	public void showToast(String msg) {
		Toast.makeText(Page_ExamResult.this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, not an auto-repeat, opens the exit popup instead of closing the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitPopup(Page_ExamResult.this, findViewById(R.id.SCROLL));
		}// if
		return false;
	}

	/**
	 * Shows a full-screen, focusable popup with HTML text. Its two buttons either finish this
	 * screen (only if "payapp" is now set) or open the pay activity.
	 */
	public void showPayPopup(final Context context, View parent, String text) {
		final LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.popup_pay, null,
				false);
		final PopupWindow popup;

		popup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		// Any touch on the popup's root view dismisses it. The event is not consumed, so child
		// buttons still get their clicks.
		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});

		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);

		Button btnShiti = (Button) view.findViewById(R.id.btnOk);
		btnShiti.setText("看答案");
		btnShiti.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences myflag = getSharedPreferences("myflag",
						Context.MODE_PRIVATE);
				boolean payapp = myflag.getBoolean("payapp", false);
				// Only the "payapp" flag is checked here, not payMode, so this path opens only
				// after payment is recorded.
				if (payapp) {
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					finish();
					
					popup.dismiss();
				} else {
					showToast("需要开启VIP权限后才能查看模拟考试答案解析！");
				}
			}
		});

		Button btnTiku = (Button) view.findViewById(R.id.btnBack);
		btnTiku.setText("开启权限");
		// Starts the pay screen and closes the popup. This screen stays underneath.
		btnTiku.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Page_ExamResult.this, PayActivityV2.class);
				startActivity(intent);
				popup.dismiss();
			}
		});

		ImageView imageCancel = (ImageView) view.findViewById(R.id.ivCancel);
		imageCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		TextView txtContent = (TextView) view.findViewById(R.id.content);
		// The message carries <br> and <font> tags, so it is rendered as HTML.
		CharSequence sequence = Html.fromHtml(text);
		txtContent.setText(sequence);
	}

	/**
	 * Back-key popup: "退出" quits the app, and "查看结果" applies the same pay gate as the answer
	 * button.
	 */
	public void showExitPopup(final Context context, View parent) {
		final LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.popup_exit, null,
				false);
		final PopupWindow popup;

		popup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				popup.dismiss();
				return false;
			}
		});

		popup.setAnimationStyle(R.style.PopupAnimation_alpha);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);

		Button btnShiti = (Button) view.findViewById(R.id.btnOk);
		btnShiti.setText("退出");
		btnShiti.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				MainApplication.getInstance().exit();

				popup.dismiss();
			}
		});

		Button btnTiku = (Button) view.findViewById(R.id.btnBack);
		btnTiku.setText("查看结果");
		btnTiku.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The popup is dismissed first, so a pay popup opened next does not stack on top
				// of it.
				popup.dismiss();

				SharedPreferences myflag = getSharedPreferences("myflag",
						Context.MODE_PRIVATE);
				boolean payapp = myflag.getBoolean("payapp", false);
				if (AppConfig.payMode % 10 == 0 || payapp) {
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
					finish();
				} else {
					showPayPopup(
							Page_ExamResult.this,
							findViewById(R.id.contentall),
							"需要开启VIP权限后才能查看模拟考试答案解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"
									+ PayConfig.vipHint + "</font>");
				}
			}
		});

		TextView txtContent = (TextView) view.findViewById(R.id.content);
		txtContent.setText("您还需要看看考试结果吗？");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page and activity tracking are paired: onPause ends what onResume starts, under the same
		// page name.
		StatsTracker.onPageEnd("Page_ExamResult");
		StatsTracker.onActivityPause(Page_ExamResult.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatsTracker.onPageStart("Page_ExamResult");
		StatsTracker.onActivityResume(Page_ExamResult.this);
	}
}
