/*
 * Drives NewHomeScreen_Activity under Robolectric after a real login through AppTestSupport
 * against the local ClinicServer. Each test taps menu rows and reads which activity was started,
 * which dialog appeared and which badges show. Every test builds its own home screen, either
 * through home() or from the login intent. A preference that changes behaviour (offline mode,
 * SupportedVersion) must be written before setup, or be followed by a pause and resume, for the
 * screen to read it. Pending offline exams are created directly through DatabaseHelper, so a test
 * controls when the home screen first sees them.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.PatientDataModel;

/** The home menu (NewHomeScreen_Activity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobsTest {

    /**
     * Robolectric supplies the application for the running test; preferences, system services and
     * the database are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in first, so the home screen is built from the exact intent LogIn_Activity started,
     * extras included; setup() then runs create, start and resume.
     */
    private ActivityController<NewHomeScreen_Activity> home() {
        return Robolectric.buildActivity(NewHomeScreen_Activity.class, AppTestSupport.login(app)).setup();
    }

    private static Intent click(NewHomeScreen_Activity home, int id) {
        // Clicks a menu row and drains the main looper so posted work and dialogs run.
        // getNextStartedActivity then removes and returns the newest started intent. The result is
        // null when the click only showed a dialog.
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        // Reads the text the dialog was built with through its shadow, so it can be compared with
        // a resource string or a literal.
        return shadowOf(dialog).getMessage().toString();
    }

    /** One exam saved on the device and not yet exported, as the offline New Exam stores it. */
    private void savePendingExam() throws Exception {
        // Only the names are set; an empty ExamDataModel is enough for CreateExam to store a
        // record that the home screen later counts as pending.
        PatientDataModel patient = new PatientDataModel();
        patient.First_Name = "Mary";
        patient.Last_Name = "Offline";
        new DatabaseHelper(app).CreateExam(patient, new ExamDataModel());
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        NewHomeScreen_Activity home = home().get();
        // Each pair is a menu row id and the activity class its click must start. New Exam and
        // Demo Patient both open AddExam_Activity, and both referral rows open Referrals_Activity.
        Object[][] items = {
                {R.id.RlNewExam, AddExam_Activity.class}, {R.id.RLDemoPatient, AddExam_Activity.class},
                {R.id.RlsearchPatient, OnlinePatientSearch_Activity.class}, {R.id.RlScheduler, OnlineAppointments_Activity.class},
                {R.id.RlRefrences, AboutUs_Activity.class}, {R.id.RlOurWebSite, WebViewer_Activity.class},
                {R.id.RlFeedBack, FeedBack_Activity.class}, {R.id.RlAboutUs, KnowUs_Activity.class},
                {R.id.RlSettings, Settings_Activity.class}, {R.id.RlOutReferrals, Referrals_Activity.class},
                {R.id.RlReferrals, Referrals_Activity.class}};
        for (Object[] item : items) {
            // The (Integer) unboxing is needed because the table is Object[][]; a row that starts
            // nothing gives a null intent here.
            Intent started = click(home, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
        }
        // Sync with nothing pending only says so.
        assertNull(click(home, R.id.RlSyncData));
        // getLatestAlertDialog returns the most recent dialog, which here is the one raised by the
        // Sync click.
        assertEquals(app.getString(R.string.No_Records), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void offlineModeChosenInSettingsHidesOnlineItemsAndCountsPendingRecords() throws Exception {
        // The controller is kept so the home screen can later be paused and resumed, which makes
        // it read the changed mode again.
        ActivityController<NewHomeScreen_Activity> controller = home();
        NewHomeScreen_Activity home = controller.get();
        // The ClinicServer URL that login stored is read and then removed, so the app only gets it
        // back through what the test types into Settings.
        String stub = PreferenceManager.getDefaultSharedPreferences(app).getString("LocalApiUrl", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LocalApiUrl").commit();
        // Settings is built from the intent the Settings row actually started, so it receives the
        // same extras a user's tap would give it.
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class, click(home, R.id.RlSettings)).setup().get();
        ((EditText) settings.findViewById(R.id.txtApiUrl)).setText(stub);
        settings.findViewById(R.id.rbLocal).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        // Waiting until Settings is finishing ensures Save has completed before the home screen
        // resumes.
        AppTestSupport.waitFor(settings::isFinishing);
        // The pause and resume make the home screen run onResume again, where the assertions below
        // expect offline mode to have been applied.
        controller.pause().resume();

        // In offline mode these five rows must be GONE, not merely disabled.
        for (int id : new int[] {R.id.RlOurWebSite, R.id.RlScheduler, R.id.RlReferrals, R.id.RlOutReferrals, R.id.RLDemoPatient}) {
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        }
        // Offline search starts SearchPatient_Activity instead of the OnlinePatientSearch_Activity
        // that the first test sees in online mode.
        assertEquals(SearchPatient_Activity.class.getName(), click(home, R.id.RlsearchPatient).getComponent().getClassName());
        home.findViewById(R.id.RlNewExam).performClick();
        // In this mode New Exam is started for a result, so the home screen can react when the
        // exam screen returns; the request code must be 2.
        ShadowActivity.IntentForResult newExam = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AddExam_Activity.class.getName(), newExam.intent.getComponent().getClassName());
        assertEquals(2, newExam.requestCode);

        // The exam is saved on the device; coming back refreshes the pending badge, and Sync opens the export.
        savePendingExam();
        // The exam is stored before the result arrives, so the refresh that follows finds exactly
        // one pending record and the badge reads 1.
        shadowOf(home).receiveResult(newExam.intent, android.app.Activity.RESULT_OK, null);
        TextView badge = home.findViewById(R.id.txtCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertEquals(OfflineToOnline_Activity.class.getName(), click(home, R.id.RlSyncData).getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOnlineItemsShowTheNoInternetDialog() {
        NewHomeScreen_Activity home = home().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app's connectivity check sees no network for every
        // click that follows; the screen itself was set up while online.
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog previous = null;
        for (int id : new int[] {R.id.RlNewExam, R.id.RlsearchPatient, R.id.RlScheduler, R.id.RlOurWebSite,
                R.id.RlFeedBack, R.id.RlOutReferrals, R.id.RlReferrals}) {
            assertNull(click(home, id));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // assertNotSame proves each click raised a new dialog; re-reading the previous one
            // would otherwise pass the message check.
            assertNotSame(previous, dialog);
            assertEquals(app.getString(R.string.strNoActiveNetPresentMsg), message(dialog));
            // Dismissing the dialog stops dialogs from piling up; previous is then compared with
            // the dialog raised by the next click.
            dialog.dismiss();
            previous = dialog;
        }
    }

    @Test
    public void pendingRecordsWithoutASyncForceTheSyncPrompt() throws Exception {
        Intent toHome = AppTestSupport.login(app);
        // The exam is saved after login but before the home screen is built. The first setup
        // therefore sees a pending record with no sync done and raises the prompt.
        savePendingExam();
        NewHomeScreen_Activity home = Robolectric.buildActivity(NewHomeScreen_Activity.class, toHome).setup().get();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Sync existing patient records to proceed.", message(prompt));
        // The positive button must start OfflineToOnline_Activity and finish the home screen, so
        // the menu cannot stay open while records are unsynced.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OfflineToOnline_Activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void referralBadgeShowsTheUnansweredCountSentWithTheBroadcast() {
        NewHomeScreen_Activity home = home().get();
        // The unanswered-referral badge starts hidden and only changes when the count broadcast
        // arrives.
        TextView badge = home.findViewById(R.id.lblUnansweredRefCount);
        assertEquals(View.GONE, badge.getVisibility());

        // The referral screen counts the unanswered incoming referrals at the stand-in and broadcasts the count.
        Robolectric.buildActivity(Referrals_Activity.class, click(home, R.id.RlOutReferrals)).setup();
        // waitFor keeps idling the main looper so the background count request and the broadcast
        // receiver both run. The expected 1 comes from the seed data in ClinicServer's store.
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void aNewerSupportedVersionLocksTheMenu() {
        Intent toHome = AppTestSupport.login(app);
        // SupportedVersion is written after login but before the home screen is built, so setup
        // reads it; the test treats 48 as newer than the running app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SupportedVersion", 48).commit();
        NewHomeScreen_Activity home = Robolectric.buildActivity(NewHomeScreen_Activity.class, toHome).setup().get();

        // With no records pending, every menu row, Sync included, must be disabled.
        for (int id : new int[] {R.id.RlNewExam, R.id.RlsearchPatient, R.id.RlScheduler, R.id.RlOurWebSite, R.id.RlFeedBack,
                R.id.RlSettings, R.id.RlReferrals, R.id.RlOutReferrals, R.id.RLDemoPatient, R.id.RlAboutUs, R.id.RlSyncData}) {
            assertFalse(home.findViewById(id).isEnabled());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.VersionNotSupportedMessageForNoData), message(dialog));
        // The positive button opens this package's store listing through a market: URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=project.gynoculart2d.com", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theVersionLockKeepsSyncOpenWhileRecordsArePending() throws Exception {
        ActivityController<NewHomeScreen_Activity> controller = home();
        // The pending exam and the newer SupportedVersion are both set after the first setup; the
        // pause and resume make the screen apply them.
        savePendingExam();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SupportedVersion", 48).commit();
        controller.pause().resume();

        assertFalse(controller.get().findViewById(R.id.RlNewExam).isEnabled());
        // Sync stays enabled so pending records can still be sent while the rest of the menu is
        // locked.
        assertTrue(controller.get().findViewById(R.id.RlSyncData).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Here the positive button starts no activity, unlike the no-data case where it opens the
        // store listing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
