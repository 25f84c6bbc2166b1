/*
 * Lists local patients waiting to be sent, each row with a check box. The tick state lives in the
 * checked array, indexed by position, not in the recycled views. getView binds each box to its
 * index through the box's tag. SelectAll, findChecked and findCheckedList read or change that
 * array, so the list must keep the size it had when the adapter was built.
 */
package project.gynoculart2d.com.adapter;

// The pending local patients of the sync screen, each with a tick box.

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import project.gynoculart2d.com.R;
import project.gynoculart2d.com.model.OfflineToOnlineModel;

public class OfflineToOnlineAdapter extends BaseAdapter
{
    public List<OfflineToOnlineModel> list;
    Activity activity;
    /** Tick state per row; rows start unticked. */
    boolean[] checked;

    public OfflineToOnlineAdapter(Activity activity, List<OfflineToOnlineModel> list)
    {
        this.activity = activity;
        this.list = list;
        // The array is sized once, so adding rows to list later would make getView index past its
        // end.
        checked = new boolean[list.size()];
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.offline_to_online_row, parent, false);
            holder = new ViewHolder();
            holder.chkSelect = (CheckBox) convertView.findViewById(R.id.chkSelect);
            holder.txtPatName = (TextView) convertView.findViewById(R.id.txtPatName);
            holder.txtPatId = (TextView) convertView.findViewById(R.id.txtPatId);
            // The listener is attached once per inflated row. It finds its row through the
            // position tag set at each bind, so a recycled box updates the index it currently
            // shows.
            holder.chkSelect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checked[(Integer) v.getTag()] = ((CheckBox) v).isChecked();
                }
            });
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        OfflineToOnlineModel model = list.get(position);
        holder.txtPatName.setText(model.getPatName());
        holder.txtPatId.setText(model.getPatId());
        // The tag is set before setChecked. setChecked does not fire the click listener, so
        // binding never changes the stored state.
        holder.chkSelect.setTag(position);
        holder.chkSelect.setChecked(checked[position]);
        return convertView;
    }

    public void SelectAll(boolean select)
    {
        for (int i = 0; i < checked.length; i++)
        {
            checked[i] = select;
        }
        // notifyDataSetChanged rebinds the visible rows so their boxes show the new state.
        notifyDataSetChanged();
    }

    /** The tick states joined by ","; it contains "false" when any row is unticked. */
    public String findChecked()
    {
        // For example, three rows with only the middle one ticked give "false,true,false", and an
        // empty list gives "".
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < checked.length; i++)
        {
            if (i > 0)
            {
                states.append(",");
            }
            states.append(checked[i]);
        }
        return states.toString();
    }

    /** Patient ids (PATIENT.Patient_Id) of the ticked rows. */
    public ArrayList<String> findCheckedList()
    {
        // The ids come back in list order, taken from the rows ticked at the time of the call.
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < checked.length; i++)
        {
            if (checked[i])
            {
                ids.add(list.get(i).getPatId());
            }
        }
        return ids;
    }

    static class ViewHolder
    {
        CheckBox chkSelect;
        TextView txtPatName;
        TextView txtPatId;
    }
}
