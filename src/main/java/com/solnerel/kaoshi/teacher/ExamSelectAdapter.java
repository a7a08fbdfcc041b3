/*
 * Lists chapters as rows with a title and a 1-based number badge whose background cycles through
 * seven drawables. Recycled views are reused through a holder kept in the view's tag.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.util.List;

class ExamSelectAdapter extends ArrayAdapter<Chapter> {
    /**
     * The background is picked by position modulo the array length, so position 9 uses index 2.
     * Adding or removing entries changes the cycle length.
     */
    private int[] bgs = {R.drawable.bg_round_small_1, R.drawable.bg_round_small_2, R.drawable.bg_round_small_3,
            R.drawable.bg_round_small_4, R.drawable.bg_round_small_5, R.drawable.bg_round_small_6,
            R.drawable.bg_round_small_7};

    public ExamSelectAdapter(Activity activity, List<Chapter> items) {
        super(activity, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamSelectHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_examselect, null);
            holder = new ExamSelectHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.numView = (TextView) convertView.findViewById(R.id.num);
            convertView.setTag(holder);
        } else {
            holder = (ExamSelectHolder) convertView.getTag();
        }
        Chapter item = getItem(position);
        holder.titleView.setText(item.getTitle());
        // The badge shows the position plus one, not any value stored on the chapter.
        holder.numView.setText("" + (position + 1));
        holder.numView.setBackgroundResource(bgs[position % bgs.length]);

        return convertView;
    }

    static class ExamSelectHolder {
        TextView titleView;
        TextView numView;
    }
}
