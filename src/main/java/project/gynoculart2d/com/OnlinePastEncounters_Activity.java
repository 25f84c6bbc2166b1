/*
 * Shows one patient's appointments of one kind (past, future or current) as a list fetched from
 * the REST service. onCreate reads the patient object and the "Type" extra from the intent, fills
 * the header, then calls loadAppointments. That method sends a Volley GET, parses the JSON array
 * into _finalAppointments and binds a new adapter to the ListView. Tapping a row records its
 * position and opens AddExam_Activity for a result. On return the list is reloaded, and if a new
 * encounter was saved the tapped row is marked active; Back returns to PatientHomePageActivity
 * with the same patient object.
 */
package project.gynoculart2d.com;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import project.gynoculart2d.com.adapter.OnlineAppointmentsAdapter;
import project.gynoculart2d.com.model.OnlineAppointmentsDataModel;
import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;

public class OnlinePastEncounters_Activity extends FragmentActivity implements View.OnClickListener {

    SharedPreferences pref;
    ListView lvAppointments;
    OnlinePatineDataModel onlinePatineDataModel;
    TextView _patientName,_dob,_email,_title;
    ProgressBar process;
    OnlineAppointmentsAdapter _adapter;
    /**
     * _type starts as an empty string and is later sent as the "type" query parameter, so it is
     * always the same value that chose the header title.
     */
    String _patientId,_type="";
    /**
     * The parser and the adapter share this single list instance; parsing clears and refills it in
     * place rather than building a new list.
     */
    List<OnlineAppointmentsDataModel> _finalAppointments=new ArrayList<>();
    Dialog dialog;
    /**
     * Both start before any row is tapped; _position stays -1 until the first tap and is the index
     * the dialog's confirm button reads.
     */
    int Sel_Position_BeforeLeavingActivity = 0,_position=-1;
    ImageView _txtHome;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // onActivityResult does not check requestCode, so every returning child activity triggers
        // a reload of the list.
        loadAppointments();

        if (resultCode == RESULT_OK) {
            if(AppController.getNewEncounterSaved() == true){
                // The row tapped before leaving is the one marked active.
                _adapter.MakeActiveEncounter(Sel_Position_BeforeLeavingActivity);
            }
        }

    }


    @Override
    public void onBackPressed()
    {
        // The activity finishes before the home page is started, so it is not left on the back
        // stack; the patient object is passed back so the home page can redraw its header.
        OnlinePastEncounters_Activity.this.finish();
        Intent i = new Intent(OnlinePastEncounters_Activity.this, PatientHomePageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("PatientObj", onlinePatineDataModel);
        OnlinePastEncounters_Activity.this.startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_past_encounters);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        Bundle extras = getIntent().getExtras();
        process=findViewById(R.id.process);
        _patientName=findViewById(R.id.txtPatName);
        _dob=findViewById(R.id.txtPDob);
        _email=findViewById(R.id.txtPEmail);
        _txtHome =(ImageView)findViewById(R.id.txthome);
        _title=findViewById(R.id.txtHdrTitle);

        _txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_appointment_options);

        dialog.findViewById(R.id.btnConfirmAppointment).setOnClickListener(this);
        dialog.findViewById(R.id.BtnEditAppointment).setOnClickListener(this);
        dialog.findViewById(R.id.BtnMoveAppointment).setOnClickListener(this);
        dialog.findViewById(R.id.BtnDeleteAppointment).setOnClickListener(this);
        dialog.findViewById(R.id.BtnExit).setOnClickListener(this);

        lvAppointments = (ListView) findViewById(R.id.lv_Appointents);

        lvAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // Both indexes are stored: _position serves the dialog's confirm button and
                    // Sel_Position_BeforeLeavingActivity serves onActivityResult.
                    _position=position;
                    Sel_Position_BeforeLeavingActivity=position;
                    final String visitId = _finalAppointments.get(position).EncounterId;

                    Intent i=new Intent(OnlinePastEncounters_Activity.this,AddExam_Activity.class);
                    i.putExtra("Encounter_id",visitId);
                    i.putExtra("ListRowSelected",position);
                    i.putExtra("Patient_id",_finalAppointments.get(position).PatientId);
                    i.putExtra("FlagNewHome","OnlineAppointments_Activity");
                    // The list reloads for every result; the tapped row is marked active only when
                    // the result is RESULT_OK and AppController reports a saved encounter.
                    startActivityForResult(i,1);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });


        if(extras != null) {
            // The patient travels as a Serializable extra under "PatientObj", the same key
            // PatientHomePageActivity uses when it starts this screen.
            onlinePatineDataModel =(OnlinePatineDataModel) getIntent().getSerializableExtra("PatientObj");
            _type=extras.getString("Type");

            // Only "Future", "Current" and "Past" set a title, compared case-insensitively; any
            // other value leaves the layout's default title.
            if(_type.equalsIgnoreCase("Future"))
            {
                _title.setText(getResources().getString(R.string.Future_Appointments));
            }
            else if(_type.equalsIgnoreCase("Current"))
            {
                _title.setText(getResources().getString(R.string.Current_Appointments));
            }
            else if(_type.equalsIgnoreCase("Past"))
            {
                _title.setText(getResources().getString(R.string.Patient_Appointments));
            }

            if(onlinePatineDataModel!=null)
            {
                _patientId =onlinePatineDataModel.PatientId;
                String patientEmail =onlinePatineDataModel.UniqueEmail;
                String patientName =onlinePatineDataModel.FirstName +" "+onlinePatineDataModel.LastName;
                String _dobAge = onlinePatineDataModel.DOB;

                // Age is appended only when non-empty; for an Age of "34" the line reads the DOB,
                // a space, then "34yr(s)".
                if(!onlinePatineDataModel.Age.isEmpty()) {
                    _dobAge = _dobAge + " " + onlinePatineDataModel.Age + "yr(s)";
                }

                _patientName.setText(patientName);
                _dob.setText(_dobAge);

                // Any email starting with "null" in any letter case is blanked, so "NULL" and
                // "null" both show nothing.
                if(!patientEmail.toLowerCase().startsWith("null"))
                    _email.setText(patientEmail);
                else
                    _email.setText("");

                // Loading happens only when a patient object is present, because _patientId is
                // part of the request URL.
                loadAppointments();

                String imagePath=onlinePatineDataModel.ProfilePicStr;

            }

        }
    }

    /**
     * Fetches the appointment list asynchronously and rebuilds the adapter in the callback; it is
     * called from onCreate and again from onActivityResult.
     */
    public void loadAppointments(){

        String utcZone = AppController.GetUtcZone();

        process.setVisibility(View.VISIBLE);
        // The query sends the patient id, the "OrganisationCode" preference as providerId (empty
        // if unset), the URL-encoded UTC zone and the type.
        String URL_JSON_ARRAY = AppController.getRestApiUrl() + "GynocularService/FetchPatientTimeSlots?patientId=" + _patientId +"&providerId=" +pref.getString("OrganisationCode","") + "&sourceTimezone="+AppController.encodeUrl(utcZone) +
                "&type="+_type;
        JsonArrayRequest request = new JsonArrayRequest(URL_JSON_ARRAY, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                process.setVisibility(View.INVISIBLE);
                if(response!=null)
                {
                    // The list is cleared before parsing so a reload replaces the rows instead of
                    // appending duplicates.
                    _finalAppointments.clear();

                    if (response.length() > 0) {

                        for (int i = 0; i < response.length(); i++) {


                            OnlineAppointmentsDataModel appointment = new OnlineAppointmentsDataModel();

                            try {



                                // If any key read in this block is missing, the JSONException
                                // skips the whole row, because add is called only after every
                                // field is read.
                                appointment.EncounterId = response.getJSONObject(i).getString("EncounterId");

                                // yyyy-MM-dd -> MM/dd/yyyy
                                try {
                                    String appointmentDate = response.getJSONObject(i).getString("AppointmentDate");
                                    // The first ten characters are split on "-" into year, month
                                    // and day and reordered as month/day/year; a shorter or
                                    // differently shaped string hits the inner catch, which leaves
                                    // PatientName unset but keeps the row.
                                    String dateTime[] = appointmentDate.substring(0, 10).split("-");
                                    appointmentDate = dateTime[1] + "/" + dateTime[2] + "/" + dateTime[0];
                                    appointment.PatientName=appointmentDate;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                appointment.TimeSlot = response.getJSONObject(i).getString("UtcTimeSlot");
                                appointment.ProviderName = response.getJSONObject(i).getString("ProviderName");
                                appointment.Sign = response.getJSONObject(i).getBoolean("Sign");
                                appointment.PatientId=response.getJSONObject(i).getString("PatientId");

                                _finalAppointments.add(appointment);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                                // Every branch builds a fresh adapter over the same list, so an
                                // empty result still clears any rows shown earlier.
                                if(_finalAppointments.size() > 0){
                                    _adapter = null;
                                    _adapter = new OnlineAppointmentsAdapter(OnlinePastEncounters_Activity.this, _finalAppointments);
                                    lvAppointments.setAdapter(_adapter);
                                    _adapter.notifyDataSetChanged();
                                }
                                else{

                                    _adapter = null;
                                    _adapter = new OnlineAppointmentsAdapter(OnlinePastEncounters_Activity.this, _finalAppointments);
                                    lvAppointments.setAdapter(_adapter);
                                    _adapter.notifyDataSetChanged();

                                }

                    }
                    else{

                        _adapter = null;
                        _adapter = new OnlineAppointmentsAdapter(OnlinePastEncounters_Activity.this, _finalAppointments);
                        lvAppointments.setAdapter(_adapter);
                        _adapter.notifyDataSetChanged();

                        // An empty array shows a "no results" popup, while a null response shows
                        // the "no past encounters" popup instead.
                        Utility.showPopup(OnlinePastEncounters_Activity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.strNoResultsFound));

                    }
                }
                else
                    {
                        Utility.showPopup(OnlinePastEncounters_Activity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.strNoPastEncountersFound));
                    }

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                process.setVisibility(View.INVISIBLE);
                // The spinner is hidden before the error is handed to Utility together with the
                // method, the token and the URL.
                Utility.parseErrorResponse(error, "GET", AppController.header, URL_JSON_ARRAY, true, null, null);
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // The token from AppController.header is sent as "Access_Token" on every attempt,
                // including the retry.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Access_Token", AppController.header);
                return headers;
            }
        };
        // A timeout of 10000 ms, one retry and a backoff multiplier of 1.0 mean the retry also
        // waits 10 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(request, "jarray_req");
    }

    @Override
    public void onClick(View v)
    {
        // Handles the buttons of the options dialog; only confirm and exit do anything.
        switch (v.getId())
        {
        case R.id.btnConfirmAppointment: {
                try
                {
                    // If no row has been tapped, _position is -1, so get throws
                    // IndexOutOfBoundsException, which the catch prints.
                    final String visitId = _finalAppointments.get(_position).EncounterId;

                    Intent i=new Intent(OnlinePastEncounters_Activity.this,AddExam_Activity.class);
                    i.putExtra("Encounter_id",visitId);
                    i.putExtra("ListRowSelected",_position);
                    i.putExtra("Patient_id",_finalAppointments.get(_position).PatientId);
                    i.putExtra("FlagNewHome","OnlineAppointments_Activity");
                    startActivityForResult(i,1);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            }

            case R.id.BtnMoveAppointment:{
                break;
            }

            case R.id.BtnExit:{
                dialog.dismiss();
                break;
            }
        }
    }
}
