/*
 * Binds referral records to referrals_list_row views, showing patient name, referred-to provider,
 * an optional referred-by line and, in legend mode, the referral date and who answered. The
 * constructor's flag only applies to entries with a non-null AppointmentDate; other entries hide
 * the date and status icon. Rows are recycled through a ViewHolder kept in the view's tag. The
 * reply and referred-by table rows are instead looked up by id on every bind, and their visibility
 * is set each time.
 */
package project.gynoculart2d.com.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import project.gynoculart2d.com.R;
import project.gynoculart2d.com.model.OnlinePatineDataModel;

public class ReferralListAdapter extends BaseAdapter
{
    public List<OnlinePatineDataModel> list = null;
    Activity activity;
    boolean _showLegend;
    List<OnlinePatineDataModel> _albumList = null;
    private ArrayList<OnlinePatineDataModel> arraylist;

    public ReferralListAdapter(Activity activity, List<OnlinePatineDataModel> list, boolean isShowLegend)
    {
        this.activity = activity;
        this.list = list;
        arraylist = new ArrayList<OnlinePatineDataModel>();
        arraylist.addAll(list);
        _showLegend = isShowLegend;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = convertView;
        ViewHolder viewHolder = null;
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.referrals_list_row, null);
            viewHolder = new ViewHolder();
            viewHolder.PatientName = (TextView) rowView.findViewById(R.id.txtPatName);
            viewHolder.ReferredTo = (TextView) rowView.findViewById(R.id.txtReferredTo);
            viewHolder.ReferredBy = (TextView) rowView.findViewById(R.id.txtReferredBy);
            viewHolder.AppointmentDate = (TextView) rowView.findViewById(R.id.txtApptDate);
            viewHolder.Status = (ImageView) rowView.findViewById(R.id.imgStatus);
            viewHolder.lblReplyRecieved = (TextView) rowView.findViewById(R.id.lblRefResponseMsg);
            viewHolder.RefferalDateandTime = (TextView) rowView.findViewById(R.id.txtReferralDataTime);
            rowView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        OnlinePatineDataModel onlinePatineDataModel = list.get(position);
        // A recycled view first gets a fresh row's visibility; with no appointment date or legend
        // off, the date and status icon are hidden and the reply row and referral date stay hidden.
        viewHolder.Status.setVisibility(View.VISIBLE);
        // The reply table row is not held in the ViewHolder, so it is found by id on each call;
        // hiding it here clears whatever state this view had for the row it last showed.
        rowView.findViewById(R.id.tblrow_Responsefromreferral).setVisibility(View.GONE);
        viewHolder.RefferalDateandTime.setVisibility(View.GONE);
        if (onlinePatineDataModel.AppointmentDate != null)
        {
            if (_showLegend)
            {
                viewHolder.AppointmentDate.setVisibility(View.GONE);
                // The reply row shows only for a replied referral whose ReferralAnswer, which must
                // then be non-null, has non-blank text. The label is first set to the
                // strResponseFromReferral string and then overwritten, so what displays is
                // ReferralAnswerGivenBy alone.
                if (onlinePatineDataModel.ReferralReplied)
                {
                    if(onlinePatineDataModel.ReferralAnswer.trim().length() >0)
                    {
                        rowView.findViewById(R.id.tblrow_Responsefromreferral).setVisibility(View.VISIBLE);
                        viewHolder.lblReplyRecieved.setVisibility(View.VISIBLE);
                        viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                        viewHolder.lblReplyRecieved.setText(onlinePatineDataModel.ReferralAnswerGivenBy);
                    }
                    else
                    {
                        // The table row and the label are hidden together so they stay in step
                        // when the view is recycled.
                        rowView.findViewById(R.id.tblrow_Responsefromreferral).setVisibility(View.GONE);
                        viewHolder.lblReplyRecieved.setVisibility(View.GONE);
                        viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                    }

                } else
                {
                    rowView.findViewById(R.id.tblrow_Responsefromreferral).setVisibility(View.GONE);
                    viewHolder.lblReplyRecieved.setVisibility(View.GONE);
                    viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                }
                // Unlike the search adapter, this shows the referral date raw, with no label
                // prefix.
                viewHolder.RefferalDateandTime.setVisibility(View.VISIBLE);
                viewHolder.RefferalDateandTime.setText(onlinePatineDataModel.ReferralDateAndTime);

            }
            else
            {
                // Without legend mode the status icon is hidden even when a date exists. The date
                // view is hidden on every path, and its text is never set.
                viewHolder.AppointmentDate.setVisibility(View.GONE);
                viewHolder.Status.setVisibility(View.GONE);
            }

        }
        else
        {
            viewHolder.AppointmentDate.setVisibility(View.GONE);
            viewHolder.Status.setVisibility(View.GONE);
        }
        viewHolder.PatientName.setText(onlinePatineDataModel.FirstName + " " + onlinePatineDataModel.LastName);
        // ReferredBy must be non-null. An empty value collapses the whole referred-by table row,
        // so any old ReferredBy text on a recycled view stays out of sight. Otherwise the row is
        // shown and both provider names are written.
        if (onlinePatineDataModel.ReferredBy.isEmpty())
        {
            rowView.findViewById(R.id.tblrow_ReferredBy).setVisibility(View.GONE);
            viewHolder.ReferredTo.setText(onlinePatineDataModel.ReferedToProvider);
        }
        else
        {
            rowView.findViewById(R.id.tblrow_ReferredBy).setVisibility(View.VISIBLE);
            viewHolder.ReferredTo.setText(onlinePatineDataModel.ReferedToProvider);
            viewHolder.ReferredBy.setText(onlinePatineDataModel.ReferredBy);
        }

        return rowView;
    }

    /**
     * Caches the child views found when a row is first inflated, so rebinding a recycled row skips
     * those lookups.
     */
    private class ViewHolder
    {
        TextView PatientId;
        TextView PatientName;
        TextView ReferredTo;
        TextView ReferredBy;
        TextView AppointmentDate;
        ImageView Status;
        TextView lblReplyRecieved;
        TextView RefferalDateandTime;
    }

}
