/*
 * Binds a list of online appointment records to rows that show patient, provider, encounter id,
 * time slot and a status icon, and filters the rows by patient name. The list passed in is kept by
 * reference, and getCount, getItem and getView all read it. A copy of its contents, taken at
 * construction, is the full set that filter rebuilds from. Both lists hold the same model objects,
 * so a Sign change made by MakeActiveEncounter survives later filtering.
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
import java.util.Locale;

import project.gynoculart2d.com.R;
import project.gynoculart2d.com.model.OnlineAppointmentsDataModel;

public class OnlineAppointmentsAdapter extends BaseAdapter
{
    /**
     * Shared with the caller: filter clears and refills this same list object, so the caller sees
     * the filtered contents too.
     */
    public List<OnlineAppointmentsDataModel> list = null;
    Activity activity;
    /**
     * Snapshot of the entries present at construction; filter never changes it, so clearing the
     * search restores every one of them.
     */
    private ArrayList<OnlineAppointmentsDataModel> arraylist;

    public OnlineAppointmentsAdapter(Activity activity, List<OnlineAppointmentsDataModel> list)
    {
        this.activity = activity;
        this.list = list;
        arraylist = new ArrayList<OnlineAppointmentsDataModel>();
        arraylist.addAll(list);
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
        // A recycled row is reused when given; its ViewHolder, kept as the view's tag, saves the
        // findViewById lookups on later binds.
        View rowView = convertView;
        try
        {
            ViewHolder viewHolder = null;
            if (rowView == null)
            {
                rowView = inflater.inflate(R.layout.online_appointments_patient_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.PatientName = (TextView) rowView.findViewById(R.id.lblPatientName);
                viewHolder.ProviderName = (TextView) rowView.findViewById(R.id.lblProvier);
                viewHolder.ProviderLbl = (TextView) rowView.findViewById(R.id.Provier);
                viewHolder.EncounterId = (TextView) rowView.findViewById(R.id.lblHiddenEncounterId);
                viewHolder.AppointmentTime = (TextView) rowView.findViewById(R.id.lblVisitTime);
                viewHolder.ApptStatus = (ImageView) rowView.findViewById(R.id.ImgAppointmentStatus);
                rowView.setTag(viewHolder);
            } else
            {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            OnlineAppointmentsDataModel onlineAppointmentsDataModel = list.get(position);
            viewHolder.EncounterId.setText("Encounter Id : " + onlineAppointmentsDataModel.EncounterId);
            viewHolder.PatientName.setText(onlineAppointmentsDataModel.PatientName);
            viewHolder.ProviderName.setText(onlineAppointmentsDataModel.ProviderName);
            // The provider caption is made INVISIBLE rather than GONE when there is no provider,
            // so it still takes its space in the row.
            if(onlineAppointmentsDataModel.ProviderName == null)
            viewHolder.ProviderLbl.setVisibility(View.INVISIBLE);
            else
            viewHolder.ProviderLbl.setVisibility(View.VISIBLE);
            viewHolder.AppointmentTime.setText(onlineAppointmentsDataModel.TimeSlot);
            try
            {
                // Sign true shows the appointment_old icon; false shows appointments_new.
                if (onlineAppointmentsDataModel.Sign)
                   viewHolder.ApptStatus.setImageResource(R.drawable.appointment_old);
                else
                   viewHolder.ApptStatus.setImageResource(R.drawable.appointments_new);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        } catch (Exception e)
        {
            // Any binding failure only prints the stack trace, and the row view is still returned,
            // possibly only partly filled.
            e.printStackTrace();
        }

        return rowView;
    }

    private class ViewHolder
    {
        TextView PatientName;
        TextView ProviderName;
        TextView ProviderLbl;
        TextView EncounterId;
        TextView AppointmentTime;
        ImageView ApptStatus;
    }

    public void MakeActiveEncounter(int position)
    {
        // Position indexes the current, possibly filtered, list rather than the snapshot;
        // notifyDataSetChanged redraws the rows so the status icon switches to appointment_old.
        list.get(position).Sign = true;
        notifyDataSetChanged();
    }

    public void filter(String charText)
    {
        // Matching is a case-insensitive substring test in the default locale: "AN" becomes "an",
        // which matches PatientName "Anna" and "Joan" but not "Bob". charText must be non-null,
        // and for a non-empty query every PatientName must be non-null.
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        // An empty query puts back every snapshot entry in its original order.
        if (charText.length() == 0)
        {
            list.addAll(arraylist);
        } else
        {
            for (OnlineAppointmentsDataModel s : arraylist)
            {
                if (s.PatientName.toLowerCase(Locale.getDefault()).contains(charText))
                {
                    list.add(s);
                }
            }
        }
        notifyDataSetChanged();
    }

}
