/*
 * Lists past exam records, one row each, showing a title made from the row position and score, the
 * record's date, and a subject name found from the subject id. The lookup uses two parallel
 * arrays, in which index i of subjectids belongs with index i of subjectnames.
 */
package com.solnerel.kaoshi.teacher;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.data.ExamRecord;

import java.util.List;

public class ExamRecordAdapter extends ArrayAdapter<ExamRecord> {
    /**
     * Must keep the same length and order as subjectids, because the lookup indexes this array
     * with positions found in that one. Both hold 31 entries.
     */
    private String[] subjectnames = {"中学综合素质", "中学教育知识", "小学综合素质", "小学教育知识", "幼儿综合素质", "保教知识与能力"
            , "初中语文", "初中数学", "初中英语", "初中思想品德", "初中历史", "初中地理", "初中物理", "初中化学", "初中生物", "初中音乐", "初中体育与健康", "初中美术", "初中信息技术"
            , "高中语文", "高中英语", "高中思想品德", "高中历史", "高中地理*", "高中物理", "高中化学", "高中生物", "高中音乐", "高中体育与健康", "高中美术", "高中信息技术"};
    /**
     * Example: a record with subject id 4 matches at index 3 and shows subjectnames[3].
     */
    private int[] subjectids = {1, 2, 3, 4, 5, 6, 110677, 110678, 110679, 110680, 110681, 110682, 110683, 110684, 110685, 110686, 110687, 110688, 110689, 110697, 110698, 110700, 110701, 110702, 110703, 110704, 110705, 110706, 110707, 110708, 110709};

    public ExamRecordAdapter(Activity activity, List<ExamRecord> items) {
        super(activity, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamRecordHolder holder;

        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_examrecord, null);
            holder = new ExamRecordHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.timesView = (TextView) convertView.findViewById(R.id.times);
            holder.tablesView = (TextView) convertView.findViewById(R.id.tables);
            convertView.setTag(holder);
        } else {
            holder = (ExamRecordHolder) convertView.getTag();
        }

        ExamRecord item = getItem(position);

        // Rows are numbered from the adapter position, so position 0 reads as exam 1, followed by
        // the score as getScore returns it.
        holder.titleView.setText("第" + (position + 1) + "次考试（" + item.getScore() + "分）");
        holder.timesView.setText(item.getDate());

        // A linear scan where the first match wins. When no id matches, tablesView is left empty.
        holder.tablesView.setText("");
        // Clearing the text first matters because holders are reused. Without it, a recycled row
        // whose id has no match would keep the previous record's subject.
        for (int i = 0; i < subjectids.length; i++) {
            if (item.getSubjectId() == subjectids[i]) {
                holder.tablesView.setText(subjectnames[i]);
                break;
            }
        }
        return convertView;
    }

    static class ExamRecordHolder {
        TextView timesView, tablesView;
        TextView titleView;
    }
}
