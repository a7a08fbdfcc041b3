/*
 * Renders one numbered cell per Question, reusing recycled views through a holder kept in the
 * view's tag, and colours each cell by whether and how it was answered.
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

public class ExamItemAdapter extends ArrayAdapter<Question> {
    Activity activity;

    public ExamItemAdapter(Activity activity, List<Question> items) {
        super(activity, 0, items);
        this.activity = activity;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamItemHolder holder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_examitem, null);
            holder = new ExamItemHolder();
            holder.numView = (TextView) convertView.findViewById(R.id.itemnum);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
            convertView.setTag(holder);
        } else {
            holder = (ExamItemHolder) convertView.getTag();
        }

        Question item = getItem(position);
        // Numbering follows the list order: position 0 shows 1.
        holder.numView.setText("" + (position + 1));

        // -1 marks an unanswered question and gets the plain background. A value equal to
        // getAnswer() gets bg_examitem_r, and anything else gets bg_examitem_w. All branches set a
        // background, so recycled cells are fully repainted.
        if (item.getSelectedAnswer() == -1) {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem);
        } else if (item.getSelectedAnswer() == item.getAnswer()) {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem_r);
        } else {
            holder.layout.setBackgroundResource(R.drawable.bg_examitem_w);
        }
        return convertView;
    }

    static class ExamItemHolder {
        TextView numView;
        LinearLayout layout;
    }
}
