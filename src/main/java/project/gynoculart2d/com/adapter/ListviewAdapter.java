/*
 * Feeds the offline patient search list. Each row is a HashMap whose values under First, Second,
 * Fourth and Fifth fill four text views. getView inflates listview_row only when no recycled view
 * is given, and caches the views in a ViewHolder kept as the row's tag.
 */
package project.gynoculart2d.com.adapter;

// Rows of the offline patient search (maps with keys First, Second, Fourth, Fifth).

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import project.gynoculart2d.com.R;

public class ListviewAdapter extends BaseAdapter
{
    /**
     * The list is public and read on every getView. If a caller changes it, it must call
     * notifyDataSetChanged so the list redraws.
     */
    public ArrayList<HashMap> list;
    Activity activity;

    public ListviewAdapter(Activity activity, ArrayList<HashMap> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A recycled view already holds its ViewHolder in its tag, so findViewById runs once per
        // inflated row, not once per bind.
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.listview_row, parent, false);
            holder = new ViewHolder();
            holder.txtFirst = (TextView) convertView.findViewById(R.id.txtFirst);
            holder.txtSecond = (TextView) convertView.findViewById(R.id.txtSecond);
            holder.txtFourth = (TextView) convertView.findViewById(R.id.txtFourth);
            holder.txtFifth = (TextView) convertView.findViewById(R.id.txtFifth);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap map = list.get(position);
        // String.valueOf turns a missing key into the text "null" instead of failing.
        holder.txtFirst.setText(String.valueOf(map.get("First")));
        holder.txtSecond.setText(String.valueOf(map.get("Second")));
        holder.txtFourth.setText(String.valueOf(map.get("Fourth")));
        holder.txtFifth.setText(String.valueOf(map.get("Fifth")));
        return convertView;
    }

    static class ViewHolder
    {
        TextView txtFirst;
        TextView txtSecond;
        TextView txtFourth;
        TextView txtFifth;
    }
}
