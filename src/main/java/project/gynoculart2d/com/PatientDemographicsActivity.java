/*
 * Shows one patient's details from the OnlinePatineDataModel passed in the "PatientObj" extra.
 * Each value goes through text(), so missing values appear blank. The home icon only closes the
 * screen.
 */
package project.gynoculart2d.com;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import project.gynoculart2d.com.model.OnlinePatineDataModel;

/**
 * Shows the details of the patient passed as "PatientObj" by PatientHomePageActivity.
 */
public class PatientDemographicsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_demographics);

        // The caller must put a Serializable OnlinePatineDataModel under "PatientObj", because opd
        // is read without a null check.
        OnlinePatineDataModel opd = (OnlinePatineDataModel) getIntent().getSerializableExtra("PatientObj");
        // When both names are missing, the name view shows a single space.
        setValue(R.id.txtDemoName, text(opd.FirstName) + " " + text(opd.LastName));
        String age = text(opd.Age);
        // The age and the strYr_s suffix follow the date only when an age is present. Age "34"
        // appends " 34" plus the suffix, and a blank age shows the date alone.
        setValue(R.id.txtDemoDob, text(opd.DOB) + (age.isEmpty() ? "" : " " + age + getResources().getString(R.string.strYr_s)));
        setValue(R.id.txtDemoEmail, text(opd.Email_id));
        setValue(R.id.txtDemoUniqueEmail, text(opd.UniqueEmail));
        setValue(R.id.txtDemoPhone, text(opd.HomePh));
        setValue(R.id.txtDemoAddress, text(opd.Address));
        setValue(R.id.txtDemoCity, text(opd.City));
        setValue(R.id.txtDemoState, text(opd.State));
        setValue(R.id.txtDemoZip, text(opd.Zip));
        setValue(R.id.txtDemoCountry, text(opd.Country));

        ImageView btnHome = (ImageView) findViewById(R.id.txthome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setValue(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    // The server sends missing values as null or as the text "null"; both are shown blank.
    private String text(String value) {
        // The comparison ignores case, so "NULL" and "Null" are also blanked.
        if (value == null || value.toLowerCase().equals("null"))
            return "";
        return value;
    }
}
