/*
 * Reads the typed code, refuses an empty one or a missing connection, and otherwise sends it to
 * the server behind a non-cancelable progress dialog. The server's reply decides the next step: a
 * success reply saves the code and moves on to the EULA screen, and any other reply is shown as a
 * message. Any request still pending is cancelled through its tag when the screen is destroyed.
 */
package project.gynoculart2d.com;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import project.gynoculart2d.com.others.Eula;
import project.gynoculart2d.com.volleylibrary.AppController;

/**
 * Checks the typed activation code with the server. A good code is saved under
 * "Activation_Code" (read by SplashScreen_Activity) and handed on to the EULA screen.
 */
public class ActivationCode_Activity extends FragmentActivity {

    /**
     * Tag given to every request this screen sends, so onDestroy can cancel them all by it.
     */
    private final String TAG = this.getClass().getSimpleName();
    EditText txtActivationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        txtActivationCode = (EditText) findViewById(R.id.txtActivationCode);

        Button btnActivate = (Button) findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code made only of spaces counts as empty and leading or trailing
                // spaces never reach the URL.
                String code = txtActivationCode.getText().toString().trim();
                if (code.isEmpty()) {
                    ShowPopUp(getResources().getString(R.string.strEnterActivationCode));
                } else if (!Utility.CheckInternetStatus(getApplicationContext())) {
                    AppController.showNoInternetDialog(ActivationCode_Activity.this);
                } else {
                    checkActivationCode(code);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending request tagged with TAG, so a reply cannot come back to a destroyed
        // screen.
        AppController.getInstance().cancelPendingRequests(TAG);
    }

    private void checkActivationCode(final String code) {
        // The code is URL-encoded because it is placed in the query string.
        String strdUrl = AppController.getRestApiUrl() + "AccountUser/CheckActivationCode?activationCode=" + Utility.encodeUrl(code);
        final ProgressDialog pDialog = new ProgressDialog(ActivationCode_Activity.this);
        pDialog.setMessage(getResources().getString(R.string.strCheckingActivationCode));
        pDialog.setCancelable(false);
        // Shown before the request starts and dismissed in both listeners, so it closes whether
        // the request succeeds or fails.
        pDialog.show();

        LogIn_Activity.sendCommonTokenGet(strdUrl, TAG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        // The reply is a JSON string with its quotes, so "\"Success\"" in any
                        // letter case passes after trim and lower-casing.
                        if (response.trim().toLowerCase().equals("\"success\"")) {
                            PreferenceManager.getDefaultSharedPreferences(ActivationCode_Activity.this).edit()
                                    .putString("Activation_Code", code).commit();
                            Intent intent = new Intent(ActivationCode_Activity.this, Eula.class);
                            intent.putExtra("Activation_Code", code);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so Back from the
                            // EULA does not return here.
                            finish();
                        } else {
                            // Any other reply is treated as the server's error text and shown
                            // without its quote marks.
                            ShowPopUp(response.trim().replace("\"", ""));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // On network or HTTP failure, the text comes from
                        // LogIn_Activity.refusalText.
                        ShowPopUp(LogIn_Activity.refusalText(error));
                    }
                });
    }

    private void ShowPopUp(String sMsg) {
        AppController.ShowPopUpMessage(ActivationCode_Activity.this, sMsg);
    }
}
