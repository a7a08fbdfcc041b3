/*
 * Builds one row per reply, choosing a layout per item. Rows whose author id equals
 * AppConfig.userId get a compact layout with a single delete button. Every other row shows name,
 * level image, avatar and two delete buttons. Each button carries its ReplyItem as its tag, and
 * its click handler builds an argument array and runs a new DeleteTask with it.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerel.bbs.DeleteTask;
import com.solnerel.data.ReplyItem;

import java.util.List;

@SuppressLint("InflateParams")
public class BbsReplyAdapter extends ArrayAdapter<ReplyItem> {
    /**
     * Holds the list reference passed to the constructor, which is also handed to ArrayAdapter.
     */
    public List<ReplyItem> items;
    private Activity activity;

    public BbsReplyAdapter(Activity activity, List<ReplyItem> items) {
        super(activity, 0, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final TextView time;
        final TextView content;
        final ImageButton btnDel, btnDelOne;

        // A userId of 0 never selects the own-reply layout, even when the item's user id is also
        // 0.
        ReplyItem item = getItem(position);
        if (item.getUserId() == AppConfig.userId && AppConfig.userId != 0) {
            // A new row is inflated on every call and convertView is never reused, so no state
            // from an earlier row carries over.
            rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_bbsreplyme, null);
            time = (TextView) rowView.findViewById(R.id.time);
            content = (TextView) rowView.findViewById(R.id.content);
            btnDelOne = (ImageButton) rowView.findViewById(R.id.btn_delone);
            final TextView mybiji = (TextView) rowView.findViewById(R.id.mybiji);

            time.setText(item.getTime());
            content.setText(item.getContent());


            btnDelOne.setVisibility(View.VISIBLE);
            // The reply is stored as the tag so the click handler reads it from the view it was
            // attached to.
            btnDelOne.setTag(item);
            btnDelOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplyItem replyItem = (ReplyItem) view.getTag();
                    // Index 0 is the endpoint URL built from AppConfig.serverUrl and index 1 is
                    // the reply id as text. All three delete handlers here use this shape.
                    String[] deleteArgs = new String[2];
                    deleteArgs[0] = AppConfig.serverUrl + "api/DelTopic";
                    deleteArgs[1] = "" + replyItem.getId();
                    (new DeleteTask(activity)).execute(deleteArgs);
                }
            });

            // The label appears only when this own reply sits at position 0, and own replies
            // further down show none.
            if (position == 0) {
                mybiji.setVisibility(View.VISIBLE);
                mybiji.setText("我的笔记");
            } else {
                mybiji.setVisibility(View.GONE);
            }

            if (AppConfig.nightMode) {
                content.setTextColor(activity.getResources().getColor(R.color.font_color_night));
            } else {
                content.setTextColor(activity.getResources().getColor(R.color.font_color_sunny));
            }
        } else {
            rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_bbsreply, null);
            final TextView uname = (TextView) rowView.findViewById(R.id.uname);
            time = (TextView) rowView.findViewById(R.id.time);
            content = (TextView) rowView.findViewById(R.id.content);
            final ImageView level = (ImageView) rowView.findViewById(R.id.level);
            btnDel = (ImageButton) rowView.findViewById(R.id.btn_del);
            btnDelOne = (ImageButton) rowView.findViewById(R.id.btn_delone);
            final ImageView head = (ImageView) rowView.findViewById(R.id.head);
            final TextView mybiji = (TextView) rowView.findViewById(R.id.mybiji);

            time.setText(item.getTime());
            uname.setText(item.getUname());
            content.setText(item.getContent());

            // AppConfig.setLevelImage sets the level image from the item's level.
            AppConfig.setLevelImage(level, item.getLevel());

            // The buttons are made visible only when adminLevel equals 999. Otherwise they keep
            // the layout's visibility, and their listeners are attached either way.
            if (AppConfig.adminLevel == 999) {
                btnDel.setVisibility(View.VISIBLE);
                btnDelOne.setVisibility(View.VISIBLE);
            }

            // A sex value of 0 picks the girl icon, and any other value picks the boy icon.
            if (item.getSex() == 0) {
                head.setImageResource(R.drawable.ico_girl);
            } else {
                head.setImageResource(R.drawable.ico_boy);
            }

            btnDel.setTag(item);
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplyItem replyItem = (ReplyItem) view.getTag();
                    String[] deleteArgs = new String[2];
                    // This button sends the id to api/DelALL, while btnDelOne sends it to
                    // api/DelTopic.
                    deleteArgs[0] = AppConfig.serverUrl + "api/DelALL";
                    deleteArgs[1] = "" + replyItem.getId();
                    (new DeleteTask(activity)).execute(deleteArgs);
                }
            });

            btnDelOne.setTag(item);
            btnDelOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReplyItem replyItem = (ReplyItem) view.getTag();
                    String[] deleteArgs = new String[2];
                    deleteArgs[0] = AppConfig.serverUrl + "api/DelTopic";
                    deleteArgs[1] = "" + replyItem.getId();
                    (new DeleteTask(activity)).execute(deleteArgs);
                }
            });

            // Here the label is keyed on the item type, shown only when it equals 1, not on
            // position.
            if (item.getType() == 1) {
                mybiji.setVisibility(View.VISIBLE);
                mybiji.setText("网友笔记");
            } else {
                mybiji.setVisibility(View.GONE);
            }

            if (AppConfig.nightMode) {
                content.setTextColor(activity.getResources().getColor(R.color.font_color_night));
            } else {
                content.setTextColor(activity.getResources().getColor(R.color.font_color_sunny));
            }
        }
        return rowView;
    }
}
