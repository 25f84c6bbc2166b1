/*
 * Shows one provider's appointments for a chosen day, fetched as a JSON array from a REST service
 * through Volley, and lets the user step or pick the day, filter the list by name and open an exam
 * screen for a row. onCreate takes the day from the "ApptDate" extra or from today, shows it and
 * calls loadAppointments. The previous, next and date-label controls change mDateChoosen, then
 * reload. Each response rebuilds _finalAppointments and a fresh adapter, and the item-click
 * handler reads rows from that same list. Errors show a dialog whose Retry fetches again, and
 * returning from the exam screen reloads as well.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import project.gynoculart2d.com.adapter.OnlineAppointmentsAdapter;
import project.gynoculart2d.com.model.OnlineAppointmentsDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;

public class OnlineAppointments_Activity extends FragmentActivity implements View.OnClickListener {

    /**
     * Non-cancelable progress dialog shown for each fetch; onCreate builds it before the first
     * loadAppointments call needs it.
     */
    ProgressDialog pDialog;
    /**
     * Tag attached to every queued request so onDestroy can cancel them all; its value is
     * AppController's simple name, not this class's.
     */
    final String TAG = AppController.class.getSimpleName();
    /**
     * Day sent as AppointmentDate, month first; today and the picker give unpadded parts such as
     * "3/5/" plus the year, while stepping gives padded ones such as "03/06/" plus the year.
     */
    String mDateChoosen;
    TextView mCurrentDate;
    ImageView mbtnNext, mBtnPrev;
    ListView lvAppointments;
    /**
     * Index of the row last tapped before the exam screen was started.
     */
    int Sel_Position_BeforeLeavingActivity = 0;
    /**
     * Rows of the day being shown; each non-null response clears it, each new adapter is built on
     * it, and row taps index into it by position.
     */
    List<OnlineAppointmentsDataModel> _finalAppointments = new ArrayList<>();
    OnlineAppointmentsAdapter _adapter;
    EditText _searchText;

    /**
     * Reads the provider id from default SharedPreferences under "LoginUserId", empty if absent.
     * Builds a GET for mDateChoosen, sends the access token as a header and replaces the list and
     * adapter when the array arrives.
     */
    public void loadAppointments() {
        pDialog.setMessage(getResources().getString(R.string.Loading_Appointments));
        pDialog.show();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String UserId = settings.getString("LoginUserId", "");
        String utcZone = AppController.GetUtcZone();
        // Only the time zone is URL-encoded; the id and the date go into the query as they are,
        // slashes included.
        final String URL_JSON_ARRAY = AppController.getRestApiUrl() + "GynocularService/FetchUtcTimeSlots?ProviderId=" + UserId +
                "&AppointmentDate=" + mDateChoosen + "&SourceTimezone=" + AppController.encodeUrl(utcZone);

        if (AppController.Is_Debug_Mode)
            Log.d("Url", URL_JSON_ARRAY);
        JsonArrayRequest request = new JsonArrayRequest(URL_JSON_ARRAY,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (null != response) {
                            // Cleared before parsing so rows of the previously shown day never mix
                            // with the new ones.
                            _finalAppointments.clear();
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    OnlineAppointmentsDataModel _app = new OnlineAppointmentsDataModel();
                                    // The row is added only after all five getters succeed, so a
                                    // missing key or wrong type drops that one row and the loop
                                    // goes on.
                                    try {
                                        _app.EncounterId = response.getJSONObject(i).getString("EncounterId");
                                        _app.PatientName = response.getJSONObject(i).getString("PatientName");
                                        _app.TimeSlot = response.getJSONObject(i).getString("UtcTimeSlot");
                                        _app.Sign = response.getJSONObject(i).getBoolean("Sign");
                                        _app.PatientId = response.getJSONObject(i).getString("PatientId");
                                        _finalAppointments.add(_app);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // At least one row parsed: the filter already typed is applied.
                                // Otherwise every element failed to parse and an empty list is
                                // shown without the toast.
                                if (_finalAppointments.size() > 0) {

                                    _adapter = null;
                                    _adapter = new OnlineAppointmentsAdapter(OnlineAppointments_Activity.this, _finalAppointments);
                                    lvAppointments.setAdapter(_adapter);
                                    // The new rows keep the filter still typed in the search box.
                                    _adapter.filter(_searchText.getText().toString());
                                    _adapter.notifyDataSetChanged();
                                } else {
                                    _adapter = null;
                                    _adapter = new OnlineAppointmentsAdapter(OnlineAppointments_Activity.this, _finalAppointments);
                                    lvAppointments.setAdapter(_adapter);
                                    _adapter.notifyDataSetChanged();
                                }

                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                            } else {
                                _adapter = null;
                                _adapter = new OnlineAppointmentsAdapter(OnlineAppointments_Activity.this, _finalAppointments);
                                lvAppointments.setAdapter(_adapter);
                                _adapter.notifyDataSetChanged();
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                                final Toast toast = Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.No_Appointments), Toast.LENGTH_SHORT);
                                toast.show();

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.cancel();
                                    }
                                }, 800);


                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog message comes from the Volley error type, and its Retry
                        // button calls loadAppointments again; the error is also passed to
                        // Utility.parseErrorResponse with the URL and token.
                        showAlertDialogforNoInternetConnection(OnlineAppointments_Activity.this, getResources().getString(R.string.app_name), Utility.getVolleyErrorType(error));
                        Utility.parseErrorResponse(error, "GET-Error", AppController.header, URL_JSON_ARRAY, true, null, null);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Access_Token", AppController.header);
                return headers;
            }
        };


        // 10 s timeout and one retry; Volley adds timeout times the multiplier 1.0 on retry, so
        // the second attempt waits 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // Queued under TAG so that onDestroy can cancel it.
        AppController.getInstance().addToRequestQueue(request, TAG);

    }

    /**
     * Today in the device's default zone, with 1 added because Calendar.MONTH counts from 0; month
     * index 2 and day 5 give "3/5/" plus the year, unpadded.
     */
    private String GetCurrentDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);
        return (month + 1) + "/" + date + "/" + year;
    }


    @Override
    public void onClick(View v) {
        // Each of the three date controls checks connectivity first; offline, a dialog is shown
        // and mDateChoosen stays as it was.
        switch (v.getId()) {
            case R.id.btnPrev:
                if (!Utility.CheckInternetStatus(getApplicationContext())) {
                    AppController.showNoInternetDialog(this);
                } else {
                    GetPrevDate();
                }
                break;
            case R.id.btnNext:
                if (!Utility.CheckInternetStatus(getApplicationContext())) {
                    AppController.showNoInternetDialog(this);
                } else {
                    GetNextDate();
                }
                break;
            case R.id.lblCurrentDateDisplay:
                if (!Utility.CheckInternetStatus(getApplicationContext())) {
                    AppController.showNoInternetDialog(this);
                } else {
                    GoPatricularDate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses mDateChoosen, adds one day and lets Calendar roll over months and years, so "12/31"
     * becomes "01/01" of the next year. If parsing throws, the trace is printed, null is returned
     * and nothing reloads.
     */
    private String GetNextDate() {
        try {

            // An English locale keeps the parsed and written digits in the MM/dd/yyyy pattern
            // independent of the device language.
            Locale loc = new Locale("en");
            Date dtStart = new SimpleDateFormat("MM/dd/yyyy", loc).parse(mDateChoosen);
            Calendar c = Calendar.getInstance();
            c.setTime(dtStart);
            c.add(Calendar.DATE, 1);
            Date res = c.getTime();
            String NextDate = new SimpleDateFormat("MM/dd/yyyy", loc).format(res);
            mDateChoosen = NextDate;
            mCurrentDate.setText(mDateChoosen);
            loadAppointments();
            return NextDate;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The picker opens on today rather than on the day shown; the picked day is stored unpadded
     * and reloaded.
     */
    private void GoPatricularDate() {
        try {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int date = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dpDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear counts from 0, so 1 is added; the value 0 becomes "1/".
                    mDateChoosen = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                    mCurrentDate.setText(mDateChoosen);
                    loadAppointments();
                }
            }, year, month, date);
            dpDialog.setTitle("Select date");
            dpDialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of GetNextDate going back one day, so "01/01" becomes "12/31" of the previous year;
     * on a parse failure it returns null without reloading.
     */
    private String GetPrevDate() {
        try {

            Locale loc = new Locale("en");
            Date dtStart = new SimpleDateFormat("MM/dd/yyyy", loc).parse(mDateChoosen);
            Calendar c = Calendar.getInstance();
            c.setTime(dtStart);
            c.add(Calendar.DATE, -1);
            Date res = c.getTime();
            String PrevDate = new SimpleDateFormat("MM/dd/yyyy", loc).format(res);
            mDateChoosen = PrevDate;
            mCurrentDate.setText(mDateChoosen);
            loadAppointments();
            return PrevDate;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadAppointments();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate and before loadAppointments, which calls show on it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_appointments);
        // register the activity with the AppController
        AppController.currentActivity = this;
        mCurrentDate = (TextView) findViewById(R.id.lblCurrentDateDisplay);
        mbtnNext = (ImageView) findViewById(R.id.btnNext);
        mBtnPrev = (ImageView) findViewById(R.id.btnPrev);
        lvAppointments = (ListView) findViewById(R.id.listView_Appointments);
        _searchText = (EditText) findViewById(R.id.txtSearchText);
        _searchText.setHint(getResources().getString(R.string.FirstName) + " ," + getResources().getString(R.string.LastName));

        mCurrentDate.setOnClickListener(this);

        mbtnNext.setOnClickListener(this);
        mBtnPrev.setOnClickListener(this);
        // Replaces the hint set a few lines above, this time with a comma followed by a space.
        _searchText.setHint(getResources().getString(R.string.FirstName) + ", " + getResources().getString(R.string.LastName));

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // GetNextDate and GetPrevDate parse this value with MM/dd/yyyy, so the extra is
                // expected in that month/day/year form.
                mDateChoosen = extras.getString("ApptDate");

            } else {
                mDateChoosen = GetCurrentDate();
            }
            // Offline, the dialog is shown but the fetch below still runs; its failure then
            // reaches the error listener's retry dialog.
            if (!Utility.CheckInternetStatus(getApplicationContext())) {
                AppController.showNoInternetDialog(this);
            }
            mCurrentDate.setText(mDateChoosen);

            loadAppointments();

        } catch (Exception e) {
            e.printStackTrace();
        }

        _searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                try {
                    String text = _searchText.getText().toString().toLowerCase(Locale.getDefault());
                    // _adapter stays null until the first response builds one; typing before then
                    // throws, and the catch below absorbs it.
                    _adapter.filter(text);
                } catch (Exception ex) {
                    ex.getMessage();
                    ex.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });


        ((ImageView) findViewById(R.id.txthome)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // A row tap opens AddExam_Activity with that row's encounter id, patient id, sign flag and
        // position, plus a flag naming this screen. It uses request code 1, and onActivityResult
        // reloads the day on return.
        lvAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent;
                String Encounter_id;
                Encounter_id = _finalAppointments.get(position).EncounterId;
                mIntent = new Intent(OnlineAppointments_Activity.this, AddExam_Activity.class);
                mIntent.putExtra("Encounter_id", Encounter_id);
                mIntent.putExtra("ListRowSelected", position);
                mIntent.putExtra("FlagNewHome", "OnlineAppointments_Activity");
                Sel_Position_BeforeLeavingActivity = position;
                mIntent.putExtra("Patient_id", _finalAppointments.get(position).PatientId);
                mIntent.putExtra("isSigned", _finalAppointments.get(position).Sign);
                startActivityForResult(mIntent, 1);
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests still queued under TAG so their callbacks do not touch this destroyed
        // activity's views.
        AppController.getInstance().cancelPendingRequests(TAG);
        System.gc();
    }

    /**
     * Non-cancelable error dialog: Retry dismisses it and fetches the same day again, while Cancel
     * only dismisses, leaving the list as it was.
     */
    private void showAlertDialogforNoInternetConnection(Context context, String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        // Setting Retry Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //call rest service again
                alertDialog.dismiss();
                loadAppointments();
            }
        });
        // Setting Cancel Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

}
