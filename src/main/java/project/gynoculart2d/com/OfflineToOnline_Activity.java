/*
 * Lets the user pick locally stored patients and upload their pending encounters to a REST
 * endpoint, then upload each encounter's images and delete the local records. popList fills the
 * list from the database, and a repeating Handler runnable keeps the "select all" checkbox in step
 * with the adapter. The sync button starts the ExportDataNew background task. That task first
 * pushes images left from an earlier attempt, then refreshes the access token through an account
 * lookup, then posts each selected encounter as JSON built by prepareData. The "SYNSuccess" key in
 * the "SYNC" preferences decides whether images come from database blobs (key absent or false) or
 * from files listed per patient (key true), and onPostExecute sets it once no unexported records
 * remain.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import project.gynoculart2d.com.adapter.OfflineToOnlineAdapter;
import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.model.ClientWebModel;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.ImageUriModel;
import project.gynoculart2d.com.model.OfflineToOnlineModel;
import project.gynoculart2d.com.others.PatientDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;
import project.gynoculart2d.com.volleylibrary.CryptLib;

/**
 * Implements OnClickListener only for the sync button; the checkbox and home icon get anonymous
 * listeners in initControls.
 */
public class OfflineToOnline_Activity  extends Activity implements View.OnClickListener
{
    ListView patLisView;
    OfflineToOnlineAdapter adapter;
    /**
     * Replaced with a new list on every popList call, and that new list is handed to a new
     * adapter.
     */
    List<OfflineToOnlineModel> mArrayList = new ArrayList<>();
    /**
     * Scratch holder reused by popList; a fresh instance is created for each cursor row before it
     * is added to the list.
     */
    OfflineToOnlineModel offlineToOnlineModel;
    DatabaseHelper db;
    /**
     * Holds the cursor from the most recent db.synchPatients() call; each popList call overwrites
     * it.
     */
    Cursor mCursor;
    Button syncBtn;
    CheckBox chkAll;

    /**
     * Static, and set in initControls to the encounter save endpoint. ExportDataNew posts every
     * encounter to it and passes it to the error report on 400 and 500 responses.
     */
    private static String URL;
    /**
     * Static body of the last successful encounter post, with quotes stripped. It is stored as the
     * encounter's cloud id and also prefixes the key used for that encounter's image uploads.
     */
    private static String resp ="";
    SharedPreferences _defpref;
    /**
     * Stays null if the CryptLib constructor throws, because that exception is only printed;
     * prepareData relies on it to encrypt name, phone and address.
     */
    CryptLib _cryptLib;

    /**
     * Created in initControls on the UI thread; runnable is assigned in countDownStart. Both must
     * exist before onResume and onPause use them.
     */
    Handler handler = null;
    Runnable runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_to_online);

        //By default everyone will go as ImageQualityChoosen=0
        AppController.ImageQualityChoosen=0;

        // Must run first: popList needs db and the list view, and countDownStart needs the handler
        // created here.
        initControls();

        // Loads the rows before polling starts, so the runnable finds an adapter on its first run.
        popList();
        countDownStart();

        // Cleared again in onDestroy; onResume sets it too, so it stays true whenever this screen
        // is alive.
        AppController.isSyncyingProcess = true;
    }

    /**
     * Restarts the checkbox polling one second after the screen becomes visible again. onPause
     * removes every queued post of the same runnable.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        AppController.isSyncyingProcess = true;
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Stops the checkbox polling while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(runnable);
    }

    /**
     * Clears the shared sync flag and drops any pending polling posts so the runnable cannot touch
     * views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.isSyncyingProcess = false;
        handler.removeCallbacks(runnable);

        System.gc();
    }

    /**
     * Back goes to the home screen through the same path as the home icon, instead of only
     * finishing this activity.
     */
    @Override
    public void onBackPressed()
    {
        navigateToHomeScreen();
    }


    /**
     * Starts an upload only when at least one row is checked and the device reports connectivity.
     * Each branch of the SYNSuccess check starts the same ExportDataNew task, and the task reads
     * the flag again itself.
     */
    @Override
    public void onClick(View view)
    {
        if (view == syncBtn)
        {
            if (adapter.findCheckedList().size() > 0)
            {
                if (Utility.CheckInternetStatus(OfflineToOnline_Activity.this))
                {
                    SharedPreferences pref = getSharedPreferences("SYNC", MODE_PRIVATE);

                    if (!pref.contains("SYNSuccess"))
                    {
                        new ExportDataNew().execute();
                    }
                    else
                    {
                        if (!pref.getBoolean("SYNSuccess", false))
                        {
                            new ExportDataNew().execute();
                        }
                        else
                        {
                            new ExportDataNew().execute();
                        }
                    }
                }
                else {
                    AppController.showNoInternetDialog(OfflineToOnline_Activity.this);
                }
            }
            else
            {
                // With nothing checked, the user gets an alert and no network work is done.
                AppController.showAlertDialog(OfflineToOnline_Activity.this, getResources().getString(R.string.app_name), "Please select atleast one");
            }
        }
    }

    /**
     * Wires views, database, preferences and cipher. Reads the REST base URL from AppController
     * each time, so the encounter endpoint follows whatever base URL is configured.
     */
    private void initControls()
    {
        // The endpoint is the base URL with this path appended; for example, base ".../api/" gives
        // ".../api/EncounterVersion2/SaveVersion2Encounter".
        URL = AppController.getRestApiUrl() + "EncounterVersion2/SaveVersion2Encounter";

        patLisView = (ListView) findViewById(R.id.listView_offlineToOnline);
        syncBtn = (Button) findViewById(R.id.syncBtn_offlineToOnline);
        chkAll = (CheckBox) findViewById(R.id.checkbox_offline_to_online);
        syncBtn.setOnClickListener(this);

        db = new DatabaseHelper(this);
        _defpref = PreferenceManager.getDefaultSharedPreferences(this);

        // NoSuchAlgorithmException and NoSuchPaddingException are only printed, so the screen
        // still opens with _cryptLib left null.
        try
        {
            _cryptLib = new CryptLib();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        // Pushes the select-all state to every row through the adapter. The adapter is created
        // later in popList, but a click can only happen after onCreate has finished.
        chkAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chkAll.isChecked())
                {
                    adapter.SelectAll(true);
                }
                else
                {
                    adapter.SelectAll(false);
                }
            }
        });

        // Created on the main thread, so it posts to the main Looper and the polling runnable may
        // safely update views.
        handler = new Handler();

        ImageView txtHome = (ImageView) findViewById(R.id.txthome);
        txtHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToHomeScreen();
            }
        });
    }

    /**
     * CLEAR_TOP with REORDER_TO_FRONT brings an existing home screen forward instead of stacking a
     * new one. finish() removes this screen so back does not return to it.
     */
    private void navigateToHomeScreen()
    {
        Intent intnt = new Intent(OfflineToOnline_Activity.this, NewHomeScreen_Activity.class);
        intnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intnt);
        finish();

    }

    /**
     * Rebuilds the list from db.synchPatients() and returns how many rows the new adapter shows,
     * or 0 when the cursor is null; in that case the old adapter stays in place. Columns are read
     * by position: column 0 is the id, and columns 1 and 2 joined by a space form the name. For
     * example, row (17, "Ana", "Lee") becomes patId "17" and patName "Ana Lee".
     */
    private int popList()
    {
        mArrayList = new ArrayList<OfflineToOnlineModel>();

        mCursor = db.synchPatients();

        if (mCursor != null)
        {
            if (mCursor.moveToFirst()) {

                do

                {
                    offlineToOnlineModel = new OfflineToOnlineModel();

                    offlineToOnlineModel.setPatName(mCursor.getString(mCursor
                            .getColumnIndex(mCursor.getColumnName(1)))
                            + " "
                            + mCursor.getString(mCursor.getColumnIndex(mCursor
                            .getColumnName(2))));
                    offlineToOnlineModel.setPatId(mCursor.getString(mCursor.getColumnIndex(mCursor.getColumnName(0))));
                    mArrayList.add(offlineToOnlineModel);
                } while (mCursor.moveToNext());

            }

            // A new adapter replaces the old one on each call, so after a sync the list shows only
            // rows that synchPatients still returns.
            adapter = new OfflineToOnlineAdapter(this, mArrayList);

            patLisView.setAdapter(adapter);
            return adapter.getCount();

        }
        return 0;
    }

    /**
     * Performs a GET with 30-second connect and read timeouts and returns the response body
     * stream, which the caller must close. It returns null for any status other than 200. When a
     * non-empty "Token" is stored it sends Access_Token and copies the token into
     * AppController.header; otherwise it sends the Common_Token header.
     */
    private InputStream retrieveStream(String url) throws IOException, RuntimeException, SocketTimeoutException {

        HttpParams httpParameters = new BasicHttpParams();
        // 30000 ms is 30 seconds, both for opening the connection and for each socket read.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet getRequest = new HttpGet(url);

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            //Use the common token only when no access token is stored yet
            if (!pref.contains("Token")) {
                getRequest.setHeader("Common_Token", "COMMON_TOKEN_PLACEHOLDER");
            } else if (pref.getString("Token", "").isEmpty()) {
                getRequest.setHeader("Common_Token", "COMMON_TOKEN_PLACEHOLDER");
            } else {
                // A side effect: the shared header also used by the encounter POST is refreshed
                // from preferences here.
                AppController.header = pref.getString("Token", "");
                getRequest.setHeader("Access_Token", AppController.header);
            }

            HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Non-200 is reported as null rather than as an exception; the caller treats null as
            // "keep the current token".
            if (statusCode != HttpStatus.SC_OK)
            {
                return null;
            }

            HttpEntity getResponseEntity = getResponse.getEntity();

            return getResponseEntity.getContent();
        }
        catch (SocketTimeoutException e)
        {
            getRequest.abort();
            throw e;
        }
        catch (ClientProtocolException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            getRequest.abort();
            throw e;
        }
        catch (RuntimeException e)
        {
            getRequest.abort();
            throw e;
        }
    }

    /**
     * Background upload task whose result is one of the string resources. onPostExecute treats
     * only Data_Saved_successfully as success; any other string is shown to the user as an alert.
     */
    private class ExportDataNew extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog;
        /**
         * Filled from the account lookup's ActiveYn; any value other than "true" in any letter
         * case ends the task with the deactivated message.
         */
        public String mActiveStatus = "";
        /**
         * Reused for each encounter POST in the loop; holds the latest response.
         */
        private HttpResponse httpResponse = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Horizontal bar with max 0 until doInBackground sets it to the number of checked
            // patients. It is not cancelable, so the user cannot dismiss it during an upload.
            progressDialog = new ProgressDialog(OfflineToOnline_Activity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(0);
            progressDialog.setTitle(getResources().getString(R.string.title_HomeActivity_btnSyncData));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.Send_Patient_Data));
            progressDialog.show();
        }

        /**
         * Runs in three phases, each of which may return early with a message: leftover image
         * uploads from a previous run, the account lookup that refreshes the access token, and the
         * per-patient encounter posts. Any exception falls to the outer catch, which picks the
         * partial or no-network message according to connectivity.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String result = null;

            try
            {
                Utility utility = new Utility();

                int count = 0;

                SharedPreferences pref = getSharedPreferences("SYNC", MODE_PRIVATE);

                //Migration from images stored in SQLite to images stored on S3
                if (!pref.contains("SYNSuccess"))
                {
                    List<ExamDataModel> examDataModels = db.getUnSyncedEncountersToS3();

                    if (examDataModels != null)
                    {
                        for (int i = 0; i < examDataModels.size(); i++) {

                            // The dialog belongs to the UI thread, so its message is changed
                            // through runOnUiThread rather than from this worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(getResources().getString(R.string.UploadingUnsavedImagesInLastAttempt));
                                }
                            });

                            byte[] blobImage1 = examDataModels.get(i).RightOd_One;
                            byte[] blobImage2 = examDataModels.get(i).RightOd_Two;
                            byte[] blobImage3 = examDataModels.get(i).RightOd_Three;
                            byte[] blobImage4 = examDataModels.get(i).LeftOs_One;
                            byte[] blobImage5 = examDataModels.get(i).LeftOs_Two;
                            byte[] blobImage6 = examDataModels.get(i).LeftOs_Three;
                            byte[] blobImage7 = examDataModels.get(i).Trearment_Image_One;
                            byte[] blobImage8 = examDataModels.get(i).Trearment_Image_Two;
                            byte[] blobImage9 = examDataModels.get(i).Trearment_Image_Three;

                            byte[] blobImage10 = examDataModels.get(i).Consent_Image_One;
                            byte[] blobImage11 = examDataModels.get(i).Consent_Image_Two;

                            AppController.uploadImagesToCloud(blobImage1, blobImage2, blobImage3, blobImage4, blobImage5, blobImage6, blobImage7, blobImage8, blobImage9,blobImage10,blobImage11, examDataModels.get(i).CloudId.trim()+"_"+_defpref.getString("LoginUserId",""));

                            db.DeletePatient(examDataModels.get(i).Patient_Id);
                        }
                    }


                }
                else
                {
                    // The key is present here, so the default value is not used; true selects the
                    // file-based upload of leftover images.
                    if (pref.getBoolean("SYNSuccess", true))
                    {
                        List<ImageUriModel> imageUriModels = db.getUnSyncedImageFilesToS3();

                        if (imageUriModels != null) {

                            for (int i = 0; i < imageUriModels.size(); i++)
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getResources().getString(R.string.UploadingUnsavedImagesInLastAttempt));
                                    }
                                });

                                // Resets the shared quality indices to their defaults before each
                                // file upload.
                                UpdateChoosenImageQualityToGloadbList();

                                AppController.uploadImageFilesToCloud(imageUriModels.get(i), imageUriModels.get(i).CloudID.trim()+"_"+_defpref.getString("LoginUserId",""));
                                // The stored patient id is text and is parsed to long; a
                                // non-numeric value throws and ends the run through the outer
                                // catch.
                                db.DeletePatient(Long.parseLong(imageUriModels.get(i).SQLLitePatient_ID));
                            }
                        }
                    }
                    else
                    {
                        // Key present but false: the same blob-based leftover upload as when the
                        // key is absent.
                        List<ExamDataModel> examDataModels2 = db.getUnSyncedEncountersToS3();

                        if (examDataModels2 != null)
                        {
                            for (int i = 0; i < examDataModels2.size(); i++)
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getResources().getString(R.string.UploadingUnsavedImagesInLastAttempt));
                                    }
                                });

                                byte[] blobImage1 = examDataModels2.get(i).RightOd_One;
                                byte[] blobImage2 = examDataModels2.get(i).RightOd_Two;
                                byte[] blobImage3 = examDataModels2.get(i).RightOd_Three;
                                byte[] blobImage4 = examDataModels2.get(i).LeftOs_One;
                                byte[] blobImage5 = examDataModels2.get(i).LeftOs_Two;
                                byte[] blobImage6 = examDataModels2.get(i).LeftOs_Three;
                                //Treatment Section
                                byte[] blobImage7 = examDataModels2.get(i).Trearment_Image_One;
                                byte[] blobImage8 = examDataModels2.get(i).Trearment_Image_Two;
                                byte[] blobImage9 = examDataModels2.get(i).Trearment_Image_Three;

                                //Consent Section
                                byte[] blobImage10 = examDataModels2.get(i).Consent_Image_One;
                                byte[] blobImage11 = examDataModels2.get(i).Consent_Image_Two;

                                AppController.uploadImagesToCloud(blobImage1, blobImage2, blobImage3, blobImage4, blobImage5, blobImage6, blobImage7, blobImage8, blobImage9,blobImage10,blobImage11, examDataModels2.get(i).CloudId.trim()+"_"+_defpref.getString("LoginUserId",""));

                                db.DeletePatient(examDataModels2.get(i).Patient_Id);
                            }
                        }

                    }
                }

                // Account lookup: a GET carrying searchText=OL, the first client's email, password
                // and organisation code, whose answer gives the active status and a fresh access
                // token.
                String sURL = "";

                String clientPassword = "", clientId = "", clientOrganisationID = "";

                List<ClientDataModel> clients = db.FetchAllClients();
                // Reads the first client before the size check, so an empty list throws here and
                // the run ends through the outer catch.
                clientOrganisationID = clients.get(0).OrgnCode;

                if (clients != null && clients.size() > 0) {
                    clientId = clients.get(0).Email.trim();

                    clientPassword = clients.get(0).Password;
                    clientPassword = clientPassword.trim();

                    String serverURL = AppController.getRestApiUrl();
                    try {
                        // The password is encoded with URLEncoder in UTF-8, while email and
                        // organisation code go through Utility.encodeUrl.
                        clientPassword = URLEncoder.encode(clientPassword, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    sURL = serverURL + "AccountUser?searchText=OL&email=" + Utility.encodeUrl(clientId.trim()) + "&pwd=" + clientPassword + "&orgCode=" + Utility.encodeUrl(clientOrganisationID);

                    // Connectivity is checked again because it may have dropped since the button
                    // was pressed.
                    if (!Utility.CheckInternetStatus(getApplicationContext()))
                    {
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        return getResources().getString(R.string.strNoActiveNetPresentMsg);
                    }

                    InputStream is = retrieveStream(sURL);

                    // A null stream (non-200 lookup) leaves the stored token and
                    // AppController.header unchanged, and the posts continue with them.
                    if (is == null) {
                    } else {
                        Gson gson = new Gson();
                        // Gson maps the JSON body onto ClientWebModel; the stream is closed only
                        // after parsing.
                        ClientWebModel clientWebModel = gson.fromJson(new InputStreamReader(is), ClientWebModel.class);
                        is.close();

                        if (clientWebModel != null) {
                            mActiveStatus = clientWebModel.ActiveYn;

                            // A null ActiveYn would throw here and end the run through the outer
                            // catch.
                            if (!mActiveStatus.toUpperCase().equals("TRUE")) {
                                return getResources().getString(R.string.Account_Deactivted);
                            } else {
                                // The token is saved to preferences for retrieveStream and copied
                                // into AppController.header for the POST headers below.
                                SharedPreferences.Editor ed = _defpref.edit();
                                ed.putString("Token", clientWebModel.AccessToken);
                                ed.apply();

                                AppController.header = clientWebModel.AccessToken;
                            }
                        }
                    }
                    //Get access Token and Active Data ...
                }

                // Main loop: each checked patient id may yield several pending records. Only
                // records whose export status contains "false" are posted; the others only advance
                // the counter.
                ArrayList<String> aListPatId = new ArrayList<>();

                aListPatId = adapter.findCheckedList();
                int j, totalRows = aListPatId.size();
                // The maximum is the number of checked ids, while count below grows once per
                // record, so one id with several records adds more than one step.
                progressDialog.setMax(totalRows);

                for (j = 0; j < totalRows; j++) {
                    List<PatientDataModel> arrLstPatDataModel = db.FetchAllPendingPatients(aListPatId.get(j));
                    for (PatientDataModel patDataModel : arrLstPatDataModel)
                    {
                        // Exam details are looked up by the record's own id, not by the checked
                        // list id.
                        ExamDataModel examDataModel = db.GetExamDetails(String.valueOf(patDataModel.getId()));

                        if (patDataModel.getExportStatus().contains("false"))
                        {
                            List<NameValuePair> data = null;
                            data = prepareData(patDataModel, examDataModel, clients);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(getResources().getString(R.string.Uploading) + " " + patDataModel.getFirstName() + " " + patDataModel.getLastName() + " " + getResources().getString(R.string.Record));
                                }
                            });

                            if (!Utility.CheckInternetStatus(getApplicationContext()))
                            {
                                if (progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }

                                return getResources().getString(R.string.strNoActiveNetPresentMsg);
                            }

                            //This is required to reset every time for every process
                            AppController.HttpResponeCode = 0;

                            // A new client with the same 30-second timeouts is built for every
                            // record.
                            HttpParams httpParameters = new BasicHttpParams();
                            int timeoutConnection = 30000;
                            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                            int timeoutSocket = 30000;
                            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                            HttpClient client = new DefaultHttpClient(httpParameters);

                            HttpPost post = new HttpPost(URL);

                            JSONObject jsonObject = new JSONObject();

                            // accumulate would turn a repeated name into a JSON array; prepareData
                            // adds each name once, so every value stays a plain string.
                            for (int i = 0; i < data.size(); i++) {
                                jsonObject.accumulate(data.get(i).getName(), data.get(i).getValue());
                            }

                            String json = jsonObject.toString();
                            // Sent as UTF-8 JSON with the current access token; Accept and
                            // Content-type both ask for JSON.
                            StringEntity se = new StringEntity(json, HTTP.UTF_8);

                            post.setEntity(se);

                            post.setHeader("Access_Token", AppController.header);

                            post.setHeader("Accept", "application/json");
                            post.setHeader("Content-type", "application/json");

                            AppController.HttpResponeCode = 0;

                            // Each rethrow leaves the loop for the outer catch. Records already
                            // posted and deleted stay done, and later records are left for another
                            // run.
                            try {
                                httpResponse = client.execute(post);
                            } catch (SocketTimeoutException e) {
                                throw e;
                            } catch (ClientProtocolException e) {
                                throw e;
                            } catch (IOException e) {
                                throw e;
                            } catch (RuntimeException e) {
                                throw e;
                            }

                            // The status is published to the shared AppController field for other
                            // code to read.
                            AppController.HttpResponeCode = httpResponse.getStatusLine().getStatusCode();

                            String cloudpatientId = "";

                            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                            {

                                InputStream content = httpResponse.getEntity().getContent();

                                // A missing or empty body ends the run with the partial message,
                                // even though the server returned 200 for this record.
                                if (content != null)
                                {
                                    resp = utility.convertStreamToString(content);
                                }
                                else
                                {
                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }

                                    return getResources().getString(R.string.DataExportedToCloudPatially);
                                }

                                if (resp.isEmpty())
                                {
                                    if (progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }

                                    return getResources().getString(R.string.DataExportedToCloudPatially);
                                }

                                // Quotes are stripped and the text before the first "_" becomes
                                // the cloud patient id. For example, a body "\"123_456\"" gives
                                // resp "123_456" and cloudpatientId "123". A resp made only of
                                // underscores splits to an empty array, so the whole resp is used,
                                // and parseInt then throws into the outer catch.
                                resp = resp.replaceAll("\"", "");
                                //Response is split by _, the first part is used as the cloud patient id
                                String delimiter = "_";
                                resp.split(delimiter);
                                String[] temp = resp.split(delimiter);
                                if (temp.length > 0)
                                {
                                    cloudpatientId = temp[0];
                                }
                                else
                                {
                                    cloudpatientId = resp;
                                }

                                //Update local patient id returned by server
                                db.UpdatePatient(examDataModel.Patient_Id, Integer.parseInt(cloudpatientId));

                                // The full resp, not just the id part, is stored as the
                                // encounter's cloud id, and it is the prefix of the image upload
                                // key.
                                db.UpdateCloudidToEncounterTable(resp, patDataModel.getId());
                                //check Sync Status
                                //If False mean Not Synced Successfully yet
                                SharedPreferences syncPref = getSharedPreferences("SYNC", MODE_PRIVATE);
                                // Same three-way choice as the leftover phase: key absent or false
                                // uploads the 11 blobs from the exam model, and true uploads files
                                // listed in the patient's image URI record. The key is resp, "_"
                                // and LoginUserId, for example "123_456_u1".
                                if (!syncPref.contains("SYNSuccess"))
                                {
                                    //Images are uploaded to the cloud
                                    byte[] blobImage1 = examDataModel.RightOd_One;
                                    byte[] blobImage2 = examDataModel.RightOd_Two;
                                    byte[] blobImage3 = examDataModel.RightOd_Three;
                                    byte[] blobImage4 = examDataModel.LeftOs_One;
                                    byte[] blobImage5 = examDataModel.LeftOs_Two;
                                    byte[] blobImage6 = examDataModel.LeftOs_Three;
                                    //Treatment Section
                                    byte[] blobImage7 = examDataModel.Trearment_Image_One;
                                    byte[] blobImage8 = examDataModel.Trearment_Image_Two;
                                    byte[] blobImage9 = examDataModel.Trearment_Image_Three;

                                    byte[] blobImage10 = examDataModel.Consent_Image_One;
                                    byte[] blobImage11 = examDataModel.Consent_Image_Two;

                                    AppController.uploadImagesToCloud(blobImage1, blobImage2, blobImage3, blobImage4, blobImage5, blobImage6,blobImage7,blobImage8,blobImage9,blobImage10,blobImage11,resp+"_"+_defpref.getString("LoginUserId",""));
                                }
                                else
                                {
                                    if (!syncPref.getBoolean("SYNSuccess", true))
                                    {
                                        byte[] blobImage1 = examDataModel.RightOd_One;
                                        byte[] blobImage2 = examDataModel.RightOd_Two;
                                        byte[] blobImage3 = examDataModel.RightOd_Three;
                                        byte[] blobImage4 = examDataModel.LeftOs_One;
                                        byte[] blobImage5 = examDataModel.LeftOs_Two;
                                        byte[] blobImage6 = examDataModel.LeftOs_Three;
                                        //Treatment Section
                                        byte[] blobImage7 = examDataModel.Trearment_Image_One;
                                        byte[] blobImage8 = examDataModel.Trearment_Image_Two;
                                        byte[] blobImage9 = examDataModel.Trearment_Image_Three;

                                        byte[] blobImage10 = examDataModel.Consent_Image_One;
                                        byte[] blobImage11 = examDataModel.Consent_Image_Two;

                                        AppController.uploadImagesToCloud(blobImage1, blobImage2, blobImage3, blobImage4, blobImage5, blobImage6, blobImage7,blobImage8, blobImage9,blobImage10,blobImage11,resp + "_" + _defpref.getString("LoginUserId",""));
                                    }
                                    else
                                    {
                                        // With the key true and no image URI record for the
                                        // patient, no images are uploaded, but the patient is
                                        // still deleted below.
                                        if (db.CheckImageUriRecordExistance(String.valueOf(patDataModel.getId())))
                                        {
                                            ImageUriModel uriModel = new ImageUriModel();
                                            uriModel = db.getAllImageUris(String.valueOf(patDataModel.getId()));

                                            UpdateChoosenImageQualityToGloadbList();

                                            AppController.uploadImageFilesToCloud(uriModel, resp+"_"+_defpref.getString("LoginUserId",""));
                                        }
                                    }
                                }

                                // Deleted right after the upload call, so a record that reaches
                                // this point is not offered again.
                                db.DeletePatient(patDataModel.getId());
                            }
                            else
                            {
                                // Any non-200 status ends the whole run with the partial message.
                                // For 400 and 500 the response is also passed to
                                // Utility.parseErrorResponse along with the token and URL.
                                if (progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }

                                if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_BAD_REQUEST && httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_INTERNAL_ERROR)
                                {
                                    return getResources().getString(R.string.DataExportedToCloudPatially);
                                }
                                else
                                {
                                    getResources().getString(R.string.strNoActiveNetPresentMsg);

                                    Utility.parseErrorResponse(null, "POST-Fail ", AppController.header, URL, true, httpResponse, null);
                                    return getResources().getString(R.string.DataExportedToCloudPatially);
                                }
                            }
                        }

                        // Counts every pending record, including those skipped because their
                        // export status is not "false".
                        count++;
                        progressDialog.setProgress(count);
                    }

                }

                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                // Success is reported only when every checked patient has been processed without
                // an early return.
                result = getResources().getString(R.string.Data_Saved_successfully);

            }
            catch (Exception e)
            {
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);

                if (Utility.CheckInternetStatus(OfflineToOnline_Activity.this))
                {
                    result = getResources().getString(R.string.DataExportedToCloudPatially);
                }
                else
                {
                    result = getResources().getString(R.string.strNoActiveNetPresentMsg);
                }
            }

            return result;
        }

        /**
         * On success, shows a dialog whose OK button reloads the list and may set SYNSuccess; on
         * failure, it reloads the list at once and shows the message. Either way it then deletes
         * the directory given by tempfolder/.nomedia under external storage.
         */
        @Override
        protected void onPostExecute(final String result) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String msg = result;
            if (msg.equals(getResources().getString(R.string.Data_Saved_successfully)))
            {
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        OfflineToOnline_Activity.this).create();
                alertDialog
                        .setTitle(getResources().getString(R.string.app_name));
                alertDialog
                        .setMessage(getResources().getString(R.string.Data_Saved_successfully));
                alertDialog.setCancelable(false);

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.Ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Reloading first gives the row count that decides below whether to leave
                        // for the home screen.
                        int listCount = popList();

                        SharedPreferences pref = getSharedPreferences("SYNC", MODE_PRIVATE);
                        SharedPreferences.Editor ed = getSharedPreferences("SYNC", MODE_PRIVATE).edit();

                        // The flag is written only while absent and only as true, once
                        // getUnExportRecordsCount reports zero. Later runs then use the file-based
                        // image path.
                        if (!pref.contains("SYNSuccess"))
                        {
                            long unExportRecordsCount = 0;

                            unExportRecordsCount = db.getUnExportRecordsCount();

                            if (unExportRecordsCount <= 0)
                            {
                                ed.putBoolean("SYNSuccess", true);
                                ed.apply();
                            }
                        }

                        alertDialog.dismiss();

                        // When no rows remain, the user is returned to the home screen; otherwise
                        // the screen stays for a further sync.
                        if (listCount <= 0)
                        {
                            navigateToHomeScreen();
                        }
                    }

                });
                alertDialog.show();
            }
            else
            {
                // The list is reloaded even on failure, because records posted before the failure
                // were already deleted.
                popList();

                AppController.showAlertDialog(OfflineToOnline_Activity.this, getResources().getString(R.string.app_name), msg);
            }

            String path = Environment.getExternalStorageDirectory().toString();

            String deletePath = path + "/tempfolder/.nomedia";

            AppController.deleteDirectory(new File(deletePath));
        }
    }

    /**
     * Polls every 500 ms on the UI thread to mirror the rows' check states in the select-all box.
     * When a row reports "false" the box is cleared. When none does and rows are shown, the box is
     * checked. With no rows, polling stops and the box is cleared.
     */
    public void countDownStart()
    {
        runnable = new Runnable()
        {
            public void run() {
                // Reposting before the body runs keeps the polling alive even when the body
                // throws, for example before the adapter exists.
                handler.postDelayed(this, 500);
                try
                {
                    String checkedStates = adapter.findChecked();
                    if (checkedStates.contains("false") && checkedStates.contains(""))
                    {
                        chkAll.setChecked(false);
                    }
                    else
                    {
                        if (patLisView.getChildCount() > 0)
                        {
                            chkAll.setChecked(true);
                        }
                        else
                        {
                            // Removing callbacks after the repost cancels the post just queued, so
                            // the loop stays stopped until onResume posts it again.
                            handler.removeCallbacks(runnable);
                            chkAll.setChecked(false);

                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };

        handler.postDelayed(runnable, 500);
    }

    /**
     * Builds the ordered name/value list that becomes the JSON body for one encounter. First name,
     * last name, home phone and address go through CryptLib.encryptString, while most other text
     * fields go through Utility.encodeUrl; the first client's Id and OrgnCode identify the sender.
     * Encryption or encoding failures propagate to the caller.
     */
    List<NameValuePair> prepareData(PatientDataModel patDataModel,
                                            ExamDataModel exmDataModel, List<ClientDataModel> clients) throws Exception {
        List<NameValuePair> data = new ArrayList<NameValuePair>();

        String clientID = clients.get(0).Id;
        String clientOrgnCode = clients.get(0).OrgnCode;


        Utility utility = new Utility();

        data.add(new BasicNameValuePair("IsEncrypted", "true"));
        data.add(new BasicNameValuePair("Id", String.valueOf(patDataModel.getId())));
        data.add(new BasicNameValuePair("FirstName", _cryptLib.encryptString(patDataModel.getFirstName())));
        data.add(new BasicNameValuePair("LastName", _cryptLib.encryptString(patDataModel.getLastName())));
        data.add(new BasicNameValuePair("DOB", patDataModel.getDob()));
        data.add(new BasicNameValuePair("Age", String.valueOf(patDataModel.getAge())));
        data.add(new BasicNameValuePair("Email_id", Utility.encodeUrl(patDataModel.getEmail())));
        data.add(new BasicNameValuePair("HomePh", _cryptLib.encryptString(patDataModel.getPhoneNo())));
        data.add(new BasicNameValuePair("Address", _cryptLib.encryptString(patDataModel.getAddress())));

        data.add(new BasicNameValuePair("UniqueEmail",""));
        data.add(new BasicNameValuePair("UniqueEmailPwd",""));

        // A stored profile picture is decoded to a Bitmap and re-encoded by
        // Utility.ConverImagetoByteString; without one, the fixed string shown is sent in its
        // place.
        byte[] image = patDataModel.getImageUrl();

        if (image!=null)
        {
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(image, 0, image.length);
            String imageEncodedStringProfile = utility.ConverImagetoByteString(bitmapImage);
            data.add(new BasicNameValuePair("ProfilePic", imageEncodedStringProfile));
        }
        else
        {
            data.add(new BasicNameValuePair("ProfilePic", "QEBA"));
        }

        data.add(new BasicNameValuePair("MobilePatientRefNo", Utility.encodeUrl(String.valueOf(patDataModel.getPatientId()))));
        data.add(new BasicNameValuePair("ClientId", Utility.encodeUrl(clientID)));
        data.add(new BasicNameValuePair("Client_PatientId", Utility.encodeUrl(String.valueOf(patDataModel.getId()))));
        data.add(new BasicNameValuePair("OrganisationId", Utility.encodeUrl(String.valueOf(clientOrgnCode))));

        data.add(new BasicNameValuePair("City", Utility.encodeUrl(String.valueOf(patDataModel.getCity()))));
        data.add(new BasicNameValuePair("State", Utility.encodeUrl(String.valueOf(patDataModel.getState()))));
        data.add(new BasicNameValuePair("Zip", Utility.encodeUrl(String.valueOf(patDataModel.getZipCode()))));
        data.add(new BasicNameValuePair("Country", Utility.encodeUrl(String.valueOf(patDataModel.getCountry()))));

        data.add(new BasicNameValuePair("Patient_Id", Utility.encodeUrl(String.valueOf(patDataModel.getId()))));

        // Empty date fields are replaced by "01/01/1900", while non-empty ones pass through
        // without URL encoding. For example, LMP "" is sent as "01/01/1900".
        data.add(new BasicNameValuePair("Examination_date", (exmDataModel.Examination_date.length() > 0) ? exmDataModel.Examination_date : "01/01/1900"));
        data.add(new BasicNameValuePair("Cytology_Description", Utility.encodeUrl(exmDataModel.Colonoscopy_Reason)));
        data.add(new BasicNameValuePair("G_Value", Utility.encodeUrl(exmDataModel.G_Value)));
        data.add(new BasicNameValuePair("P_value", Utility.encodeUrl(exmDataModel.P_value)));
        data.add(new BasicNameValuePair("AB_value", Utility.encodeUrl(exmDataModel.AB_value)));
        data.add(new BasicNameValuePair("LMP", (exmDataModel.LMP.length() > 0) ? exmDataModel.LMP : "01/01/1900"));

        data.add(new BasicNameValuePair("Pregnant", Utility.encodeUrl(exmDataModel.Pregnant)));
        data.add(new BasicNameValuePair("Menopause", Utility.encodeUrl(exmDataModel.Menopause)));
        data.add(new BasicNameValuePair("Abnormal_Bleeding", Utility.encodeUrl(exmDataModel.Abnormal_Bleeding)));
        data.add(new BasicNameValuePair("Smoker_Status", Utility.encodeUrl(exmDataModel.Smoke_Status)));
        data.add(new BasicNameValuePair("Current_Contraceptives", Utility.encodeUrl(exmDataModel.Current_Contraceptives)));
        data.add(new BasicNameValuePair("History_STD", Utility.encodeUrl(exmDataModel.History_STD)));
        data.add(new BasicNameValuePair("History_LGT", Utility.encodeUrl(exmDataModel.History_LGT)));
        data.add(new BasicNameValuePair("HIV_Status", Utility.encodeUrl(exmDataModel.HIV_Status)));
        data.add(new BasicNameValuePair("HPV_Vaccinated", Utility.encodeUrl(exmDataModel.HPV_Vaccinated)));
        data.add(new BasicNameValuePair("HPV_Test_Result", Utility.encodeUrl(exmDataModel.HPV_Test_Result)));
        data.add(new BasicNameValuePair("VIA_PLUS", Utility.encodeUrl(exmDataModel.VIA_PLUS)));
        data.add(new BasicNameValuePair("Previous_Pap_Smear_Date", (exmDataModel.Previous_Pap_Smear_Date.length() > 0) ? exmDataModel.Previous_Pap_Smear_Date : "01/01/1900"));
        data.add(new BasicNameValuePair("Previous_Pap_Result", Utility.encodeUrl(exmDataModel.Previous_Pap_Result)));
        data.add(new BasicNameValuePair("Previous_Colonoscopy_Date", (exmDataModel.Previous_Colonoscopy_Date.length() > 0) ? exmDataModel.Previous_Colonoscopy_Date : "01/01/1900"));
        data.add(new BasicNameValuePair("Previous_Colonoscopy_Result", Utility.encodeUrl(exmDataModel.Previous_Colonoscopy_Result)));
        data.add(new BasicNameValuePair("Previous_Treatment_Date", (exmDataModel.Previous_Treatment_Date.length() > 0) ? exmDataModel.Previous_Treatment_Date : "01/01/1900"));
        data.add(new BasicNameValuePair("Previous_Treatment_Result", Utility.encodeUrl(exmDataModel.Previous_Treatment_Result)));
        data.add(new BasicNameValuePair("Notes", Utility.encodeUrl(exmDataModel.Notes)));
        data.add(new BasicNameValuePair("Examiner_name", Utility.encodeUrl(exmDataModel.Examiner_name)));
        data.add(new BasicNameValuePair("Colonoscopy_Exam_Satisfactory", Utility.encodeUrl(exmDataModel.Colonoscopy_Exam_Satisfactory)));

        data.add(new BasicNameValuePair("Biospy_Result", Utility.encodeUrl(exmDataModel.Biospy_Result)));
        data.add(new BasicNameValuePair("Plan_Management", Utility.encodeUrl(exmDataModel.Plan_Management)));
        data.add(new BasicNameValuePair("PatientHistory", Utility.encodeUrl(exmDataModel.Patient_History)));
        data.add(new BasicNameValuePair("OtherMedicalConditions", Utility.encodeUrl(exmDataModel.Other_Medical_Conditions)));
        data.add(new BasicNameValuePair("CurrentMedicalTreatment", Utility.encodeUrl(exmDataModel.Current_Medical_Treatment)));
        data.add(new BasicNameValuePair("Allergies", Utility.encodeUrl(exmDataModel.Allergies)));


        data.add(new BasicNameValuePair("Hep_A", Utility.encodeUrl(exmDataModel.Hep_A)));
        data.add(new BasicNameValuePair("Hep_B", Utility.encodeUrl(exmDataModel.Hep_B)));

        data.add(new BasicNameValuePair("Vaginal_Colposcopy_Exam_Findings", Utility.encodeUrl(exmDataModel.Vaginal_Colposcopy_Exam_Findings)));
        data.add(new BasicNameValuePair("Vulva_Colposcopy_Exam_Findings", Utility.encodeUrl(exmDataModel.Vulva_Colposcopy_Exam_Findings)));

        String ImageOneCaptureDate = "",
                ImageTwoCaptureDate = "",
                ImageThreeCaptureDate = "",
                ImageFourCaptureDate = "",
                ImageFiveCaptureDate = "",
                ImageSixCaptureDate = "";

        // Each capture date comes from AppController.getImageCreateDate on the stored file name of
        // the matching image.
        ImageOneCaptureDate = AppController.getImageCreateDate(exmDataModel.Image1_FileName);
        ImageTwoCaptureDate = AppController.getImageCreateDate(exmDataModel.Image2_FileName);
        ImageThreeCaptureDate = AppController.getImageCreateDate(exmDataModel.Image3_FileName);
        ImageFourCaptureDate = AppController.getImageCreateDate(exmDataModel.Image4_FileName);
        ImageFiveCaptureDate = AppController.getImageCreateDate(exmDataModel.Image5_FileName);
        ImageSixCaptureDate = AppController.getImageCreateDate(exmDataModel.Image6_FileName);

        data.add(new BasicNameValuePair("ImageOneCaptureDate", ImageOneCaptureDate));
        data.add(new BasicNameValuePair("ImageTwoCaptureDate", ImageTwoCaptureDate));
        data.add(new BasicNameValuePair("ImageThreeCaptureDate", ImageThreeCaptureDate));
        data.add(new BasicNameValuePair("ImageFourCaptureDate", ImageFourCaptureDate));
        data.add(new BasicNameValuePair("ImageFiveCaptureDate", ImageFiveCaptureDate));
        data.add(new BasicNameValuePair("ImageSixCaptureDate", ImageSixCaptureDate));

        // Sends the device's UTC zone so the server can place the local timestamps.
        data.add(new BasicNameValuePair("SourceTimezone", AppController.GetUtcZone()));

        //  this is for the setting as expected at server

        if (exmDataModel.Provisional_Diagnosis.equals("Grade 1/Low grade CIN")) {
            data.add(new BasicNameValuePair("Provisional_Diagnosis", "Low grade CIN"));
        } else if (exmDataModel.Provisional_Diagnosis.equals("Grade 2/ High grade CIN")) {
            data.add(new BasicNameValuePair("Provisional_Diagnosis", "High grade CIN"));
        } else if (exmDataModel.Provisional_Diagnosis.equals("Invasive cervical cancer")) {
            data.add(new BasicNameValuePair("Provisional_Diagnosis", "Cancer"));
        } else {
            data.add(new BasicNameValuePair("Provisional_Diagnosis", Utility.encodeUrl(exmDataModel.Provisional_Diagnosis)));
        }

        data.add(new BasicNameValuePair("Vaccination_Used", Utility.encodeUrl(exmDataModel.Vaccination_Used)));

        // The biopsy location drawing follows the same rule as the profile picture: re-encoded
        // when present, the fixed string otherwise.
        byte[] image1 = exmDataModel.Biospy_Locations_Image;
        if (image1!=null)
        {
            Bitmap bitmapImage1 = BitmapFactory.decodeByteArray(image1, 0, image1.length);
            String imageEncodedStringProfile1 = utility.ConverImagetoByteString(bitmapImage1);
            data.add(new BasicNameValuePair("Biospy_Locations_Image", imageEncodedStringProfile1));
        }
        else
        {
            data.add(new BasicNameValuePair("Biospy_Locations_Image", "QEBA"));
        }

        data.add(new BasicNameValuePair("Margins", Utility.encodeUrl(String.valueOf(exmDataModel.Margins))));
        data.add(new BasicNameValuePair("Vessels", Utility.encodeUrl(String.valueOf(exmDataModel.Vessels))));
        data.add(new BasicNameValuePair("Lesions", Utility.encodeUrl(String.valueOf(exmDataModel.Lesions))));
        data.add(new BasicNameValuePair("Iodine", Utility.encodeUrl(String.valueOf(exmDataModel.Iodine))));
        data.add(new BasicNameValuePair("Aceto_Uptake", Utility.encodeUrl(String.valueOf(exmDataModel.Aceto_Uptake))));
        data.add(new BasicNameValuePair("Total_Swede_Score", Utility.encodeUrl(exmDataModel.Total_Swede_Score)));


        data.add(new BasicNameValuePair("Encounter_CreatedDate", exmDataModel.Encounter_CreatedDate));
        data.add(new BasicNameValuePair("Cytology_Year",
                (exmDataModel.CytologyYear.length() > 0) ? exmDataModel.CytologyYear : "01/01/1900"));
        data.add(new BasicNameValuePair("CervixColposcopyExamFindings", Utility.encodeUrl(exmDataModel.CervixColposcopyExamFindings)));

        // Device details are appended directly after "Android Offline" with no separator.
        data.add(new BasicNameValuePair("Mode", "Android Offline" + Utility.getDeviceDetails()));

        data.add(new BasicNameValuePair("TypeOfTreatment", Utility.encodeUrl(exmDataModel.Treatment)));
        data.add(new BasicNameValuePair("TreamentImagesCommnets", Utility.encodeUrl(exmDataModel.TreatmentComments)));

        String TreamentImageOneCaptureDate = "",
                TreamentImageTwoCaptureDate = "",
                TreamentImageThreeCaptureDate = "";
        TreamentImageOneCaptureDate = AppController.getImageCreateDate(exmDataModel.Trearment_Image_One_FileName);
        TreamentImageTwoCaptureDate = AppController.getImageCreateDate(exmDataModel.Trearment_Image_Two_FileName);
        TreamentImageThreeCaptureDate = AppController.getImageCreateDate(exmDataModel.Trearment_Image_Three_FileName);

         data.add(new BasicNameValuePair("TreamentImageOneCaptureDate", TreamentImageOneCaptureDate));
         data.add(new BasicNameValuePair("TreamentImageTwoCaptureDate",TreamentImageTwoCaptureDate));
         data.add(new BasicNameValuePair("TreamentImageThreeCaptureDate", TreamentImageThreeCaptureDate));

        data.add(new BasicNameValuePair("Histopathologyresult", Utility.encodeUrl(exmDataModel.Histopathology_Result)));

        data.add(new BasicNameValuePair("IsExplained", Utility.encodeUrl(exmDataModel.ExamExplainToPatientStatus)));
        data.add(new BasicNameValuePair("IsSamplesCollected", Utility.encodeUrl(exmDataModel.MedSampleCollectionStatus)));
        data.add(new BasicNameValuePair("ForensicLabData", Utility.encodeUrl(exmDataModel.ForensicLabExmStatus)));

        data.add(new BasicNameValuePair("Imageidenmark1CaptureDate", AppController.getImageCreateDate(exmDataModel.Consent_Image_One_FileName)));
        data.add(new BasicNameValuePair("Imageidenmark2CaptureDate", AppController.getImageCreateDate(exmDataModel.Consent_Image_Two_FileName)));
        data.add(new BasicNameValuePair("ConsentSignImageCaptureDate", exmDataModel.Consent_VictimSign_Date));


        data.add(new BasicNameValuePair("TypeOfCervix", exmDataModel.TypeofCervix));

        data.add(new BasicNameValuePair("ImageQuality", exmDataModel.ImageQuality));

        // Sent as a decimal string counted from blobs or files according to the SYNSuccess flag;
        // see getImagesCount.
        String totalImagesCount = getImagesCount(exmDataModel, String.valueOf(patDataModel.getId()));
        data.add(new BasicNameValuePair("TotalImagesTaken", totalImagesCount));

        {
            // Quality labels are looked up in Utility.ImageQualityOptions by the shared index. An
            // out-of-range index throws and is only printed, so the labels after that point are
            // left out while the rest of the body is still sent.
            try
            {
                data.add(new BasicNameValuePair("ConsentIdentificationMarkImage1Quality", "Low"));
                data.add(new BasicNameValuePair("ColposcopyImage1Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));
                data.add(new BasicNameValuePair("ColposcopyImage2Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));
                data.add(new BasicNameValuePair("ColposcopyImage3Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));
                data.add(new BasicNameValuePair("ColposcopyImage4Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));
                data.add(new BasicNameValuePair("ColposcopyImage5Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));

                data.add(new BasicNameValuePair("TreatmentImage1Quality", Utility.ImageQualityOptions[AppController.ImageQualityChoosen]));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        data.add(new BasicNameValuePair("ColposcopyExaminationResultForCervix", exmDataModel.ColposcopyExamReultforCervix));

        // The consent signature is added only when present, as Base64 with the DEFAULT flag, which
        // inserts line breaks into long output.
        if (exmDataModel.consentSign != null)
        {
            String consentSignString = Base64.encodeToString(exmDataModel.consentSign, Base64.DEFAULT);
            data.add(new BasicNameValuePair("ImageconsentsignData", consentSignString));
        }

        return data;
    }

    /**
     * Resets the shared chosen quality index to 0, copies it into the five colposcopy indices and
     * the treatment index, and sets the consent identification index to 2. It runs before each
     * file-based image upload.
     */
    private void UpdateChoosenImageQualityToGloadbList()
    {
        //Initialize Default values
        AppController.ImageQualityChoosen=0;

        AppController.ImgQualityConsentIden1 =2;
        AppController.ImgQualityColpo1 =AppController.ImageQualityChoosen;
        AppController.ImgQualityColpo2 =AppController.ImageQualityChoosen;
        AppController.ImgQualityColpo3 =AppController.ImageQualityChoosen;
        AppController.ImgQualityColpo4 =AppController.ImageQualityChoosen;
        AppController.ImgQualityColpo5 =AppController.ImageQualityChoosen;
        AppController.ImgQualtiyTreatment1 =AppController.ImageQualityChoosen;
    }

    /**
     * Counts the images for one encounter and returns the count as a string. Key absent or false
     * counts the non-null image blobs among 11; key true counts the existing files among the 11
     * paths in the patient's image URI record, or 0 when no record exists. For example, three
     * colposcopy blobs plus one consent blob give "4". Any exception returns the count reached so
     * far.
     */
    private String getImagesCount(ExamDataModel examDataModel, String patientID) {
        int imageCount = 0;

        try
        {
            SharedPreferences pref = getSharedPreferences("SYNC", MODE_PRIVATE);
            //Migration from images stored in SQLite to images stored on S3

            if (!pref.contains("SYNSuccess"))
            {
                // Nine exam and treatment blobs plus two consent blobs make eleven slots, so the
                // count ranges from 0 to 11.
                byte[] blobImage3 = examDataModel.RightOd_One;
                byte[] blobImage4 = examDataModel.RightOd_Two;
                byte[] blobImage5 = examDataModel.RightOd_Three;

                byte[] blobImage6 = examDataModel.LeftOs_One;
                byte[] blobImage7 = examDataModel.LeftOs_Two;
                byte[] blobImage8 = examDataModel.LeftOs_Three;

                byte[] blobImage9 = examDataModel.Trearment_Image_One;
                byte[] blobImage10 = examDataModel.Trearment_Image_Two;
                byte[] blobImage11 = examDataModel.Trearment_Image_Three;

                byte[] blobImage12 = examDataModel.Consent_Image_One;
                byte[] blobImage13 = examDataModel.Consent_Image_Two;

                try
                {
                    if (blobImage3 != null)
                    {
                        imageCount += 1;
                    }

                    if (blobImage4 != null) {
                        imageCount += 1;
                    }

                    if (blobImage5 != null) {
                        imageCount += 1;
                    }

                    if (blobImage6 != null) {
                        imageCount += 1;
                    }

                    if (blobImage7 != null) {
                        imageCount += 1;
                    }

                    if (blobImage8 != null) {
                        imageCount += 1;
                    }

                    if (blobImage9 != null)
                    {
                        imageCount += 1;
                    }

                    if (blobImage10 != null)
                    {
                        imageCount += 1;
                    }

                    if (blobImage11 != null)
                    {
                        imageCount += 1;
                    }

                    if (blobImage12 != null)
                    {
                        imageCount += 1;
                    }

                    if (blobImage13 != null)
                    {
                        imageCount += 1;
                    }
                }
                catch (Exception exImage)
                {
                }
            }
            else
            {
                // The key is present here, so the default is not used; true selects the file
                // check, and false falls to the blob count below.
                if (pref.getBoolean("SYNSuccess", true))
                {
                    if (db.CheckImageUriRecordExistance(patientID))
                    {
                        ImageUriModel uriModel = new ImageUriModel();
                        uriModel = db.getAllImageUris(patientID);

                        // Utility.CheckFileExists decides each slot, so a path whose file has
                        // since been removed from the device is not counted.
                        if (Utility.CheckFileExists(uriModel.ConsentImage_One))
                        {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.ConsentImage_Two)) {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_One)) {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_two)) {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_three)) {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_four)) {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_five))
                        {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.Image_six))
                        {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.TreatmentImage_One))
                        {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.TreatmentImage_Two))
                        {
                            imageCount += 1;
                        }

                        if (Utility.CheckFileExists(uriModel.TreatmentImage_Three))
                        {
                            imageCount += 1;
                        }
                    }
                }
                else
                {
                    // Same eleven-blob count as when the key is absent.
                    byte[] blobImage3 = examDataModel.RightOd_One;
                    byte[] blobImage4 = examDataModel.RightOd_Two;
                    byte[] blobImage5 = examDataModel.RightOd_Three;

                    byte[] blobImage6 = examDataModel.LeftOs_One;
                    byte[] blobImage7 = examDataModel.LeftOs_Two;
                    byte[] blobImage8 = examDataModel.LeftOs_Three;

                    byte[] blobImage9 = examDataModel.Trearment_Image_One;
                    byte[] blobImage10 = examDataModel.Trearment_Image_Two;
                    byte[] blobImage11 = examDataModel.Trearment_Image_Three;

                    byte[] blobImage12 = examDataModel.Consent_Image_One;
                    byte[] blobImage13 = examDataModel.Consent_Image_Two;

                    try
                    {
                        if (blobImage3 != null) {
                            imageCount += 1;
                        }

                        if (blobImage4 != null) {
                            imageCount += 1;
                        }

                        if (blobImage5 != null) {
                            imageCount += 1;
                        }

                        if (blobImage6 != null) {
                            imageCount += 1;
                        }

                        if (blobImage7 != null) {
                            imageCount += 1;
                        }

                        if (blobImage8 != null) {
                            imageCount += 1;
                        }

                        if (blobImage9 != null)
                        {
                            imageCount += 1;
                        }

                        if (blobImage10 != null)
                        {
                            imageCount += 1;
                        }

                        if (blobImage11 != null)
                        {
                            imageCount += 1;
                        }

                        if (blobImage12 != null)
                        {
                            imageCount += 1;
                        }

                        if (blobImage13 != null)
                        {
                            imageCount += 1;
                        }
                    }
                    catch (Exception exImage)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return String.valueOf(imageCount);
    }
}
