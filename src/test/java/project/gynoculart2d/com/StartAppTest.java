/*
 * Starts the app the way a launcher tap does, under Robolectric: AppTestSupport.useStub prepares
 * the application, the package manager finds the LAUNCHER activity, and that activity is built and
 * run. The test then lets three seconds of main-looper time pass, builds the activity that screen
 * started, prints its class name and visible texts, and checks that it is ActivationCode_Activity.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app the way Android does: the manifest's LAUNCHER activity, against the stand-in
 * server, then prints the screen it reaches (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherReachesActivationOnAFreshInstall() throws Exception {
        AppTestSupport.useStub(RuntimeEnvironment.getApplication());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match is used; if the manifest declares no LAUNCHER activity, the list is
        // empty and get(0) throws.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs the work the splash posted on the main looper with a delay of up to three seconds,
        // such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Robolectric records the intent the splash started but does not start it, so the next
        // lines build that activity by hand from the intent's class name. The intent is null if
        // nothing was started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity reached = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Screen reached: " + reached.getClass().getSimpleName());
        System.out.println(AppTestSupport.visibleTexts(reached.getWindow().getDecorView()));
        assertEquals(ActivationCode_Activity.class, reached.getClass());
    }
}
