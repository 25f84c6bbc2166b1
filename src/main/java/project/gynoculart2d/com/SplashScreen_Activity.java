/*
 * Shows the splash layout, forces English, and after two seconds routes to login, activation or
 * the EULA screen, based on stored client rows and a saved activation code. onCreate posts the
 * routing step on handle. onRestart replaces anything pending with a jump to activation, and
 * onDestroy drops pending callbacks so no screen is started after this activity is gone.
 */
package project.gynoculart2d.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.others.Eula;
import project.gynoculart2d.com.utils.LocaleHelper;
import project.gynoculart2d.com.volleylibrary.AppController;

public class SplashScreen_Activity extends FragmentActivity {

    Handler handle;
    SharedPreferences pref;

    /**
     * When the user comes back to the splash, it goes straight to activation after the same
     * 2-second delay, in place of any step still pending; handle comes from onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        handle.removeCallbacksAndMessages(null);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(SplashScreen_Activity.this, ActivationCode_Activity.class);
                startActivity(intent);
            }
        };
        handle.postDelayed(r, 2000);
    }

    @Override
    protected void onDestroy() {
        // handle is null when onCreate returned early for a brought-to-front launch.
        if (handle != null) handle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen and then ends the whole process with System.exit,
        // rather than only closing this activity.
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A launch that only brings an existing task forward closes this splash at once, so
            // the routing below does not run again.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Set as default for english
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("Locale.Helper.Selected.Language", "en");
        editor.apply();
        LocaleHelper.setLocale(this, "en");

        setContentView(R.layout.activity_splash);
        AppController.getAmazonKeys();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        handle = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                DatabaseHelper db;
                String autoLoginStatus = "";
                String id = "";
                db = new DatabaseHelper(getApplicationContext());
                List<ClientDataModel> clientDatas = db.FetchAllClients();
                if (clientDatas != null && clientDatas.size() > 0) {
                    // The loop leaves id and autoLoginStatus set from the last client row, while
                    // the preferences below come from the first row.
                    for (int i = 0; i < clientDatas.size(); i++) {
                        id = clientDatas.get(i).Id.trim();
                        autoLoginStatus = clientDatas.get(i).AutoLoginStatus.trim();
                    }
                }

                if (clientDatas.size() > 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("ExamineerName", clientDatas.get(0).ClientName);
                    editor.putString("ClinicName", clientDatas.get(0).OrgnName);
                    editor.putString("LoginUserName", clientDatas.get(0).Email);
                    editor.putString("OrganisationCode", clientDatas.get(0).OrgnCode);
                    editor.putString("LoginUserId", clientDatas.get(0).ProviderId);
                    editor.commit();
                    // A client id other than "0" goes to login; an id of "0" goes to activation.
                    if (!id.equals("0")) {
                        finish();
                        Intent intent = new Intent(SplashScreen_Activity.this, LogIn_Activity.class);
                        startActivity(intent);

                    } else {
                        finish();
                        Intent intent = new Intent(SplashScreen_Activity.this, ActivationCode_Activity.class);
                        startActivity(intent);
                    }
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen_Activity.this);
                    String activation = sharedPreferences.getString("Activation_Code", "");
                    // With no client rows, a blank saved activation code means activation is still
                    // needed; otherwise the code is passed on to Eula.
                    if (activation.trim().length() == 0) {
                        finish();
                        Intent intent = new Intent(SplashScreen_Activity.this, ActivationCode_Activity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Eula.class);
                        intent.putExtra("Activation_Code", activation);
                        finish();
                        startActivity(intent);
                    }
                }

            }
        };
        // The delay is in milliseconds, so the splash stays up for two seconds before routing.
        handle.postDelayed(r, 2000);

    }

}
