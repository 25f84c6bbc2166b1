/*
 * Collects an email address and asks the server to start a password reset for it, then returns to
 * the login screen. Submit hides the keyboard, rejects a blank address, checks connectivity, and
 * queues a Volley form POST tagged with the class name; onDestroy asks AppController to cancel
 * requests under that tag. The reply is matched against quoted strings to choose the popup text.
 * Two flags decide whether the popup's OK also leaves for login. Cancel, back and a confirmed
 * reset all go through finishActivity, which opens the login screen with a push-down transition.
 */
package project.gynoculart2d.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import project.gynoculart2d.com.volleylibrary.AppController;

public class ForgotPassowrd_Activity extends Activity implements View.OnClickListener
{
    private EditText mEmail;

    /**
     * The simple class name serves as the Volley request tag, so onDestroy can cancel the requests
     * queued under it.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Both flags must be true for a popup's OK to leave the screen; neither is ever reset, so
     * after one successful reset any later popup's OK also returns to login.
     */
    private boolean submitClicked=false;
    private boolean sucessResponseFrmServer=false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassowrd);
        mEmail = (EditText)findViewById(R.id.email);
        Button btnSubmit = (Button)findViewById(R.id.BtnSubmit);
        Button btnCancel = (Button)findViewById(R.id.BtnCancel);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);


    }//onCreate


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppController.getInstance().cancelPendingRequests(TAG);
    }//onDestroy

    @Override
    public void onBackPressed()
    {
        // Back goes through finishActivity instead of the default behaviour, so it always ends on
        // a freshly started login screen.
        finishActivity();
    }

    private void finishActivity()
    {
        // The login screen is started before this one finishes; the transition override comes
        // after finish so the push-down animation applies to this exit.
        Intent iLogin=new Intent(this,LogIn_Activity.class);
        startActivity(iLogin);
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // The keyboard is hidden before either branch runs, so it also closes on Cancel.
            hideKeyboard();
            switch (v.getId()){
                case R.id.BtnCancel:
                    finishActivity();
                    break;
                case R.id.BtnSubmit:
                // Only blankness is checked here; address format is left to the server, whose
                // "invalidemailid" reply gets its own message.
                if(mEmail.getText().toString().trim().isEmpty())
                {
                    ShowPopUp(getResources().getString(R.string.strEnterEmailId));
                }
                else if(!Utility.CheckInternetStatus(getApplicationContext()))
                {
                    AppController.showNoInternetDialog(ForgotPassowrd_Activity.this);
                }

                else
                {
                    // submitClicked is set only when a request is really about to be sent, so the
                    // blank-address popup can never close the screen.
                    submitClicked=true;
                    validateCredentialsFromServer();
                }
                 break;

            }
        }
        catch (Exception e)
        {
            // Any exception during click handling is only printed, and the screen stays open.
            e.printStackTrace();
        }

    }

    /**
	 * Description : This method reponsible for showing
	 *               AlertDialog Box into UI
	 */
	private void ShowPopUp(String sMsg)
	{
        try
        {

		AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassowrd_Activity.this);
		// Non-cancelable, so the user must press OK, which is where the leave-on-success check
		// runs.
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(sMsg);

		builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
               // Leaves for login only after a submitted request got the success reply;
               // invalid-address and not-sent popups keep the user here to try again.
               if(sucessResponseFrmServer && submitClicked)
                   finishActivity();

			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}//END


    private void validateCredentialsFromServer()
    {
            String strdUrl = AppController.getRestApiUrl() + "PasswordresetRequest";
            // Final so that both the success and error listeners can dismiss it; each of those
            // paths dismisses it once.
            final ProgressDialog pDialog = new ProgressDialog(ForgotPassowrd_Activity.this);
            pDialog.setMessage(getResources().getString(R.string.strSendingDetails));
            pDialog.show();

            StringRequest str = new StringRequest(com.android.volley.Request.Method.POST, strdUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            pDialog.dismiss();
                            // The success match ignores case but the invalid-address match does
                            // not, so "\"InvalidEmailId\"" falls through to the generic not-sent
                            // message.
                            if (response.trim().toLowerCase().equals("\"success\"")) {
                                sucessResponseFrmServer=true;
                                ShowPopUp(getResources().getString(R.string.strMailSentMsg));
                            } else if (response.trim().equals("\"invalidemailid\"")) {
                                ShowPopUp(getResources().getString(R.string.strInvalidEmailID));
                            } else {
                                ShowPopUp(getResources().getString(R.string.strMailNotSentMsg));
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a Volley error no popup is shown here; the error goes to
                            // Utility.parseErrorResponse with a "POST-Error" label, the same token
                            // value as the request header, and the URL, and then the progress
                            // dialog is closed.
                            Utility.parseErrorResponse(
                                    error,
                                    "POST-Error",
                                    "vlp3Ch5Zls2dSe9i8kx+CBhEImHqltnvn5VP5ju3loOiJ+oa5k5ga2+dx2HL/uV5XxVf8SQiUGboHK1dAHi3rg==",
                                    strdUrl,
                                    false, null, null);
                            
                            pDialog.dismiss();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Every request carries the Common_Token header, with the same value that the
                    // error handler receives.
                    headers.put("Common_Token", "vlp3Ch5Zls2dSe9i8kx+CBhEImHqltnvn5VP5ju3loOiJ+oa5k5ga2+dx2HL/uV5XxVf8SQiUGboHK1dAHi3rg==");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    try {
                        // Volley calls getParams when it builds the request body, so the email is
                        // read from the field at send time; it is the only form field, under
                        // "Email".
                        params.put("Email", mEmail.getText().toString().trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // Matches the key=value body that Volley builds from getParams.
                    return "application/x-www-form-urlencoded";
                }
            };

            // Each attempt waits 10000 ms before timing out, while the retry count and the backoff
            // multiplier use Volley's defaults.
            int socketTimeout = 10000;//10 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            str.setRetryPolicy(policy);

            AppController.getInstance().addToRequestQueue(str, TAG);
    }

    private void hideKeyboard() {
        try
        {
            // With no focused view there is no window token to pass, so nothing is hidden; any
            // exception in this method is swallowed so click handling goes on.
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                // HIDE_NOT_ALWAYS hides the soft keyboard unless it was forced open.
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        focusedView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
        catch (Exception e)
        {
        }

    }//hideKeyboard


}
