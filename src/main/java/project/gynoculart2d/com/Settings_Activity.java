/*
 * Lets the user enter a local API URL and saves it only after a GET request to it returns a
 * response. InitControls loads any stored "LocalApiUrl"; when one exists, it fills the field and
 * disables the save button and both radio buttons. InitListeners wires saving, which runs
 * validateUrl in an AsyncTask and then writes "LocalApiUrl" and "IsOfflineMode" to the default
 * SharedPreferences before closing.
 */
package project.gynoculart2d.com;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import project.gynoculart2d.com.volleylibrary.AppController;

public class Settings_Activity extends FragmentActivity {

    TextView _SaveChanges;
    TextView _DiscardChanges;
    RadioButton _Local, _Cloud;
    ImageView _TxtHome;
    EditText _UrlLocation;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        InitControls();
        InitListeners();
    }

    private void InitControls() {
        _Local = findViewById(R.id.rbLocal);
        _Cloud = findViewById(R.id.rbCloud);
        _UrlLocation = findViewById(R.id.txtApiUrl);
        _SaveChanges = findViewById(R.id.btnSave);
        _DiscardChanges = findViewById(R.id.btnDiscard);
        _TxtHome = findViewById(R.id.txthome);
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The null default tells a URL that was never saved apart from one that was.
        String userUrl = pref.getString("LocalApiUrl", null);
        // if user already added the local url do below
        if (userUrl != null) {
            _UrlLocation.setText(userUrl);
            _Local.setEnabled(false);
            _SaveChanges.setEnabled(false);
            _Cloud.setEnabled(false);
        }

    }

    private void InitListeners() {
        _SaveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // URLUtil.isValidUrl checks only the form of the text, so the network check
                // follows.
                if (URLUtil.isValidUrl(_UrlLocation.getText().toString())) {
                    // The connection attempt runs in the background, as Android allows no network
                    // access on the main thread; the result is handled back on the main thread.
                    new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... urls) {
                            return validateUrl(urls[0]);
                        }

                        @Override
                        protected void onPostExecute(Boolean valid) {
                            // IsOfflineMode records whether Local was checked at save time, and
                            // commit writes both values synchronously before finish runs.
                            if (valid) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("LocalApiUrl", _UrlLocation.getText().toString());
                                editor.putBoolean("IsOfflineMode", _Local.isChecked());
                                editor.commit();
                                finish();
                            } else {
                                AppController.showAlertDialog(Settings_Activity.this, "Error", "Give url " + _UrlLocation.getText().toString() + " " + "is not working" + " " + "connecting");
                            }
                        }
                    }.execute(_UrlLocation.getText().toString());
                } else {
                    AppController.showAlertDialog(Settings_Activity.this, "Error", "Please enter a valid url");
                }
            }
        });

        _DiscardChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Choosing Local locks the URL field and choosing Cloud unlocks it; neither clears the
        // text.
        _Local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_Local.isChecked()) {
                    _UrlLocation.setEnabled(false);
                }
            }
        });

        _Cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_Cloud.isChecked()) {
                    _UrlLocation.setEnabled(true);
                }
            }
        });

        _TxtHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }

        });

    }

    //to validate the user entering api url
    boolean validateUrl(String url) {
        // Any HTTP status, including error codes, counts as valid. Only a failure to build the
        // URL, connect or read a response returns false. The call blocks, which is why it runs in
        // doInBackground.
        boolean validate = false;
        try {
            HttpURLConnection huc = (HttpURLConnection) new URL(url).openConnection();
            huc.setRequestMethod("GET");
            huc.connect();
            int code = huc.getResponseCode();
            huc.disconnect();
            System.out.println(code);
            validate = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            validate = false;
        }

        return validate;
    }
}
