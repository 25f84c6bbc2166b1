/*
 * Lets the examiner send free-text feedback to the server, tagged with the Id of a client stored
 * in the local database. onCreate reads all stored clients and keeps the last one's trimmed Id, or
 * "0" when there are none. It then fills the read-only name field from shared preferences and
 * wires the buttons. Send starts the sendFeedback task only when the trimmed comment is non-empty.
 * The task shows a blocking progress dialog, posts the Id and comment off the main thread, then
 * reports the outcome in a dialog whose OK closes the screen only after a successful send.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.utils.JSONHttpClient;
import project.gynoculart2d.com.volleylibrary.AppController;

public class FeedBack_Activity extends FragmentActivity {

    Button btnSend,btnCancel;
    /**
     * response keeps the last raw reply written by the background task; clientId starts at "0", so
     * feedback is still posted with that Id when the database holds no clients.
     */
    String response = "",clientId="0";
    EditText txtComments,txtUserName;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Publishes this screen through the static AppController.currentActivity field before the
        // rest of the setup runs.
        AppController.currentActivity = FeedBack_Activity.this;

        ClientDataModel clientDataModel;
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        List<ClientDataModel> clientDataModels = databaseHelper.FetchAllClients();

        // Each pass overwrites clientId, so after the loop it holds the Id of the last client in
        // the list; for Ids "12" then "7 " it ends as "7".
        for (int i=0;i<clientDataModels.size();i++)
        {
            clientDataModel = clientDataModels.get(i);
            clientId=clientDataModel.Id.trim();
        }

        txtComments = (EditText)findViewById(R.id.txtFeedback);
        txtUserName = (EditText)findViewById(R.id.txtExamineerName);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView btnHome = (ImageView)findViewById(R.id.txthome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The name comes from the "ExamineerName" preference, or empty if none is saved; it is
        // only displayed and disabled, and is not part of the posted form data.
        txtUserName.setText(sp.getString("ExamineerName", ""));
        txtUserName.setEnabled(false);
        btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as blank, so "   " shows the Feedback_Not_Blank
                // alert instead of starting a request.
                if(txtComments.getText().toString().trim().length()>0)
                {
                    // A new task object is made on every tap because an AsyncTask instance can
                    // execute only once; the non-cancelable progress dialog then covers the screen
                    // until the reply arrives.
                    new sendFeedback().execute();
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(FeedBack_Activity.this);
                    alertDialog.setTitle(getResources().getString(R.string.app_name));
                    // Non-cancelable, so the alert closes only through its OK button.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getResources().getString(R.string.Feedback_Not_Blank));

                    alertDialog.setNegativeButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            txtComments.setFocusable(true);
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });

        btnCancel = (Button)findViewById(R.id.BtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
    }

    /*
    *
    *  Description : This Aysnc thread calls the Restapi for sending
    *                feedback to the server
    */

    class sendFeedback extends AsyncTask<String, String, String>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the main
         * thread.
         */
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... arg0) {

            // The endpoint is the shared REST base URL with "Feedback/SaveFeedback" appended.
            String strdUrl = AppController.getRestApiUrl() + "Feedback/SaveFeedback";

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The form carries two fields, ProviderId and the trimmed Comments; for example "
            // Good  " is posted as "Good".
            nameValuePairs.add(new BasicNameValuePair("ProviderId", clientId));
            nameValuePairs.add(new BasicNameValuePair("Comments", txtComments.getText().toString().trim()));

            // Blocking POST on the worker thread; the raw reply is kept in the response field and
            // also handed to onPostExecute.
            response = JSONHttpClient.POST(strdUrl, nameValuePairs);
            return response;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FeedBack_Activity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.strSendingFeedBack));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the server's JSON-quoted "success" counts as sent; an empty (failed) or other
            // reply shows the failure message and keeps the screen and its text.
            progressDialog.dismiss();
            // The check trims and lower-cases first, so a reply of "\"Success\"" followed by a
            // newline counts as sent, while an unquoted success does not.
            final boolean sent = result.trim().toLowerCase().equals("\"success\"");

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(FeedBack_Activity.this);
            alertDialog.setTitle(getResources().getString(R.string.app_name));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getResources().getString(sent ? R.string.Feedback_send_sucessfully : R.string.Feedback_send_failed));

            // sent is final so this listener can read it when OK is pressed.
            alertDialog.setNegativeButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    if (sent)
                        finish();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }



}
