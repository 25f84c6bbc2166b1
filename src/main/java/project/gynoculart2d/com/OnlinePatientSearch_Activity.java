/*
 * Lists patients fetched page by page from a REST service, either as referral lists (incoming or
 * outgoing) when the launching intent carries extras, or as a provider search by name, examination
 * date or patient ID. onCreate wires the views and loads the first page. Search triggers (button,
 * keyboard search key, date pick) go through LoadPatientsForSearchCriteria, which resets paging
 * and then calls loadPatients. loadPatients builds the URL from the mode, the page counter and the
 * input fields, and sends a Volley request; its response appends rows to _patientList, rebuilds
 * the adapter and advances the counter. The scroll listener asks for the next page at the list's
 * end, using the visibility of customProgressBar as the "request in flight" flag.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import project.gynoculart2d.com.adapter.OnlinePatientSearchAdapter;
import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.others.CustomControls.AnimationView;
import project.gynoculart2d.com.volleylibrary.AppController;

public class OnlinePatientSearch_Activity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Accumulates rows from every page of the current search. A new search or Clear replaces it,
     * and each response appends to whichever list the field holds when it arrives.
     */
    List<OnlinePatineDataModel> _patientList;
    /**
     * Page index sent as startRowIndex. It starts at 1, goes back to 1 on a new search or Clear,
     * and is incremented only after a response that leaves rows in the list.
     */
    int counter = 1;
    ImageButton _btnSearch, _btnClear;
    EditText _txtSearchText, _txtPatientId;
    TextView _txtApptDate;
    AnimationView customProgressBar;
    /**
     * Filled from the search text by LoadPatientsForSearchCriteria and put into the search URL by
     * loadPatients.
     */
    String _firstName = "";
    String _lastName = "";
    String _apptDate = "";
    String _patientId = "";
    ImageView _txtHome;
    ListView _lstpatientList;
    ProgressBar _processBar;
    InputMethodManager imm;
    /**
     * Selects the endpoint in loadPatients: true uses the provider-patient search, false uses the
     * referral list. It is set false when extras are present and back to true by any search.
     */
    boolean _searchPatient = true;
    /**
     * Referral direction read from the "Referral" extra; "I" selects the incoming title and
     * "Referred By:" labels. It is also sent as inorOutFlag and forwarded to the patient home
     * page.
     */
    String bundlevalue = "0";
    String mEncounterId = "0";
    String mPatientId = "0";
    /**
     * Passed to every adapter built here; loadPatients sets it true in referral mode and false in
     * search mode.
     */
    boolean showLegends = false;
    /**
     * Last URL built; the error listener also logs it.
     */
    String URL_JSON_ARRAY;
    View llBelow;
    TextView status;
    ProgressBar mprogresswheel;
    SharedPreferences pref;
    private String tag_json_arry = "jarray_req";
    /**
     * Initial date for the picker, with Month zero-based as DatePickerDialog expects.
     */
    private int Year, Month, Day;
    private String PatientName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any extras at all switch the screen to referral mode, whether or not "Referral" is among
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_patient_search);
        mprogresswheel = (ProgressBar) findViewById(R.id.progresswheel);
        customProgressBar = (AnimationView) findViewById(R.id.customProgressBar);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundlevalue = extras.getString("Referral"); // I: Incoming
            // otherwise: Outgoing
            (findViewById(R.id.L1)).setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.txttitle);

            // matches needs the whole string to equal "I", so any other value, including the
            // default, gets the outgoing title.
            if (bundlevalue.matches("I")) {
                title.setText(getString(R.string.Incoming_Referral_Patients));
            } else {
                title.setText(getString(R.string.Outgoing_Referral_Patients));
            }
            // Referral mode also hides the search button further down and makes loadPatients use
            // the referral endpoint.
            _searchPatient = false;
        }
        // The order of the three entries added below fixes the positions 0, 1 and 2 that
        // onItemSelected switches on.
        Spinner spinnerSearchCriteria = (Spinner) findViewById(R.id.spnSearchCriteria);
        spinnerSearchCriteria.setOnItemSelectedListener(this);
        // Spinner Drop down elements
        List<String> criteria = new ArrayList<String>();
        criteria.add(getResources().getString(R.string.strPatientName));
        criteria.add(getResources().getString(R.string.ExaminationDate));
        criteria.add(getResources().getString(R.string.strPatientId));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                criteria);
        // Drop down layout style
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerSearchCriteria.setAdapter(dataAdapter);

        try {
            // If this lookup fails, imm stays null, and the keyboard-search handlers below, which
            // call imm, would then throw.
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Registers this screen as the current activity on the shared controller before any
        // request is sent.
        AppController.currentActivity = this;
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        llBelow = findViewById(R.id.bottomBar);
        _txtHome = (ImageView) findViewById(R.id.txthome);
        status = (TextView) findViewById(R.id.txtStatus);
        _txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _patientList = new ArrayList<OnlinePatineDataModel>();
        _lstpatientList = (ListView) findViewById(R.id.lst_Patients);
        _lstpatientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes _patientList directly, which holds because each adapter set
                // here is built from that same list.
                OnlinePatineDataModel selectedPatientObj = _patientList.get(position);
                finish();
                // A row without an encounter opens the patient home page; a row with one (a search
                // by examination date) opens the exam screen for that encounter.
                if (selectedPatientObj.EncounterId.isEmpty()) {
                    // FLAG_ACTIVITY_NEW_TASK is set on the home-page intent, and the referral
                    // direction and the whole row object go with it.
                    Intent intentPatientSelected = new Intent(
                            OnlinePatientSearch_Activity.this,
                            PatientHomePageActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentPatientSelected.putExtra("Referral", bundlevalue);
                    intentPatientSelected.putExtra("PatientObj",
                            selectedPatientObj);
                    startActivity(intentPatientSelected);
                } else {
                    try {
                        Intent examIntent = new Intent(
                                OnlinePatientSearch_Activity.this, AddExam_Activity.class);

                        // The exam screen gets the encounter, the row position and the patient id,
                        // plus a fixed origin tag under "FlagNewHome".
                        examIntent.putExtra("Encounter_id",
                                selectedPatientObj.EncounterId);
                        examIntent.putExtra("ListRowSelected", position);
                        examIntent.putExtra("Patient_id",
                                selectedPatientObj.PatientId);
                        examIntent.putExtra("FlagNewHome",
                                "OnlineAppointments_Activity");

                        startActivityForResult(examIntent, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        _lstpatientList
                .setOnScrollListener(new AbsListView.OnScrollListener() {

                    // These fields cache the latest onScroll values so the test can run when the
                    // scroll state changes.
                    private int currentVisibleItemCount;
                    private int currentScrollState;
                    private int currentFirstVisibleItem;
                    private int totalItem;

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                        // The end-of-list test runs only on scroll-state changes, so a page is
                        // fetched once scrolling stops, not while flinging. Example: 20 rows,
                        // first visible 14, 6 visible gives 20 - 14 = 6, so the test passes at
                        // IDLE.
                        this.currentScrollState = scrollState;
                        this.isScrollCompleted();
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        this.currentFirstVisibleItem = firstVisibleItem;
                        this.currentVisibleItemCount = visibleItemCount;
                        this.totalItem = totalItemCount;

                    }

                    // Loads the next page once the list is scrolled to the end and idle
                    private void isScrollCompleted() {
                        // The tests together mean the last row is fully visible, scrolling has
                        // stopped, the adapter's row count matches what onScroll last reported and
                        // no page is loading (the spinner is hidden); only then is the next page
                        // (the current counter) requested.
                        if (((this.totalItem - this.currentFirstVisibleItem) == this.currentVisibleItemCount)
                                && (this.currentScrollState == SCROLL_STATE_IDLE)
                                && (_lstpatientList.getCount() == this.totalItem)
                                && (customProgressBar.getVisibility() != View.VISIBLE)) {

                            loadPatients();
                        }
                    }
                });

        _txtSearchText = (EditText) findViewById(R.id.txtSearchText);
        _txtSearchText.setImeActionLabel(getString(R.string.SearchString),
                EditorInfo.IME_ACTION_SEARCH);

        _txtApptDate = (TextView) findViewById(R.id.txtApptDate);
        _txtApptDate.setImeActionLabel(getString(R.string.SearchString),
                EditorInfo.IME_ACTION_SEARCH);

        // A touch on the right-hand icon of the date field clears it without a search. Because the
        // listener returns true, the view's own touch handling, and with it the click that opens
        // the date picker, does not run for that touch.
        _txtApptDate.setOnTouchListener(new RightDrawableOnTouchListener(
                _txtApptDate) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                _txtApptDate.setText("");
                return true;
            }
        });
        // The activity's onClick serves only this field: it opens the date picker.
        _txtApptDate.setOnClickListener(this);

        _txtPatientId = (EditText) findViewById(R.id.txtPatientId);
        _txtPatientId.setImeActionLabel(getString(R.string.SearchString),
                EditorInfo.IME_ACTION_SEARCH);
        _processBar = (ProgressBar) findViewById(R.id.process);
        _processBar.setVisibility(View.GONE);

        _btnSearch = (ImageButton) findViewById(R.id.btnSearch);

        // INVISIBLE, not GONE, keeps the button's layout space in referral mode.
        if (_searchPatient) {
            _btnSearch.setVisibility(View.VISIBLE);
        } else {
            _btnSearch.setVisibility(View.INVISIBLE);
        }
        _btnClear = (ImageButton) findViewById(R.id.btnClear);
        _btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear resets paging and all criteria, then reloads page 1 with empty criteria in
                // whichever mode is active.
                counter = 1;
                _firstName = "";
                _lastName = "";
                _apptDate = "";
                _patientId = "";
                _patientList = new ArrayList<OnlinePatineDataModel>();
                _txtSearchText.setText("");
                _txtApptDate.setText("");
                _txtPatientId.setText("");
                // The request is asynchronous, so the empty adapter set below shows until the
                // response fills _patientList and replaces the adapter.
                loadPatients();
                // Clear list view.
                _patientList.clear();
                OnlinePatientSearchAdapter adapterPatientList = new OnlinePatientSearchAdapter(
                        OnlinePatientSearch_Activity.this, _patientList,
                        showLegends);

                _lstpatientList.setAdapter(adapterPatientList);
            }
        });
        _btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();
                LoadPatientsForSearchCriteria();
            }
        });

        _txtPatientId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the search action is consumed. Other editor actions return false so the
                // framework handles them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    LoadPatientsForSearchCriteria();
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        _txtSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    LoadPatientsForSearchCriteria();
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                return false;
            }
        });

        // First page load, which runs in both modes; in search mode all criteria are still empty.
        loadPatients();
    }// onCreate method ends.

    /**
     * Starts a new search from the visible fields. It refuses when all three are blank, otherwise
     * resets the list and counter, derives _firstName, checks connectivity and calls loadPatients.
     * Any exception is printed and the screen is left as it was.
     */
    private void LoadPatientsForSearchCriteria() {


        try {
            // Blank means empty after trimming, so whitespace-only input counts as no criterion.
            if (_txtSearchText.getText().toString().trim().length() <= 0 &&
                    _txtApptDate.getText().toString().trim().length() <= 0 &&
                    _txtPatientId.getText().toString().trim().length() <= 0) {
                ShowConfirmation(getResources()
                        .getString(R.string.One_Field_To_Search));
                return;
            } else {
                try {
                    // A fresh list and counter 1 make the next response start a new result set
                    // instead of appending to the old one.
                    _patientList = new ArrayList<OnlinePatineDataModel>();
                    counter = 1;
                    // This value is always overwritten by loadPatients before the request is
                    // built.
                    URL_JSON_ARRAY = AppController.getRestApiUrl();
                    String FullName = _txtSearchText.getText().toString();
                    // A comma splits the text into first and last name, either of which may be
                    // empty; without one the whole text is taken as the first name. Only
                    // _firstName is sent to the server.
                    if (FullName.contains(",")) {
                        // A limit of -1 keeps trailing empty parts, so "Smith," yields ["Smith",
                        // ""] and name[1] exists whenever a comma is present.
                        String[] name = _txtSearchText.getText().toString().split(",", -1);
                        if (name != null) {
                            if (name.length >= 1) {
                                _firstName = name[0];
                                _lastName = name[1];
                            }
                            if (name.length == 0) {
                                _firstName = name[0];
                            }
                        }
                    } else {
                        _firstName = _txtSearchText.getText().toString();
                    }
                } catch (Exception r) {
                    r.printStackTrace();
                }

                // With no connection, only the shared dialog appears and the list is left
                // untouched, although _patientList and counter were already reset above.
                if (!(Utility.CheckInternetStatus(getApplicationContext()))) {
                    AppController.showNoInternetDialog(this);
                } else {
                    // This forces the provider-search endpoint, even on a screen opened in
                    // referral mode.
                    _searchPatient = true;
                    loadPatients();
                    // Runs right after the request is queued, before its response; the list shows
                    // empty until the first page arrives.
                    _patientList.clear();
                    OnlinePatientSearchAdapter adapterPatientList = new OnlinePatientSearchAdapter(
                            OnlinePatientSearch_Activity.this, _patientList,
                            showLegends);

                    _lstpatientList.setAdapter(adapterPatientList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Percent-encodes str as UTF-8 for use in a query string. If the charset is unsupported, it
     * returns the input unchanged.
     */
    private String encodeUrl(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Requests page counter for the current mode and criteria. Success appends rows and advances
     * the counter; an empty page reports the end of the list or "no results". Errors bring up a
     * Retry dialog.
     */
    public void loadPatients() {
        // The visible spinner marks a request in flight; the scroll listener will not start
        // another until one of the listeners hides it again.
        customProgressBar.setVisibility(View.VISIBLE);
        status.setText(getResources().getString(R.string.strLoadingPleaseWait));

        if (_searchPatient == false) {
            showLegends = true;
            // Referral endpoint: the provider id comes from the "LoginUserId" preference (empty if
            // missing), with the direction flag and page index.
            URL_JSON_ARRAY = AppController.getRestApiUrl() + ("GynocularServiceVersion2/FetchReferralPatientsVersion2?providerId=")
                    + pref.getString("LoginUserId", "") + "&inorOutFlag=" + bundlevalue + "&startRowIndex=" + counter;
        } else {
            showLegends = false;
            // Search endpoint. The name and patient id are encoded; the encounter date is appended
            // exactly as shown in the field, in the M/D/YYYY form the picker writes. Criteria that
            // are not in use are sent empty.
            URL_JSON_ARRAY = AppController.getRestApiUrl() + ("GynocularServiceVersion2/FetchProviderPatientsVersion2?patientName=")
                    + (Utility.encodeUrl(_firstName.trim()))
                    + ("&providerId=") + pref.getString("LoginUserId", "")
                    + ("&startRowIndex=")
                    + counter
                    + ("&encounterDate=")
                    + _txtApptDate.getText().toString()
                    + ("&patientId=")
                    + Utility.encodeUrl(_txtPatientId.getText()
                    .toString());
        }

        JsonArrayRequest req = new JsonArrayRequest(URL_JSON_ARRAY,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        if (response != null) {

                            // A non-empty array is one page of rows; an empty array means there
                            // are no more rows (or none at all) for these criteria.
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {

                                    OnlinePatineDataModel patient = new OnlinePatineDataModel();
                                    try {

                                        // get throws JSONException when a key is absent. The catch
                                        // at the end of the row then drops that whole row and goes
                                        // on with the next one.
                                        patient.PatientId = response
                                                .getJSONObject(i).get("PatientId")
                                                .toString().trim();
                                        // mPatientId and mEncounterId keep the values from the
                                        // last row parsed that had them, across all pages.
                                        mPatientId = patient.PatientId;

                                        patient.FirstName = response
                                                .getJSONObject(i)
                                                .get("FirstName").toString()
                                                .trim();
                                        patient.LastName = response
                                                .getJSONObject(i).get("LastName")
                                                .toString().trim();
                                        patient.City = response.getJSONObject(i)
                                                .get("City").toString().trim();

                                        patient.Country = response
                                                .getJSONObject(i).get("Country")
                                                .toString().trim();
                                        patient.Email_id = response
                                                .getJSONObject(i).get("Email_id")
                                                .toString().trim();

                                        patient.HomePh = response
                                                .getJSONObject(i)
                                                .get("Phone_number").toString()
                                                .trim();
                                        // A JSON null turns into the string "null" through
                                        // toString, so this prefix test maps nulls to empty
                                        // strings.
                                        if (response.getJSONObject(i)
                                                .get("UniqueEmail").toString()
                                                .startsWith("null"))
                                            patient.UniqueEmail = "";
                                        else
                                            patient.UniqueEmail = response
                                                    .getJSONObject(i)
                                                    .get("UniqueEmail")
                                                    .toString().trim();

                                        // In both modes, whether the label is empty is decided by
                                        // ReferedToProvider. Incoming mode then shows
                                        // ReferedByProvider, outgoing mode ReferedToProvider, each
                                        // with its own prefix.
                                        if (response.getJSONObject(i)
                                                .get("ReferedToProvider")
                                                .toString().startsWith("null"))
                                            patient.ReferedToProvider = "";
                                        else {
                                            if (bundlevalue.matches("I")) {
                                                patient.ReferedToProvider = "Referred By:"
                                                        + response.getJSONObject(i)
                                                        .get("ReferedByProvider")
                                                        .toString().trim();
                                            } else
                                                patient.ReferedToProvider = "Referred To:"
                                                        + response.getJSONObject(i)
                                                        .get("ReferedToProvider")
                                                        .toString().trim();
                                        }
                                        if (response.getJSONObject(i)
                                                .get("ReferralAnswer")
                                                .toString().startsWith("null"))
                                            patient.ReferralAnswer = "";
                                        else
                                            patient.ReferralAnswer = response
                                                    .getJSONObject(i)
                                                    .get("ReferralAnswer")
                                                    .toString().trim();
                                        // Only rows with a real EncounterId get one; the item
                                        // click handler uses this to choose between the exam
                                        // screen and the home page.
                                        if (!(response.getJSONObject(i)
                                                .get("EncounterId").toString()
                                                .startsWith("null"))) {
                                            patient.EncounterId = response
                                                    .getJSONObject(i).get("EncounterId")
                                                    .toString().trim();
                                            mEncounterId = patient.EncounterId;
                                        } else {
                                            patient.EncounterId = "";
                                        }

                                        patient.State = response.getJSONObject(i).get("State").toString().trim();

                                        patient.Zip = response.getJSONObject(i)
                                                .get("Zip").toString().trim();
                                        patient.ProfilePicStr = response.getJSONObject(i)
                                                .get("ProfilePic").toString().trim();
                                        patient.Address = response.getJSONObject(i)
                                                .get("Address").toString().trim();

                                        patient.MobilePatientRefNo = response
                                                .getJSONObject(i)
                                                .get("MobilePatientRefNo").toString()
                                                .trim();

                                        // Failures in this block, such as substring(0, 10) on a
                                        // value shorter than 10 characters, skip the remaining
                                        // optional fields but still keep the row.
                                        try {
                                            String mDOB = response
                                                    .getJSONObject(i)
                                                    .get("DateOfBirth").toString()
                                                    .trim().substring(0, 10);
                                            String[] dateOfBirth = mDOB.split("-");

                                            // isNull is true for both an absent key and JSON null,
                                            // so these optional fields then keep their model
                                            // defaults.
                                            if (!response.getJSONObject(i).isNull("DateOfBirth")) {
                                                patient.DOB = Utility.FormatDate(response
                                                        .getJSONObject(i)
                                                        .get("DateOfBirth")
                                                        .toString().trim(), true);

                                            }
                                            if (!response.getJSONObject(i).isNull("Age")) {
                                                patient.Age = response
                                                        .getJSONObject(i).getString(
                                                                "Age");
                                            }
                                            // Only the first 10 characters of the appointment
                                            // value are kept.
                                            if (!response.getJSONObject(i).isNull("AppointmentDate")) {
                                                patient.AppointmentDate = response
                                                        .getJSONObject(i)
                                                        .get("AppointmentDate")
                                                        .toString().trim()
                                                        .substring(0, 10);
                                            }
                                            if (response.getJSONObject(i).has("IsProfilePicUrl")) {
                                                if (!response.getJSONObject(i).isNull("IsProfilePicUrl")) {
                                                    patient.IsProfilePicUrl = response.getJSONObject(i).getBoolean("IsProfilePicUrl");
                                                }
                                            }
                                        } catch (Exception exDob) {
                                            exDob.printStackTrace();
                                        }

                                        // Rows are appended, so across pages _patientList holds
                                        // every row received since the last reset.
                                        _patientList.add(patient);
                                        _processBar.setProgress(i);

                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                }

                                if (_patientList.size() > 0) {
                                    // The counter advances only when rows are present, so a Retry
                                    // after an error requests the same page again.
                                    ++counter;
                                    // The adapter is rebuilt over the full list after each page,
                                    // which resets the scroll position, so the next line scrolls
                                    // back near the end.
                                    OnlinePatientSearchAdapter adapterPatientList = new OnlinePatientSearchAdapter(
                                            OnlinePatientSearch_Activity.this, _patientList, showLegends);

                                    _lstpatientList.setAdapter(adapterPatientList);
                                    // Positions the list 6 rows from its end. Example: 20 rows
                                    // after two pages gives selection 14; with 6 or fewer rows the
                                    // list stays at the top.
                                    if (_patientList.size() > 6) {
                                        _lstpatientList.setSelection(_patientList
                                                .size() - 6);
                                    }
                                }

                            } else {
                                // An empty page still sets an adapter over the current list, so
                                // earlier pages stay on screen.
                                OnlinePatientSearchAdapter adapterPatientList = new OnlinePatientSearchAdapter(
                                        OnlinePatientSearch_Activity.this, _patientList, showLegends);

                                _lstpatientList.setAdapter(adapterPatientList);

                                // Earlier rows present means the end was reached: the list scrolls
                                // to the last row and the bottom bar shows the end message for
                                // 2000 ms.
                                if (_patientList.size() > 0) {
                                    _lstpatientList.setSelection(_patientList.size() - 1);
                                    status.setText(getResources().getString(R.string.strNoMorePatientsToDisplay));
                                    llBelow.setVisibility(View.VISIBLE);
                                    llBelow.postDelayed(new Runnable() {
                                        public void run() {
                                            llBelow.setVisibility(View.GONE);
                                        }
                                    }, 2000);
                                } else {
                                    // No rows at all for these criteria results in a popup instead
                                    // of the bottom bar.
                                    ShowConfirmation(getResources()
                                            .getString(R.string.No_results_found));
                                }

                            }

                        }
                        // matches compares against this exact English text, and the bar is hidden
                        // 1000 ms later when it holds that text.
                        if (status.getText().toString().matches("No Results Found")) {
                            llBelow.postDelayed(new Runnable() {
                                public void run() {
                                    llBelow.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                        // Hiding the spinner re-enables paging from the scroll listener.
                        customProgressBar.setVisibility(View.GONE);

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the error type with a Retry option, logs the failed GET with its URL and
                // token, and hides the spinner so scrolling can trigger loads again.
                showAlertDialogforNoInternetConnection(OnlinePatientSearch_Activity.this,
                        getResources().getString(R.string.app_name), Utility.getVolleyErrorType(error));
                Utility.parseErrorResponse(error, "GET", AppController.header, URL_JSON_ARRAY, true, null, null);
                customProgressBar.setVisibility(View.GONE);
            }

        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request sends the token from AppController.header in an "Access_Token"
                // header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Access_Token", AppController.header);
                return headers;
            }
        };
        // Adding request to request queue
        // Setting timeout to 10 seconds
        req.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1,
                1.0f));
        // With the policy above, a request that times out after 10 seconds is sent once more, and
        // a backoff multiplier of 1.0 keeps the second wait at 10 seconds too. After that,
        // onErrorResponse runs. The tag groups these requests in the shared queue.
        AppController.getInstance().addToRequestQueue(req, tag_json_arry);

    }

    /**
     * Shows msg in a popup titled with the app name.
     */
    private void ShowConfirmation(String msg) {

        Utility.showPopup(this,
                getResources().getString(R.string.app_name), msg);
    }

    /**
     * Each criterion shows only its own input and blanks the other two, so at most one criterion
     * reaches the URL. Position 0 is the name, 1 the examination date, 2 the patient id, matching
     * the spinner's entry order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // On selecting a spinner item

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
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Opens a date picker seeded with the field's date, or with today when the field holds fewer
     * than 8 characters.
     */
    @Override
    public void onClick(View v) {

        final Calendar c = Calendar.getInstance();
        Year = c.get(Calendar.YEAR);
        Month = c.get(Calendar.MONTH);
        Day = c.get(Calendar.DAY_OF_MONTH);
        String currentDate = _txtApptDate.getText().toString();
        // Eight characters is the shortest M/D/YYYY text. The parts are read as month, day, year,
        // in the order onDateSet writes them.
        if (currentDate.trim().length() >= 8) {
            String[] dateTime_day = currentDate.split("/");
            Month = Integer.parseInt(dateTime_day[0]);
            Year = Integer.parseInt(dateTime_day[2]);
            Day = Integer.parseInt(dateTime_day[1]);
            // DatePickerDialog uses zero-based months, so a stored month of 12 is passed as 11.
            Month = Month - 1;
        }
        DatePickerDialog custom_dt = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year,
                                          int month, int dayOfMonth) {
                        // The listener's month is zero-based, so 1 is added back before the date
                        // is written as M/D/YYYY.
                        String dateSelected = (month + 1) + "/" + dayOfMonth + "/"
                                + year;
                        _txtApptDate.setText(dateSelected);
                        // Picking a date starts the search at once, without pressing the search
                        // button.
                        LoadPatientsForSearchCriteria();
                    }
                }, Year, Month, Day);
        custom_dt.show();
    }


    /**
     * Touch listener for a TextView that calls onDrawableTouch when a press lands on the right
     * compound drawable. The drawable is read once, in the constructor, so an icon set later is
     * not seen.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

        // member variable: the drawable
        Drawable drawable;

        // constructor.
        public RightDrawableOnTouchListener(TextView view) {
            super();
            // extract the right drawable object from the TextView
            // note: the compoundDrawables[] is assumed to have four elements:
            // one for each of the four sides: Left, Top, Right, Bottom
            final Drawable[] compoundDrawables = view.getCompoundDrawables();

            // Index 2 of getCompoundDrawables is the right side; it may be null, and then onTouch
            // always returns false.
            if (compoundDrawables != null && compoundDrawables.length == 4) {
                this.drawable = compoundDrawables[2]; // index 2 represents the right compound drawable
            }
        }

        // event handler
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only ACTION_DOWN is tested; other actions return false and go on to the view's
            // normal handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.drawable != null) {
                final float x = event.getX();
                final float y = event.getY();

                this.drawable.getBounds();

                // The hit area is the drawable's intrinsic width inside the right padding.
                // Example: width 500, right padding 20, icon 48 gives x > 432.
                final boolean drawableClicked = x > v.getWidth() - v.getPaddingRight() - this.drawable.getIntrinsicWidth();

                if (drawableClicked) {
                    return this.onDrawableTouch(event);
                }
            }

            // The user has not touched the drawable, or does not have a drawable assigned to the right side.
            return false;
        }

        // this method is called when the drawable is clicked
        public abstract boolean onDrawableTouch(final MotionEvent event);
    }

    /**
     * Non-cancelable error dialog with Retry and Cancel. Retry repeats loadPatients with the
     * current counter and criteria.
     */
    private void showAlertDialogforNoInternetConnection(final Context context, String title, String message) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();


        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Retry reloads the patient list
        alertDialog.setCancelable(false);
        // Retry dismisses first and then queues the same request again, which brings the spinner
        // back.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                loadPatients();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Hides the soft keyboard for the focused view, if there is one, and ignores any exception
     * this raises.
     */
    private void hideKeyboard() {

        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                // A new lookup is used here rather than the imm field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        } catch (Exception ex) {

        }
    }

}
