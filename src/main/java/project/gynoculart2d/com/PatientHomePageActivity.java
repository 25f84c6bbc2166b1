/*
 * Acts as the home menu for one patient chosen earlier, showing name, date of birth with age, and
 * email. onCreate reads the patient object from the "PatientObj" extra and wires each button to a
 * screen that receives the same object. The past, future and current buttons all open
 * OnlinePastEncounters_Activity and differ only in the "Type" extra. Every network-backed button
 * first checks connectivity and shows a no-internet dialog otherwise. Back returns to
 * OnlinePatientSearch_Activity, while Quit and the home icon only finish.
 */
package project.gynoculart2d.com;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;

public class PatientHomePageActivity extends FragmentActivity {

    Button _btnViewDetails,_btnBookAppointment,_btnPastEncounters,_btnQuit;
    TextView _patientName,_dob,_email;
    ImageView _profilePic;
    String _patientId;
    String bundlevalue;
    OnlinePatineDataModel _opd;
    ImageView _txtHome;

    @Override
    public void onBackPressed() {
        // Finishes first and then starts the patient search screen, so this screen is not left
        // underneath it.
        finish();
        Intent i=new Intent(this,OnlinePatientSearch_Activity.class);
        startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_home_page);
        if(this.getIntent().getExtras()!=null)
        {
            // Without extras _opd stays null; the header title is still set, but the patient
            // fields stay empty and the buttons pass a null patient on.
            _opd=(OnlinePatineDataModel)getIntent().getSerializableExtra("PatientObj");
        }

        _patientName=(TextView)findViewById(R.id.txtPatName);
        _dob=(TextView)findViewById(R.id.txtPDob);
        _email=(TextView)findViewById(R.id.txtPEmail);

        _btnViewDetails=(Button)findViewById(R.id.btnViewDetails);

        TextView _txtHeader=(TextView)findViewById(R.id.txtTitle);

        _txtHeader.setText(getResources().getString(R.string.PatientDetails));

        if(_opd!=null)
        {
            _patientId=_opd.PatientId;

            String patientEmail=_opd.UniqueEmail;
            String patientName=_opd.FirstName +" "+_opd.LastName;

            _patientName.setText(patientName);
            // Unlike the encounters screen, the age is always appended here, followed by the
            // strYr_s string resource, even when Age is empty.
            _dob.setText(_opd.DOB+" "+_opd.Age+getResources().getString(R.string.strYr_s));

            // Any email starting with "null" in any letter case is shown as blank, the same rule
            // the encounters screen uses.
            if(!patientEmail.toLowerCase().startsWith("null"))
                _email.setText(patientEmail);
            else
                _email.setText("");

        }

        _btnViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(Utility.CheckInternetStatus(getApplicationContext())==true)
                    {
                        // This screen is not finished here, so Back from the demographics screen
                        // can return to it.
                        Intent i = new Intent(PatientHomePageActivity.this, PatientDemographicsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PatientObj",_opd);
                        startActivity(i);
                    }
                    else
                    {
                        AppController.showNoInternetDialog(PatientHomePageActivity.this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        _btnBookAppointment = findViewById(R.id.btnBookAppt);
        _btnBookAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(Utility.CheckInternetStatus(getApplicationContext())==true)
                    {
                        // Finishing before the start removes this screen from the stack; the
                        // booking screen receives the patient object to rebuild its own state.
                        PatientHomePageActivity.this.finish();
                        Intent i = new Intent(PatientHomePageActivity.this, OnlineAppointBooking_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PatientObj",_opd);
                        startActivity(i);
                    }
                    else
                    {
                        AppController.showNoInternetDialog(PatientHomePageActivity.this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        _btnPastEncounters = findViewById(R.id.btnPastEncounters);
        _btnPastEncounters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(Utility.CheckInternetStatus(getApplicationContext())==true)
                    {
                        PatientHomePageActivity.this.finish();
                        Intent i = new Intent(PatientHomePageActivity.this, OnlinePastEncounters_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PatientObj",_opd);
                        // "Past" selects the encounters screen's title and is sent as its "type"
                        // query parameter.
                        i.putExtra("Type","Past");
                        startActivity(i);
                    }
                    else
                    {
                        AppController.showNoInternetDialog(PatientHomePageActivity.this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Same flow as the past-encounters button, but the encounters screen is started with Type
        // "Future".
        findViewById(R.id.btnFutureEncounters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(Utility.CheckInternetStatus(getApplicationContext())==true)
                    {
                        PatientHomePageActivity.this.finish();
                        Intent i = new Intent(PatientHomePageActivity.this, OnlinePastEncounters_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PatientObj",_opd);
                        i.putExtra("Type","Future");
                        startActivity(i);
                    }
                    else
                    {
                        AppController.showNoInternetDialog(PatientHomePageActivity.this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Same flow again, with Type "Current".
        findViewById(R.id.btnCurrentEncounters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(Utility.CheckInternetStatus(getApplicationContext())==true)
                    {
                        PatientHomePageActivity.this.finish();
                        Intent i = new Intent(PatientHomePageActivity.this, OnlinePastEncounters_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("PatientObj",_opd);
                        i.putExtra("Type","Current");
                        startActivity(i);
                    }
                    else
                    {
                        AppController.showNoInternetDialog(PatientHomePageActivity.this);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Quit and the home icon only finish this screen and, unlike Back, open no other screen.
        _btnQuit = (Button) findViewById(R.id.btnQuit);
        _btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientHomePageActivity.this.finish();
            }
        });

        _txtHome =(ImageView)findViewById(R.id.txthome);
        _txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientHomePageActivity.this.finish();
            }
        });
        Bundle extras=getIntent().getExtras();
        if(extras!=null)
        {
            // A missing "Referral" extra is stored as an empty string rather than null; if there
            // are no extras at all, bundlevalue stays null.
            bundlevalue=extras.getString("Referral");
            if(bundlevalue==null)
            {
                bundlevalue="";
            }
        }
    }
}
