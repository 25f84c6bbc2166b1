/*
 * Robolectric tests that walk the access screens: Splash routing, activation, EULA, online and
 * offline login, forgot password, logout and exit. Tests that reach the server call
 * AppTestSupport.useStub first, and tests that need a stored, logged-in client call
 * AppTestSupport.login. Server replies arrive off the main thread, so their outcomes are polled
 * with AppTestSupport.waitFor, while purely local reactions are flushed with the main looper's
 * idle(). The private helpers at the bottom build screens, fill in the login form and read the
 * latest alert pop-up.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.others.Eula;
import project.gynoculart2d.com.volleylibrary.AppController;

/** Start, activation code, EULA, login, forgot password, logout and exit, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    /** The Splash branches after the fresh install (StartAppTest covers that one). */
    @Test
    public void splashOpensTheScreenForWhatIsStored() {
        AppTestSupport.useStub(app);
        // With only an activation code stored, Splash opens Eula and forwards the code as an
        // extra.
        pref.edit().putString("Activation_Code", "ACT-2024-0001").commit();
        Intent next = splashNext();
        assertEquals(Eula.class.getName(), next.getComponent().getClassName());
        assertEquals("ACT-2024-0001", next.getStringExtra("Activation_Code"));

        AppTestSupport.login(app);
        // Removing these three prefs checks that Splash restores them from the stored client
        // before it opens login.
        pref.edit().remove("ExamineerName").remove("OrganisationCode").remove("LoginUserId").commit();
        assertEquals(LogIn_Activity.class.getName(), splashNext().getComponent().getClassName());
        assertEquals("Dr. Ada Mensah", pref.getString("ExamineerName", null));
        assertEquals("ORG01", pref.getString("OrganisationCode", null));
        assertEquals("7", pref.getString("LoginUserId", null));

        // Once UpdateClient("0", "7", "") has run, the stored client no longer passes Splash's
        // check and Splash routes to ActivationCode_Activity.
        new DatabaseHelper(app).UpdateClient("0", "7", "");
        assertEquals(ActivationCode_Activity.class.getName(), splashNext().getComponent().getClassName());
    }

    /** Empty code, wrong code and good code. */
    @Test
    public void activationChecksTheCodeWithTheServer() {
        AppTestSupport.useStub(app);
        ActivationCode_Activity screen = Robolectric.buildActivity(ActivationCode_Activity.class).setup().get();
        screen.findViewById(R.id.btnActivate).performClick();
        // Flushes the click's main-thread work so the validation pop-up is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.strEnterActivationCode), popup());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // no progress dialog: nothing sent

        ((EditText) screen.findViewById(R.id.txtActivationCode)).setText("ACT-0000");
        screen.findViewById(R.id.btnActivate).performClick();
        // The server check runs off the main thread, so the pop-up is polled for instead of being
        // expected right after idle().
        AppTestSupport.waitFor(() -> "Invalid activation code".equals(popup()));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.txtActivationCode)).setText(" ACT-2024-0001 ");
        // The spaces around the code test that it is trimmed before it is sent and stored, since
        // the asserts below expect the bare code.
        screen.findViewById(R.id.btnActivate).performClick();
        Intent eula = waitForNext(screen);
        assertEquals(Eula.class.getName(), eula.getComponent().getClassName());
        assertEquals("ACT-2024-0001", eula.getStringExtra("Activation_Code"));
        assertEquals("ACT-2024-0001", pref.getString("Activation_Code", null));
        assertTrue(screen.isFinishing());
    }

    /** Agree hands the code on to login; Decline and back close the screen. */
    @Test
    public void eulaAgreeOpensLoginDeclineAndBackClose() {
        Intent in = new Intent(app, Eula.class).putExtra("Activation_Code", "ACT-2024-0001");
        Eula eula = Robolectric.buildActivity(Eula.class, in).setup().get();
        // Button01 acts as agree and Button02 as decline, as the next-activity checks show.
        eula.findViewById(R.id.Button01).performClick();
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(LogIn_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACT-2024-0001", next.getStringExtra("Activation_Code"));
        assertTrue(eula.isFinishing());

        Eula declined = Robolectric.buildActivity(Eula.class, in).setup().get();
        declined.findViewById(R.id.Button02).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());

        Eula backed = Robolectric.buildActivity(Eula.class, in).setup().get();
        // Back behaves like decline: the screen finishes and no next screen is started.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertNull(shadowOf(backed).getNextStartedActivity());
    }

    /** The first login, with the code Eula handed on, stores the client and opens home. */
    @Test
    public void loginStoresTheClientAndOpensHome() {
        AppTestSupport.useStub(app);
        // Passing the code the way Eula does makes this a first login, which must store the client
        // from the server's reply.
        LogIn_Activity login = typeLogin(new Intent(app, LogIn_Activity.class).putExtra("Activation_Code", "ACT-2024-0001"),
                "doctor@clinic.test", "Clinic#2024");
        Intent home = waitForNext(login);
        assertEquals(NewHomeScreen_Activity.class.getName(), home.getComponent().getClassName());
        assertTrue(AppController.isUserLoggedOn);

        List<ClientDataModel> clients = new DatabaseHelper(app).FetchAllClients();
        assertEquals(1, clients.size());
        // Id 12 and ProviderId 7 come from the login reply, not from the form, while the password
        // is kept exactly as typed.
        assertEquals("12", clients.get(0).Id);
        assertEquals("Clinic#2024", clients.get(0).Password);
        assertEquals("7", clients.get(0).ProviderId);
        assertEquals("true", clients.get(0).AutoLoginStatus);
        assertEquals("Hope Clinic", clients.get(0).OrgnName);

        // The token saved in prefs must also be the live AppController.header, which later
        // requests send as Access_Token.
        assertFalse(pref.getString("Token", "").isEmpty());
        assertEquals(pref.getString("Token", ""), AppController.header);
        assertEquals("7", pref.getString("LoginUserId", null));
        assertEquals("ORG01", pref.getString("OrganisationCode", null));
        assertEquals("Dr. Ada Mensah", pref.getString("ExamineerName", null));
        // SupportedVersion is stored as an int taken from the login reply.
        assertEquals(47, pref.getInt("SupportedVersion", 0));
    }

    /** Login refusals: empty fields, a wrong password, and a wrong activation code (so the code is sent). */
    @Test
    public void loginRefusalsAreShown() {
        AppTestSupport.useStub(app);
        // An empty password is refused locally: the pop-up is already there right after idle(),
        // with no waiting.
        LogIn_Activity empty = typeLogin(new Intent(app, LogIn_Activity.class), "doctor@clinic.test", "");
        assertEquals(app.getString(R.string.strEnterLoginDetails), popup());
        assertNull(shadowOf(empty).getNextStartedActivity());

        LogIn_Activity wrong = typeLogin(new Intent(app, LogIn_Activity.class), "doctor@clinic.test", "nope");
        AppTestSupport.waitFor(() -> "Invalid email or password".equals(popup()));
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Correct credentials with a wrong code isolate the activation check, which shows the code
        // travels with the login request.
        LogIn_Activity badCode = typeLogin(new Intent(app, LogIn_Activity.class).putExtra("Activation_Code", "ACT-0000"),
                "doctor@clinic.test", "Clinic#2024");
        AppTestSupport.waitFor(() -> "Invalid activation code".equals(popup()));
        assertNull(shadowOf(badCode).getNextStartedActivity());
    }

    /** Offline login: a stored client logs in without a network when the password matches. */
    @Test
    public void storedClientLogsInOffline() {
        AppTestSupport.login(app);
        // Clearing LoginUserId lets the offline login prove that it writes the value back from the
        // stored client.
        pref.edit().remove("LoginUserId").commit();
        // With no active network, the app treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LogIn_Activity wrong = typeLogin(new Intent(app, LogIn_Activity.class), "doctor@clinic.test", "nope");
        // Offline, a password that doesn't match the stored client shows the no-network message
        // rather than a wrong-password one.
        assertEquals(app.getString(R.string.strNoActiveNetPresentMsg), popup());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LogIn_Activity login = typeLogin(new Intent(app, LogIn_Activity.class), "doctor@clinic.test", "Clinic#2024");
        // The home screen is already started after the synchronous click, with no waitFor, because
        // offline login sends no request.
        assertEquals(NewHomeScreen_Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", pref.getString("LoginUserId", null));
    }

    /** From the login link, a known email gets the mail-sent popup whose OK returns to login. */
    @Test
    public void forgotPasswordSendsTheResetMail() {
        AppTestSupport.useStub(app);
        LogIn_Activity login = Robolectric.buildActivity(LogIn_Activity.class).setup().get();
        // The intent started by lblForgotPassword is reused to build ForgotPassowrd_Activity, just
        // as the app would launch it.
        login.findViewById(R.id.lblForgotPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        ForgotPassowrd_Activity forgot = Robolectric.buildActivity(ForgotPassowrd_Activity.class, next).setup().get();

        ((EditText) forgot.findViewById(R.id.email)).setText("doctor@clinic.test");
        forgot.findViewById(R.id.BtnSubmit).performClick();
        AppTestSupport.waitFor(() -> app.getString(R.string.strMailSentMsg).equals(popup()));
        // Pressing OK on the mail-sent pop-up is what navigates back to login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogIn_Activity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(forgot.isFinishing());
    }

    /** Empty and unknown email keep the screen; Cancel and back return to login. */
    @Test
    public void forgotPasswordRefusalsCancelAndBack() {
        AppTestSupport.useStub(app);
        ForgotPassowrd_Activity forgot = Robolectric.buildActivity(ForgotPassowrd_Activity.class).setup().get();
        forgot.findViewById(R.id.BtnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.strEnterEmailId), popup());

        ((EditText) forgot.findViewById(R.id.email)).setText("someone@else.test");
        forgot.findViewById(R.id.BtnSubmit).performClick();
        AppTestSupport.waitFor(() -> app.getString(R.string.strInvalidEmailID).equals(popup()));
        // Dismissing the invalid-email pop-up must leave the user on this screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(forgot.isFinishing());
        assertNull(shadowOf(forgot).getNextStartedActivity());

        forgot.findViewById(R.id.BtnCancel).performClick();
        assertEquals(LogIn_Activity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        // A fresh instance, so back is tested on a screen that hasn't already started login
        // through Cancel.
        ForgotPassowrd_Activity backed = Robolectric.buildActivity(ForgotPassowrd_Activity.class).setup().get();
        backed.onBackPressed();
        assertEquals(LogIn_Activity.class.getName(), shadowOf(backed).getNextStartedActivity().getComponent().getClassName());
    }

    /** The logout icon and the Exit item return to login, logged off. */
    @Test
    public void logoutAndExitReturnToLogin() {
        Intent homeIntent = AppTestSupport.login(app);
        NewHomeScreen_Activity home = Robolectric.buildActivity(NewHomeScreen_Activity.class, homeIntent).setup().get();
        assertTrue(AppController.isUserLoggedOn);
        // tapWord finds the logout control by its visible text.
        AppTestSupport.tapWord(home, "Log out");
        assertEquals(LogIn_Activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppController.isUserLoggedOn);
        assertTrue(home.isFinishing());

        // Building home again with the same intent leaves isUserLoggedOn true, as the next assert
        // checks, so Exit is tested from a logged-on state.
        NewHomeScreen_Activity again = Robolectric.buildActivity(NewHomeScreen_Activity.class, homeIntent).setup().get();
        assertTrue(AppController.isUserLoggedOn);
        again.findViewById(R.id.RlExit).performClick();
        assertEquals(LogIn_Activity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppController.isUserLoggedOn);
        assertTrue(again.isFinishing());
    }

    private Intent splashNext() {
        Activity splash = Robolectric.buildActivity(SplashScreen_Activity.class).setup().get();
        // Splash moves on after a delay; three seconds of looper time lets that delay run out
        // before the next activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    private LogIn_Activity typeLogin(Intent intent, String email, String password) {
        LogIn_Activity login = Robolectric.buildActivity(LogIn_Activity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        ((EditText) login.findViewById(R.id.txtLoginOrgCode)).setText("ORG01");
        login.findViewById(R.id.btnLogin).performClick();
        // idle() runs the click's synchronous part only; checks that need a server reply still use
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private static Intent waitForNext(Activity activity) {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent back out, because a lambda
        // cannot assign a local variable.
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The message of the pop-up on screen (progress dialogs aside), or null. */
    private static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly; a dialog that
        // is no longer showing counts as no pop-up.
        if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        // String.valueOf turns a null message into the text "null", not a null reference.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }
}
