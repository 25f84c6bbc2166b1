/*
 * Shows the logged-in provider's incoming or outgoing referred patients as a paged list that can
 * be searched by name. The data comes from a REST endpoint through Volley. The radio group, the
 * search button and IME action, the reset button, onResume and the end-of-list scroll listener all
 * set bundlevalue ("I" or "O"), PatientName and counter, then call loadPatients. loadPatients
 * builds the URL from those fields. Its response handler appends parsed rows to _patientList,
 * advances counter and binds a new ReferralListAdapter. The visibility of customProgressBar also
 * serves as the "a page is loading" flag that the scroll listener checks. Tapping a row opens
 * either the patient home page or the exam screen.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import project.gynoculart2d.com.adapter.ReferralListAdapter;
import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.others.CustomControls.AnimationView;
import project.gynoculart2d.com.volleylibrary.AppController;

public class Referrals_Activity extends FragmentActivity {
    /**
     * mEncounterId starts at "0" and is overwritten by the last row carrying a TimeSlotsId.
     */
    String URL_JSON_ARRAY, bundlevalue = "I", mEncounterId = "0", mPatientId = "0";
    /**
     * Default shared preferences: LoginUserId is read from here for both the request URL and the
     * ProviderId comparison, and onCreate zeroes the two referral notification counters here.
     */
    SharedPreferences pref;
    /**
     * Rows gathered across all pages loaded so far. Each new search replaces it with a fresh list
     * and sets counter back to 1. The item click handler reads it by position, so it relies on the
     * adapter having been built from this same list.
     */
    List<OnlinePatineDataModel> _patientList;
    ListView _lstpatientList;
    /**
     * Sent as startRowIndex. It starts at 1 and goes up by one after each non-empty response that
     * leaves the list with at least one row, so the third request of a search sends
     * startRowIndex=3.
     */
    int counter = 1;
    /**
     * Bottom bar that is shown for two seconds once a page comes back empty after earlier rows
     * were loaded.
     */
    View llBelow;
    /**
     * showLegends is passed unchanged to every ReferralListAdapter created in this class.
     */
    boolean _searchPatient = true, showLegends = true;
    RadioButton rbIncoming, rbOutgoing;

    /**
     * Kept hidden from onCreate on, yet given setProgress(i) for each parsed row.
     */
    ProgressBar _processBar;
    /**
     * Every list request is queued under this tag, which lets onResume cancel all of them in one
     * call.
     */
    private String tag_json_arry = "jarray_req";

    /**
     * Visible while a request is in flight. The scroll listener refuses to load another page while
     * it is visible, which keeps pages from being requested twice.
     */
    AnimationView customProgressBar;
    TextView txttitle;
    RadioGroup _rgReferrals;
    /**
     * Shows the loading, no-results or no-more-rows text. The response handler compares its text
     * to decide how soon to hide the spinner.
     */
    TextView status;
    ImageView _txtHome;
    /**
     * Name filter sent URL-encoded with each request. It is set only by a search and cleared by
     * reset and by switching tabs.
     */
    private String PatientName = "";

    private ImageButton mbtn_Referrals_Reset, mbtn_Search;
    private EditText mtev_PatientName;
    InputMethodManager imm;

    @Override
    public void onBackPressed() {
        // Finishing and then starting the home screen means Back always leads to
        // NewHomeScreen_Activity, whatever lay below this screen.
        super.onBackPressed();
        this.finish();
        Intent homeIntent = new Intent(this, NewHomeScreen_Activity.class);
        startActivity(homeIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);
        Bundle extras = getIntent().getExtras();

        AppController.currentActivity = this;

        customProgressBar = (AnimationView) findViewById(R.id.customProgressBar);

        pref = PreferenceManager
                .getDefaultSharedPreferences(Referrals_Activity.this);

        AppController.isUserLoggedOn = true;
        try {
            // Opening this screen clears notifications 0 and 1 and zeroes both stored referral
            // counters. Any exception here is only logged, so the rest of the setup still runs.
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.cancel(0);

            pref.edit().putInt("OutGoingNotificationsCount", 0).apply();
            pref.edit().putInt("IncomingNotificationsCount", 0).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        llBelow = (View) findViewById(R.id.bottomBar);
        _txtHome = (ImageView) findViewById(R.id.txthome);
        status = (TextView) findViewById(R.id.txtStatus);
        rbIncoming = (RadioButton) findViewById(R.id.rbIncoming);
        rbOutgoing = (RadioButton) findViewById(R.id.rbOutgoing);

        mtev_PatientName = (EditText) findViewById(R.id.etv_Referrals_PatientName);
        // The label is tied to IME_ACTION_SEARCH, the only action id the editor listener below
        // handles.
        mtev_PatientName.setImeActionLabel(getString(R.string.SearchString), EditorInfo.IME_ACTION_SEARCH);

        mbtn_Search = (ImageButton) findViewById(R.id.btn_referrals_Search);
        mbtn_Search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ValidateNLoadPatientDetails();
            }
        });

        mtev_PatientName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returning true consumes the search action. Any other action returns false, so
                // the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ValidateNLoadPatientDetails();
                    return true;
                }
                return false;
            }
        });

        mbtn_Referrals_Reset = (ImageButton) findViewById(R.id.btn_Referrals_Reset);
        mbtn_Referrals_Reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset clears the name filter and starts a fresh list at page 1, so the
                // unfiltered first page is loaded again.
                hideKeyboard();
                PatientName = "";
                mtev_PatientName.setText("");
                _patientList = new ArrayList<OnlinePatineDataModel>();
                counter = 1;
                loadPatients();

            }
        });

        // The home icon behaves like Back: it finishes this screen and opens
        // NewHomeScreen_Activity.
        _txtHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                Intent homeIntent = new Intent(Referrals_Activity.this,
                        NewHomeScreen_Activity.class);
                startActivity(homeIntent);
            }
        });

        txttitle = (TextView) findViewById(R.id.txttitle);
        // The default title matches the default bundlevalue "I".
        txttitle.setText(getString(R.string.Incoming_Referral_Patients));

        _rgReferrals = (RadioGroup) findViewById(R.id.rgReferrals);
        _rgReferrals
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    // The old list is emptied and an empty adapter is bound right away, so the
                    // previous tab's rows disappear before the new page arrives. After that, the
                    // direction flag, counter and filter are reset and a reload starts.
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        _patientList.clear();
                        ReferralListAdapter adapter = new ReferralListAdapter(
                                Referrals_Activity.this, _patientList, showLegends);
                        _lstpatientList.setAdapter(adapter);
                        Referrals_Activity.this.counter = 1;
                        PatientName = "";
                        // Only rbIncoming yields "I". Any other checked id, including rbOutgoing,
                        // yields "O".
                        if (checkedId == R.id.rbIncoming) {
                            bundlevalue = "I";
                            counter = 1;
                            _patientList = new ArrayList<OnlinePatineDataModel>();
                            txttitle.setText(getString(R.string.Incoming_Referral_Patients));
                            mtev_PatientName.setText("");
                        } else {
                            mtev_PatientName.setText("");
                            bundlevalue = "O";
                            counter = 1;
                            _patientList = new ArrayList<OnlinePatineDataModel>();
                            txttitle.setText(getString(R.string.Outgoing_Referral_Patients));
                        }
                        loadPatients();
                    }
                });

        // This is the empty list before any load. onResume replaces it before its own request.
        _patientList = new ArrayList<OnlinePatineDataModel>();
        _lstpatientList = (ListView) findViewById(R.id.lst_Patients);

        _lstpatientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                // pos indexes _patientList directly. This matches the rows shown only while the
                // bound adapter was built from this same list.
                OnlinePatineDataModel patientObj = _patientList.get(pos);

                // A row without a TimeSlotsId opens the patient home page; one with it, the exam.
                if (patientObj.EncounterId.isEmpty()) {
                    // The patient object travels as an intent extra, so OnlinePatineDataModel has
                    // to be Parcelable or Serializable. "Referral" hands on the tab that is
                    // currently selected.
                    Intent i = new Intent(Referrals_Activity.this,
                            PatientHomePageActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Referral", bundlevalue);
                    i.putExtra("PatientObj", patientObj);
                    startActivity(i);
                } else {
                    try {
                        // The exam screen receives the encounter id (the row's TimeSlotsId), the
                        // row position and the patient id. A failure to start it is only logged.
                        Intent addExam = new Intent(Referrals_Activity.this,
                                AddExam_Activity.class);
                        addExam.putExtra("Encounter_id",
                                patientObj.EncounterId);
                        addExam.putExtra("ListRowSelected", pos);
                        addExam.putExtra("Patient_id", patientObj.PatientId);
                        addExam.putExtra("FlagNewHome",
                                "OnlineAppointments_Activity");
                        addExam.putExtra("isIncomingReferral", true);
                        addExam.putExtra("isReferralActivity", true);
                        startActivityForResult(addExam, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Loads the next page once the list has been scrolled to its end
        _lstpatientList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // These are the last values reported by onScroll. isScrollCompleted reads them when
            // the scroll state changes.
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end-of-list check runs only on a scroll-state change, so it fires when a
                // drag or fling comes to rest. onScroll only records positions.
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            // The end is reached when the visible items reach the last one, e.g. total 20, first
            // visible 14, visible 6, scrolling is idle and no page is loading (the spinner is
            // hidden). A new page is requested only if the adapter count still equals the last
            // total seen.
            private void isScrollCompleted() {
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && customProgressBar.getVisibility() != View.VISIBLE) {
                    if (_lstpatientList.getCount() == totalItem)
                        loadPatients();
                    else
                        customProgressBar.setVisibility(View.GONE);
                }
            }
        });

        _processBar = (ProgressBar) findViewById(R.id.process);
        _processBar.setVisibility(View.GONE);

        // "Referral" picks the tab. matches("I") requires the whole value to be exactly I, so "O"
        // or any other value selects outgoing. Checking a button that was not already checked
        // fires the radio-group listener above.
        if (extras != null) {
            bundlevalue = extras.getString("Referral");
            if (bundlevalue.matches("I")) {
                txttitle.setText(getString(R.string.Incoming_Referral_Patients));
                rbIncoming.setChecked(true);
            } else {
                txttitle.setText(getString(R.string.Outgoing_Referral_Patients));
                rbOutgoing.setChecked(true);
            }

            // Cleared when the screen is opened with extras; the code here does not read it.
            _searchPatient = false;

        }
    }

    /**
     * Reads the search box and starts a name search.
     */
    private void ValidateNLoadPatientDetails() {
        hideKeyboard();
        // The text is trimmed first, so input made only of spaces counts as empty and shows the
        // prompt popup without loading anything.
        if (mtev_PatientName.getText().toString().trim().length() > 0) {
            PatientName = mtev_PatientName.getText().toString().trim();
            // A non-empty name starts a new filtered result set from page 1.
            counter = 1;
            _patientList = new ArrayList<OnlinePatineDataModel>();
            loadPatients();
        } else {
            Utility.showPopup(Referrals_Activity.this, getResources()
                    .getString(R.string.app_name), getResources().getString(
                    R.string.PromptMsg));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground, including after AddExam_Activity, reloads from page 1 so
        // the list shows current data. A load still running (e.g. the one setChecked started in
        // onCreate) is cancelled, or its rows would be added to this list a second time.
        AppController.getInstance().cancelPendingRequests(tag_json_arry);
        _patientList = new ArrayList<OnlinePatineDataModel>();
        counter = 1;
        loadPatients();

        // The referral badge count is refreshed on each resume, right after the reload has been
        // queued.
        Utility.UpdateBadgeCountForReferrals(Referrals_Activity.this);
        AppController.isUserLoggedOn = true;
    }

    /**
     * Hides the soft keyboard when a view has focus.
     */
    private void hideKeyboard() {

        // It does nothing when no view has focus, and any exception is ignored so the caller
        // carries on.
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Requests one page for the current tab, filter and counter, then appends the parsed rows to
     * _patientList.
     */
    public void loadPatients() {
        AppController.isUserLoggedOn = true;
        // The spinner goes up before the request is queued, which blocks the scroll listener from
        // starting a second load until the response or error handler hides it.
        customProgressBar.setVisibility(View.VISIBLE);
        status.setText(getResources().getString(R.string.strLoadingPleaseWait));
        // Example: for LoginUserId 42, tab "O", counter 3 and the name Ann, the URL is the base
        // URL followed by "Referral?providerId=42&inorOutFlag=O&startRowIndex=3&patientName=" and
        // the encoded name.
        URL_JSON_ARRAY = AppController.getRestApiUrl();
        URL_JSON_ARRAY += "Referral?providerId=";
        URL_JSON_ARRAY += pref.getString("LoginUserId", "");
        // URL_JSON_ARRAY is a field that the error listener reads at failure time, so it logs the
        // URL of the most recent loadPatients call.
        URL_JSON_ARRAY += "&inorOutFlag=" + bundlevalue + "&startRowIndex="
                + counter + "&patientName=" + Utility.encodeUrl(PatientName);

        // Creating volley request obj
        JsonArrayRequest req = new JsonArrayRequest(URL_JSON_ARRAY,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Each field is read as get(...).toString(). A JSON null therefore comes
                        // through as the text "null", which is why the optional fields are tested
                        // with startsWith("null"). A missing required key throws a JSONException
                        // that skips only that row.
                        if (response != null) {
                            AppController.isUserLoggedOn = true;
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    OnlinePatineDataModel patient = new OnlinePatineDataModel();
                                    try {

                                        patient.PatientId = response
                                                .getJSONObject(i)
                                                .get("PatientId").toString()
                                                .trim();
                                        // mPatientId ends up holding the PatientId of the last row
                                        // read.
                                        mPatientId = patient.PatientId;

                                        patient.FirstName = response
                                                .getJSONObject(i)
                                                .get("FirstName").toString()
                                                .trim();
                                        patient.LastName = response
                                                .getJSONObject(i)
                                                .get("LastName").toString()
                                                .trim();

                                        patient.City = response.getJSONObject(i)
                                                .get("City").toString().trim();

                                        patient.Country = response
                                                .getJSONObject(i)
                                                .get("Country").toString()
                                                .trim();

                                        patient.Email_id = response
                                                .getJSONObject(i)
                                                .get("Email_id").toString()
                                                .trim();

                                        patient.HomePh = response
                                                .getJSONObject(i)
                                                .get("Phone_number")
                                                .toString().trim();

                                        // A null UniqueEmail is stored as an empty string;
                                        // anything else is stored trimmed.
                                        if (response.getJSONObject(i).get("UniqueEmail")
                                                .toString().startsWith("null")) {
                                            patient.UniqueEmail = "";
                                        } else {
                                            patient.UniqueEmail = response.getJSONObject(i).get("UniqueEmail")
                                                    .toString().trim();
                                        }

                                        if (response.getJSONObject(i).get("ReferedToProvider").toString().startsWith(
                                                "null")) {
                                            patient.ReferedToProvider = "";
                                        }

                                        // Both tabs take ReferedToProvider from
                                        // ReferedToProviderList. Only incoming rows fill
                                        // ReferredBy from ReferedByProvider; outgoing rows leave
                                        // it empty.
                                        if (bundlevalue.matches("I")) {
                                            patient.ReferedToProvider = response
                                                    .getJSONObject(i)
                                                    .get("ReferedToProviderList")
                                                    .toString().trim();
                                            patient.ReferredBy = response.getJSONObject(i).get("ReferedByProvider").toString().trim();
                                        } else {
                                            patient.ReferedToProvider = response
                                                    .getJSONObject(i)
                                                    .get("ReferedToProviderList")
                                                    .toString().trim();
                                            patient.ReferredBy = "";
                                        }
                                        if (!response
                                                .getJSONObject(i)
                                                .get("ReferralAnswer")
                                                .toString().startsWith(
                                                        "null")) {
                                            patient.ReferralAnswer = response
                                                    .getJSONObject(i).get(
                                                            "ReferralAnswer")
                                                    .toString().trim();
                                        } else {
                                            patient.ReferralAnswer = "";
                                        }

                                        // A missing referral date is replaced by the
                                        // strReferralDateTime text. Otherwise the date goes
                                        // through Utility.FormatDate with false, while DateOfBirth
                                        // below uses true.
                                        if (!response
                                                .getJSONObject(i)
                                                .get("ReferredToProviderDate")
                                                .toString().startsWith(
                                                        "null")) {
                                            patient.ReferralDateAndTime = Utility
                                                    .FormatDate(
                                                            response.getJSONObject(
                                                                    i)
                                                                    .get("ReferredToProviderDate")
                                                                    .toString()
                                                                    .trim(),
                                                            false);
                                        } else {
                                            patient.ReferralDateAndTime = getResources()
                                                    .getString(
                                                            R.string.strReferralDateTime);
                                        }

                                        // An empty EncounterId is what sends a tap on this row to
                                        // the patient home page instead of the exam screen.
                                        if (!response
                                                .getJSONObject(i)
                                                .get("TimeSlotsId")
                                                .toString().startsWith(
                                                        "null")) {
                                            patient.EncounterId = response
                                                    .getJSONObject(i)
                                                    .get("TimeSlotsId")
                                                    .toString().trim();
                                            mEncounterId = patient.EncounterId;
                                        } else {
                                            patient.EncounterId = "";
                                        }
                                        // The reply is marked only for incoming rows whose
                                        // ProviderId equals the logged-in user. This block has its
                                        // own try, so a missing ProviderId leaves ReferralReplied
                                        // unchanged and the row is still kept.
                                        try {
                                            if (response.getJSONObject(i).getString(
                                                    "ProviderId").trim().equals(
                                                    pref.getString("LoginUserId",
                                                            ""))
                                                    && bundlevalue.matches("I")) {
                                                patient.ReferralReplied = true;
                                                patient.ReferralAnswerGivenBy = response
                                                        .getJSONObject(i)
                                                        .get("ReferedToProvider")
                                                        .toString().trim();
                                            } else {
                                                patient.ReferralReplied = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        patient.State = response
                                                .getJSONObject(i).get("State")
                                                .toString().trim();

                                        patient.Zip = response
                                                .getJSONObject(i).get("Zip")
                                                .toString().trim();
                                        patient.ProfilePicStr = response
                                                .getJSONObject(i)
                                                .get("ProfilePic")
                                                .toString().trim();
                                        patient.Address = response
                                                .getJSONObject(i)
                                                .get("Address")
                                                .toString().trim();
                                        patient.MobilePatientRefNo = response
                                                .getJSONObject(i)
                                                .get("MobilePatientRefNo")
                                                .toString().trim();
                                        // DOB, AppointmentDate and Age share one try. A failure at
                                        // any step skips the steps after it in this block, but the
                                        // row is still added.
                                        try {
                                            if (!response.getJSONObject(i).isNull(
                                                    "DateOfBirth")) {
                                                patient.DOB = Utility
                                                        .FormatDate(
                                                                response.getJSONObject(
                                                                        i)
                                                                        .getString(
                                                                                "DateOfBirth")
                                                                        .trim(),
                                                                true);
                                            }
                                            // substring(0, 10) keeps the first ten characters. A
                                            // shorter value throws and leaves Age unset for this
                                            // row.
                                            patient.AppointmentDate = response
                                                    .getJSONObject(i)
                                                    .get("AppointmentDate")
                                                    .toString().trim()
                                                    .substring(0, 10);
                                            if (!response.getJSONObject(i).isNull("Age")) {
                                                patient.Age = response.getJSONObject(
                                                        i).getString("Age");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // IsProfilePicUrl is read only when the key exists and is
                                        // not null, so older responses without it leave the
                                        // model's default.
                                        if (response.getJSONObject(i).has(
                                                "IsProfilePicUrl")
                                                && !response.getJSONObject(i).isNull(
                                                "IsProfilePicUrl")) {
                                            patient.IsProfilePicUrl = response
                                                    .getJSONObject(i)
                                                    .getBoolean(
                                                            "IsProfilePicUrl");
                                        }

                                        // adding patient to the list
                                        _patientList.add(patient);
                                        _processBar.setProgress(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This tests the whole gathered list, not just this page. If every
                                // row of a page fails to parse but earlier rows exist, counter
                                // still moves on.
                                if (_patientList.size() > 0) {
                                    counter++;

                                    // A new adapter is bound for each page. setSelection then
                                    // moves the view to six rows before the end, e.g. 25 rows puts
                                    // row 19 first, so the newly appended rows come into view.
                                    ReferralListAdapter adapter = new ReferralListAdapter(
                                            Referrals_Activity.this, _patientList, showLegends);
                                    _lstpatientList.setAdapter(adapter);

                                    if (_patientList.size() > 6)
                                        _lstpatientList
                                                .setSelection(_patientList.size() - 6);
                                }

                            } else {

                                // Empty page: the adapter is rebound with the rows already
                                // gathered, and the spinner stays visible to show the status
                                // message.
                                ReferralListAdapter adapter = new ReferralListAdapter(
                                        Referrals_Activity.this, _patientList, showLegends);
                                _lstpatientList.setAdapter(adapter);

                                customProgressBar.setVisibility(View.VISIBLE);
                                status.setText(getResources().getString(
                                        R.string.strNoResultsFound));

                                // With earlier rows, an empty page means the end of the data: the
                                // view jumps to the last row and the bottom bar shows for 2000 ms.
                                // With no rows at all, a no-results popup appears instead.
                                if (_patientList.size() > 0) {
                                    _lstpatientList.setSelection(_patientList
                                            .size() - 1);
                                    status.setText(getResources().getString(R.string.strNomoreReferralsToDisplay));

                                    llBelow.setVisibility(View.VISIBLE);
                                    llBelow.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            llBelow.setVisibility(View.GONE);

                                        }
                                    }, 2000);
                                } else {
                                    AppController.ShowPopUpMessage(
                                            Referrals_Activity.this,
                                            getResources().getString(
                                                    R.string.strNoResultsFound));
                                }
                            }
                        }
                        // matches compares the whole status text with strNoResultsFound. Only when
                        // no rows exist at all does the spinner stay for another 300 ms so the
                        // message can be read. In every other case, including a null response
                        // where the loading text remains, it hides at once.
                        if (!status.getText()
                                .toString()
                                .matches(
                                        Referrals_Activity.this.getResources()
                                                .getString(
                                                        R.string.strNoResultsFound))) {
                            // Hide the progress dialog
                            customProgressBar.setVisibility(View.GONE);
                        } else {
                            llBelow.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    customProgressBar.setVisibility(View.GONE);

                                }
                            }, 300);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // Hide the progress dialog

                customProgressBar.setVisibility(View.GONE);
                // The error is shown in a retry dialog and then passed to
                // Utility.parseErrorResponse along with the header and the request URL.
                showAlertDialogforNoInternetConnection(Referrals_Activity.this, getResources().getString(R.string.app_name), Utility.getVolleyErrorType(e));
                Utility.parseErrorResponse(e, "GET-Error", AppController.header, URL_JSON_ARRAY, true, null, null);

            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The Access_Token header is read from AppController.header each time Volley asks
                // for headers, not fixed when the request is created.
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Access_Token", AppController.header);
                return headers;
            }
        };
        // Each attempt waits 10000 ms, and one retry is allowed, so the error listener runs only
        // after two attempts have failed.
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request joins the shared Volley queue under tag_json_arry.
        AppController.getInstance().addToRequestQueue(req, tag_json_arry);

    }

    /**
     * Shows a dialog that offers to retry a failed page load.
     */
    private void showAlertDialogforNoInternetConnection(Context context, String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // The dialog cannot be cancelled, so the user has to press Retry or Cancel.
        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // Retry calls loadPatients with the current tab, filter and counter, so
                        // the same page is requested again.
                        loadPatients();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog. The list keeps its rows and the spinner
                        // stays hidden.
                        alertDialog.dismiss();
                    }
                });

        alertDialog.show();
    }

}
