/*
 * Lists chapters with a title and a question count, both drawn in a typeface loaded from the asset
 * light.otf. Recycled views are reused through a holder kept in the view's tag.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.Chapter;

import java.util.List;

class QianghuaAdapter extends ArrayAdapter<Chapter> {
    Activity activity;

    public QianghuaAdapter(Activity activity, List<Chapter> items) {
        super(activity, 0, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QianghuaHolder holder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_qianghua, null);
            holder = new QianghuaHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.chapterNumsView = (TextView) convertView.findViewById(R.id.chapternums);
            convertView.setTag(holder);
        } else {
            holder = (QianghuaHolder) convertView.getTag();
        }

        final Chapter item = this.getItem(position);

        // The typeface is created from the asset on every call, for new and recycled rows alike.
        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "light.otf");
        holder.titleView.setText(item.getTitle());
        // The count is followed by the 题 suffix, so a count of 25 shows as 25题.
        holder.chapterNumsView.setText(item.getCount() + "题");
        holder.titleView.setTypeface(typeFace);
        holder.chapterNumsView.setTypeface(typeFace);

        return convertView;
    }

    static class QianghuaHolder {
        TextView titleView;
        TextView chapterNumsView;
    }
}
