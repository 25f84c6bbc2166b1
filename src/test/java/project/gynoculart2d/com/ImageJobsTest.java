/*
 * Exercises the exam screen's six image slots and the code that reads and writes them: camera
 * capture, saving to SQLite offline or to ClinicServer's cloud store online, the three viewer
 * activities with swipe, delete and retry, pinch zoom, the search progress view, the consent pad
 * and the offline-to-online sync. Slots travel between screens as a HashMap extra keyed 0 to 5,
 * whose values are a path or URL followed by @false or @true. A viewer reports a deletion by
 * setting AppController.RemovableImageName and returning RESULT_OK. Touch input is built as
 * MotionEvent sequences, and pictures are real JPEG files written with ImageIO. Uploads are
 * checked by reading them back from the server over HTTP and comparing bytes.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.ImageUriModel;
import project.gynoculart2d.com.others.CustomControls.AnimationView;
import project.gynoculart2d.com.volleylibrary.AppController;

/** Exam image slots, the three image viewers, the custom views, the consent signature and image sync. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

    /**
     * Fetched per test in setUp, not once for the class.
     */
    private Application app;
    /**
     * The ClinicServer root URL, ending in a slash; cloud objects live under base + "cloud/" and
     * the patient search under its service path.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider caches its paths per authority; each test has new app directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, hence setAccessible and get with a null receiver.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // LocalApiUrl is pointed at ClinicServer even for offline tests, so any request the app
        // does make goes to the local server.
        base = AppTestSupport.useStub(app);
    }

    // Offline: the camera fills a slot; Save keeps the file path and its name (the capture date).
    @Test
    public void offlineSlotPictureIsKeptWithItsFileName() {
        offline();
        AddExam_Activity exam = newExam("Ama", "Offlineslot");
        File picture = capture(exam, 0);
        // Robolectric records the path a bitmap was decoded from. The slot must show a bitmap read
        // from exactly the file the camera intent named.
        assertEquals(picture.getAbsolutePath(), shadowOf(((BitmapDrawable) slot(exam, 0).getDrawable()).getBitmap()).getCreatedFromPath());
        exam.findViewById(R.id.btnSaveExam).performClick();

        assertTrue(exam.isFinishing());
        // The stored patient's local id is looked up by last name, which is why each test uses its
        // own last name.
        String id = localId("Offlineslot");
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(picture.getAbsolutePath(), db.getAllImageUris(id).Image_One);
        // Image1_FileName holds the capture's file name. AppController.getImageCreateDate turns it
        // back into a date string, and only the MM/dd/yyyy prefix of today is checked.
        String name = db.GetExamDetails(id).Image1_FileName;
        assertEquals(picture.getName(), name);
        assertTrue(AppController.getImageCreateDate(name).startsWith(
                new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())));
    }

    // Online: Save sends the slot files to the cloud store; reopened, the slot is the cloud URL.
    @Test
    public void onlineSlotPictureGoesToTheCloudAndComesBackAsUrl() throws Exception {
        // Online mode is reached through login and the home screen's New Exam click, so the exam
        // screen gets the intent the app really builds.
        NewHomeScreen_Activity home = Robolectric.buildActivity(NewHomeScreen_Activity.class, AppTestSupport.login(app)).setup().get();
        home.findViewById(R.id.RlNewExam).performClick();
        AddExam_Activity exam = Robolectric.buildActivity(AddExam_Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        type(exam, "FirstName", "Kofi");
        type(exam, "LastName", "Onlineslot");
        File picture = capture(exam, 3);
        exam.findViewById(R.id.btnSaveExam).performClick();
        AppTestSupport.waitFor(exam::isFinishing);

        String[] ids = serverIds("Onlineslot");
        // The cloud folder is PatientId_EncounterId_7, and the object is the slot's name plus
        // .jpg; slot 3 is Left_Od_One_Bmp.
        String url = base + "cloud/" + ids[0] + "_" + ids[1] + "_7/Left_Od_One_Bmp.jpg";
        // Byte-for-byte equality shows the captured file reached the cloud store unchanged.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), get(url));

        // Reopening with the server's ids and the OnlineAppointments_Activity flag makes the exam
        // screen load the encounter, slot URLs included, from the server.
        Intent open = new Intent(app, AddExam_Activity.class).putExtra("Encounter_id", ids[1])
                .putExtra("Patient_id", ids[0]).putExtra("FlagNewHome", "OnlineAppointments_Activity");
        AddExam_Activity again = Robolectric.buildActivity(AddExam_Activity.class, open).setup().get();
        // urls[3] stays empty until the encounter's images arrive; tapping the slot before that
        // would find nothing to show.
        AppTestSupport.waitFor(() -> !again.urls[3].isEmpty());
        slot(again, 3).performClick();
        Intent view = shadowOf(again).getNextStartedActivity();
        // The viewer receives slot 3 as the URL followed by @true, the network form also used by
        // slots().
        assertEquals(url + "@true", ((HashMap<?, ?>) view.getSerializableExtra("hashMap")).get(3));
        ImageViewer_Activity viewer = Robolectric.buildActivity(ImageViewer_Activity.class, view).setup().get();
        // imageView4 is the viewer's view for zero-based slot 3, and it shows a bitmap only after
        // the download finishes.
        AppTestSupport.waitFor(() -> shows(viewer.imageView4));
    }

    // A stored exam's filled slot opens ImageViewer_Activity; Delete asks, answers RESULT_OK with the tag,
    // the slot is cleared, and Save updates the stored paths.
    @Test
    public void viewerDeleteClearsTheSlotItWasOpenedOn() {
        offline();
        AddExam_Activity exam = newExam("Esi", "Viewerslot");
        capture(exam, 4);
        exam.findViewById(R.id.btnSaveExam).performClick();
        String id = localId("Viewerslot");
        // The reopen intent carries the local id under both Patient_Id and Patient_id, an int
        // Encounter_id of 0 and the Offline flag.
        Intent reopen = new Intent(app, AddExam_Activity.class).putExtra("Encounter_id", 0).putExtra("Patient_Id", id)
                .putExtra("Patient_id", id).putExtra("FlagNewHome", "Offline");
        AddExam_Activity again = Robolectric.buildActivity(AddExam_Activity.class, reopen).setup().get();

        slot(again, 4).performClick();
        // A filled slot starts the viewer for a result, whereas an empty slot starts the camera,
        // as capture() shows.
        ShadowActivity.IntentForResult opened = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(ImageViewer_Activity.class.getName(), opened.intent.getComponent().getClassName());
        ImageViewer_Activity viewer = Robolectric.buildActivity(ImageViewer_Activity.class, opened.intent).setup().get();
        delete(viewer);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Slot 4's name is Left_Od_Two_Bmp; it is read from a static field on AppController rather
        // than from the result intent.
        assertEquals("Left_Od_Two_Bmp", AppController.RemovableImageName);

        // The result is delivered by hand, because the viewer and the exam screen are separate
        // Robolectric activities that share no task.
        shadowOf(again).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // A cleared slot shows the platform camera icon again, as it does before any capture.
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(slot(again, 4).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.btnSaveExam).performClick();
        // After Save, the stored path for slot 4 (Image_five) is the empty string, not null.
        assertEquals("", new DatabaseHelper(app).getAllImageUris(id).Image_five);
    }

    // ViewPagerActivity works from the same intent; a swipe pages on, and Delete reports that page's tag.
    @Test
    public void viewPagerPagesOnASwipeAndDeletesTheShownPage() throws Exception {
        File right = picture("right.jpg");
        // Only slots 0 and 3 hold files, so the pager has two pages and one swipe moves from
        // Right_Od_One_Bmp to Left_Od_One_Bmp.
        Intent intent = viewerIntent(ViewPagerActivity.class, slots(right + "@false", "", "", picture("left.jpg") + "@false", "", ""),
                "Right_Od_One_Bmp", right.getAbsolutePath());
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Idling lets the pager lay out and bind its pages before the swipe is dispatched.
        shadowOf(Looper.getMainLooper()).idle();

        swipeLeft(pager.findViewById(R.id.view_pager));
        assertEquals(1, pager.mViewPager.getCurrentItem());
        delete(pager);
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        assertEquals("Left_Od_One_Bmp", AppController.RemovableImageName);
    }

    // A network image that failed to load is loaded again by Retry.
    @Test
    public void retryReloadsAFailedNetworkImage() throws Exception {
        // A nanoTime folder names a cloud path that holds no upload yet, so the first load fails
        // and Retry appears.
        String folder = "retry_" + System.nanoTime();
        String url = base + "cloud/" + folder + "/Right_Od_One_Bmp.jpg";
        ImageViewerPinch_Activity viewer = Robolectric.buildActivity(ImageViewerPinch_Activity.class,
                viewerIntent(ImageViewerPinch_Activity.class, slots(url + "@true", "", "", "", "", ""), "Right_Od_One_Bmp", "")).setup().get();
        AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        assertFalse(shows(viewer.findViewById(R.id.imgPreview)));

        byte[] jpeg = Files.readAllBytes(picture("late.jpg").toPath());
        // The picture is uploaded directly through AppController, with only its first image
        // argument set, into the folder the viewer's URL names.
        AppController.uploadImagesToCloud(jpeg, null, null, null, null, null, null, null, null, null, null, folder);
        viewer.findViewById(R.id.btnRetry).performClick();
        // Retry going GONE marks a successful reload; a failed one would leave it VISIBLE.
        AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry).getVisibility() == View.GONE);
        assertTrue(shows(viewer.findViewById(R.id.imgPreview)));
        // Delete becomes visible once a picture is shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.BtnDelete).getVisibility());
    }

    // Retry rebuilds the pages; swiping on to the last slot (Left Od Three) then still works.
    @Test
    public void afterRetryTheViewerStillSwipesToTheLastSlot() throws Exception {
        int closed = AppTestSupport.closedPort();
        File first = picture("first.jpg");
        // The regex replaces the port just before base's trailing slash with a closed port. The
        // path keeps its shape, but the connection fails at once, so slot 5 fails and Retry
        // appears.
        String down = base.replaceFirst(":\\d+/$", ":" + closed + "/") + "cloud/x/Left_Od_Three_Bmp.jpg@true";
        Intent intent = viewerIntent(ImageViewer_Activity.class, slots(first + "@false", "", "", "", "", down),
                "Right_Od_One_Bmp", first.getAbsolutePath());
        ImageViewer_Activity viewer = Robolectric.buildActivity(ImageViewer_Activity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);

        // Retry fails again because the port is still closed. With only slots 0 and 5 set, the
        // rebuilt pages must still let one swipe reach child 1, the last slot.
        viewer.findViewById(R.id.btnRetry).performClick();
        swipeLeft(viewer.getWindow().getDecorView());
        assertEquals(1, ((ViewFlipper) viewer.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    // Empty slots between pictures get no tag, so Delete after a swipe reports the picture shown.
    @Test
    public void emptySlotsBetweenPicturesKeepTagsInStep() throws Exception {
        File a = picture("a.jpg"), b = picture("b.jpg");
        // Slot 1 is "@true" with no URL, an empty network slot. It must get neither a page nor a
        // tag, so one swipe goes from slot 0 to slot 2, Right_Od_Three_Bmp.
        ImageViewer_Activity viewer = Robolectric.buildActivity(ImageViewer_Activity.class, viewerIntent(ImageViewer_Activity.class,
                slots(a + "@false", "@true", b + "@false", "", "", ""), "Right_Od_One_Bmp", a.getAbsolutePath())).setup().get();
        swipeLeft(viewer.getWindow().getDecorView());
        delete(viewer);
        assertEquals("Right_Od_Three_Bmp", AppController.RemovableImageName);

        // Here slots 1 and 2 are "@false" with no path, empty local slots. The pager's swipe goes
        // from slot 0 straight to slot 3, Left_Od_One_Bmp.
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, viewerIntent(ViewPagerActivity.class,
                slots(a + "@false", "@false", "@false", b + "@false", "", ""), "Right_Od_One_Bmp", a.getAbsolutePath())).setup().get();
        swipeLeft(pager.findViewById(R.id.view_pager));
        delete(pager);
        assertEquals("Left_Od_One_Bmp", AppController.RemovableImageName);
    }

    // Retry skips an empty network slot as the first load does, and keeps a hidden Delete hidden.
    @Test
    public void retryKeepsTagsInStepAndAHiddenDeleteHidden() throws Exception {
        // The port is closed at first, so slot 5 fails to load; a ClinicServer is started on that
        // same port later so that Retry can succeed.
        int port = AppTestSupport.closedPort();
        File a = picture("a.jpg"), b = picture("b.jpg");
        HashMap<Integer, String> slots = slots(a + "@false", "@true", b + "@false", "", "",
                "http://127.0.0.1:" + port + "/cloud/late/Left_Od_Three_Bmp.jpg@true");
        ImageViewer_Activity shown = Robolectric.buildActivity(ImageViewer_Activity.class,
                viewerIntent(ImageViewer_Activity.class, slots, "Right_Od_One_Bmp", a.getAbsolutePath())).setup().get();
        // The same slots with HideDeleteButton set to Yes, to check that a successful Retry does
        // not bring Delete back.
        ImageViewer_Activity hidden = Robolectric.buildActivity(ImageViewer_Activity.class,
                viewerIntent(ImageViewer_Activity.class, slots, "Right_Od_One_Bmp", a.getAbsolutePath()).putExtra("HideDeleteButton", "Yes")).setup().get();
        // Both viewers must reach the failed state before the late server starts; otherwise their
        // first load could succeed.
        for (Activity viewer : new Activity[]{shown, hidden}) {
            AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        }
        stubs.ClinicServer late = stubs.ClinicServer.start(port);
        try {
            // The picture is PUT straight into the late server's cloud store, with its configured
            // access and secret keys as the Authorization value. Retry then finds it at the URL
            // slot 5 names.
            HttpURLConnection put = (HttpURLConnection) new URL(late.baseUrl() + "cloud/late/Left_Od_Three_Bmp.jpg").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Authorization", late.store.conf.get("cloud.AccessKey") + ":" + late.store.conf.get("cloud.SecretKey"));
            put.getOutputStream().write(Files.readAllBytes(b.toPath()));
            assertEquals(200, put.getResponseCode());
            for (Activity viewer : new Activity[]{shown, hidden}) {
                viewer.findViewById(R.id.btnRetry).performClick();
                AppTestSupport.waitFor(() -> viewer.findViewById(R.id.btnRetry).getVisibility() == View.GONE);
            }
        } finally {
            // The finally block stops the extra server even when an assertion fails, which frees
            // the port.
            late.stop();
        }
        assertEquals(View.GONE, hidden.findViewById(R.id.BtnDelete).getVisibility());
        // After the retry, slot 1 still has no page, so one swipe still lands on slot 2.
        swipeLeft(shown.getWindow().getDecorView());
        delete(shown);
        assertEquals("Right_Od_Three_Bmp", AppController.RemovableImageName);
    }

    // The pager's Retry leaves out an empty network slot, as its first load does.
    @Test
    public void pagerRetryLeavesOutAnEmptySlot() throws Exception {
        File a = picture("a.jpg");
        // An https URL on a closed port fails at once; slot 1 is again an empty network slot.
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, viewerIntent(ViewPagerActivity.class,
                slots(a + "@false", "@true", "", "", "", "https://127.0.0.1:" + AppTestSupport.closedPort() + "/x.jpg@true"), "Right_Od_One_Bmp", a.getAbsolutePath())).setup().get();
        AppTestSupport.waitFor(() -> pager.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        pager.findViewById(R.id.btnRetry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Retry the adapter holds two pages, for slots 0 and 5; the empty slot 1 stays out,
        // as on the first load.
        assertEquals(2, pager.mViewPager.getAdapter().getCount());
    }

    // HideDeleteButton is optional; each viewer opened without it shows Delete.
    @Test
    public void viewersOpenWithoutTheHideDeleteExtra() throws Exception {
        File a = picture("a.jpg");
        for (Class<? extends Activity> type : java.util.List.of(ImageViewerPinch_Activity.class, ImageViewer_Activity.class, ViewPagerActivity.class)) {
            Intent intent = viewerIntent(type, slots(a + "@false", "", "", "", "", ""), "Right_Od_One_Bmp", a.getAbsolutePath());
            // The extra is removed so that each viewer type must handle its absence, and the
            // assertion expects Delete to show.
            intent.removeExtra("HideDeleteButton");
            assertEquals(View.VISIBLE, Robolectric.buildActivity(type, intent).setup().get().findViewById(R.id.BtnDelete).getVisibility());
        }
    }

    // The single-image preview zooms with a two-finger pinch.
    @Test
    public void pinchZoomsThePreview() throws Exception {
        Intent intent = viewerIntent(ImageViewerPinch_Activity.class, slots(picture("zoom.jpg") + "@false", "", "", "", "", ""),
                "Right_Od_One_Bmp", "");
        ImageViewerPinch_Activity viewer = Robolectric.buildActivity(ImageViewerPinch_Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = viewer.findViewById(R.id.imgPreview);
        // scaleOf reads the horizontal scale of the image matrix, which is what a pinch changes.
        float before = scaleOf(preview);

        pinchOut(preview);
        // Spreading the fingers from 200 to 300 px apart is a ratio of 1.5; the test accepts
        // anything above 1.2 times the starting scale.
        assertTrue(scaleOf(preview) > before * 1.2f);
    }

    // The search screen shows AnimationView while its list loads.
    @Test
    public void searchShowsTheProgressAnimationWhileLoading() {
        // Login stores the server URL and session that the search screen uses; no home screen is
        // built.
        AppTestSupport.login(app);
        OnlinePatientSearch_Activity search = Robolectric.buildActivity(OnlinePatientSearch_Activity.class).setup().get();
        AnimationView progress = search.findViewById(R.id.customProgressBar);
        // The first load must end before Clear, so that the VISIBLE check below cannot be
        // satisfied by the first load's animation.
        AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        search.findViewById(R.id.btnClear).performClick();
        // The animation must be visible straight after the click, before any looper idle, and then
        // hide again when the new load ends.
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    // The pad's signature is stored with its date; a pad cleared before OK stores none.
    @Test
    public void consentSignatureIsStoredAndAClearedPadStoresNone() {
        offline();
        AddExam_Activity exam = newExam("Yaa", "Consent");
        ImageView sign = exam.findViewById(R.id.imgConsentSign);

        // A stroke cleared before OK still returns RESULT_OK, but the consent image stays empty.
        sign(exam, true);
        assertFalse(shows(sign));
        // A stroke kept until OK fills the consent image.
        sign(exam, false);
        assertTrue(shows(sign));

        exam.findViewById(R.id.btnSaveExam).performClick();
        ExamDataModel stored = new DatabaseHelper(app).GetExamDetails(localId("Consent"));
        // Saving stores the signature and a signing date that starts with today's MM/dd/yyyy.
        assertNotNull(stored.consentSign);
        assertTrue(stored.Consent_VictimSign_Date.startsWith(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())));
    }

    // Sync sends a record's picture files to "<server reply>_<LoginUserId>".
    @Test
    public void syncUploadsTheRecordsPictureFiles() throws Exception {
        // Login and the home screen run while still online; offline mode is switched on only
        // afterwards, for creating the exam.
        Robolectric.buildActivity(NewHomeScreen_Activity.class, AppTestSupport.login(app)).setup();
        offline();
        AddExam_Activity exam = newExam("Kwame", "Syncfiles");
        File picture = capture(exam, 1);
        exam.findViewById(R.id.btnSaveExam).performClick();

        sync();
        String[] ids = serverIds("Syncfiles");
        // The folder ends in _7, the same providerId that serverIds searches with.
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                get(base + "cloud/" + ids[0] + "_" + ids[1] + "_7/Right_Od_Two_Bmp.jpg"));
    }

    // An install that still keeps its pictures in SQLite sends them as blobs (uploadImagesToCloud).
    @Test
    public void syncUploadsPictureBlobsOfAnOlderInstall() throws Exception {
        AppTestSupport.login(app);
        offline();
        AddExam_Activity exam = newExam("Abena", "Syncblobs");
        exam.findViewById(R.id.btnSaveExam).performClick();
        // The picture column an older version of the app filled (no screen writes it now).
        byte[] jpeg = Files.readAllBytes(picture("blob.jpg").toPath());
        // The JPEG is written straight into the LeftOs_Three column of this patient's ENCOUNTER
        // row; sync must upload it under the name Left_Od_Three_Bmp.
        new DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE ENCOUNTER SET LeftOs_Three = ? WHERE Patient_Id = ?",
                new Object[]{jpeg, localId("Syncblobs")});

        sync();
        String[] ids = serverIds("Syncblobs");
        assertArrayEquals(jpeg, get(base + "cloud/" + ids[0] + "_" + ids[1] + "_7/Left_Od_Three_Bmp.jpg"));
    }

    private void offline() {
        // commit() writes synchronously, so the next activity built reads the offline flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsOfflineMode", true).commit();
    }

    /** AddExam_Activity as the home screen's New exam opens it, with the patient's names typed. */
    private AddExam_Activity newExam(String first, String last) {
        // String ids of "0" with the NewExam flag open a blank exam, as the home screen's New Exam
        // does.
        Intent intent = new Intent(app, AddExam_Activity.class).putExtra("Encounter_id", "0")
                .putExtra("Patient_id", "0").putExtra("FlagNewHome", "NewExam");
        AddExam_Activity exam = Robolectric.buildActivity(AddExam_Activity.class, intent).setup().get();
        type(exam, "FirstName", first);
        type(exam, "LastName", last);
        return exam;
    }

    /**
     * Fields are found by view tag rather than by id; an unknown tag would give null and a
     * NullPointerException.
     */
    private static void type(Activity activity, String tag, String text) {
        ((EditText) activity.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    /** True when the view shows a picture (an ImageView given a null bitmap keeps an empty drawable). */
    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static ImageView slot(AddExam_Activity exam, int i) {
        // TAGS is indexed 0 to 5, the same keys as the hashMap extra the viewers receive.
        return exam.getWindow().getDecorView().findViewWithTag(AddExam_Activity.TAGS[i]);
    }

    /** Taps an empty slot and answers the camera intent with a picture written to the file it names. */
    private File capture(AddExam_Activity exam, int i) {
        slot(exam, i).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(exam).getNextStartedActivityForResult();
        // The camera must be asked with ACTION_IMAGE_CAPTURE and a content URI for its output, not
        // a file URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The picture is written to cameraFile before the result is delivered, because the screen
        // reads that file when RESULT_OK arrives.
        writePicture(exam.cameraFile);
        shadowOf(exam).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return exam.cameraFile;
    }

    private File picture(String name) {
        File file = new File(app.getFilesDir(), name);
        writePicture(file);
        return file;
    }

    private static void writePicture(File file) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            // Draws one pixel per column along a diagonal; x % 48 keeps y inside the 48-pixel
            // height, so x = 50 draws at y = 2.
            image.setRGB(x, x % 48, 0xC04060);
        }
        try {
            file.getParentFile().mkdirs();
            // ImageIO.write returns false when no writer handles the format, and assertTrue turns
            // that into a failure.
            assertTrue(ImageIO.write(image, "jpg", file));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The hashMap extra, keys 0-5: "path@false", "url@true" or "" for an empty slot. */
    private static HashMap<Integer, String> slots(String... entries) {
        HashMap<Integer, String> slots = new HashMap<>();
        // Only the given entries are put, so fewer than six arguments leave the higher keys absent
        // rather than empty.
        for (int i = 0; i < entries.length; i++) {
            slots.put(i, entries[i]);
        }
        return slots;
    }

    /** A viewer's intent with the extras AddExam_Activity puts, opened on slot 0. */
    private Intent viewerIntent(Class<? extends Activity> viewer, HashMap<Integer, String> slots, String tag, String offlineUri) {
        // An empty ImageUriModel is passed; position 0 and imageTag select the first slot shown,
        // and HideDeleteButton No keeps Delete visible.
        return new Intent(app, viewer).putExtra("ImageUri", new ImageUriModel()).putExtra("hashMap", slots).putExtra("position", 0)
                .putExtra("imageTag", tag).putExtra("offlineImageUri", offlineUri).putExtra("HideDeleteButton", "No");
    }

    /** Taps the viewer's Delete and answers Yes to its question. */
    private static void delete(Activity viewer) {
        // Delete raises a confirmation dialog; the positive button confirms, and idling lets the
        // resulting finish run.
        viewer.findViewById(R.id.BtnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the consent pad from AddExam_Activity, draws a stroke, optionally clears it, taps OK and hands the result back. */
    private static void sign(AddExam_Activity exam, boolean clearFirst) {
        exam.findViewById(R.id.btnConsentSign).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(exam).getNextStartedActivityForResult();
        MyDrawView_Activity pad = Robolectric.buildActivity(MyDrawView_Activity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View draw = pad.findViewById(R.id.draw);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20,20) through (80,60) to (140,40), all with the same down time, so the
        // pad sees a single gesture.
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 60, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 40, 0));
        if (clearFirst) {
            pad.findViewById(R.id.btn_clear).performClick();
        }
        // button1 is the pad's OK, which must answer RESULT_OK whether or not the pad was cleared.
        pad.findViewById(R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad's result is handed back by hand, as the camera's is in capture().
        shadowOf(exam).receiveResult(opened.intent, Activity.RESULT_OK, null);
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Five points moving left from x 250 to x 60 at mid height, 15 ms apart: 190 px of
        // leftward travel in 75 ms.
        float[] xs = {250, 230, 180, 120, 60};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        // The up event comes 15 * 5 = 75 ms after the down event, at the last x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers put down 200 px apart and spread to 300 px. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, 60, 260, y));
        // Finger 0 goes down at x 60, then finger 1 at x 260, 200 px apart. Pointer index 1 is
        // shifted into the action bits so the event names which pointer went down.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 60, 260, y));
        for (int i = 1; i <= 5; i++) {
            // Each of the five moves widens the gap by 10 px on each side, ending at 10 and 310,
            // 300 px apart.
            view.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, 60 - 10 * i, 260 + 10 * i, y));
        }
        // POINTER_UP with index 1 lifts the second finger first; ACTION_UP then lifts the last
        // finger, with a count of 1.
        view.dispatchTouchEvent(twoFingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 310, y));
        view.dispatchTouchEvent(twoFingers(t, t + 140, MotionEvent.ACTION_UP, 1, 10, 310, y));
    }

    private static MotionEvent twoFingers(long down, long at, int action, int count, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        // Only two x values exist, so count must be 1 or 2; with a count of 1 only x0 is used.
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids, coordinates and times are set; x and y precision are 1, and meta state,
        // buttons, device, edge flags, source and flags are 0.
        return MotionEvent.obtain(down, at, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        // getValues fills the nine values of the 3x3 matrix row by row, and MSCALE_X picks its
        // horizontal scale.
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Selects every pending record on the sync screen, taps Sync and waits for its success message. */
    private void sync() {
        OfflineToOnline_Activity sync = Robolectric.buildActivity(OfflineToOnline_Activity.class).setup().get();
        // One checkbox click is taken to select every pending record.
        sync.findViewById(R.id.checkbox_offline_to_online).performClick();
        sync.findViewById(R.id.syncBtn_offlineToOnline).performClick();
        String saved = app.getString(R.string.Data_Saved_successfully);
        // The wait ends only when the latest dialog shows the saved message; an earlier dialog
        // with another message does not end it.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && saved.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    private String localId(String lastName) {
        // get(0) throws when no record has this last name, so each test's last name must match
        // exactly one stored record.
        return String.valueOf(new DatabaseHelper(app).FetchAll(lastName, "", "").get(0).getId());
    }

    /** {PatientId, EncounterId} of today's encounter of the patient with this last name (the stand-in's patient search). */
    private String[] serverIds(String lastName) throws Exception {
        // The search takes today's date as M/d/yyyy without zero padding, providerId 7 and row
        // index 1; the first row's ids are returned.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "GynocularServiceVersion2/FetchProviderPatientsVersion2?providerId=7&patientName="
                + lastName + "&encounterDate=" + new SimpleDateFormat("M/d/yyyy", Locale.US).format(new Date()) + "&startRowIndex=1").openConnection();
        // The header value is the token AppController holds after login.
        c.setRequestProperty("Access_Token", AppController.header);
        JSONObject row = new org.json.JSONArray(new String(read(c), "UTF-8")).getJSONObject(0);
        return new String[]{row.getString("PatientId"), row.getString("EncounterId")};
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the object that could not be
        // fetched.
        assertEquals(url, 200, c.getResponseCode());
        return read(c);
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream, and try-with-resources closes the input
            // stream afterwards.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
