package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.ClinicServer;

/** Shared by the tests: the stand-in server (stubs/) in this JVM and a bounded wait for background work. */
public final class AppTestSupport {

    /**
     * Shared by every test in this JVM; created on the first useStub call and never stopped here.
     */
    private static ClinicServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in once per JVM and points the app's LocalApiUrl setting at it. */
    public static synchronized String useStub(Context context) {
        // Port 0 lets ClinicServer take any free port, so its base URL is only known once it has
        // started.
        if (server == null) {
            server = ClinicServer.start(0);
        }
        // commit() writes at once, so the URL is stored before the caller starts any screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("LocalApiUrl", server.baseUrl()).commit();
        return server.baseUrl();
    }

    /** The running stand-in's state, for a test that reads what the app sent or changes the seed account. */
    public static stubs.Store stubStore() {
        // Call this after useStub; until then server is null and this throws a
        // NullPointerException.
        return server.store;
    }

    /** Logs the seed account in through LogIn_Activity, as a user would; returns the home screen intent. */
    public static android.content.Intent login(Context context) {
        useStub(context);
        LogIn_Activity login = Robolectric.buildActivity(LogIn_Activity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtLoginEmail)).setText("doctor@clinic.test");
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText("Clinic#2024");
        ((EditText) login.findViewById(R.id.txtLoginOrgCode)).setText("ORG01");
        login.findViewById(R.id.btnLogin).performClick();
        final android.content.Intent[] next = new android.content.Intent[1];
        // The login finishes asynchronously, so the main looper runs until LogIn_Activity has
        // started its next screen; the lambda keeps that intent.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A local port that nothing listens on, so a connection to it fails at once. */
    public static int closedPort() throws java.io.IOException {
        // The OS picks a free port and the socket closes on leaving the block, so later
        // connections are refused unless something else takes the port in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds; fails after the bound. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15 s bound is checked before each looper run; with 10 ms sleeps the condition is
        // tried about 1500 times at most.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The looper runs once more after the condition holds, so work it posted is done before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the screen where a word is shown, as a finger would: the touch goes to whatever view
     * lies under the word. The word must be shown once on the screen.
     */
    public static void tapWord(Activity activity, String word) {
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // The search matches substrings and ignores case; this keeps only shown views whose text
        // equals the word exactly.
        found.removeIf(view -> !view.isShown() || !((TextView) view).getText().toString().equals(word));
        assertEquals(word, 1, found.size());
        int[] at = new int[2];
        // Window coordinates are what the decor view expects, so the touch lands on the centre of
        // the word.
        found.get(0).getLocationInWindow(at);
        float x = at[0] + found.get(0).getWidth() / 2f;
        float y = at[1] + found.get(0).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so this is a tap with no time for a long press.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, one per line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE both stop the walk, and their children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
