/*
 * Shows one exam question and handles answering it. onCreate reads the page index and the
 * show-answer flag from the arguments and takes the shared question list from the application
 * object. onCreateView then fills the layout with the stem, the options, the answer and
 * explanation and the reply list, and wires every click handler. Types 1 and 2 grade as soon as an
 * option is tapped, types 3 and 4 toggle choices and grade on the confirm button, and other types
 * show only a reference-answer button. Each answer is written both to the in-memory Question and
 * to the SQLite table of the hosting Page_Topic. The explanation and replies are gated by the
 * host's answeredCount and pageLimit unless the VIP flag is set.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.bbs.Page_BBSReply;
import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_TruePhone;
import com.solnerel.bbs.ReplyFetchWithImeiTask;
import com.solnerel.bbs.ReplySubmitTask;
import com.solnerel.data.DataHelper;
import com.solnerel.data.NoScrollListView;
import com.solnerel.data.Question;
import com.solnerel.data.ReplyItem;
import com.solnerel.pay.ErrorReportTask;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class TopicFragment extends Fragment {
	// Used only to decode option B, and only for types 1, 3 and 4.
	DataHelper dataHelper = new DataHelper();

	// Position in questions of the question this page shows. It is set from the "pageid" argument
	// and falls back to 1 when the fragment has no arguments.
	int currentIndex;
	// Shared list from MainApplication. When it is null, onCreateView returns the bare layout and
	// wires nothing.
	List<Question> questions = null;
	// Set from "ifAnswer". When true, the explanation and replies are shown before the question is
	// answered, still subject to the page-limit check.
	boolean showAnswer = false;// 是否显示答案

	// The inflated layout. setNightTheme and setFontSize find their views through it, so they can
	// only run after inflation in onCreateView.
	private View rootView;

	// Text color for an unselected option, chosen by setNightTheme. It must be set before the
	// reset loop in onCreateView and before the multi-choice toggles run.
	private int textColor;

	// Indexed by option position, 0 to 4 for A to E. These are the icons for the unchosen state.
	int[] normalIcons = { R.drawable.btn_radio_nomal_a,
			R.drawable.btn_radio_nomal_b, R.drawable.btn_radio_nomal_c,
			R.drawable.btn_radio_nomal_d, R.drawable.btn_radio_nomal_e };

	// Same indexing as normalIcons. These are the icons for a chosen multi-choice option.
	int[] selectedIcons = { R.drawable.btn_radio_select_a,
			R.drawable.btn_radio_select_b, R.drawable.btn_radio_select_c,
			R.drawable.btn_radio_select_d, R.drawable.btn_radio_select_e };

	private String imageBaseUrl = AppConfig.serverUrl.replace("http://", "http://img3.");

	// Loaded from the "payapp" key of the "myflag" preferences each time the view is built. When
	// true, it lifts the pageLimit gate on explanations.
	boolean vipPaid = false;
	// 回复列表
	private List<ReplyItem> replies = new ArrayList<ReplyItem>();

	// adapter
	private BbsReplyAdapter replyAdapter = null;

	// The two values are stored in the arguments Bundle under "pageid" and "ifAnswer". onCreate
	// reads them back under the same keys, so the keys must stay in step.
	static TopicFragment newInstance(int num, boolean showAnswer) {
		TopicFragment f = new TopicFragment();
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("pageid", num);
		args.putBoolean("ifAnswer", showAnswer);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve the page index and answer flag from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read here, before any view exists, so onCreateView can rely on
		// currentIndex and showAnswer.
		super.onCreate(savedInstanceState);
		// Without arguments the index defaults to 1, which is the second question in the list, not
		// the first.
		currentIndex = getArguments() != null ? getArguments().getInt("pageid")
				: 1;
		showAnswer = getArguments() != null ? getArguments().getBoolean(
				"ifAnswer") : false;

		// The adapter wraps the replies list once. Every ReplyFetchWithImeiTask in this class is
		// handed this same adapter to fill.
		replyAdapter = new BbsReplyAdapter(getActivity(), replies);

		// 获得questions
		questions = ((MainApplication) getActivity().getApplication())
				.getQuestions();
	}

	// Builds the whole page from questions.get(currentIndex). Every later lookup uses the same
	// index, so the list must hold an entry at currentIndex.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the container adds the returned view itself.
		rootView = inflater.inflate(R.layout.item_topic3, container,
				false); // 载入xml文件
		// ... 控件初始化，以及设置
		if (questions == null)
			return rootView;

		// 设置html增加自定义tag处理
		HtmlTagHandler tagHandler = new HtmlTagHandler(getActivity());

		// The VIP flag is read before any gate below uses it, including the gates inside the click
		// handlers.
		vipPaid = getActivity().getSharedPreferences(
				"myflag", 0).getBoolean("payapp", false);

		// A save value of 0 applies the configured size without writing it back to preferences.
		setFontSize(AppConfig.fontSize, 0);


		// This must come before the icon-reset loop, because that loop copies textColor, which is
		// set here, onto every option.
		if (AppConfig.nightMode)
			setNightTheme(true);
		else
			setNightTheme(false);

		TextView question = (TextView) rootView.findViewById(R.id.question);
		TextView tv_explan = (TextView) rootView.findViewById(R.id.explan);
		LinearLayout ex = (LinearLayout) rootView.findViewById(R.id.exp);
		TextView tv_type_caption = (TextView) rootView
				.findViewById(R.id.duoxiang);

		Button btnConfirm = (Button) rootView.findViewById(R.id.Confirm);

		ScrollView sv = (ScrollView) rootView.findViewById(R.id.SCROLL);
		// Starts the page at the top instead of keeping a scroll offset.
		sv.scrollTo(0, 0);

		// On these buttons the long-clickable flag does not mean a long press. It marks an option
		// as chosen in multi-choice mode. Clearing it on all five below makes every new view start
		// with nothing chosen.
		RadioButton[] radios = new RadioButton[5];
		radios[0] = (RadioButton) rootView.findViewById(R.id.radioButtonA);
		radios[1] = (RadioButton) rootView.findViewById(R.id.radioButtonB);
		radios[2] = (RadioButton) rootView.findViewById(R.id.radioButtonC);
		radios[3] = (RadioButton) rootView.findViewById(R.id.radioButtonD);
		radios[4] = (RadioButton) rootView.findViewById(R.id.radioButtonE);

		radios[0].setLongClickable(false);
		radios[1].setLongClickable(false);
		radios[2].setLongClickable(false);
		radios[3].setLongClickable(false);
		radios[4].setLongClickable(false);

		sv.scrollTo(0, 0);

		// Type decides the layout and behavior. 1 and 2 grade on tap, 3 and 4 use toggles plus the
		// confirm button, and anything else hides the options.
		int type = questions.get(currentIndex).getType();
		// The answer is stored as the decimal digits of the correct options. For example, 134
		// means A, C and D, and 2 means B.
		final int answer = questions.get(currentIndex).getAnswer();

		Drawable drawable = getResources().getDrawable(
				R.drawable.bg_pic_s);

		// The stem is prefixed with the question's own number from getNumber, not with the list
		// position.
		String text = "第" + questions.get(currentIndex).getNumber() + "题："
				+ questions.get(currentIndex).getContent();
		// Image links are moved from the question-bank host prefix to imageBaseUrl. A second
		// substring replacement is applied to the stem text as well.
		final String questionHtml = text.replace("http://questionbank.example/", imageBaseUrl).replace("2017增","新增");

		WebView webView = (WebView) rootView.findViewById(R.id.webquestion);
		// Html.fromHtml cannot lay out tables, so any stem containing "<tr" or "<TR" goes to the
		// WebView instead. A mixed-case tag such as "<Tr" stays in the TextView path.
		if (questionHtml.contains("<tr") || questionHtml.contains("<TR")) {
			webView.setVisibility(android.view.View.VISIBLE);
			question.setVisibility(android.view.View.GONE);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			// TEXT_AUTOSIZING exists only from KitKat, so older releases fall back to NORMAL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			} else {
				webView.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.NORMAL);
	        }
			// wrapHtml adds a viewport and a rule that scales images down to the screen width.
			webView.loadData(wrapHtml(questionHtml),
					"text/html; charset=utf-8", "utf-8");
		} else {
			webView.setVisibility(android.view.View.GONE);
			// Before fromHtml, each image tag gets a break in front, paragraph tags are removed,
			// and the three spellings of a doubled break collapse to one.
			question.setVisibility(android.view.View.VISIBLE);
			// 替换<img.*src=
			// 替换换行<br />
			String textViewHtml = questionHtml.replace("<img", "<br><img").replace("<p>", "").replace("</p>", "")
					.replace("<br /><br />", "<br>").replace("<br /><br>", "<br>").replace("<br><br />", "<br>");
			// Without LinkMovementMethod, links in the TextView would render but not respond to
			// taps.
			question.setMovementMethod(LinkMovementMethod.getInstance()); // 点击超链接
			// tagHandler handles tags that Html.fromHtml does not support. HtmlImageGetter is
			// given the target view and the bg_pic_s drawable.
			question.setText(Html.fromHtml(textViewHtml, new HtmlImageGetter(question,
					drawable, 1), tagHandler));
		}

		// Only option B goes through decodeText, and only for types 1, 3 and 4. For other types
		// text2 stays empty.
		String text1 = questions.get(currentIndex).getOptionA();
		String text2 = "";
		if (type == 1 || type == 3 || type == 4) {
			text2 = dataHelper.decodeText(questions.get(currentIndex)
					.getOptionB());
		}
		// 替换换行
		String text3 = questions.get(currentIndex).getOptionC();
		String text4 = questions.get(currentIndex).getOptionD();
		String text5 = questions.get(currentIndex).getOptionE();
		// Each opening or closing p tag, with or without attributes, becomes a break, so
		// "<p>x</p>" turns into "<br>x<br>". This runs for every type, so all five option strings
		// must be non-null.
		text1 = text1.replaceAll("</?p[^>]*>", "<br>");
		text2 = text2.replaceAll("</?p[^>]*>", "<br>");
		text3 = text3.replaceAll("</?p[^>]*>", "<br>");
		text4 = text4.replaceAll("</?p[^>]*>", "<br>");
		text5 = text5.replaceAll("</?p[^>]*>", "<br>");

		// Option images get the same host rewrite as the stem.
		text1 = text1.replace("http://questionbank.example/", imageBaseUrl);
		text2 = text2.replace("http://questionbank.example/", imageBaseUrl);
		text3 = text3.replace("http://questionbank.example/", imageBaseUrl);
		text4 = text4.replace("http://questionbank.example/", imageBaseUrl);
		text5 = text5.replace("http://questionbank.example/", imageBaseUrl);

		// When showTableId is on, the caption shows the source table name and question id instead
		// of the type name.
		if (AppConfig.showTableId) {
			tv_type_caption.setText("表:"
					+ questions.get(currentIndex).tableName
					+ ", ID:" + questions.get(currentIndex).getQuestionId());
		} else {
			tv_type_caption.setText(questions.get(currentIndex).getTypeName());
		}

		// Rows A to E. Hiding a row hides its option, label and background band together.
		LinearLayout linea = (LinearLayout) rootView.findViewById(R.id.selectA);
		LinearLayout lineb = (LinearLayout) rootView.findViewById(R.id.selectB);
		LinearLayout linec = (LinearLayout) rootView.findViewById(R.id.selectC);
		LinearLayout lined = (LinearLayout) rootView.findViewById(R.id.selectD);
		LinearLayout linee = (LinearLayout) rootView.findViewById(R.id.selectE);

		// A to C are always shown. D appears only when its text is not blank after trimming, and E
		// is hidden. There is no confirm button, because a tap grades right away.
		if (type == 1) {
			radios[0].setText(Html.fromHtml(text1, new HtmlImageGetter(
					radios[0], drawable, 3), null));
			radios[1].setText(Html.fromHtml(text2, new HtmlImageGetter(
					radios[1], drawable, 3), null));
			radios[2].setText(Html.fromHtml(text3, new HtmlImageGetter(
					radios[2], drawable, 3), null));
			linea.setVisibility(android.view.View.VISIBLE);
			lineb.setVisibility(android.view.View.VISIBLE);
			linec.setVisibility(android.view.View.VISIBLE);

			if (!text4.trim().isEmpty()) {
				lined.setVisibility(android.view.View.VISIBLE);
				radios[3].setText(Html.fromHtml(text4, new HtmlImageGetter(
						radios[3], drawable, 3), null));
			} else
				radios[3].setVisibility(android.view.View.GONE);

			linee.setVisibility(android.view.View.GONE);

			btnConfirm.setVisibility(android.view.View.GONE);

		} else if (type == 2) {
			// Two fixed labels replace any option text. Tapping the first records 1 and tapping
			// the second records 2, so the stored answer must be 1 or 2.
			radios[0].setText("正确");
			radios[1].setText("错误");

			linea.setVisibility(android.view.View.VISIBLE);
			lineb.setVisibility(android.view.View.VISIBLE);
			linec.setVisibility(android.view.View.GONE);
			lined.setVisibility(android.view.View.GONE);
			linee.setVisibility(android.view.View.GONE);

			btnConfirm.setVisibility(android.view.View.GONE);

		} else if (type == 3) {
			// Type 3 shows A to D and the submit button. E appears only when its text is
			// non-blank.
			radios[0].setText(Html.fromHtml(text1, new HtmlImageGetter(
					radios[0], drawable, 3), null));
			radios[1].setText(Html.fromHtml(text2, new HtmlImageGetter(
					radios[1], drawable, 3), null));
			radios[2].setText(Html.fromHtml(text3, new HtmlImageGetter(
					radios[2], drawable, 3), null));
			radios[3].setText(Html.fromHtml(text4, new HtmlImageGetter(
					radios[3], drawable, 3), null));

			linea.setVisibility(android.view.View.VISIBLE);
			lineb.setVisibility(android.view.View.VISIBLE);
			linec.setVisibility(android.view.View.VISIBLE);
			lined.setVisibility(android.view.View.VISIBLE);

			btnConfirm.setVisibility(android.view.View.VISIBLE);
			btnConfirm.setText("提交");

			if (!text5.trim().isEmpty()) {
				linee.setVisibility(android.view.View.VISIBLE);
				radios[4].setText(Html.fromHtml(text5, new HtmlImageGetter(
						radios[4], drawable, 3), null));
			} else {
				radios[4].setVisibility(android.view.View.GONE);
			}

		} else if (type == 4) {
			// Type 4 is laid out exactly like type 3 and is graded the same way.
			radios[0].setText(Html.fromHtml(text1, new HtmlImageGetter(
					radios[0], drawable, 3), null));
			radios[1].setText(Html.fromHtml(text2, new HtmlImageGetter(
					radios[1], drawable, 3), null));
			radios[2].setText(Html.fromHtml(text3, new HtmlImageGetter(
					radios[2], drawable, 3), null));
			radios[3].setText(Html.fromHtml(text4, new HtmlImageGetter(
					radios[3], drawable, 3), null));

			linea.setVisibility(android.view.View.VISIBLE);
			lineb.setVisibility(android.view.View.VISIBLE);
			linec.setVisibility(android.view.View.VISIBLE);
			lined.setVisibility(android.view.View.VISIBLE);

			btnConfirm.setVisibility(android.view.View.VISIBLE);
			btnConfirm.setText("提交");

			if (!text5.trim().isEmpty()) {
				linee.setVisibility(android.view.View.VISIBLE);
				radios[4].setText(Html.fromHtml(text5, new HtmlImageGetter(
						radios[4], drawable, 3), null));
			} else {
				radios[4].setVisibility(android.view.View.GONE);
			}

		} else {
			// Every option row is hidden, and the button's handler follows its type-5 branch for
			// this page.
			linea.setVisibility(android.view.View.GONE);
			lineb.setVisibility(android.view.View.GONE);
			linec.setVisibility(android.view.View.GONE);
			lined.setVisibility(android.view.View.GONE);
			btnConfirm.setVisibility(android.view.View.VISIBLE);

			linee.setVisibility(android.view.View.GONE);
			btnConfirm.setText("查看参考答案");
		}

		// All five options are reset to the plain icon and theme color before any saved state is
		// painted on top.
		for (int i = 0; i < 5; i++) {
			radios[i].setButtonDrawable(normalIcons[i]);
			radios[i].setTextColor(textColor);

		}

		// 设置前一次所选项目
		if (type == 3 || type == 4) {
			// A saved multi-choice answer is split into five decimal digits. For example, 134
			// gives {0,0,1,3,4}. Zero digits are skipped, and each other digit d marks option d-1,
			// so every nonzero digit must be between 1 and 5.
			if (questions.get(currentIndex).answered) {
				int answer2[] = new int[5];

				answer2[0] = questions.get(currentIndex).userAnswer / 10000;
				answer2[1] = (questions.get(currentIndex).userAnswer % 10000)
						/ 1000;
				answer2[2] = (questions.get(currentIndex).userAnswer % 1000)
						/ 100;
				answer2[3] = (questions.get(currentIndex).userAnswer % 100) / 10;
				answer2[4] = (questions.get(currentIndex).userAnswer % 10);

				for (int nn = 0; nn < 5; nn++) {
					if (answer2[nn] > 0) {
						radios[answer2[nn] - 1]
								.setButtonDrawable(selectedIcons[answer2[nn] - 1]);
						radios[answer2[nn] - 1].setTextColor(getResources()
								.getColor(R.color.font_color_blue));
					}
				}

				// The correct options are then repainted with btn_radio_y. Where an option was
				// both chosen and correct, this icon replaces the chosen icon, but the blue text
				// color stays.
				answer2[0] = answer / 10000;
				answer2[1] = (answer % 10000) / 1000;
				answer2[2] = (answer % 1000) / 100;
				answer2[3] = (answer % 100) / 10;
				answer2[4] = (answer % 10);

				for (int nn = 0; nn < 5; nn++) {
					if (answer2[nn] > 0) {
						radios[answer2[nn] - 1]
								.setButtonDrawable(R.drawable.btn_radio_y);
					}
				}

			}
		} // 单选和判断
		else {
			// For types 1 and 2, only the option whose position plus one equals userAnswer is
			// painted. It turns green when it equals the answer and red otherwise. A userAnswer
			// outside 1 to 5 marks nothing.
			for (int n = 0; n < 5; n++) {
				if (questions.get(currentIndex).userAnswer == (n + 1)) {
					if (questions.get(currentIndex).userAnswer == questions
							.get(currentIndex).getAnswer()) {
						radios[n].setButtonDrawable(R.drawable.btn_radio_y);
						radios[n].setTextColor(getResources().getColor(
								R.color.font_color_green));
					} else {
						radios[n].setButtonDrawable(R.drawable.btn_radio_n);
						radios[n].setTextColor(getResources().getColor(
								R.color.font_color_red));
					}
				}
			}
		}

		// Each digit is mapped to a letter, so 134 shows as "ACD". An answer of 0 shows the
		// "见以下分析" text in place of letters.
		String answerLetters = ("" + answer).replace("1", "A").replace("2", "B")
				.replace("3", "C").replace("4", "D").replace("5", "E").replace("0", "见以下分析");
		// 解释
		String explan = questions.get(currentIndex).getExplanation();
		// 答案解析
		String content = "<font color=#009946>答案：</font><strong><font color=#ff8400>"
				+ answerLetters
				+ "</font></strong><br><font color=#009946>解析：</font>"
				+ ((explan == null || explan.equals("")) ? "本题正确选项为答案"
						+ answerLetters + "。" : explan);
		// Images in the explanation get the same host rewrite as the stem and options.
		content = content.replace("http://questionbank.example/", imageBaseUrl);

		WebView webView2 = (WebView) rootView
				.findViewById(R.id.webexplan);
		// The explanation uses the same table test as the stem to choose between the WebView and
		// the TextView.
		if (content.contains("<tr") || content.contains("<TR")) {
			webView2.setVisibility(android.view.View.VISIBLE);
			tv_explan.setVisibility(android.view.View.GONE);
			webView2.getSettings().setDefaultTextEncodingName("utf-8");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			 webView2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			 } else {
			  webView2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			 	}
			webView2.loadData(wrapHtml(content), "text/html; charset=utf-8", "utf-8");
		} else {
			webView2.setVisibility(android.view.View.GONE);
			tv_explan.setVisibility(android.view.View.VISIBLE);
			tv_explan.setMovementMethod(LinkMovementMethod.getInstance()); // 点击超链接
			tv_explan.setText(Html.fromHtml(content, new HtmlImageGetter(
					tv_explan, drawable, 1), tagHandler));
		}

		// The reply list is bound to the shared adapter before any fetch starts, so results
		// fetched later go into this view.
		NoScrollListView lv = (NoScrollListView) rootView
				.findViewById(R.id.itemlist);
		lv.setAdapter(replyAdapter);
		// 如果已经答题与显示解析，则获取解析评论数据
		if ((questions.get(currentIndex).answered || showAnswer)
				&& (((Page_Topic) getActivity()).answeredCount <= ((Page_Topic) getActivity()).pageLimit || vipPaid)) {
			// This check uses "<=". With a pageLimit of 20, an answeredCount of 20 still shows the
			// explanation here. It applies only when the question is answered or showAnswer is
			// set.
			ex.setVisibility(android.view.View.VISIBLE);
			// Asks the server for the first page of up to four replies for this question id,
			// sending userid and appid along.
			new ReplyFetchWithImeiTask(replyAdapter, getActivity()).execute(AppConfig.serverUrl
					+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid=" + AppConfig.userId + "&quesid="
					+ questions.get(currentIndex).getQuestionId());
		} else {
			ex.setVisibility(android.view.View.GONE);
		}

		LinearLayout questionLayout = (LinearLayout) rootView.findViewById(R.id.ques);
		// getOldAnswer of -1 gives a neutral background. Any other value tints the question red
		// when it differs from the answer and green when it matches, with night variants for each.
		int oldAnswer = questions.get(currentIndex).getOldAnswer();
		if (oldAnswer == -1) {
			if (AppConfig.nightMode)
				questionLayout.setBackgroundResource(R.drawable.bg_table_night);
			else
				questionLayout.setBackgroundResource(R.drawable.bg_table_w_y);
		} else if (questions.get(currentIndex).getAnswer() != questions
				.get(currentIndex).getOldAnswer()) {
			if (AppConfig.nightMode)
				questionLayout.setBackgroundResource(R.drawable.bg_table_r_night);
			else
			questionLayout.setBackgroundResource(R.drawable.bg_table_r);
		} else if (questions.get(currentIndex).getAnswer() == questions
				.get(currentIndex).getOldAnswer()) {
			if (AppConfig.nightMode)
				questionLayout.setBackgroundResource(R.drawable.bg_table_g_night);
			else
			questionLayout.setBackgroundResource(R.drawable.bg_table_g);
		}

		// The error-report popup is centered over the activity's topbanner view, not over this
		// fragment's layout.
		Button btnjiucuo = (Button) rootView.findViewById(R.id.btnjiucuo);
		btnjiucuo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showErrorReportDialog(getActivity(), getActivity()
						.findViewById(R.id.topbanner));
			}
		});

		Button btnSubmit = (Button) rootView.findViewById(R.id.submitBtn);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// No user, not logged in, or the "匿名用户" name all send the user to Page_Login
				// instead of opening the note popup.
				if (AppConfig.currentUser == null
						|| !AppConfig.isLogin
						|| AppConfig.userName.equals("匿名用户")) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
					return;
				}

				// A logged-in user with authStatus 0 and authType 1 is sent to Page_TruePhone
				// before a note can be posted.
				if (AppConfig.authStatus==0&&AppConfig.authType==1) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_TruePhone.class);
					startActivity(intent);
					return;
				}

				showNoteDialog(getActivity(), getActivity()
						.findViewById(R.id.topbanner));
			}
		});

		Button morebbs = (Button) rootView.findViewById(R.id.morebbs);
		morebbs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Bundle keeps one value per key, so the later putString replaces the int under
				// "title". Page_BBSReply receives the string.
				bundle.putInt("quesid", questions.get(currentIndex).getQuestionId());
				bundle.putInt("title", 0);
				bundle.putString("title", "考友分析");

				intent.putExtras(bundle);
				intent.setClass(getActivity(), Page_BBSReply.class);
				startActivity(intent);
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 5 never records an answer. With the VIP flag it opens the explanation and
				// fetches replies, and otherwise it shows a toast. Both paths return.
				if (type == 5) {
					if (vipPaid) {
						ex.setVisibility(android.view.View.VISIBLE);
						new ReplyFetchWithImeiTask(replyAdapter, getActivity())
								.execute(AppConfig.serverUrl
										+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
										+ AppConfig.userId + "&quesid=" + questions.get(currentIndex).getQuestionId());
					} else
						toast("需要开启VIP权限后才能查看答案解析！");

					return;
				} else if (questions.get(currentIndex).answered)
					return;

				// The chosen options are collected in fixed A-to-E order from their long-clickable
				// flags. Choosing A, C and D gives "134", which parses to 134. An empty string
				// means nothing was chosen.
				String selection = "";
				if (radios[0].isLongClickable())
					selection += "1";
				if (radios[1].isLongClickable())
					selection += "2";
				if (radios[2].isLongClickable())
					selection += "3";
				if (radios[3].isLongClickable())
					selection += "4";
				if (radios[4].isLongClickable())
					selection += "5";

				if ("".equals(selection)) {
					toast("请选择答案后再提交！");
					return;
				} else {
					int selectedAnswer = Integer.valueOf(selection);

					// The question is marked answered before the database write. From then on,
					// every option handler and this button return at their first check.
					questions.get(currentIndex).answered = true;
					questions.get(currentIndex).userAnswer = selectedAnswer;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							selectedAnswer,
							questions.get(currentIndex)
									.getId());

					// The correct options are flagged with the same digit split used when
					// restoring a saved answer.
					int answer2[] = new int[5];

					answer2[0] = answer / 10000;
					answer2[1] = (answer % 10000) / 1000;
					answer2[2] = (answer % 1000) / 100;
					answer2[3] = (answer % 100) / 10;
					answer2[4] = (answer % 10);

					for (int nn = 0; nn < 5; nn++) {
						if (answer2[nn] > 0) {
							radios[answer2[nn] - 1]
									.setButtonDrawable(R.drawable.btn_radio_y);
						}
					}

					// The result counts as correct only on an exact integer match. The stored
					// answer must use the same ascending, repeat-free digit order that selection is
					// built in.
					if (answer == selectedAnswer) {
						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						// 答错先查看解析
						if (ex.getVisibility() == android.view.View.GONE) {
							// This check uses ">=". Once answeredCount reaches pageLimit without
							// the VIP flag, the user gets a toast instead of the explanation.
							if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
									&& !vipPaid) {
								toast("需要开启VIP权限后才能查看答案解析！");
							} else {
								ex.setVisibility(android.view.View.VISIBLE);
								new ReplyFetchWithImeiTask(replyAdapter,
										getActivity())
										.execute(AppConfig.serverUrl
												+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
												+ AppConfig.userId + "&quesid="
												+ questions.get(currentIndex).getQuestionId());
							}
						}
					}

				}
			}
		});

		// 单选项点击
		radios[0].setOnClickListener(new View.OnClickListener() {

			// Option A handler. Every option handler ignores taps once the question is answered.
			@Override
			public void onClick(View v) {
				if (questions.get(currentIndex).answered)
					return;

				// In multi-choice mode a tap only toggles the chosen flag, icon and color. Nothing
				// is saved until the confirm button is pressed.
				if (type == 3 || type == 4) {
					RadioButton rb = (RadioButton) v;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[0]);
						rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[0]);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_blue));
					}
				} else {
					// 记录已答题及所选答案
					questions.get(currentIndex).answered = true;
					// For single-answer types, tapping A records 1 both in memory and in the
					// database before grading.
					questions.get(currentIndex).userAnswer = 1;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							1,
							questions.get(currentIndex)
									.getId());

					// A correct tap turns the option green and calls the host's
					// scheduleAnswerCheck. A wrong tap turns it red and opens the explanation,
					// subject to the limit check.
					if (answer == 1) {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_y);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_green));

						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_n);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_red));

						if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
								&& !vipPaid) {
							toast("需要开启VIP权限后才能查看答案解析！");
						} else {
							ex.setVisibility(android.view.View.VISIBLE);
							new ReplyFetchWithImeiTask(replyAdapter,
									getActivity())
									.execute(AppConfig.serverUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(currentIndex).getQuestionId());
						}
					}
				}
			}
		});

		// Option B handler. It follows the option A flow with icon index 1 and recorded value 2.
		radios[1].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (questions.get(currentIndex).answered)
					return;

				if (type == 3 || type == 4) {
					RadioButton rb = (RadioButton) v;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[1]);
						rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[1]);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_blue));
					}
				} else {
					// 记录已答题及所选答案
					questions.get(currentIndex).answered = true;
					questions.get(currentIndex).userAnswer = 2;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							2,
							questions.get(currentIndex)
									.getId());

					if (answer == 2) {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_y);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_green));
						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_n);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_red));

						if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
								&& !vipPaid) {
							toast("需要开启VIP权限后才能查看答案解析！");
						} else {
							ex.setVisibility(android.view.View.VISIBLE);
							new ReplyFetchWithImeiTask(replyAdapter,
									getActivity())
									.execute(AppConfig.serverUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(currentIndex).getQuestionId());
						}
					}
				}
			}
		});

		// Option C handler. It follows the option A flow with icon index 2 and recorded value 3.
		radios[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (questions.get(currentIndex).answered)
					return;

				if (type == 3 || type == 4) {
					RadioButton rb = (RadioButton) v;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[2]);
						rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[2]);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_blue));
					}

				} else {
					// 记录已答题及所选答案
					questions.get(currentIndex).answered = true;
					questions.get(currentIndex).userAnswer = 3;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							3,
							questions.get(currentIndex)
									.getId());

					if (answer == 3) {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_y);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_green));
						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_n);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_red));

						if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
								&& !vipPaid) {
							toast("需要开启VIP权限后才能查看答案解析！");
						} else {
							ex.setVisibility(android.view.View.VISIBLE);
							new ReplyFetchWithImeiTask(replyAdapter,
									getActivity())
									.execute(AppConfig.serverUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(currentIndex).getQuestionId());
						}
					}
				}
			}
		});

		// Option D handler. It follows the option A flow with icon index 3 and recorded value 4.
		radios[3].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (questions.get(currentIndex).answered)
					return;

				if (type == 3 || type == 4) {
					RadioButton rb = (RadioButton) v;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[3]);
						rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[3]);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_blue));
					}

				} else {
					// 记录已答题及所选答案
					questions.get(currentIndex).answered = true;
					questions.get(currentIndex).userAnswer = 4;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							4,
							questions.get(currentIndex)
									.getId());

					if (answer == 4) {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_y);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_green));
						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_n);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_red));

						if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
								&& !vipPaid) {
							toast("需要开启VIP权限后才能查看答案解析！");
						} else {
							ex.setVisibility(android.view.View.VISIBLE);
							new ReplyFetchWithImeiTask(replyAdapter,
									getActivity())
									.execute(AppConfig.serverUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(currentIndex).getQuestionId());
						}
					}
				}
			}
		});

		// Option E handler. It follows the option A flow with icon index 4 and recorded value 5.
		radios[4].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (questions.get(currentIndex).answered)
					return;

				if (type == 3 || type == 4) {
					RadioButton rb = (RadioButton) v;
					if (rb.isLongClickable()) {
						rb.setLongClickable(false);
						rb.setButtonDrawable(normalIcons[4]);
						rb.setTextColor(textColor);
					} else {
						rb.setLongClickable(true);
						rb.setButtonDrawable(selectedIcons[4]);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_blue));
					}

				} else {

					// 记录已答题及所选答案
					questions.get(currentIndex).answered = true;
					questions.get(currentIndex).userAnswer = 5;

					// 更新数据库
					updateAnswer(
							questions.get(currentIndex).tableName,
							5,
							questions.get(currentIndex)
									.getId());

					if (answer == 5) {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_y);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_green));

						((Page_Topic) getActivity())
								.scheduleAnswerCheck();
					} else {
						RadioButton rb = (RadioButton) v;
						rb.setButtonDrawable(R.drawable.btn_radio_n);
						rb.setTextColor(getResources().getColor(
								R.color.font_color_red));

						if (((Page_Topic) getActivity()).answeredCount >= ((Page_Topic) getActivity()).pageLimit
								&& !vipPaid) {
							toast("需要开启VIP权限后才能查看答案解析！");

						} else {
							ex.setVisibility(android.view.View.VISIBLE);
							new ReplyFetchWithImeiTask(replyAdapter,
									getActivity())
									.execute(AppConfig.serverUrl
											+ "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50" + "&userid="
											+ AppConfig.userId + "&quesid="
											+ questions.get(currentIndex).getQuestionId());
						}
					}
				}
			}
		});

		// The returned view already has every listener attached. The listeners capture the local
		// views and answer, so they keep working while this view is alive.
		return rootView;
	}

	// ========================函数========================
	// 日夜间对比度调节
	private void setNightTheme(boolean nightTheme) {
		// 设置夜色
		if (nightTheme) {
			// textColor is set first because the option reset in onCreateView copies it onto each
			// option.
			textColor = getResources().getColor(R.color.font_color_night);
			((TextView) rootView.findViewById(R.id.question)).setTextColor(getResources()
					.getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonA))
					.setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonB))
					.setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonC))
					.setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonD))
					.setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.radioButtonE))
					.setTextColor(getResources().getColor(R.color.font_color_night));
			((TextView) rootView.findViewById(R.id.explan)).setTextColor(getResources()
					.getColor(R.color.font_color_night));

			((TextView) rootView.findViewById(R.id.duoxiang))
					.setBackgroundResource(R.drawable.btn_titlebar_night);
			((LinearLayout) rootView.findViewById(R.id.ques))
					.setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectA))
					.setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectB))
					.setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectC))
					.setBackgroundColor(getResources().getColor(R.color.bg_page_night));
			((LinearLayout) rootView.findViewById(R.id.selectD))
					.setBackgroundColor(getResources().getColor(R.color.bg_night2));
			((LinearLayout) rootView.findViewById(R.id.selectE))
					.setBackgroundColor(getResources().getColor(R.color.bg_page_night));

			((RelativeLayout) rootView.findViewById(R.id.exp2))
					.setBackgroundColor(getResources().getColor(R.color.bg_night));
			// Night mode alternates option-row backgrounds between two night colors and also
			// recolors the divider, analysis banner and reply list.
			rootView.findViewById(R.id.line).setBackgroundColor(
					getResources().getColor(R.color.line_night));

			((LinearLayout) rootView.findViewById(R.id.fenxibanner))
					.setBackgroundColor(getResources().getColor(R.color.bg_night));
			((NoScrollListView) rootView.findViewById(R.id.itemlist))
					.setBackgroundColor(getResources().getColor(R.color.bg_night));
		} else {
			// Day mode mirrors the night branch with day colors and rounded white backgrounds.
			textColor = getResources().getColor(R.color.font_color_sunny);
			((TextView) rootView.findViewById(R.id.question))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonA))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonB))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonC))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonD))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.radioButtonE))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));
			((TextView) rootView.findViewById(R.id.explan))
					.setTextColor(getResources().getColor(R.color.font_color_sunny));

			((TextView) rootView.findViewById(R.id.duoxiang))
					.setBackgroundResource(R.drawable.btn_titlebar);
			((LinearLayout) rootView.findViewById(R.id.ques))
					.setBackgroundResource(R.drawable.bg_table_w_y);
			((LinearLayout) rootView.findViewById(R.id.selectA))
					.setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectB))
					.setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectC))
					.setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
			((LinearLayout) rootView.findViewById(R.id.selectD))
					.setBackgroundColor(getResources().getColor(R.color.color_wihte));
			((LinearLayout) rootView.findViewById(R.id.selectE))
					.setBackgroundColor(getResources().getColor(R.color.bg_sunny2));

			((RelativeLayout) rootView.findViewById(R.id.exp2))
					.setBackgroundResource(R.drawable.bg_corner_all_white);
			// The day divider color must be set here, otherwise a divider colored by the night
			// branch would keep its night color.
			rootView.findViewById(R.id.line).setBackgroundColor(
					getResources().getColor(R.color.line_sun));

			((LinearLayout) rootView.findViewById(R.id.fenxibanner))
					.setBackgroundResource(R.drawable.bg_corner_all_white);
			((NoScrollListView) rootView.findViewById(R.id.itemlist))
					.setBackgroundColor(getResources().getColor(R.color.color_wihte));
		}
	}

	// 设置字体大小
	@SuppressLint("InflateParams")
	private void setFontSize(float newSize, int save) {
		((TextView) rootView.findViewById(R.id.question))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.radioButtonA))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.radioButtonB))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.radioButtonC))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.radioButtonD))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.radioButtonE))
				.setTextSize(newSize);
		((TextView) rootView.findViewById(R.id.explan)).setTextSize(newSize);

		// Only a save value of 1 stores the size. It writes AppConfig.fontSize and the "fontsize"
		// preference. onCreateView passes 0, so building a page never persists the size.
		if (save == 1) {
			AppConfig.fontSize = newSize;

			SharedPreferences.Editor spEdit = getActivity().getSharedPreferences(
					"myflag", 0).edit();
			spEdit.putFloat("fontsize", newSize);
			// commit writes synchronously on the calling thread.
			spEdit.commit();
		}
	}

	// 为了能够显示表格，用完整的html页面包装内容
	private String wrapHtml(String html) {
		// Wraps a fragment in a full page with a device-width viewport, zoom turned off, and
		// images capped at full width with their aspect ratio kept.
		html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>"
				+ html + "</body></html>";
		return html;
	}

	// Progress is stored per task tag. A tag of "t" writes "pagenow_t" and "doneques_t" in the
	// "myflag" preferences.
	public void savePageState(String taskTag, int pagenow, int doneques) {
		SharedPreferences.Editor spEdit = getActivity().getSharedPreferences(
				"myflag", 0).edit();
		spEdit.putInt("pagenow_" + taskTag, pagenow);
		spEdit.putInt("doneques_" + taskTag, doneques);
		spEdit.commit();
	}

	// Returns false with nothing changed when the host has no database. Otherwise the in-memory
	// answer is set before the row update, so memory changes even when no row matches the id.
	public boolean updateAnswer(String tablename, int answer, int id) {
		boolean result = false;

		SQLiteDatabase database = ((Page_Topic) getActivity()).getDatabase();
		if (database == null) {
			return result;
		}

		// Writes the answer to the question at currentIndex, not to the row named by tablename and
		// id.
		questions.get(currentIndex).setMyAnswer(answer);

		ContentValues values = new ContentValues();
		values.put("myanswer", answer);
		// The update succeeds when at least one row whose id equals the given int is changed.
		if (database.update(tablename, values, "id=" + id, null) > 0)
			result = true;

		return result;
	}

	// 提交笔记
	@SuppressLint("InflateParams")
	public void showNoteDialog(Context context, View parentView) {
		// Inflates the note popup with no parent, so it is laid out only by PopupWindow.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_reply, null, false);

		// 新建一个弹出窗
		final PopupWindow popup = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 设置动画效果
		popup.setAnimationStyle(R.style.PopupAnimation_menu);
		// 设置背景
		popup.setBackgroundDrawable(new BitmapDrawable());
		// 显示窗口
		popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);

		// 设置窗口内controller
		final EditText etContent = (EditText) view
				.findViewById(R.id.contentTxt);
		// Only the hint is set here. The popup layout itself is shared with the reply input.
		etContent.setHint("请输入笔记内容");

		Button btnSubmit = (Button) view.findViewById(R.id.btnOk);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getText().toString() does not return null, so the length check alone rejects
				// empty input.
				if ((etContent.getText().toString() == null || etContent
						.getText().toString().length() < 1)) {
					toast("内容不能为空！");
					return;
				}

				String noteText = "" + etContent.getText().toString();
				String url = AppConfig.serverUrl + "api/PostReply";
				String questionId = questions.get(currentIndex).getQuestionId()
						+ "";

				// The task receives the parameters in the order URL, question id, then note text.
				String[] params = { url, questionId, noteText };
				new ReplySubmitTask(getActivity(),
						new ReplySubmitTask.SubmitCallback() {

							@Override
							public void onSubmitted() {
								// After a successful post, replies are fetched again, this time
								// asking for up to five items instead of four.
								String url = AppConfig.serverUrl
										+ "api/GetReplyDataNew?";
								new ReplyFetchWithImeiTask(replyAdapter,
										getActivity())
										.execute(url + "pageid=0&itemnum=5&appid=50" + "&userid="
												+ AppConfig.userId + "&quesid="
												+ questions.get(currentIndex).getQuestionId());

							}
						}).execute(params);

				// The popup closes as soon as the task starts, without waiting for the post to
				// finish.
				popup.dismiss();
			}
		});

		// Tapping the checkbox switches its image and its tag together between "checked" and
		// "unchecked", starting from "checked".
		ImageButton ckNotshow = (ImageButton) view.findViewById(R.id.check);
		ckNotshow.setTag("checked");
		ckNotshow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageButton checkBox = (ImageButton) v;
				if (checkBox.getTag().equals("checked")) {
					checkBox.setImageResource(R.drawable.box_unchecked);
					checkBox.setTag("unchecked");
				} else {
					checkBox.setImageResource(R.drawable.box_checked);
					checkBox.setTag("checked");
				}

			}
		});
	}

	@SuppressLint("InflateParams")
	public void showErrorReportDialog(Context context, View parentView) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The error-report popup is built the same way as the note popup, with an extra contact
		// field.
		View view = inflater.inflate(R.layout.popup_jiucuo, null, false);

		// 新建一个弹出窗
		final PopupWindow popup = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 设置动画效果
		popup.setAnimationStyle(R.style.PopupAnimation_menu);
		// 设置背景
		popup.setBackgroundDrawable(new BitmapDrawable());
		// 显示窗口
		popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);

		// 设置窗口内controller
		final EditText etContent = (EditText) view
				.findViewById(R.id.contentTxt);
		final EditText etContact = (EditText) view.findViewById(R.id.contact);
		etContent.setHint("请说明错误的地方，谢谢！");

		Button btnSubmit = (Button) view.findViewById(R.id.btnOk);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((etContent.getText().toString() == null || etContent
						.getText().toString().length() < 1)) {
					toast("内容不能为空！");
				} else {
					String content = etContent.getText().toString();
					String contact = etContact.getText().toString();
					// An empty contact field gives an empty string, so userAndContact always has
					// both parts.
					if (contact == null)
						contact = "";

					String userName = AppConfig.getUserName(getActivity());
					String url = AppConfig.serverUrl + "api/PostJiucuo";
					String questionId = questions.get(currentIndex).getQuestionId()
							+ "";
					// The user name and contact are joined with a full-width colon and sent as a
					// single parameter.
					String userAndContact = userName + "： " + contact;

					// The task receives the parameters in the order URL, question id, report text,
					// then user and contact.
					String[] param = { url, questionId, content, userAndContact };
					new ErrorReportTask(getActivity())
							.execute(param);

					popup.dismiss();
				}
			}
		});

		TextView tvQuestionNo = (TextView) view.findViewById(R.id.title);
		// The title uses the list position plus one, so index 0 shows as question 1. This can
		// differ from the getNumber value shown in the stem.
		tvQuestionNo.setText("纠错：第" + (currentIndex + 1) + "题");
	}

	// Shows a short toast on the host activity, so it needs the fragment to be attached.
	public void toast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

	}
}
