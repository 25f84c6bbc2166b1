/*
 * Lets a provider book an appointment for the patient passed in through the intent. onCreate fills
 * the patient header and sets the date and time buttons to the current moment. onClick opens
 * pickers that overwrite those button texts. The button texts are the form state: the date must
 * stay in M/D/YYYY form so onClick can parse it again, and PostAppointment sends both texts as
 * shown. Saving runs PostAppointment, which posts the fields on a background thread, stores the
 * raw reply in HttpResponses, and then shows it in an alert whose OK button opens the appointment
 * list.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.utils.JSONHttpClient;
import project.gynoculart2d.com.volleylibrary.AppController;

public class OnlineAppointBooking_Activity extends FragmentActivity implements View.OnClickListener
{

    /**
     * HttpResponses starts as "" so onPostExecute can tell a post that failed or threw from one
     * that got a reply.
     */
    String _patientId, HttpResponses = "";
    TextView _patientName, _dob, _email;
    ImageView _profilePic, _txtHome;
    Button _btnApptDate, _btnCancelAppointment;
    private int Year;
    private int Month;
    private int Day;
    private ProgressDialog progressDialog;
    /**
     * Static so PostAppointment and the cancel handler can read the patient loaded in onCreate; it
     * holds the last patient passed to any instance of this screen.
     */
    private static OnlinePatineDataModel onlinePatineDataModel;
    /**
     * Static so the static TimePickerFragment, which holds no reference to this activity, can
     * write the picked time straight onto the button.
     */
    static Button _btnApptTime;
    Button _btnSaveAppointment;
    Utility utl = new Utility();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_appoint_booking);
        _txtHome = findViewById(R.id.txthome);
        _txtHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        _btnApptDate = findViewById(R.id.btnApptDate);
        _btnApptTime = findViewById(R.id.btnApptTime);
        try
        {
            final Calendar calendar = Calendar.getInstance();
            int AMOrPM = calendar.get(Calendar.AM_PM);
            // Calendar.HOUR runs 0-11, so twelve o'clock reads as 0 and is padded to "00"; in the
            // afternoon that becomes "12", so 12:07 after noon shows as "12:07 PM".
            int hrsValue = calendar.get(Calendar.HOUR);
            int minuteValue = calendar.get(Calendar.MINUTE);
            String hourVal = String.valueOf(hrsValue);
            String MinVal = String.valueOf(minuteValue);
            if (hourVal.trim().length() == 1)
                hourVal = "0" + hourVal;
            if (hourVal.contains("00") && AMOrPM == Calendar.PM)
                hourVal = "12";
            if (MinVal.trim().length() == 1)
                MinVal = "0" + MinVal;
            String strApptTime = hourVal + ":" + MinVal;
            if (AMOrPM == Calendar.AM)
                strApptTime += " " + "AM";
            else if (AMOrPM == Calendar.PM)
                strApptTime += " " + "PM";
            _btnApptTime.setText(strApptTime);
            // Month (0-based) + 1 / Date / Year
            _btnApptDate.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1)
                    + "/" + String.valueOf(calendar.get(Calendar.DATE))
                    + "/" + String.valueOf(calendar.get(Calendar.YEAR)));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        _btnSaveAppointment = findViewById(R.id.btnSaveAppointment);
        _btnSaveAppointment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty date or time means there is nothing to post, so the click is ignored
                // without any message.
                if (_btnApptDate.getText().toString().trim().length() == 0)
                    return;
                if (_btnApptTime.getText().toString().trim().length() == 0)
                    return;
                // Connectivity is checked first so the user sees the no-internet dialog instead of
                // a post that would fail.
                if (Utility.CheckInternetStatus(getApplicationContext()))
                {
                    new PostAppointment().execute();
                } else
                {
                    AppController.showNoInternetDialog(OnlineAppointBooking_Activity.this);
                }
            }
        });
        _btnCancelAppointment = findViewById(R.id.btnCancelAppointment);
        _btnCancelAppointment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel goes back to the patient home screen and hands back the same patient
                // object so that screen can show it again; the intent also carries
                // FLAG_ACTIVITY_NEW_TASK.
                finish();
                final Intent intentPatHome = new Intent(OnlineAppointBooking_Activity.this, PatientHomePageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentPatHome.putExtra("PatientObj", onlinePatineDataModel);
                startActivity(intentPatHome);
            }
        });
        _patientName = findViewById(R.id.txtPatName);
        _dob = findViewById(R.id.txtPDob);
        _email = findViewById(R.id.txtPEmail);
        _btnApptDate.setOnClickListener(this);
        _btnApptTime.setOnClickListener(this);
        // With no extras or no PatientObj, the header stays blank and the static model keeps its
        // earlier value, which may be null; PostAppointment would then throw inside its try block
        // and leave HttpResponses empty.
        if (getIntent().getExtras() != null)
        {
            onlinePatineDataModel = (OnlinePatineDataModel) getIntent().getSerializableExtra("PatientObj");
            if (onlinePatineDataModel != null)
            {
                _patientId = onlinePatineDataModel.PatientId;
                String UniqueEmail = onlinePatineDataModel.UniqueEmail;
                String patName = onlinePatineDataModel.FirstName + " " + onlinePatineDataModel.LastName;
                String patDob = onlinePatineDataModel.DOB;
                // Age is appended only when it is non-empty, for example the DOB text followed by
                // " 34yr(s)".
                if (!onlinePatineDataModel.Age.isEmpty())
                {
                    patDob += " " + onlinePatineDataModel.Age + "yr(s)";
                }
                _patientName.setText(patName);
                _dob.setText(patDob);
                _email.setText(UniqueEmail);
            }
        }
    }

    /**
     * The picker opens on the current time in 12-hour mode (the false argument), not on the time
     * already shown on the button.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int AMOrPM = c.get(Calendar.AM_PM);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Converts the 24-hour value to "hh:mm AM/PM"
            String AMOrPM = "";
            // Converts the 0-23 hour to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 13-23 lose
            // 12 and are PM, and 1-11 stay AM. For example 13:05 gives "01:05 PM" and 0:30 gives
            // "12:30 AM".
            if (hourOfDay == 0)
            {
                hourOfDay += 12;
                AMOrPM = "AM";
            } else if (hourOfDay == 12)
            {
                AMOrPM = "PM";
            } else if (hourOfDay > 12)
            {
                hourOfDay -= 12;
                AMOrPM = "PM";
            } else
            {
                AMOrPM = "AM";
            }
            String hrVal = String.valueOf(hourOfDay);
            String minVal = String.valueOf(minute);
            // Padding keeps two digits for hour and minute so the text matches the format onCreate
            // writes.
            if (hrVal.trim().length() == 1)
                hrVal = "0" + hourOfDay;
            if (minVal.trim().length() == 1)
                minVal = "0" + minute;
            _btnApptTime.setText(hrVal + ":"
                    + minVal + " " + AMOrPM);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Today is the default, used when the button text is too short to parse.
        final Calendar c = Calendar.getInstance();
        Year = c.get(Calendar.YEAR);
        Month = c.get(Calendar.MONTH);
        Day = c.get(Calendar.DAY_OF_MONTH);
        switch (v.getId())
        {
            case R.id.btnApptDate:
                String existingFromDate = _btnApptDate.getText().toString().trim();
                // M/D/YYYY with a four-digit year is at least 8 characters long, so shorter text
                // is not split. The parts are read as month, day, year, which is the order
                // onCreate and onDateSet write them.
                if (existingFromDate.trim().length() >= 8)
                {
                    String[] parsedFromDates = existingFromDate.split("/");
                    Month = Integer.parseInt(parsedFromDates[0]);
                    Year = Integer.parseInt(parsedFromDates[2]);
                    Day = Integer.parseInt(parsedFromDates[1]);
                    // DatePickerDialog takes a 0-based month, while the button text holds a
                    // 1-based one.
                    Month -= 1;
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int Year,
                                                  int monthOfYear, int dayOfMonth)
                            {
                                // monthOfYear is 0-based, so adding 1 keeps the text in the same
                                // 1-based form that onClick parses back.
                                _btnApptDate.setText((monthOfYear + 1) + "/"
                                        + dayOfMonth + "/" + Year);
                            }
                        }, Year, Month, Day);
                // The minimum is set to one second before now, so today can still be picked and
                // earlier days cannot.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
                break;
            // The time picker is shown as a fragment, and its result arrives through
            // TimePickerFragment.onTimeSet rather than here.
            case R.id.btnApptTime:
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(this.getSupportFragmentManager(), "timePicker");
                break;
            default:
                break;
        }

    }

    /**
     * Runs the save request. onPreExecute shows a progress dialog the user cannot cancel, on the
     * UI thread. doInBackground posts the form. onPostExecute dismisses the dialog and reports the
     * reply. The button texts are read from the background thread.
     */
    private class PostAppointment extends AsyncTask<Void, Integer, String>
    {
        private final WeakReference<OnlineAppointBooking_Activity> mainActivityWeakRef;

        private PostAppointment()
        {
            mainActivityWeakRef = new WeakReference<>(OnlineAppointBooking_Activity.this);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                // ProviderId comes from the "LoginUserId" preference and is empty if that
                // preference is absent.
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(OnlineAppointBooking_Activity.this);
                String TimeZone = AppController.GetUtcZone();
                final String strSurl = AppController.getRestApiUrl() + "GynocularService/SaveAppointment";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The patient id is sent twice, as PatId and as PatientId.
                params.add(new BasicNameValuePair("PatId", onlinePatineDataModel.PatientId));
                params.add(new BasicNameValuePair("ProviderId", sharedPref.getString("LoginUserId", "")));
                // Date and time are sent as the displayed strings (M/D/YYYY and hh:mm AM/PM),
                // together with the device zone from GetUtcZone, so the server gets the local
                // wall-clock values plus the zone.
                params.add(new BasicNameValuePair("AppointmentTime", _btnApptTime.getText().toString()));
                params.add(new BasicNameValuePair("AppointmentDate", _btnApptDate.getText().toString()));
                params.add(new BasicNameValuePair("PatientId", onlinePatineDataModel.PatientId));
                params.add(new BasicNameValuePair("SourceTimezone", TimeZone));
                JSONHttpClient jHttpClient = new JSONHttpClient();
                // The reply is stored in the shared HttpResponses field, not returned. null is
                // returned and onPostExecute reads the field instead. Any exception leaves the
                // field at its previous value.
                HttpResponses = jHttpClient.PostData(strSurl, params, "");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // before making http calls
            progressDialog = new ProgressDialog(OnlineAppointBooking_Activity.this);
            // do not allow the progress dialog to be cancelled while data is being sent
            progressDialog.setCancelable(false);
            // The dialog uses the horizontal style, but progress is set only to 100 right before
            // dismissal, so no intermediate progress ever shows.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(OnlineAppointBooking_Activity.this.getResources().getString(R.string.Send_Patient_Data));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // After completing the http call, show the response message
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            // Assumes the reply is a quoted string such as "text": the first and last characters
            // are dropped. An empty reply (the post failed, HttpResponses is still "") shows the
            // no-connection message.
            String strMsg = HttpResponses.trim().length() < 2 ? getResources().getString(R.string.strNoActiveNetPresentMsg)
                    : HttpResponses.substring(1, HttpResponses.trim().length() - 1);
            try
            {
                // Only this English success text is replaced. The match is a substring test on the
                // server's wording, so the Spanish text appears only while the reply contains
                // exactly that phrase. Every other message is shown as received.
                if (strMsg.contains("Appointment saved sucessfully"))
                {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(OnlineAppointBooking_Activity.this);
                    // The language comes from the Locale helper preference and defaults to "en"
                    // when that preference is unset.
                    String strLanguage = sharedPref.getString("Locale.Helper.Selected.Language", "en");
                    if (strLanguage.equals("es"))
                        strMsg = "Cita guardado correctamente";
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(OnlineAppointBooking_Activity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.app_name));
            alertDialog.setMessage(strMsg);
            // The OK handler runs for any message, success or failure, and in both cases closes
            // this screen and opens the appointment list.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, OnlineAppointBooking_Activity.this.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    alertDialog.dismiss();
                    finish();
                    // The chosen date text is passed as ApptDate so the list screen gets the date
                    // that was just booked.
                    final Intent intentAppt = new Intent(OnlineAppointBooking_Activity.this, OnlineAppointments_Activity.class);
                    intentAppt.putExtra("ApptDate", _btnApptDate.getText().toString());
                    startActivity(intentAppt);
                }
            });
            alertDialog.show();
        }
    }
}
