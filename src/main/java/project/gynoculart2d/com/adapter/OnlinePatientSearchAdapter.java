/*
 * Binds patient search results to online_list_row views, showing name, a contact line, date of
 * birth with age and, in legend mode, referral details. The constructor's flag sets the mode for
 * every row, but it only takes effect for entries with a non-null AppointmentDate. Other entries
 * fall back to the plain layout with the status icon hidden. Rows are recycled through a
 * ViewHolder kept in the view's tag, so getView resets visibility before each branch sets its own.
 * The list passed in is the one read for the count and for each row.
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

public class OnlinePatientSearchAdapter extends BaseAdapter
{
    public List<OnlinePatineDataModel> list = null;
    Activity activity;
    boolean _showLegend;
    List<OnlinePatineDataModel> _albumList = null;
    private ArrayList<OnlinePatineDataModel> arraylist;

    public OnlinePatientSearchAdapter(Activity activity, List<OnlinePatineDataModel> list, boolean isShowLegend)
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
        // Every row reports id 0, so a patient is identified through the PatientId tag set in
        // getView rather than through this id.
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
            rowView = inflater.inflate(R.layout.online_list_row, null);
            viewHolder = new ViewHolder();
            viewHolder.PatientId = (TextView) rowView.findViewById(R.id.txtPatId);
            viewHolder.PatientName = (TextView) rowView.findViewById(R.id.txtPatName);
            viewHolder.UniqueEmail = (TextView) rowView.findViewById(R.id.txtEmail);
            viewHolder.Dob = (TextView) rowView.findViewById(R.id.txtDob);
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
        // The patient id rides on the id view's tag; no text is set on that view here.
        viewHolder.PatientId.setTag(onlinePatineDataModel.PatientId);
        // A recycled view first gets a fresh row's visibility, so no branch below shows what the
        // previous patient's row left.
        viewHolder.Status.setVisibility(View.VISIBLE);
        viewHolder.Dob.setVisibility(View.VISIBLE);
        viewHolder.lblReplyRecieved.setVisibility(View.GONE);
        viewHolder.RefferalDateandTime.setVisibility(View.GONE);
        // There are three outcomes. With a date present and legend on, the referral layout shows.
        // With a date present and legend off, or with no date at all, the date and status icon are
        // hidden and Dob stays shown. The AppointmentDate view is hidden on every path, and its
        // text is never set here.
        if (onlinePatineDataModel.AppointmentDate != null)
        {
            if (_showLegend)
            {
                viewHolder.AppointmentDate.setVisibility(View.GONE);
                // The reply line appears only when the referral is marked replied and its answer
                // has non-blank text. It reads as the strResponseFromReferral string, then " : ",
                // then ReferralAnswerGivenBy. ReferralAnswer must be non-null whenever
                // ReferralReplied is true, since it is trimmed.
                if (onlinePatineDataModel.ReferralReplied)
                {
                    if(onlinePatineDataModel.ReferralAnswer.trim().length() >0)
                    {
                        viewHolder.lblReplyRecieved.setVisibility(View.VISIBLE);
                        viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                        viewHolder.lblReplyRecieved.setText(viewHolder.lblReplyRecieved.getText().toString() + " : " + onlinePatineDataModel.ReferralAnswerGivenBy);
                    }
                    else
                    {
                        // The label text is reset even in the hidden cases, so a recycled view
                        // never carries the previous row's giver name.
                        viewHolder.lblReplyRecieved.setVisibility(View.GONE);
                        viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                    }

                } else
                {
                    viewHolder.lblReplyRecieved.setVisibility(View.GONE);
                    viewHolder.lblReplyRecieved.setText(activity.getResources().getString(R.string.strResponseFromReferral));
                }
                // In legend mode the referral date and time line takes Dob's place, prefixed with
                // the strReferralDateTime string.
                viewHolder.RefferalDateandTime.setVisibility(View.VISIBLE);
                viewHolder.RefferalDateandTime.setText(activity.getResources().getString(R.string.strReferralDateTime) +onlinePatineDataModel.ReferralDateAndTime);
                viewHolder.Dob.setVisibility(View.GONE);

            }
            else
            {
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
        // A referral row shows its referred-by or referred-to provider in place of the email.
        if (!onlinePatineDataModel.ReferedToProvider.isEmpty())
            viewHolder.UniqueEmail.setText(onlinePatineDataModel.ReferedToProvider);
        else
            viewHolder.UniqueEmail.setText(onlinePatineDataModel.UniqueEmail);

        // DOB and ReferedToProvider must be non-null, since isEmpty is called on them. With an
        // empty DOB the text is just the age plus the strYr_s suffix, such as "34" followed by
        // that suffix; otherwise the DOB sits on one line with that age line beneath it. In legend
        // mode Dob is still filled but hidden.
        if(onlinePatineDataModel.DOB.isEmpty())
            viewHolder.Dob.setText(onlinePatineDataModel.Age + activity.getResources().getString(R.string.strYr_s));
        else
            viewHolder.Dob.setText(onlinePatineDataModel.DOB + "\n" + onlinePatineDataModel.Age + activity.getResources().getString(R.string.strYr_s));
        return rowView;
    }

    /**
     * Holds the child views found when a row is first inflated, so rebinding a recycled row skips
     * those lookups.
     */
    private class ViewHolder
    {
        TextView PatientId;
        TextView PatientName;
        TextView UniqueEmail;
        TextView Dob;
        TextView AppointmentDate;
        ImageView Status;
        TextView lblReplyRecieved;
        TextView RefferalDateandTime;

    }

}
