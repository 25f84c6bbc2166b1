/*
 * Covers the app's smaller screens, one test each: settings address check, feedback sending, the
 * about, references and website screens, user guide paging, plain layout screens, error logging
 * with its export, and the splash locale. Most tests build the activity directly with Robolectric,
 * then check what it shows or whether it finishes. Tests that reach the network point the app at
 * the URL AppTestSupport.useStub gives. To force a failed request they use deadUrl, a port on that
 * same host with nothing listening. What the server received is read back through
 * AppTestSupport.stubStore.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.service.LogDataExportIntent;
import project.gynoculart2d.com.volleylibrary.AppController;

/** Settings, feedback, about, references, website, user guide, layout screens, error log, locale. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String message(AlertDialog dialog) {
        // The dialog's CharSequence message is turned into a String for comparison. With no dialog
        // shown this throws.
        return shadowOf(dialog).getMessage().toString();
    }

    /** An address on the stand-in's host where nothing listens. */
    private static String deadUrl(String stub) throws Exception {
        String host = Uri.parse(stub).getHost();
        int port;
        // Binding port 0 lets the system pick a free port on that host, and the socket closes at
        // once. The port is then free, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(host))) {
            port = socket.getLocalPort();
        }
        // The trailing slash matches the form the REST base addresses take in these tests.
        return "http://" + host + ":" + port + "/";
    }

    @Test
    public void settingsSavesAReachableUrlAsTheRestBaseAndRefusesOthers() throws Exception {
        String stub = AppTestSupport.useStub(app);
        // Removing the saved address makes the screen start with none.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LocalApiUrl").commit();
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        EditText url = settings.findViewById(R.id.txtApiUrl);
        // Cloud mode is picked; the end of the test expects IsOfflineMode to be false.
        settings.findViewById(R.id.rbCloud).performClick();

        url.setText("not a url");
        settings.findViewById(R.id.btnSave).performClick();
        // A malformed address is turned down at once, with no network check.
        assertEquals("Please enter a valid url", message(ShadowAlertDialog.getLatestAlertDialog()));
        url.setText(deadUrl(stub));
        settings.findViewById(R.id.btnSave).performClick();
        // An address that refuses connections gives a message ending in "is not working
        // connecting", and the screen stays open.
        AppTestSupport.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("is not working connecting"));
        assertFalse(settings.isFinishing());

        // The connection check runs off the main thread: the tap returns before it answers.
        url.setText(stub.substring(0, stub.length() - 1));
        settings.findViewById(R.id.btnSave).performClick();
        // This check runs right after the tap, before the background check has answered.
        assertFalse(settings.isFinishing());
        AppTestSupport.waitFor(settings::isFinishing);
        assertEquals(stub, AppController.getRestApiUrl());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IsOfflineMode", true));
    }

    @Test
    public void feedbackMustNotBeBlankAndIsSentToTheServer() throws Exception {
        AppTestSupport.login(app);
        FeedBack_Activity feedback = Robolectric.buildActivity(FeedBack_Activity.class).setup().get();
        // Sending with an empty box shows the Feedback_Not_Blank string.
        feedback.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Feedback_Not_Blank), message(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) feedback.findViewById(R.id.txtFeedback)).setText("  The zoom on image three is slow.  ");
        // A send that fails says so and keeps the screen.
        String stub = AppTestSupport.useStub(app);
        // The next send goes to a port with nothing listening.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LocalApiUrl", deadUrl(stub)).commit();
        feedback.findViewById(R.id.btnSend).performClick();
        AppTestSupport.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog())
                .equals(app.getString(R.string.Feedback_send_failed)));
        // Dismissing the failure keeps the screen, so the user can send again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(feedback.isFinishing());

        // This switches back to the working address for the second send.
        AppTestSupport.useStub(app);
        feedback.findViewById(R.id.btnSend).performClick();
        AppTestSupport.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog())
                .equals(app.getString(R.string.Feedback_send_sucessfully)));
        List<?> sent = AppTestSupport.stubStore().feedback;
        // The newest entry the server stored carries the trimmed text under "Comments".
        assertEquals("The zoom on image three is slow.", ((Map<?, ?>) sent.get(sent.size() - 1)).get("Comments"));

        // After a successful send, the same button closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutUsShowsThePackageVersion() throws Exception {
        KnowUs_Activity about = Robolectric.buildActivity(KnowUs_Activity.class).setup().get();
        // The expected label is the Version string, a space and the package's versionName.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.Version) + " " + versionName,
                ((TextView) about.findViewById(R.id.lbl_KnowAboutUS_Version)).getText().toString());
        AppTestSupport.tapWord(about, "Home");
        assertTrue(about.isFinishing());
    }

    @Test
    public void referencesShowTheReferenceText() {
        AboutUs_Activity references = Robolectric.buildActivity(AboutUs_Activity.class).setup().get();
        assertTrue(AppTestSupport.visibleTexts(references.getWindow().getDecorView())
                .contains(app.getString(R.string.strReferencesText)));
        references.findViewById(R.id.txthome).performClick();
        assertTrue(references.isFinishing());
    }

    @Test
    public void ourWebsiteLoadsTheWebsiteAddress() {
        WebViewer_Activity website = Robolectric.buildActivity(WebViewer_Activity.class).setup().get();
        // The web view's last loaded URL must be the strWebsiteUrl resource.
        assertEquals(app.getString(R.string.strWebsiteUrl),
                shadowOf((WebView) website.findViewById(R.id.webView)).getLastLoadedUrl());
        website.findViewById(R.id.txthome).performClick();
        assertTrue(website.isFinishing());
    }

    @Test
    public void userGuidePagesWithButtonsAndSwipesAndFinishesAtLogin() {
        AppTestSupport.useStub(app);
        LogIn_Activity login = Robolectric.buildActivity(LogIn_Activity.class).setup().get();
        login.findViewById(R.id.lblUserGuide).performClick();
        // The guide is built from the intent the login screen started, just as a tap on the link
        // would open it.
        UserGuide_Activity guide = Robolectric.buildActivity(UserGuide_Activity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ViewFlipper pages = guide.findViewById(R.id.viewFlipper_userGuide);
        Button next = guide.findViewById(R.id.nextBtn_userGuide);
        Button previous = guide.findViewById(R.id.previousBtn_userGuide);

        next.performClick();
        assertEquals(1, pages.getDisplayedChild());
        previous.performClick();
        assertEquals(0, pages.getDisplayedChild());
        // Previous is disabled on the first page.
        assertFalse(previous.isEnabled());
        // A swipe from right to left moves forward, and one from left to right moves back.
        swipe(guide, 250, 50);
        assertEquals(1, pages.getDisplayedChild());
        swipe(guide, 50, 250);
        assertEquals(0, pages.getDisplayedChild());
        // The arrow image advances just like the Next button, so together they reach page index 2,
        // where the button reads "Finish".
        guide.findViewById(R.id.nextImg_userGuide).performClick();
        next.performClick();
        assertEquals(2, pages.getDisplayedChild());
        assertEquals("Finish", next.getText().toString());

        next.performClick();
        // Finish leaves the guide for the login screen.
        assertEquals(LogIn_Activity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    private static void swipe(UserGuide_Activity guide, float fromX, float toX) {
        // The gesture is a DOWN then an UP at y 200, 100 ms apart, with no MOVE events between
        // them.
        long now = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void layoutScreensShowTheirLayouts() {
        // Checks the main screen shows the app name, the row layout has its fifth text view, and
        // the scroll screen shows the about-us text.
        assertTrue(AppTestSupport.visibleTexts(Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView()).contains(app.getString(R.string.app_name)));
        assertNotNull(Robolectric.buildActivity(ListViewRow_Activity.class).setup().get().findViewById(R.id.txtFifth));
        assertTrue(AppTestSupport.visibleTexts(Robolectric.buildActivity(ScrollViewActivity.class).setup().get()
                .getWindow().getDecorView()).contains(app.getString(R.string.lblAboutUsText)));
    }

    @Test
    public void errorsAreLoggedAndTheHomeScreenSendsThemToTheServer() throws Exception {
        // This logs in first; the returned intent opens the home screen later in the test.
        Intent toHome = AppTestSupport.login(app);
        // A request that fails is logged through Utility.parseErrorResponse.
        String dead = deadUrl(AppTestSupport.useStub(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LocalApiUrl", dead).commit();
        FeedBack_Activity feedback = Robolectric.buildActivity(FeedBack_Activity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.txtFeedback)).setText("Lost");
        feedback.findViewById(R.id.btnSend).performClick();
        DatabaseHelper db = new DatabaseHelper(app);
        // A logged failure starts with "POST-Error ", then the base address, then the endpoint
        // path.
        String logged = "POST-Error " + dead + "Feedback/SaveFeedback";
        // The log row is written asynchronously, once the request has failed.
        AppTestSupport.waitFor(() -> db.fetchLogData().stream().anyMatch(row -> row.ErrorMessage.startsWith(logged)));

        // Online, the home screen starts the export service, which sends each row and deletes it.
        AppTestSupport.useStub(app);
        // Creating the home screen while online starts the export service, which is picked up
        // next.
        Robolectric.buildActivity(NewHomeScreen_Activity.class, toHome).setup();
        Intent export = shadowOf(app).getNextStartedService();
        assertEquals(LogDataExportIntent.class.getName(), export.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on this thread, so the checks after
        // it see the finished export.
        Robolectric.buildIntentService(LogDataExportIntent.class, export).create().handleIntent();
        // Each exported row is removed from the local table.
        assertEquals(0, db.fetchLogData().size());
        boolean sent = false;
        for (Object body : AppTestSupport.stubStore().logs) {
            // Each body the server received is parsed as JSON, and one of them must carry the
            // logged error.
            sent |= new JSONObject(body.toString()).getString("ErrorMessage").startsWith(logged);
        }
        assertTrue(sent);
    }

    @Test
    public void theSplashSetsTheAppLanguage() {
        // The device is set to Spanish first, so an English result can only come from the splash.
        RuntimeEnvironment.setQualifiers("es");
        assertEquals("es", Locale.getDefault().getLanguage());
        AppTestSupport.useStub(app);
        SplashScreen_Activity splash = Robolectric.buildActivity(SplashScreen_Activity.class).setup().get();
        // The splash switches the activity's resources, the default Locale and the saved language
        // preference, all to English.
        assertEquals("en", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("Locale.Helper.Selected.Language", ""));
    }
}
