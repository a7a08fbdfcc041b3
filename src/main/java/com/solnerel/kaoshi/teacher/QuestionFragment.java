/*
 * Renders one exam question from the application-wide question list as a page hosted by
 * Page_Exam3. It shows the question text, up to five options, the answer and explanation, and a
 * reply list. The question text goes into a WebView when it holds table rows and into a styled
 * TextView otherwise. Taps write the choice back into the shared Question object. Single-answer
 * types store the option number at once. Types 3 and 4 mark options through each button's
 * long-clickable flag and pack them into a digit number on submit. In answer mode, taps are
 * ignored, right and wrong marks are drawn, and replies are fetched. Popups post a note or an
 * error report for the current question. Create instances through newInstance so onCreate finds
 * its arguments.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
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
public class QuestionFragment extends Fragment {
    // Used only to decode option B's text, and only for question types 1, 3 and 4.
    DataHelper dataHelper = new DataHelper();
    // The same list object the application holds, so answers set here are visible to every other
    // page that reads it. It is filled in onCreate; if it is still null, onCreateView returns the
    // bare layout without binding anything.
    List<Question> questions = null;
    // When true, the page is read-only. Option taps and the submit button return at once, correct
    // and wrong marks are drawn, the explanation block is shown and replies are fetched.
    boolean showAnswer = false;
    // Zero-based index into questions; every displayed question number is this value plus one.
    int questionIndex;
    // Set by applyTheme from the night or day colour. Unselected options are reset to it, so
    // applyTheme must run before the options are coloured in onCreateView.
    private int textColor;
    private View rootView;
    // Indexed by option position, 0 to 4 for A to E, parallel to selectedIcons; listeners swap
    // between the two arrays at the same index.
    int[] normalIcons = {
            R.drawable.btn_radio_nomal_a, R.drawable.btn_radio_nomal_b,
            R.drawable.btn_radio_nomal_c, R.drawable.btn_radio_nomal_d, R.drawable.btn_radio_nomal_e
    };
    int[] selectedIcons = {
            R.drawable.btn_radio_select_a, R.drawable.btn_radio_select_b,
            R.drawable.btn_radio_select_c, R.drawable.btn_radio_select_d, R.drawable.btn_radio_select_e
    };

    private String imageBaseUrl = AppConfig.serverUrl.replace("http://", "http://img3.");
    // Shared with replyAdapter. The fetch tasks receive the adapter, not this list, and fill it
    // through the adapter.
    private List<ReplyItem> replies = new ArrayList();
    // Created once per fragment instance in onCreate and reattached to the list view each time
    // onCreateView runs.
    private BbsReplyAdapter replyAdapter = null;

    // pageId becomes questionIndex, a zero-based list index, and ifAnswer becomes showAnswer; both
    // are read back in onCreate.
    static QuestionFragment newInstance(int pageId, boolean ifAnswer) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("pageid", pageId);
        args.putBoolean("ifAnswer", ifAnswer);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment falls back to index 1, the second question, and to
        // non-answer mode.
        questionIndex = getArguments() != null ? getArguments().getInt("pageid") : 1;
        showAnswer = getArguments() != null ? getArguments().getBoolean("ifAnswer") : false;
        this.replyAdapter = new BbsReplyAdapter(this.getActivity(), this.replies);

        // Assumes the host activity's Application is MainApplication; any other application class
        // makes this cast throw.
        this.questions = ((MainApplication)this.getActivity().getApplication()).getQuestions();

    }

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setFontSize and applyTheme, which look up their views
        // through it.
        rootView = inflater.inflate(R.layout.item_topic3, container, false);
        if (questions == null) return rootView;

        HtmlTagHandler tagHandler = new HtmlTagHandler(this.getActivity());

        // A second argument of 0 applies the global size to this page only and writes nothing to
        // preferences.
        this.setFontSize(AppConfig.fontSize, 0);
        // Besides colouring the views, this sets textColor, which the option loop further down
        // depends on.
        if(AppConfig.nightMode) {
            this.applyTheme(true);
        } else {
            this.applyTheme(false);
        }

        TextView question = (TextView) rootView.findViewById(R.id.question);
        TextView explan = (TextView) rootView.findViewById(R.id.explan);

        LinearLayout explanView = (LinearLayout) rootView.findViewById(R.id.exp);

        // title bar
        TextView duoxiang = (TextView) rootView.findViewById(R.id.duoxiang);
        Button btnConfirm = (Button) rootView.findViewById(R.id.Confirm);

        ScrollView sv = (ScrollView)rootView.findViewById(R.id.SCROLL);
        // Resets scroll so a reused layout does not open partway down the question.
        sv.scrollTo(0, 0);

        // For multi-select types, each button's long-clickable flag doubles as its "chosen"
        // marker. Every place that toggles a selection also flips this flag, and the submit button
        // reads it back.
        final RadioButton[] rbtn = new RadioButton[5];
        rbtn[0] = (RadioButton) rootView.findViewById(R.id.radioButtonA);
        rbtn[1] = (RadioButton) rootView.findViewById(R.id.radioButtonB);
        rbtn[2] = (RadioButton) rootView.findViewById(R.id.radioButtonC);
        rbtn[3] = (RadioButton) rootView.findViewById(R.id.radioButtonD);
        rbtn[4] = (RadioButton) rootView.findViewById(R.id.radioButtonE);

        //used for multi-selection questions
        rbtn[0].setLongClickable(false);
        rbtn[1].setLongClickable(false);
        rbtn[2].setLongClickable(false);
        rbtn[3].setLongClickable(false);
        rbtn[4].setLongClickable(false);

        ScrollView sv2 = (ScrollView)rootView.findViewById(R.id.SCROLL);
        sv2.scrollTo(0, 0);

        // The code handles five cases. Type 1 has three or four options saved on tap. Type 2 has
        // two fixed labels. Types 3 and 4 have up to five options with a submit button. Any other
        // type shows no options, only a button.
        final int type = questions.get(questionIndex).getType();
        int answer = questions.get(questionIndex).getAnswer();
        // -1 means nothing chosen yet. For types 3 and 4 the value is the chosen option numbers
        // written as one decimal number.
        final int sanswers = questions.get(questionIndex).getSelectedAnswer();

        Drawable drawable = getResources().getDrawable(R.drawable.bg_pic_s);

        // Adds the one-based question number in front of the content, e.g. index 4 gives question
        // 5.
        String s = "第" + (this.questionIndex + 1) + "题：" + questions.get(questionIndex).getContent();
        // Rewrites image links in the content to point at imageBaseUrl.
        s = s.replace("http://questionbank.example/", imageBaseUrl);
        s = s.replace("2017增", "新增");
        
        WebView webview = (WebView) rootView.findViewById(R.id.webquestion);

        // Html.fromHtml does not render tables, so content with table rows goes to a WebView and
        // the plain TextView is hidden.
        if(s.contains("<tr")) {
            webview.setVisibility(View.VISIBLE);
            question.setVisibility(View.GONE);
            webview.getSettings().setDefaultTextEncodingName("utf-8");
            // TEXT_AUTOSIZING exists only from API 19, so older devices fall back to NORMAL.
            if (Build.VERSION.SDK_INT >= 19) {
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } else {
                webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
            // wrapHtml adds a device-width viewport and caps image width, so wide images do not
            // overflow the page.
            webview.loadData(wrapHtml(s), "text/html; charset=utf-8", "utf-8");
        } else {
            webview.setVisibility(View.GONE);
            question.setVisibility(View.VISIBLE);
            // Puts each image on its own line, removes paragraph tags that would add spacing, then
            // collapses double breaks in all three written forms into one.
            s = s.replace("<img", "<br><img");
            s = s.replace("<p>","");
            s = s.replace("</p>","");
            s = s.replace("<br /><br />","<br>");
            s = s.replace("<br /><br>","<br>");
            s = s.replace("<br><br />","<br>");

            // The last HtmlImageGetter argument differs by place: 1 for the question, 3 for
            // options and 2 for the explanation.
            question.setText(Html.fromHtml(s, new HtmlImageGetter(question, drawable, 1), tagHandler));
        }

        String o1 = questions.get(questionIndex).getOptionA();
        String o2 = "";
        // For type 2 and other types, o2 stays empty, because the true/false labels are fixed
        // text.
        if(type == 1 || type == 3 || type == 4) {
            o2 = dataHelper.decodeText(questions.get(questionIndex).getOptionB());
        }
        String o3 = questions.get(questionIndex).getOptionC();
        String o4 = questions.get(questionIndex).getOptionD();
        String o5 = questions.get(questionIndex).getOptionE();

        // Turns any opening or closing p tag, with or without attributes, into a break; e.g. "<p
        // class=x>A</p>" becomes "<br>A<br>".
        o1 = o1.replaceAll("</?p[^>]*>","<br>");
        o2 = o2.replaceAll("</?p[^>]*>","<br>");
        o3 = o3.replaceAll("</?p[^>]*>","<br>");
        o4 = o4.replaceAll("</?p[^>]*>","<br>");
        o5 = o5.replaceAll("</?p[^>]*>","<br>");

        o1 = o1.replace("http://questionbank.example/", imageBaseUrl);
        o2 = o2.replace("http://questionbank.example/", imageBaseUrl);
        o3 = o3.replace("http://questionbank.example/", imageBaseUrl);
        o4 = o4.replace("http://questionbank.example/", imageBaseUrl);
        o5 = o5.replace("http://questionbank.example/", imageBaseUrl);

        // The title bar shows the type's display name from the Question.
        duoxiang.setText(questions.get(questionIndex).getTypeName());

        LinearLayout rb1 = (LinearLayout) rootView.findViewById(R.id.selectA);
        LinearLayout rb2 = (LinearLayout) rootView.findViewById(R.id.selectB);
        LinearLayout rb3 = (LinearLayout) rootView.findViewById(R.id.selectC);
        LinearLayout rb4 = (LinearLayout) rootView.findViewById(R.id.selectD);
        LinearLayout rb5 = (LinearLayout) rootView.findViewById(R.id.selectE);

        // Type 1 always shows rows A to C. Row D depends on whether option D has text, and row E
        // is hidden.
        if(type==1) {
            rbtn[0].setText(Html.fromHtml(o1, new HtmlImageGetter(rbtn[0], drawable, 3), null));
            rbtn[1].setText(Html.fromHtml(o2, new HtmlImageGetter(rbtn[1], drawable, 3), null));
            rbtn[2].setText(Html.fromHtml(o3, new HtmlImageGetter(rbtn[2], drawable, 3), null));

            rb1.setVisibility(View.VISIBLE);
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.VISIBLE);

            // A blank option D hides the D radio button itself. The D row keeps the visibility the
            // layout gave it.
            if(!o4.trim().isEmpty()) {
                rb4.setVisibility(View.VISIBLE);
                rbtn[3].setText(Html.fromHtml(o4, new HtmlImageGetter(rbtn[3], drawable, 3), null));
            } else {
                rbtn[3].setVisibility(View.GONE);
            }

            rb5.setVisibility(View.GONE);

            // Type 1 saves on tap, so no submit button is needed.
            btnConfirm.setVisibility(View.GONE);
        } else if(type==2) {
            rbtn[0].setText("正确");
            rbtn[1].setText("错误");

            rb1.setVisibility(View.VISIBLE);
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.GONE);
            rb4.setVisibility(View.GONE);
            rb5.setVisibility(View.GONE);

            btnConfirm.setVisibility(View.GONE);
        } else if(type==3) {
            rbtn[0].setText(Html.fromHtml(o1, new HtmlImageGetter(rbtn[0], drawable, 3), null));
            rbtn[1].setText(Html.fromHtml(o2, new HtmlImageGetter(rbtn[1], drawable, 3), null));
            rbtn[2].setText(Html.fromHtml(o3, new HtmlImageGetter(rbtn[2], drawable, 3), null));
            rbtn[3].setText(Html.fromHtml(o4, new HtmlImageGetter(rbtn[3], drawable, 3), null));

            rb1.setVisibility(View.VISIBLE);
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.VISIBLE);
            rb4.setVisibility(View.VISIBLE);

            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setText("提交");

            if(!o5.trim().isEmpty()) {
                rb5.setVisibility(View.VISIBLE);
                rbtn[4].setText(Html.fromHtml(o5, new HtmlImageGetter(rbtn[4], drawable, 3), null));
            } else {
                rbtn[4].setVisibility(View.GONE);
            }

        } else if(type==4) {
            rbtn[0].setText(Html.fromHtml(o1, new HtmlImageGetter(rbtn[0], drawable, 3), null));
            rbtn[1].setText(Html.fromHtml(o2, new HtmlImageGetter(rbtn[1], drawable, 3), null));
            rbtn[2].setText(Html.fromHtml(o3, new HtmlImageGetter(rbtn[2], drawable, 3), null));
            rbtn[3].setText(Html.fromHtml(o4, new HtmlImageGetter(rbtn[3], drawable, 3), null));

            rb1.setVisibility(View.VISIBLE);
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.VISIBLE);
            rb4.setVisibility(View.VISIBLE);

            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setText("提交");

            if(!o5.trim().isEmpty()) {
                rb5.setVisibility(View.VISIBLE);
                rbtn[4].setText(Html.fromHtml(o5, new HtmlImageGetter(rbtn[4], drawable, 3), null));
            } else {
                rbtn[4].setVisibility(View.GONE);
            }

        } else {
            rb1.setVisibility(View.GONE);
            rb2.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE);
            rb4.setVisibility(View.GONE);
            rb5.setVisibility(View.GONE);

            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setText("查看参考答案");
        }

        // Resets every option to its unselected icon and theme colour before the stored selection
        // is drawn over it.
        for(int i=0; i<5; i++) {
            rbtn[i].setButtonDrawable(normalIcons[i]);
            rbtn[i].setTextColor(textColor);
        }
        if(type == 3 || type == 4) {
            // Unpacks the stored number into five decimal places, highest first. E.g. 135 gives
            // 0,0,1,3,5. Zeros are skipped, and each digit d marks option d-1 as chosen (1 to 5
            // map to A to E). Re-flagging the buttons lets a later submit include earlier choices.
            if(sanswers != -1) {
                int[] answerDigits = new int[5];
                answerDigits[0] = sanswers / 10000;
                answerDigits[1] = sanswers % 10000 / 1000;
                answerDigits[2] = sanswers % 1000 / 100;
                answerDigits[3] = sanswers % 100 / 10;
                answerDigits[4] = sanswers % 10;
                for (int i = 0; i < 5; i++) {
                    if(answerDigits[i] > 0) {
                        rbtn[answerDigits[i] - 1].setButtonDrawable(selectedIcons[answerDigits[i] - 1]);
                        rbtn[answerDigits[i] - 1].setTextColor(getResources().getColor(R.color.font_color_blue));
                        rbtn[answerDigits[i] - 1].setLongClickable(true);
                    }
                }

                // In answer mode the options in the correct answer get the tick icon, overlaying
                // the blue chosen icon. Chosen options outside the correct answer keep the blue
                // icon.
                if(showAnswer) {
                    answerDigits[0] = answer / 10000;
                    answerDigits[1] = answer % 10000 / 1000;
                    answerDigits[2] = answer % 1000 / 100;
                    answerDigits[3] = answer % 100 / 10;
                    answerDigits[4] = answer % 10;
                    for (int i = 0; i < 5; i++) {
                        if (answerDigits[i] > 0) {
                            rbtn[answerDigits[i] - 1].setButtonDrawable(R.drawable.btn_radio_y);
                        }
                    }
                }
            }
        } else {
            // For single-answer types only the chosen option is marked. In answer mode it is green
            // with a tick when it equals the answer and red with a cross otherwise. The correct
            // option is not highlighted when a different one was chosen.
            for(int i=0; i<5; i++) {
                if (showAnswer) {
                    if(questions.get(questionIndex).getSelectedAnswer() == i+1) {
                        if (questions.get(questionIndex).getSelectedAnswer() == questions.get(questionIndex).getAnswer()) {
                            rbtn[i].setButtonDrawable(R.drawable.btn_radio_y);
                            rbtn[i].setTextColor(getResources().getColor(R.color.font_color_green));
                        } else {
                            rbtn[i].setButtonDrawable(R.drawable.btn_radio_n);
                            rbtn[i].setTextColor(getResources().getColor(R.color.font_color_red));
                        }
                    }
                } else {
                    if(questions.get(questionIndex).getSelectedAnswer() == i+1) {
                        rbtn[i].setButtonDrawable(selectedIcons[i]);
                        rbtn[i].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                }
            }
        }

        // Maps each digit of the answer to a letter, e.g. 24 gives "BD". Letters contain no
        // digits, so earlier replacements cannot disturb later ones. An answer of 0 is replaced
        // with a note that points to the explanation below.
        String answerText = ""+answer;
        answerText = answerText.replace("1", "A");
        answerText = answerText.replace("2", "B");
        answerText = answerText.replace("3", "C");
        answerText = answerText.replace("4", "D");
        answerText = answerText.replace("5", "E");
        answerText = answerText.replace("0", "见以下分析");
        String exp = questions.get(questionIndex).getExplanation();

        // Without an explanation, this falls back to a sentence built from answerText. The
        // image-link rewrite is applied to the whole composed string, so links inside the
        // explanation are covered too.
        explan.setText(Html.fromHtml(("<font color="+"#009946"+">答案："+"</font>"
                +"<strong><font color="+"#ff8400"+">"+answerText+"</font></strong>"
                +"<br><font color="+"#009946"+">解析："+"</font>"+(exp==null||exp.equals("")?"本题答案为选项"+answerText+"。":exp))
                .replace("http://questionbank.example/", imageBaseUrl), new HtmlImageGetter(explan, drawable, 2), null));

        // This list sits inside the page's scroll view and shares replyAdapter, which the fetch
        // tasks fill.
        NoScrollListView lv = (NoScrollListView)rootView.findViewById(R.id.itemlist);
        lv.setAdapter(replyAdapter);
        // The explanation block and the reply fetch appear only in answer mode. This first fetch
        // asks for 4 items; after a new reply is posted, the refresh asks for 5.
        if(showAnswer) {
            explanView.setVisibility(View.VISIBLE);
            ReplyFetchWithImeiTask rt = new ReplyFetchWithImeiTask(replyAdapter, this.getActivity());
            rt.execute(new String[] {AppConfig.serverUrl + "api/GetReplyDataNew?pageid=0&itemnum=4&appid=50&userid="+AppConfig.userId+"&quesid=" + questions.get(questionIndex).getQuestionId()});
        } else {
            explanView.setVisibility(View.GONE);
        }

        LinearLayout ques = (LinearLayout) rootView.findViewById(R.id.ques);

        // Colours the question block by state: unanswered, wrong or right. This replaces the
        // background applyTheme set. For multi-select, the packed numbers are compared as whole
        // integers, so a selection counts as right only when its digits equal the stored answer
        // exactly.
        if(questions.get(questionIndex).getSelectedAnswer() == -1) {
            if(AppConfig.nightMode) {
                ques.setBackgroundResource(R.drawable.bg_table_night);
            } else {
                ques.setBackgroundResource(R.drawable.bg_table_w_y);
            }
        } else if (questions.get(questionIndex).getAnswer() != questions.get(questionIndex).getSelectedAnswer()) {
            if(AppConfig.nightMode) {
                ques.setBackgroundResource(R.drawable.bg_table_r_night);
            } else {
                ques.setBackgroundResource(R.drawable.bg_table_r);
            }
        } else if(questions.get(questionIndex).getAnswer() == questions.get(questionIndex).getSelectedAnswer()) {
            if(AppConfig.nightMode) {
                ques.setBackgroundResource(R.drawable.bg_table_g_night);
            } else {
                ques.setBackgroundResource(R.drawable.bg_table_g);
            }
        }

        // The popup is anchored to the host activity's topbanner view, not to this fragment's
        // layout.
        Button jiucuo = (Button) rootView.findViewById(R.id.btnjiucuo);
        jiucuo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showErrorPopup(QuestionFragment.this.getActivity(), QuestionFragment.this.getActivity().findViewById(R.id.topbanner));
            }
        });


        Button submitBtn = (Button) rootView.findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Posting needs a current user, a logged-in flag and a user name other than the
                // anonymous name. Failing any of these opens the login page instead of the popup.
                if(AppConfig.currentUser == null || !AppConfig.isLogin || AppConfig.userName.equals("匿名用户")) {
                    Intent intent = new Intent();
                    intent.setClass(QuestionFragment.this.getActivity(), Page_Login.class);
                    QuestionFragment.this.startActivity(intent);
                } else {
                    showReplyPopup(QuestionFragment.this.getActivity(), QuestionFragment.this.getActivity().findViewById(R.id.topbanner));
                }
            }
        });

        Button morebbs = (Button) rootView.findViewById(R.id.morebbs);
        morebbs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the reply page for this question's id. Both bundle entries use the "title"
                // key, so the later putString replaces the int and the receiving page sees the
                // string.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("quesid", questions.get(questionIndex).getQuestionId());
                bundle.putInt("title", 0);
                bundle.putString("title", "考友分析");
                intent.putExtras(bundle);
                intent.setClass(QuestionFragment.this.getActivity(), Page_BBSReply.class);
                QuestionFragment.this.startActivity(intent);
            }
        });

        // Collects flagged options in A to E order into a digit string and parses it, e.g. A, C
        // and E flagged give "135", which becomes 135. With nothing flagged, which includes the
        // no-option types, it shows a toast and stores nothing. On success, the host must be
        // Page_Exam3, because scheduleReturnToTop is called on it.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                int answer = 0;
                int anscount = 0;
                String sanswer = "";
                if(rbtn[0].isLongClickable()) {sanswer += "1"; anscount ++;};
                if(rbtn[1].isLongClickable()) {sanswer += "2"; anscount ++;};
                if(rbtn[2].isLongClickable()) {sanswer += "3"; anscount ++;};
                if(rbtn[3].isLongClickable()) {sanswer += "4"; anscount ++;};
                if(rbtn[4].isLongClickable()) {sanswer += "5"; anscount ++;};
                if(anscount < 1) {
                    showToast("这是多选题，请选择答案后提交！");
                } else {
                    answer = Integer.valueOf(sanswer);
                    questions.get(questionIndex).setSelectedAnswer(answer);
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        // For types 3 and 4, a tap toggles the chosen flag, icon and colour without saving. For
        // every other type, it clears all five options, stores 1 in the Question and asks the host
        // to go back to the top.
        rbtn[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                if(type==3|| type==4) {
                    if(rbtn[0].isLongClickable()) {
                        rbtn[0].setLongClickable(false);
                        rbtn[0].setButtonDrawable(normalIcons[0]);
                        rbtn[0].setTextColor(textColor);
                    } else {
                        rbtn[0].setLongClickable(true);
                        rbtn[0].setButtonDrawable(selectedIcons[0]);
                        rbtn[0].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        rbtn[i].setButtonDrawable(normalIcons[i]);
                        rbtn[i].setTextColor(textColor);
                    }
                    questions.get(questionIndex).setSelectedAnswer(1);
                    rbtn[0].setButtonDrawable(selectedIcons[0]);
                    rbtn[0].setTextColor(getResources().getColor(R.color.font_color_blue));
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        // Same behaviour as option A's listener, for position B; a single-answer tap stores 2.
        rbtn[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                if(type==3|| type==4) {
                    if(rbtn[1].isLongClickable()) {
                        rbtn[1].setLongClickable(false);
                        rbtn[1].setButtonDrawable(normalIcons[1]);
                        rbtn[1].setTextColor(textColor);
                    } else {
                        rbtn[1].setLongClickable(true);
                        rbtn[1].setButtonDrawable(selectedIcons[1]);
                        rbtn[1].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        rbtn[i].setButtonDrawable(normalIcons[i]);
                        rbtn[i].setTextColor(textColor);
                    }
                    questions.get(questionIndex).setSelectedAnswer(2);
                    rbtn[1].setButtonDrawable(selectedIcons[1]);
                    rbtn[1].setTextColor(getResources().getColor(R.color.font_color_blue));
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        // Same behaviour as option A's listener, for position C; a single-answer tap stores 3.
        rbtn[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                if(type==3|| type==4) {
                    if(rbtn[2].isLongClickable()) {
                        rbtn[2].setLongClickable(false);
                        rbtn[2].setButtonDrawable(normalIcons[2]);
                        rbtn[2].setTextColor(textColor);
                    } else {
                        rbtn[2].setLongClickable(true);
                        rbtn[2].setButtonDrawable(selectedIcons[2]);
                        rbtn[2].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        rbtn[i].setButtonDrawable(normalIcons[i]);
                        rbtn[i].setTextColor(textColor);
                    }
                    questions.get(questionIndex).setSelectedAnswer(3);
                    rbtn[2].setButtonDrawable(selectedIcons[2]);
                    rbtn[2].setTextColor(getResources().getColor(R.color.font_color_blue));
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        // Same behaviour as option A's listener, for position D; a single-answer tap stores 4.
        rbtn[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                if(type==3|| type==4) {
                    if (rbtn[3].isLongClickable()) {
                        rbtn[3].setLongClickable(false);
                        rbtn[3].setButtonDrawable(normalIcons[3]);
                        rbtn[3].setTextColor(textColor);
                    } else {
                        rbtn[3].setLongClickable(true);
                        rbtn[3].setButtonDrawable(selectedIcons[3]);
                        rbtn[3].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        rbtn[i].setButtonDrawable(normalIcons[i]);
                        rbtn[i].setTextColor(textColor);
                    }
                    questions.get(questionIndex).setSelectedAnswer(4);
                    rbtn[3].setButtonDrawable(selectedIcons[3]);
                    rbtn[3].setTextColor(getResources().getColor(R.color.font_color_blue));
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        // Same behaviour as option A's listener, for position E; a single-answer tap stores 5.
        rbtn[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(showAnswer) return;
                if(type==3|| type==4) {
                    if (rbtn[4].isLongClickable()) {
                        rbtn[4].setLongClickable(false);
                        rbtn[4].setButtonDrawable(normalIcons[4]);
                        rbtn[4].setTextColor(textColor);
                    } else {
                        rbtn[4].setLongClickable(true);
                        rbtn[4].setButtonDrawable(selectedIcons[4]);
                        rbtn[4].setTextColor(getResources().getColor(R.color.font_color_blue));
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        rbtn[i].setButtonDrawable(normalIcons[i]);
                        rbtn[i].setTextColor(textColor);
                    }
                    questions.get(questionIndex).setSelectedAnswer(5);
                    rbtn[4].setButtonDrawable(selectedIcons[4]);
                    rbtn[4].setTextColor(getResources().getColor(R.color.font_color_blue));
                    ((Page_Exam3)QuestionFragment.this.getActivity()).scheduleReturnToTop();
                }
            }
        });

        return rootView;
    }

    // Sets textColor and the backgrounds for night or day. Option rows alternate between two
    // background colours (A, C, E and B, D) so neighbouring rows are easy to tell apart.
    private void applyTheme(boolean isnight) {
        if(isnight) {
            this.textColor = getResources().getColor(R.color.font_color_night);
            ((TextView) rootView.findViewById(R.id.question)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.explan)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar_night);

            ((LinearLayout) rootView.findViewById(R.id.ques)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
            ((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
            ((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
            ((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));
            ((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.bg_night2));
            ((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_page_night));

            ((RelativeLayout)rootView.findViewById(R.id.exp2)).setBackgroundColor(getResources().getColor(R.color.bg_night));
            // The divider is looked up as a plain View, since only its background changes.
            rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_night));
            ((LinearLayout)rootView.findViewById(R.id.fenxibanner)).setBackgroundColor(getResources().getColor(R.color.bg_night));
            ((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.bg_night));

        } else {
            // The day branch uses drawable backgrounds for the question block, explanation and
            // reply banner where the night branch uses flat colours.
            this.textColor = getResources().getColor(R.color.font_color_sunny);
            ((TextView) rootView.findViewById(R.id.question)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.explan)).setTextColor(this.textColor);
            ((TextView) rootView.findViewById(R.id.duoxiang)).setBackgroundResource(R.drawable.btn_titlebar);
            ((LinearLayout)rootView.findViewById(R.id.ques)).setBackgroundResource(R.drawable.bg_table_w_y);

            ((LinearLayout) rootView.findViewById(R.id.selectA)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
            ((LinearLayout) rootView.findViewById(R.id.selectB)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
            ((LinearLayout) rootView.findViewById(R.id.selectC)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
            ((LinearLayout) rootView.findViewById(R.id.selectD)).setBackgroundColor(getResources().getColor(R.color.color_wihte));
            ((LinearLayout) rootView.findViewById(R.id.selectE)).setBackgroundColor(getResources().getColor(R.color.bg_sunny2));
            ((RelativeLayout)rootView.findViewById(R.id.exp2)).setBackgroundResource(R.drawable.bg_corner_all_white);

            rootView.findViewById(R.id.line).setBackgroundColor(getResources().getColor(R.color.line_sun));
            ((LinearLayout)rootView.findViewById(R.id.fenxibanner)).setBackgroundResource(R.drawable.bg_corner_all_white);
            ((NoScrollListView) rootView.findViewById(R.id.itemlist)).setBackgroundColor(getResources().getColor(R.color.color_wihte));

        }
    }

    // Applies tsize to the question, option and explanation text views. When ifcommit is 1, it
    // also stores the size globally and in the "myflag" preferences under "fontsize".
    @SuppressLint("InflateParams")
	private void setFontSize(float tsize, int ifcommit) {
        ((TextView)rootView.findViewById(R.id.question)).setTextSize(tsize);

        ((TextView) rootView.findViewById(R.id.radioButtonA)).setTextSize(tsize);
        ((TextView) rootView.findViewById(R.id.radioButtonB)).setTextSize(tsize);
        ((TextView) rootView.findViewById(R.id.radioButtonC)).setTextSize(tsize);
        ((TextView) rootView.findViewById(R.id.radioButtonD)).setTextSize(tsize);
        ((TextView) rootView.findViewById(R.id.radioButtonE)).setTextSize(tsize);
        ((TextView) rootView.findViewById(R.id.explan)).setTextSize(tsize);

        if(ifcommit==1) {
            AppConfig.fontSize = tsize;
            // The size is also stored in AppConfig, so other screens pick
            // it up without rereading preferences.
            SharedPreferences sp =this.getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putFloat("fontsize", tsize);
            // commit writes synchronously, so the value is on disk before this method returns.
            editor.commit();
        }
    }

    // Builds a full HTML page around the fragment: the viewport meta disables user zoom, and the
    // style keeps images within the screen width.
    private String wrapHtml(String htmlContent) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> ")
                .append("<style>img{max-width: 100%; width:auto; height:auto;}</style>")
                .append("</head><body>")
                .append(htmlContent)
                .append("</body></html>");
        return sb.toString();
    }

    // Shows a centred, focusable popup for a new reply. Empty text only raises a toast and leaves
    // the popup open. Otherwise the text is posted for the current question and the popup closes
    // at once, without waiting for the upload to finish.
    @SuppressLint("InflateParams")
	public void showReplyPopup(Context context, View parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_reply, null, false);

        // Both sizes wrap the content, and true makes the popup focusable so the EditText
        // can take input.
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.PopupAnimation_menu);
        // PopupWindow dismisses on outside touches only when it has a background drawable, so an
        // empty BitmapDrawable is set for that.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Gravity.CENTER centers the popup over the parent's window.
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        final EditText et = (EditText) view.findViewById(R.id.contentTxt);
        et.setHint("请输入笔记内容");

        Button btnOk = (Button) view.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = et.getText().toString();
                if((s == null) || (s.length() < 1)) {
                    QuestionFragment.this.showToast("内容不能为空！");
                } else {
                    // ReplySubmitTask receives the post endpoint, the question id as text and the
                    // reply body, in that order.
                    String[] strings = new String[3];
                    strings[0] = AppConfig.serverUrl + "api/PostReply";
                    strings[1] = "" + questions.get(questionIndex).getQuestionId();
                    strings[2] = s;
                    ReplySubmitTask rs = new ReplySubmitTask(getActivity(),new ReplySubmitTask.SubmitCallback() {
                        @Override
                        public void onSubmitted() {
                            ReplyFetchWithImeiTask rt = new ReplyFetchWithImeiTask(QuestionFragment.this.replyAdapter, QuestionFragment.this.getActivity());
                            rt.execute(new String[] {AppConfig.serverUrl + "api/GetReplyDataNew?pageid=0&itemnum=5&appid=50&userid="+AppConfig.userId+"&quesid=" + questions.get(questionIndex).getQuestionId()});
                        }
                    });
                    rs.execute(strings);

                    popup.dismiss();
                }
            }
        });
        ImageButton check = (ImageButton)view.findViewById(R.id.check);

        // The tag string, "checked" or "unchecked", holds the box state, and each tap flips both
        // the tag and the image.
        check.setTag("checked");

        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageButton check = (ImageButton)v;
                if (check.getTag().equals("checked")) {
                    check.setImageResource(R.drawable.box_unchecked);
                    check.setTag("unchecked");
                }
                else {
                    check.setImageResource(R.drawable.box_checked);
                    check.setTag("checked");
                }
            }
        });
    }

    // Shows a centred popup for an error report on the current question. Empty text raises a
    // toast. Otherwise the report is sent with ErrorReportTask and the popup closes.
    @SuppressLint("InflateParams")
	public void showErrorPopup(Context context, View parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_jiucuo, null, false);

        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setAnimationStyle(R.style.PopupAnimation_menu);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        final EditText et = (EditText) view.findViewById(R.id.contentTxt);
        final EditText et2 = (EditText) view.findViewById(R.id.contact);
        et.setHint("请说明错误的地方，谢谢！");

        Button btnOk = (Button) view.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = et.getText().toString();
                if((s == null) || (s.length() < 1)) {
                    QuestionFragment.this.showToast("内容不能为空！");
                } else {
                    String contact = et2.getText().toString();
                    // Keeps the contact part of the report a string even when the field is left
                    // blank.
                    if(contact==null) contact = "";
                    String user = AppConfig.getUserName(QuestionFragment.this.getActivity());
                    String[] strings = new String[4];
                    strings[0] = AppConfig.serverUrl + "api/PostJiucuo";
                    strings[1] = "" + questions.get(questionIndex).getQuestionId();
                    strings[2] = s;
                    // The last task argument joins the user name and the free-form contact text
                    // into one string.
                    strings[3] = user + "： " + contact;
                    ErrorReportTask rt = new ErrorReportTask(QuestionFragment.this.getActivity());
                    rt.execute(strings);
                    popup.dismiss();
                }
            }
        });
        TextView title = (TextView) view.findViewById(R.id.title);
        // The title shows the one-based question number, matching the number in the question text.
        title.setText("纠错：第"+(this.questionIndex+1)+"题");

    }

    // Scrolls scrollView so the bottom of innerView is visible. The work is posted to the Handler
    // so it runs after the current layout pass has measured the views. Either view being null
    // makes it do nothing.
    public void scrollToBottom(final View scrollView, final View innerView) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if((scrollView == null) || (innerView == null)) {
                    return;
                }
                // E.g. an inner height of 1500 in an 800-high scroll view gives 700; content
                // shorter than the view would give a negative value, which is clamped to 0.
                int offset = innerView.getMeasuredHeight() - scrollView.getHeight();
                if(offset < 0) {
                    offset = 0;
                }
                scrollView.scrollTo(0, offset);
            }
        });
    }

    // Shows msg as a short toast using the host activity as context.
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this.getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
