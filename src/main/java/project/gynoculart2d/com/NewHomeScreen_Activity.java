/*
 * Home menu that sends each tile tap to its screen, gating online features on an internet check
 * and on the IsOfflineMode preference. The count of unexported records, read from DatabaseHelper
 * into count, drives a badge, a forced-sync prompt at start, a 20-record limit on offline exams
 * and whether the sync tile opens the sync screen. On each resume the screen refreshes that count
 * and the referral badge, checks the stored supported version, starts the log export service when
 * online and registers a local receiver for "referralsCountUpdate". The receiver is unregistered
 * in onPause. onCreate must assign pref before manipulateMenuitems and create db before
 * setPendingRecordsCount, since both read those fields.
 */
package project.gynoculart2d.com;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.service.LogDataExportIntent;
import project.gynoculart2d.com.volleylibrary.AppController;
import project.gynoculart2d.com.volleylibrary.CryptLib;

public class NewHomeScreen_Activity extends FragmentActivity implements View.OnClickListener {
	String REST_SERVICE_URL, URL;
	Intent myIntent;
	DatabaseHelper db;
	/**
	 * Unexported record count as last read by setPendingRecordsCount; onClick uses this cached
	 * value, not a fresh query.
	 */
	int count = 0;
	TextView _txtCount;
	ImageView _txtLogout;
	SharedPreferences pref;
	Utility utl = new Utility();
	CryptLib _cryptLib;
	/**
	 * Written by CheckForVersionSupport and read later by its dialog's OK handler, so it must hold
	 * the text that was shown.
	 */
	String message = "";
	/**
	 * Refreshed from the IsOfflineMode preference by manipulateMenuitems in onCreate and in every
	 * onResume.
	 */
	public boolean OfflineMode;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is used only by the offline new-exam launch, so the badge is refreshed
		// after an offline exam; the demo patient uses 1 and is not refreshed here.
		if(requestCode == 2) {
			setPendingRecordsCount();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_home_screen);
		AppController.getAmazonKeys();

		AppController.currentActivity=this;
		AppController.isUserLoggedOn =true;
		findViewById(R.id.RlNewExam).setOnClickListener(this);
		findViewById(R.id.RlsearchPatient).setOnClickListener(this);
		findViewById(R.id.RlScheduler).setOnClickListener(this);
		findViewById(R.id.RlRefrences).setOnClickListener(this);
		findViewById(R.id.RlOurWebSite).setOnClickListener(this);
		findViewById(R.id.RlSyncData).setOnClickListener(this);
		findViewById(R.id.RlFeedBack).setOnClickListener(this);
		findViewById(R.id.RlExit).setOnClickListener(this);
		findViewById(R.id.RlSettings).setOnClickListener(this);
		findViewById(R.id.RlReferrals).setOnClickListener(this);
		findViewById(R.id.RlOutReferrals).setOnClickListener(this);
		findViewById(R.id.RLDemoPatient).setOnClickListener(this);
		findViewById(R.id.RlAboutUs).setOnClickListener(this);


		pref= PreferenceManager.getDefaultSharedPreferences(this);
		manipulateMenuitems();

		db = new DatabaseHelper(getApplicationContext());

		REST_SERVICE_URL = AppController.getRestApiUrl();
		URL = REST_SERVICE_URL + "EncounterVersion2/SaveVersion2Encounter";
		setPendingRecordsCount();

		PreferenceManager.getDefaultSharedPreferences(this);
		// A missing SYNSuccess key reads as false.
		boolean syncSucceeded = this.getSharedPreferences("SYNC", Context.MODE_PRIVATE).getBoolean("SYNSuccess", false);
		// This class only ever writes true, so the blocking prompt appears only while pending
		// records exist and the flag is false. For example, a first launch with count 0 takes the
		// else branch and stores true.
		if(count>0 && !syncSucceeded) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setMessage("Please Sync existing patient records to proceed.");
			// Not cancelable, so the only way out is OK, which opens the sync screen and closes
			// home.
			builder.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, final int id) {
									dialog.dismiss();
									Intent intent = new Intent(NewHomeScreen_Activity.this,
											OfflineToOnline_Activity.class);

									startActivity(intent);
									finish();
								}
							});
			builder.create().show();
		} else {
			// Store the changes
			SharedPreferences.Editor editor = this.getSharedPreferences("SYNC", Context.MODE_PRIVATE).edit();
			editor.putBoolean("SYNSuccess", true);
			editor.apply();
		}

		_txtLogout = (ImageView)findViewById(R.id.txtLogout);
		_txtLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppController.isUserLoggedOn =false;
				Intent intent = new Intent(NewHomeScreen_Activity.this, LogIn_Activity.class);
				startActivity(intent);
				finish();
			}
		});
		try {
			// If construction fails, the exception is printed and _cryptLib stays null.
			_cryptLib = new CryptLib();
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		hideKeyboard();
	}

	@Override
	protected void onDestroy() {
		// onPause already undoes the registration made in every onResume; unregistering again here
		// does nothing then.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		try {
			// Any exception from a handler is caught below and only printed, so a failed tap does
			// nothing visible.
			switch (v.getId()) {

				case R.id.RlReferrals:
					// Incoming referrals ("I") close the home screen before opening; outgoing ones
					// ("O") keep it on the stack.
					utl = new Utility();
					if (Utility.CheckInternetStatus(getApplicationContext())) {
						finish();
						myIntent = new Intent(NewHomeScreen_Activity.this, Referrals_Activity.class);
						myIntent.putExtra("Referral", "I");
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					break;
				case R.id.RlOutReferrals:

					if (Utility.CheckInternetStatus(getApplicationContext())) {
						myIntent = new Intent(NewHomeScreen_Activity.this, Referrals_Activity.class);
						myIntent.putExtra("Referral", "O");
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					break;
				case R.id.RlNewExam:
						if(OfflineMode){
								// Offline exams are capped by the cached count; with 19 pending
								// records a new exam opens, with 20 the user is told to sync.
								if(count<20) {
									myIntent = new Intent(NewHomeScreen_Activity.this, AddExam_Activity.class);
									myIntent.putExtra("Encounter_id", "0");
									myIntent.putExtra("Patient_id", "0");
									myIntent.putExtra("FlagNewHome", "NewExam");
									// Started for a result with code 2 so onActivityResult
									// refreshes the badge when the exam returns.
									startActivityForResult(myIntent, 2);
								} else {
									AppController.showAlertDialog(NewHomeScreen_Activity.this, getResources().getString(R.string.app_name), "Please sync records before saving a New Patient.");
								}
							} else {
								if (Utility.CheckInternetStatus(getApplicationContext())) {
								myIntent = new Intent(NewHomeScreen_Activity.this, AddExam_Activity.class);
								myIntent.putExtra("Encounter_id", "0");
								myIntent.putExtra("Patient_id", "0");
								myIntent.putExtra("FlagNewHome", "NewExam");
								// Started without a result; the badge is refreshed by onResume on
								// return.
								startActivity(myIntent);
							} else {
								AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
							}
						}
					break;
				case R.id.RLDemoPatient:
					Intent intent = new Intent(NewHomeScreen_Activity.this, AddExam_Activity.class);
					// The demo uses ids "1" where a new exam passes "0", and a FlagNewHome value
					// of DemoPatient.
					intent.putExtra("Encounter_id", "1");
					intent.putExtra("Patient_id", "1");
					intent.putExtra("FlagNewHome", "DemoPatient");
					startActivityForResult(intent, 1);
					break;
				case R.id.RlsearchPatient:
					// Offline mode searches with SearchPatient_Activity and needs no connection;
					// online mode needs internet for OnlinePatientSearch_Activity.
					if(OfflineMode){
						myIntent = new Intent(NewHomeScreen_Activity.this, SearchPatient_Activity.class);
						startActivity(myIntent);
					}else{
					if (Utility.CheckInternetStatus(getApplicationContext())) {
						myIntent = new Intent(NewHomeScreen_Activity.this, OnlinePatientSearch_Activity.class);
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					}
					break;

				case R.id.RlRefrences:
					myIntent = new Intent(NewHomeScreen_Activity.this, AboutUs_Activity.class);
					startActivity(myIntent);
					break;

				case R.id.RlScheduler:
					if (Utility.CheckInternetStatus(getApplicationContext())) {
						myIntent = new Intent(NewHomeScreen_Activity.this, OnlineAppointments_Activity.class);
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					break;

				case R.id.RlSettings:
					myIntent = new Intent(NewHomeScreen_Activity.this, Settings_Activity.class);
					startActivity(myIntent);
					break;

				case R.id.RlSyncData:
					// Uses the count cached at the last refresh; with none pending a popup is
					// shown and the screen stays.
					if(count > 0) {
						startActivity(new Intent(NewHomeScreen_Activity.this, OfflineToOnline_Activity.class));
						finish();
					}
					else
					{
						MessageBox(getResources().getString(R.string.No_Records),"Gynocular T2D");

					}

					break;

				case R.id.RlFeedBack:
					if (Utility.CheckInternetStatus(getApplicationContext())) {
						myIntent = new Intent(NewHomeScreen_Activity.this, FeedBack_Activity.class);
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					break;

				case R.id.RlAboutUs:
					startActivity(new Intent(NewHomeScreen_Activity.this, KnowUs_Activity.class));
					break;

				case R.id.RlOurWebSite:
					if (Utility.CheckInternetStatus(getApplicationContext())) {
						myIntent = new Intent(NewHomeScreen_Activity.this, WebViewer_Activity.class);
						startActivity(myIntent);
					} else {
						AppController.showNoInternetDialog(NewHomeScreen_Activity.this);
					}
					break;

				case R.id.RlExit:

					AppController.isUserLoggedOn =false;
					// finish only schedules closing, so the login screen is still started by the
					// lines below.
					NewHomeScreen_Activity.this.finish();
					myIntent = new Intent(NewHomeScreen_Activity.this, LogIn_Activity.class);
					startActivity(myIntent);
					break;

				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void CheckForVersionSupport() {

		try
		{
			// The check runs only when a SupportedVersion value has been stored, so the getInt
			// default never applies here.
			if(pref.contains("SupportedVersion")) {
				// Version of this build; newer supported versions lock the app
				int VersionThreshold = 47;
				int SupportedVersion = pref.getInt("SupportedVersion", VersionThreshold);
				// For example, a stored 48 locks the menu, while a stored 47 or lower leaves it
				// alone. The check runs on every resume, so the dialog can reappear each time.
				if(VersionThreshold<SupportedVersion) {
					DisableControls();
					// With unexported records the sync tile stays enabled so data can still be
					// uploaded; with none, sync is disabled too.
					if(db.getUnExportRecordsCount()>0) {
						message = getResources().getString(R.string.VersinIsNotSupported);
					}
					else {
						findViewById(R.id.RlSyncData).setEnabled(false);
						findViewById(R.id.RlSyncData).setAlpha(0.5f);
						message = getResources().getString(R.string.VersionNotSupportedMessageForNoData);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// The dialog shows the chosen text, which also decides whether OK opens the
					// store.
					builder.setMessage(message)
							.setTitle(R.string.app_name)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									if(message.equals(getResources().getString(R.string.VersionNotSupportedMessageForNoData))) {
										String appPackageName = getApplicationContext().getPackageName();
										try {
											// Tries the store app's market scheme first and falls
											// back to the web page when no activity handles it.
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}
									}
								}
							});
					builder.create().show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disables and dims every tile except references, sync and exit. Nothing in this class enables
	 * them again, so they stay locked for the life of the activity.
	 */
	private void DisableControls() {
		try {
			findViewById(R.id.RlNewExam).setEnabled(false);
			findViewById(R.id.RlsearchPatient).setEnabled(false);
			findViewById(R.id.RlScheduler).setEnabled(false);
			findViewById(R.id.RlOurWebSite).setEnabled(false);
			findViewById(R.id.RlFeedBack).setEnabled(false);
			findViewById(R.id.RlSettings).setEnabled(false);
			findViewById(R.id.RlReferrals).setEnabled(false);
			findViewById(R.id.RlOutReferrals).setEnabled(false);
			findViewById(R.id.RLDemoPatient).setEnabled(false);
			findViewById(R.id.RlAboutUs).setEnabled(false);

			findViewById(R.id.RlNewExam).setAlpha(0.5f);
			findViewById(R.id.RlsearchPatient).setAlpha(0.5f);
			findViewById(R.id.RlScheduler).setAlpha(0.5f);
			findViewById(R.id.RlOurWebSite).setAlpha(0.5f);
			findViewById(R.id.RlFeedBack).setAlpha(0.5f);
			findViewById(R.id.RlSettings).setAlpha(0.5f);
			findViewById(R.id.RlReferrals).setAlpha(0.5f);
			findViewById(R.id.RlOutReferrals).setAlpha(0.5f);
			findViewById(R.id.RLDemoPatient).setAlpha(0.5f);
			findViewById(R.id.RlAboutUs).setAlpha(0.5f);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppController.isUserLoggedOn = true;
		// Count, badge and version check are all redone here so changes made in other screens show
		// on return.
		setPendingRecordsCount();
		UpdateBadgeCountForReferrals();
		CheckForVersionSupport();
		// Runs on every resume, starting the export service again each time a connection is
		// available.
		checkforLogData();

		// Paired with the unregister in onPause, so the receiver is registered once while the
		// screen is shown.
		LocalBroadcastManager.getInstance(this).
				registerReceiver(mMessageReceiver, new IntentFilter("referralsCountUpdate"));
		// Re-read on resume so a change to offline mode in Settings hides or shows menu items on
		// return.
		manipulateMenuitems();
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Called on each "referralsCountUpdate" broadcast while registered; it rereads the count from
	 * preferences instead of using the intent's contents.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdateBadgeCountForReferrals();
		}
	};

	private void checkforLogData() {
		try {
			//Check Log Records
			if(Utility.CheckInternetStatus(this)) {
				Intent intentLogData = new Intent(this, LogDataExportIntent.class);
				this.startService(intentLogData);
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}


	}


	private void manipulateMenuitems(){
		// Must run after pref is assigned; onClick reads the OfflineMode value it sets.
		OfflineMode = pref.getBoolean("IsOfflineMode", false);
		// In offline mode the online-only items are hidden with GONE, which also removes their
		// space from the layout; otherwise they are shown again.
		if(OfflineMode){
			findViewById(R.id.RlOurWebSite).setVisibility(View.GONE);
			findViewById(R.id.RlScheduler).setVisibility(View.GONE);
			findViewById(R.id.RlReferrals).setVisibility(View.GONE);
			findViewById(R.id.RlOutReferrals).setVisibility(View.GONE);
			findViewById(R.id.RLDemoPatient).setVisibility(View.GONE);
		} else {
			findViewById(R.id.RlOurWebSite).setVisibility(View.VISIBLE);
			findViewById(R.id.RlScheduler).setVisibility(View.VISIBLE);
			findViewById(R.id.RlReferrals).setVisibility(View.VISIBLE);
			findViewById(R.id.RlOutReferrals).setVisibility(View.VISIBLE);
			findViewById(R.id.RLDemoPatient).setVisibility(View.VISIBLE);
		}
	}

	void setPendingRecordsCount() {
		// Queries the database each call; for example, 3 pending records show "3", while 0 hides
		// the badge.
		count = db.getUnExportRecordsCount();
		_txtCount = (TextView)findViewById(R.id.txtCount);
		_txtCount.setText(String.valueOf(count));
		if (count > 0) {
			_txtCount.setVisibility(View.VISIBLE);
		} else {
			_txtCount.setVisibility(View.GONE);
		}
	}

	void MessageBox(String message, String title)
	{

		// The arguments are reordered: this method takes the message first, but Utility.showPopup
		// takes the title first.
		Utility.showPopup(this,title, message);
	}

	public void UpdateBadgeCountForReferrals()
	{
		try {
			TextView textView =(TextView)findViewById(R.id.lblUnansweredRefCount);
			SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
			// A missing key counts as 0; at zero the text is left unchanged and only hidden.
			int unansweredCount = sharedPreferences.getInt("IncomingReferralsUnansweredCount", 0);
			if (unansweredCount > 0) {
				textView.setText(String.valueOf(unansweredCount));
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private void hideKeyboard() {
		try {
			View view = this.getCurrentFocus();
			// Only acts when a view holds focus; HIDE_NOT_ALWAYS leaves a keyboard that was forced
			// open, and any exception is ignored.
			if (view != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch(Exception ex) {}
	}
}
