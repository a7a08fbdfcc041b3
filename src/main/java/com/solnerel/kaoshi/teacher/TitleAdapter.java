/*
 * Lists chapters with a cycling coloured number badge, a done/total count and a progress bar. The
 * done count is read from the SharedPreferences file myflag, which is opened once in the
 * constructor. It is stored under a key built from the chapter's title and id, and this adapter
 * only reads that key, never writes it.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.util.List;

class TitleAdapter extends ArrayAdapter<Chapter> {

    private SharedPreferences prefs;
    /**
     * The background is chosen by position modulo seven, so position 8 gets bg_round_2.
     */
    private int[] bgs = {R.drawable.bg_round_1, R.drawable.bg_round_2, R.drawable.bg_round_3,
            R.drawable.bg_round_4, R.drawable.bg_round_5, R.drawable.bg_round_6, R.drawable.bg_round_7};

    public TitleAdapter(Activity activity, List<Chapter> items) {
        super(activity, 0, items);
        prefs = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_title, null);
            holder = new TitleHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
            holder.numView = (TextView) convertView.findViewById(R.id.num);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.my_progress);
            convertView.setTag(holder);
        } else {
            holder = (TitleHolder) convertView.getTag();
        }
        Chapter item = getItem(position);
        holder.titleView.setText(item.getTitle());

        // The key joins title and id with no separator, so title Ch with id 3 gives donenum_Ch3. A
        // chapter with no stored value reads as 0 done.
        int doneNum = prefs.getInt("donenum_" + item.getTitle() + item.getId(), 0);
        // Only the done count is wrapped in a font tag. Html.fromHtml turns it into styled text,
        // so 7/30 shows the 7 in colour #00a1e0.
        String countHtml = "<font color=#00a1e0>" + doneNum + "</font>" + "/" + item.getCount();
        holder.chapterNumsView.setText(Html.fromHtml(countHtml));
        // Progress is a whole percent, truncated: 7 done out of 30 gives 23. A paper with no
        // questions shows 0.
        holder.progressBar.setProgress(item.getCount() == 0 ? 0 : doneNum * 100 / item.getCount());
        // The badge shows position plus one, not the chapter id.
        holder.numView.setText("" + (position + 1));
        holder.numView.setBackgroundResource(bgs[position % bgs.length]);

        return convertView;
    }

    static class TitleHolder {
        TextView titleView;
        TextView chapterNumsView;
        ProgressBar progressBar;
        TextView numView;
    }
}
