/*
 * Lets the user search the locally stored patients by name text, by examination date or by patient
 * id, and opens the exam screen for the tapped patient. A spinner picks which of the three inputs
 * is shown, and picking one empties the others so only that field filters. The search button, the
 * keyboard search action and choosing a date all go through validateAndLoadPatients, which needs
 * one non-blank field before LoadPatients queries DatabaseHelper.FetchAll. The clear button and
 * the first load call LoadPatients directly. LoadPatients fills _patients, populateList turns each
 * patient into a map of display strings kept in _patientlist, and a row click reads the id back
 * from that same list by position.
 */
package project.gynoculart2d.com;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import project.gynoculart2d.com.adapter.ListviewAdapter;
import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.others.CustomControls.AnimationView;
import project.gynoculart2d.com.others.PatientDataModel;

public class SearchPatient_Activity extends FragmentActivity implements AdapterView.OnItemSelectedListener {
    InputMethodManager imm;
    ListView saved_patients_list;
    List<PatientDataModel> _patients = new ArrayList<PatientDataModel>();
    DatabaseHelper _databaseHelper;
    TextView _txtApptDate;
    EditText _txtSearchText;
    ImageView _btnSearch, _btnClear, _imgHome;
    EditText _txtPatientId;
    ListviewAdapter _adapter;
    private ArrayList<HashMap> _patientlist;
    AnimationView customProgressBar;


    /**
     * Detects taps on the right-hand compound drawable of a TextView and hands them to
     * onDrawableTouch. That drawable is index 2 of getCompoundDrawables, which is ordered left,
     * top, right, bottom. It is captured once in the constructor, so a drawable set later is not
     * seen.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;

        public RightDrawableOnTouchListener(TextView view) {
            super();

            Drawable[] drawables = view.getCompoundDrawables();

            if (drawables != null && drawables.length == 4)
                this.drawable = drawables[2];
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN is tested, and a view without a right drawable never reports a
            // drawable touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {

                float x = event.getX();
                float y = event.getY();

                Rect bounds = drawable.getBounds();

                // The hit area is the strip at the right edge as wide as the right padding plus
                // the drawable's intrinsic width. For a 300 px wide view with 10 px right padding
                // and a 40 px drawable, x must exceed 250. Touches elsewhere return false, so the
                // view's own click handling still runs.
                if (event.getX() > (view.getWidth() - view.getPaddingRight() - drawable.getIntrinsicWidth())) {
                    return onDrawableTouch(event);
                }
            }
            return false;
        }


        /**
         * Returning true consumes the touch, so the view's click listener does not fire for it.
         */
        public abstract boolean onDrawableTouch(final MotionEvent event);

    }


    /**
     * Turns encoded image bytes into a Bitmap. img must not be null, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap getPhoto(byte[] img) {
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search_patient);
        try {
            // Kept for the two editor action listeners below, which hide the keyboard through it.
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        customProgressBar = findViewById(R.id.customProgressBar);
        saved_patients_list = (ListView) findViewById(R.id.listview);
        _txtSearchText = (EditText) findViewById(R.id.txtSearchText);
        // Shows the search label on the keyboard's action key; the editor action listener further
        // down reacts to IME_ACTION_SEARCH.
        _txtSearchText.setImeActionLabel(getString(R.string.SearchString), EditorInfo.IME_ACTION_SEARCH);

        _txtApptDate = (TextView) findViewById(R.id.txtApptDate);
        // Tapping the icon at the right end of the date field empties it, and because that touch
        // is consumed the picker does not open. Other taps reach the click listener and open the
        // date picker.
        _txtApptDate.setOnTouchListener(new RightDrawableOnTouchListener(_txtApptDate) {
            @Override
            public boolean onDrawableTouch(MotionEvent event) {
                _txtApptDate.setText("");
                return true;

            }
        });

        _txtApptDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        _txtPatientId = (EditText) findViewById(R.id.txtPatientId);
        _txtPatientId.setImeActionLabel(getString(R.string.SearchString), EditorInfo.IME_ACTION_SEARCH);


        _btnSearch = (ImageView) findViewById(R.id.btnSearch);

        _btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndLoadPatients();

            }

        });

        _btnClear = (ImageView) findViewById(R.id.btnClear);
        // Unlike search, clear skips the one-field check and calls LoadPatients with empty strings
        // for all three filters.
        _btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _txtSearchText.setText("");
                _txtApptDate.setText("");
                _txtPatientId.setText("");

                LoadPatients();

            }

        });
        _imgHome = (ImageView) findViewById(R.id.imghome);
        _imgHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }

        });
        _txtSearchText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        saved_patients_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view,

                                    int position, long id) {
                // position indexes _patientlist, which populateList built in the same order as the
                // adapter rows. The id is recovered by stripping the "Patient Id:" prefix that
                // populateList put on the "First" value.
                final String patientId = _patientlist.get(position).get("First").toString().replace("Patient Id:", "");
                Intent objExam = new Intent(SearchPatient_Activity.this, AddExam_Activity.class);
                objExam.putExtra("Patient_Id", patientId);
                objExam.putExtra("Encounter_id", 0);
                objExam.putExtra("ListRowSelected", position);
                objExam.putExtra("Patient_id", patientId);
                objExam.putExtra("FlagNewHome", "Offline");
                // This activity finishes after starting the exam screen, so going back from there
                // does not return to this search.
                startActivity(objExam);
                finish();
            }
        });
        _txtPatientId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action is handled; returning false leaves any other action to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    validateAndLoadPatients();
                    // hideKeyboard has already run inside validateAndLoadPatients; this keeps the
                    // keyboard hidden rather than toggling it back.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        _txtSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    validateAndLoadPatients();
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        Spinner spnSearchCriteria = (Spinner) findViewById(R.id.spnSearchCriteria);
        spnSearchCriteria.setOnItemSelectedListener(this);

        // The order these labels are added fixes the positions onItemSelected switches on: 0 is
        // name, 1 is examination date, 2 is patient id.
        List<String> categories = new ArrayList<String>();

        categories.add(this.getResources().getString(R.string.strPatientName));
        categories.add(this.getResources().getString(R.string.ExaminationDate));
        categories.add(this.getResources().getString(R.string.strPatientId));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSearchCriteria.setAdapter(dataAdapter);
        // The first load runs with every filter empty and does not go through
        // validateAndLoadPatients.
        LoadPatients();

    }

    /**
     * Rebuilds the list from the database using the current text of all three fields, visible or
     * not. The old adapter is detached first, so the list stays empty when the database holds no
     * patients.
     */
    void LoadPatients() {

        try {
            customProgressBar.setVisibility(View.VISIBLE);
            saved_patients_list.setAdapter(null);

            _patients = new ArrayList<PatientDataModel>();
            _databaseHelper = new DatabaseHelper(
                    getApplicationContext());
            _databaseHelper.GetPatientsCount();
            // With no patients stored at all, the query is skipped and only the no-results popup
            // is shown.
            if (_databaseHelper.GetPatientsCount() > 0) {
                String _apptDate = "";
                // The date field holds month/day/year as written by the picker, at least 8
                // characters as in 1/1/yyyy. It is rewritten as year-month-day with a two-digit
                // month and day, so month 3 and day 7 become yyyy-03-07. A shorter or empty field
                // leaves _apptDate empty.
                if (_txtApptDate.getText().toString().length() >= 8) {
                    String[] _apptDateArr = _txtApptDate.getText().toString().split("/");
                    if (_apptDateArr[0].length() == 1) {
                        _apptDateArr[0] = "0" + _apptDateArr[0];
                    }
                    if (_apptDateArr[1].length() == 1) {
                        _apptDateArr[1] = "0" + _apptDateArr[1];
                    }
                    _apptDate = _apptDateArr[2] + "-" + _apptDateArr[0] + "-" + _apptDateArr[1];
                }
                _patients.addAll(
                        _databaseHelper.FetchAll(_txtSearchText.getText().toString(), _apptDate, _txtPatientId.getText().toString()));
                // populateList must run before the adapter is built, because it replaces
                // _patientlist with a new list on each call.
                populateList();
                _adapter = new ListviewAdapter(this, _patientlist);
                saved_patients_list.setAdapter(_adapter);
            } else {
                ShowConfirmation(getResources().getString(R.string.No_results_found));
            }
            customProgressBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Shared entry for every user-started search. The keyboard is hidden first, and nothing loads
     * unless at least one of the three fields has text after trimming.
     */
    void validateAndLoadPatients() {
        hideKeyboard();
        if (_txtSearchText.getText().toString().trim().length() <= 0 && _txtApptDate.getText().toString().trim().length() <= 0 && _txtPatientId.getText().toString().trim().length() <= 0) {
            ShowConfirmation(getResources().getString(R.string.One_Field_To_Search));
            return;
        }
        LoadPatients();
    }

    private void ShowConfirmation(String message) {
        Utility.showPopup(SearchPatient_Activity.this, getResources().getString(R.string.app_name), message);
    }

    private int Year;
    private int Month;
    private int Day;

    /**
     * Opens a DatePickerDialog preset to the date already in the field, or to today when the field
     * is shorter than 8 characters.
     */
    void showDatePicker() {
        // Process to get Current Date
        final Calendar c = Calendar.getInstance();
        Year = c.get(Calendar.YEAR);
        Month = c.get(Calendar.MONTH);
        Day = c.get(Calendar.DAY_OF_MONTH);
        String apptDate = _txtApptDate.getText().toString();
        if (apptDate.trim().length() >= 8) {
            String[] _arrApptDate = apptDate.split("/");
            // The field is month/day/year. The month is read from index 0 and then lowered by one,
            // because DatePickerDialog months run from 0 to 11; this undoes the +1 in onDateSet.
            Month = Integer.parseInt(_arrApptDate[0]);
            Year = Integer.parseInt(_arrApptDate[2]);
            Day = Integer.parseInt(_arrApptDate[1]);
            Month = Month - 1;
        }

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        _txtApptDate.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
                        // Choosing a date searches at once, and the filled date field is enough to
                        // pass validation.
                        validateAndLoadPatients();
                    }
                }, Year, Month, Day);

        dpd.show();
    }

    /**
     * Builds one map of display strings per patient under the keys "First", "Second", "Fourth" and
     * "Fifth". An empty result leaves an empty list and shows the no-results popup.
     */
    private void populateList() {
        _patientlist = new ArrayList<HashMap>();
        if (_patients.size() > 0) {
            for (int i = 0; i < _patients.size(); i++) {
                HashMap map = new HashMap();
                // The item click listener parses the id back out of this exact prefix, so the two
                // must change together.
                map.put("First", "Patient Id:" + String.valueOf(_patients.get(i).getId()));


                map.put("Second", _patients.get(i).getFirstName() + "  " + _patients.get(i).getLastName());
                map.put("Fourth", _patients.get(i).getDob() + " " + _patients.get(i).getAge() + "yr(s)");
                map.put("Fifth", "Phone :" + _patients.get(i).getPhoneNo());

                _patientlist.add(map);


            }
        } else {
            ShowConfirmation(getResources().getString(R.string.No_results_found));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each case shows one input and empties the hidden ones, so a value typed earlier in
        // another field does not narrow the next search.
        switch (position) {
            case 0:
                _txtSearchText.setVisibility(View.VISIBLE);
                _txtApptDate.setVisibility(View.GONE);
                _txtPatientId.setVisibility(View.GONE);
                _txtPatientId.setText("");
                _txtApptDate.setText("");

                break;
            case 1:
                _txtSearchText.setVisibility(View.GONE);
                _txtApptDate.setVisibility(View.VISIBLE);
                _txtPatientId.setVisibility(View.GONE);
                _txtPatientId.setText("");
                _txtSearchText.setText("");
                break;

            case 2:
                _txtSearchText.setVisibility(View.GONE);
                _txtApptDate.setVisibility(View.GONE);
                _txtPatientId.setVisibility(View.VISIBLE);

                _txtApptDate.setText("");
                _txtSearchText.setText("");
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Hides the keyboard for whichever view has focus. With no focused view nothing happens, and
     * any exception is ignored.
     */
    private void hideKeyboard() {
        try {
            // Only when a view has focus
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
        }
    }
}
