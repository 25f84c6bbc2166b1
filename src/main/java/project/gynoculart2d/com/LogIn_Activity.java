/*
 * Runs the login screen. The button checks that the three fields are filled in, then takes one of
 * two paths. With a network, loginFromServer sends a GET through sendCommonTokenGet, and
 * storeClient saves the reply to the client table and shared preferences before openHome. Without
 * a network, loginOffline compares the input with the client rows stored in DatabaseHelper and
 * copies the matching row into the same preference keys. Both paths set AppController.header and
 * AppController.isUserLoggedOn before the home screen opens, and onDestroy cancels any request
 * still queued under TAG.
 */
package project.gynoculart2d.com;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;

/**
 * Checks email, password and organisation code with the account endpoint and opens the home
 * screen. Without a network, a client stored on the device logs in when all three match it.
 */
public class LogIn_Activity extends FragmentActivity {

    /**
     * Resolves to the runtime class's simple name. loginFromServer uses it to tag its request and
     * onDestroy uses it to cancel that request, so both calls must use the same value.
     */
    private final String TAG = this.getClass().getSimpleName();
    EditText txtEmail, txtPassword, txtOrgCode;
    /**
     * Set once in onCreate and sent with every server login from this screen. storeClient also
     * writes it into the client row.
     */
    String activationCode;
    DatabaseHelper db;
    /**
     * The default preferences, where the keys Token, LoginUserId, OrganisationCode and
     * ExamineerName are written for the screens that open after login.
     */
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        db = new DatabaseHelper(getApplicationContext());
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Eula hands the code on; when the user came back through another screen the saved one
        // is used, so it still goes with the first login.
        activationCode = getIntent().getStringExtra("Activation_Code");
        // The extra is null only when the intent lacks it. If no code was saved either, the value
        // is "", which goes into the URL as an empty activationCode parameter.
        if (activationCode == null)
            activationCode = pref.getString("Activation_Code", "");

        txtEmail = (EditText) findViewById(R.id.txtLoginEmail);
        txtPassword = (EditText) findViewById(R.id.txtLoginPassword);
        txtOrgCode = (EditText) findViewById(R.id.txtLoginOrgCode);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();
                String orgCode = txtOrgCode.getText().toString().trim();
                // The fields are trimmed first, so a field holding only spaces counts as empty.
                // The password is also compared and stored in its trimmed form.
                if (email.isEmpty() || password.isEmpty() || orgCode.isEmpty()) {
                    ShowPopUp(getResources().getString(R.string.strEnterLoginDetails));
                } else if (Utility.CheckInternetStatus(getApplicationContext())) {
                    loginFromServer(email, password, orgCode);
                } else {
                    loginOffline(email, password, orgCode);
                }
            }
        });

        // Forgot password and the user guide both start a new login screen when they close.
        TextView lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);
        lblForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogIn_Activity.this, ForgotPassowrd_Activity.class));
                // finish removes this screen from the back stack, so Back from the forgot-password
                // screen does not come back here.
                finish();
            }
        });

        TextView lblUserGuide = (TextView) findViewById(R.id.lblUserGuide);
        lblUserGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogIn_Activity.this, UserGuide_Activity.class));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley does not deliver a cancelled request's response, so the listeners in
        // loginFromServer never touch a destroyed activity or its dialog.
        AppController.getInstance().cancelPendingRequests(TAG);
    }

    private void loginOffline(String email, String password, String orgCode) {
        List<ClientDataModel> clients = db.FetchAllClients();
        for (int i = 0; i < clients.size(); i++) {
            ClientDataModel client = clients.get(i);
            // The email match ignores case, while the password and organisation code must match
            // exactly. The first matching row wins.
            if (email.equalsIgnoreCase(client.Email) && password.equals(client.Password)
                    && orgCode.equals(client.OrgnCode)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("ExamineerName", client.ClientName);
                editor.putString("OrganisationCode", client.OrgnCode);
                editor.putString("LoginUserId", client.ProviderId);
                editor.commit();
                // The token of the last online login, for when the network comes back.
                AppController.header = pref.getString("Token", "");
                openHome();
                return;
            }
        }
        // When no row matches, the no-internet dialog is shown, not a wrong-credentials message.
        AppController.showNoInternetDialog(LogIn_Activity.this);
    }

    private void loginFromServer(final String email, final String password, final String orgCode) {
        final String strdUrl = AppController.getRestApiUrl() + "AccountUser?searchText=LI&email=" + Utility.encodeUrl(email)
                + "&pwd=" + Utility.encodeUrl(password) + "&orgCode=" + Utility.encodeUrl(orgCode)
                + "&activationCode=" + Utility.encodeUrl(activationCode);
        // The dialog cannot be cancelled, so the screen stays blocked until one of the two
        // listeners below dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(LogIn_Activity.this);
        pDialog.setMessage(getResources().getString(R.string.strLoggingIn));
        pDialog.setCancelable(false);
        pDialog.show();

        sendCommonTokenGet(strdUrl, TAG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // If ActiveYn or any other key read with getString is missing, a
                            // JSONException is thrown. It is only printed, so the dialog is gone
                            // and the user stays on this screen with no message.
                            if (!obj.getString("ActiveYn").equalsIgnoreCase("true")) {
                                ShowPopUp(getResources().getString(R.string.Account_Deactivted));
                                return;
                            }
                            // storeClient runs before openHome so the preferences and token are
                            // already written when the home screen starts.
                            storeClient(obj, email, password);
                            openHome();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // Shows the server's refusal text when there is a reply body, and
                        // otherwise the error-type message.
                        ShowPopUp(refusalText(error));
                    }
                });
    }

    /**
     * The device keeps one client row (the update methods change every row). The provider id goes
     * in its ActivationCode column (UpdateClient's second argument), which FetchAllClients reads
     * back as ProviderId. A different account leaves the stored client as it is.
     */
    private void storeClient(JSONObject obj, String email, String password) throws JSONException {
        String id = obj.getString("Id");
        List<ClientDataModel> clients = db.FetchAllClients();
        // Rows are written only when no client is stored yet or the first stored row has the same
        // Id. For example, a stored Id "12" with a reply Id "12" updates the password, while a
        // reply Id "15" leaves the table as it is; the preferences below are still overwritten.
        if (clients.size() == 0 || clients.get(0).Id.equals(id)) {
            if (clients.size() == 0) {
                ClientDataModel client = new ClientDataModel();
                client.ClientName = obj.getString("ClientName");
                client.Email = email;
                client.Password = password;
                client.PhoneNumber = obj.optString("PhoneNumber");
                client.OrgnCode = obj.getString("OrgnCode");
                client.OrgnName = obj.getString("OrgnName");
                db.CreateClient(client, Integer.parseInt(id));
            } else {
                // Keeps the stored password equal to the one just accepted, so a later offline
                // login works with it.
                db.updatePassword(password);
            }
            db.UpdateClient(id, obj.getString("ProviderId"), activationCode);
            // Runs after both the create and update branches, so the stored client is always
            // marked active after this login.
            db.setActiveStatus(true);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Token", obj.getString("AccessToken"));
        editor.putString("LoginUserId", obj.getString("ProviderId"));
        editor.putString("OrganisationCode", obj.getString("OrgnCode"));
        editor.putString("ExamineerName", obj.getString("ClientName"));
        // The key is written only when present, so a reply without SupportedVersion keeps any
        // value saved earlier.
        if (obj.has("SupportedVersion"))
            editor.putInt("SupportedVersion", obj.getInt("SupportedVersion"));
        editor.commit();
        // Later requests read this token. For example, UpdateBadgeCountForReferrals sends it as
        // the Access_Token header.
        AppController.header = obj.getString("AccessToken");
    }

    private void openHome() {
        // The flag is set before the home screen starts, and finish keeps Back from returning to
        // login.
        AppController.isUserLoggedOn = true;
        startActivity(new Intent(LogIn_Activity.this, NewHomeScreen_Activity.class));
        finish();
    }

    /** Queues a GET made before login (Common_Token header, 10 s timeout) under the caller's tag. */
    static void sendCommonTokenGet(String url, String tag, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        StringRequest str = new StringRequest(com.android.volley.Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Common_Token", AppController.COMMON_TOKEN);
                return headers;
            }
        };
        // The first timeout is 10000 ms, with Volley's default retry count and backoff multiplier.
        str.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(str, tag);
    }

    /**
     * The server refuses with a JSON string literal such as "\"Invalid email or password\"";
     * without a reply the Volley error type is shown.
     */
    static String refusalText(VolleyError error) {
        // The body is decoded with the platform charset, trimmed, and every double quote is
        // removed. For example, the reply "\"Invalid email or password\"" becomes Invalid email or
        // password.
        if (error.networkResponse != null && error.networkResponse.data != null)
            return new String(error.networkResponse.data).trim().replace("\"", "");
        return Utility.getVolleyErrorType(error);
    }

    private void ShowPopUp(String sMsg) {
        AppController.ShowPopUpMessage(LogIn_Activity.this, sMsg);
    }
}
