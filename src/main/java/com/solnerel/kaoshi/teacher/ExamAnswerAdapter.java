/*
 * Renders one numbered cell per Question and colours it by answer state. Recycled views are reused
 * through a holder kept in the view's tag.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnerel.data.Question;

import java.util.List;

public class ExamAnswerAdapter extends ArrayAdapter<Question> {
    Activity activity;

    public ExamAnswerAdapter(Activity activity, List<Question> items) {
        super(activity, 0, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamAnswerHolder holder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_examitem, null);
            holder = new ExamAnswerHolder();
            holder.numView = (TextView) convertView.findViewById(R.id.itemnum);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
            convertView.setTag(holder);
        } else {
            holder = (ExamAnswerHolder) convertView.getTag();
        }

        Question item = getItem(position);
        // The label comes from the question's own number rather than its list position.
        holder.numView.setText("" + item.getNumber());

        // A selected answer of -1 means none chosen and gets the plain background. A match with
        // getAnswer() gets bg_examitem_r, and any other value gets bg_examitem_w. Every branch
        // sets a background, so a recycled cell never keeps the previous question's colour.
        if (item.getSelectedAnswer() == -1) {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem);
        } else if (item.getSelectedAnswer() == item.getAnswer()) {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem_r);
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem_w);
        }
        return convertView;
    }

    static class ExamAnswerHolder {
        TextView numView;
        LinearLayout layout;
    }
}
