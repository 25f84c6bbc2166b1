/*
 * The Application subclass stores itself as a static singleton in onCreate, and getRestApiUrl
 * reads preferences through that instance. It lazily builds one Volley queue, shows single-button
 * dialogs, formats time-zone and file-name dates, and uploads encounter images to a cloud bucket.
 * The bucket URL and keys come from AccountUser/GetCloudKeys, either fetched ahead of time by
 * getAmazonKeys or on demand by putToCloud while AccessKey is still null. Each image slot maps to
 * a fixed file name by its position in CLOUD_FILE_NAMES.
 */
package project.gynoculart2d.com.volleylibrary;

// The Application holding the Volley queue, the app-wide statics and the dialog / cloud-store helpers.

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.gynoculart2d.com.R;
import project.gynoculart2d.com.Utility;
import project.gynoculart2d.com.model.ImageUriModel;

public class AppController extends Application {

    /** Used when Settings has stored no LocalApiUrl. */
    private static final String DEFAULT_API_URL = "http://localhost:8080/";

    /** Header value for calls made before login (same literal as ForgotPassowrd_Activity). */
    public static final String COMMON_TOKEN = "vlp3Ch5Zls2dSe9i8kx+CBhEImHqltnvn5VP5ju3loOiJ+oa5k5ga2+dx2HL/uV5XxVf8SQiUGboHK1dAHi3rg==";

    /** Cloud file names, in the order of uploadImagesToCloud's blobs and uploadImageFilesToCloud's paths. */
    private static final String[] CLOUD_FILE_NAMES = {
            "Right_Od_One_Bmp", "Right_Od_Two_Bmp", "Right_Od_Three_Bmp",
            "Left_Od_One_Bmp", "Left_Od_Two_Bmp", "Left_Od_Three_Bmp",
            "Treatment_Image_One", "Treatment_Image_Two", "Treatment_Image_Three",
            "Consent_Image_One", "Consent_Image_Two"};

    /**
     * The login token, sent as Access_Token. An empty value makes the HTTP helpers fall back to
     * COMMON_TOKEN.
     */
    public static String header = "";
    public static String RemovableImageName = "";
    public static Activity currentActivity;
    public static boolean isUserLoggedOn;
    public static boolean isSyncyingProcess;
    public static boolean Is_Debug_Mode = false;
    public static int HttpResponeCode;
    public static boolean NewEncounterSaved;

    public static int ImageQualityChoosen = 0;
    public static int ImgQualityColpo1;
    public static int ImgQualityColpo2;
    public static int ImgQualityColpo3;
    public static int ImgQualityColpo4;
    public static int ImgQualityColpo5;
    public static int ImgQualityConsentIden1;
    public static int ImgQualtiyTreatment1;

    /**
     * These are set only by a 200 reply from GetCloudKeys. While AccessKey is null, every
     * putToCloud call requests the keys again before uploading.
     */
    private static String BucketUrl;
    private static String AccessKey;
    private static String SecretKey;

    private static AppController mInstance;
    /**
     * Created on the first getRequestQueue call, not in onCreate.
     */
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getRestApiUrl reads preferences through this instance, so it needs onCreate to have run.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Lazy: the queue is created on the first request and reused afterwards.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // cancelPendingRequests matches on this tag, so requests added with the same tag are
        // cancelled together.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued there is no queue yet, and cancelling does nothing.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /** Base URL of the REST service, always ending with "/": pref LocalApiUrl when set, else the default. */
    public static String getRestApiUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(mInstance).getString("LocalApiUrl", "");
        // An unset or empty pref falls back to the default URL.
        if (url.isEmpty()) {
            return DEFAULT_API_URL;
        }
        // Appending "/" lets callers concatenate paths such as "Log/SaveLog" directly; a stored
        // value that already ends in "/" is left as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Offset of the device time zone now, e.g. "UTC+05:30" or "UTC-04:00". */
    public static String GetUtcZone() {
        // getOffset includes daylight saving at the current instant. For example, -12600000 ms
        // gives minutes -210, so the sign is "-", 210/60 is 3 and 210%60 is 30, producing
        // "UTC-03:30". Math.abs matters because -210 % 60 is -30 in Java.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "UTC%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String encodeUrl(String value) {
        return Utility.encodeUrl(value);
    }

    public static boolean getNewEncounterSaved() {
        return NewEncounterSaved;
    }

    public static void showNoInternetDialog(Activity activity) {
        showAlertDialog(activity, activity.getString(R.string.app_name), activity.getString(R.string.strNoActiveNetPresentMsg));
    }

    public static void ShowPopUpMessage(Activity activity, String message) {
        showAlertDialog(activity, activity.getString(R.string.app_name), message);
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so only the OK button closes the dialog, and it does nothing more than
        // dismiss.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /** Fetches the cloud-store keys in the background; the result is kept in BucketUrl/AccessKey/SecretKey. */
    public static void getAmazonKeys() {
        // A plain thread keeps the network call off the main thread. The result lands in the
        // static fields and no callback is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAmazonKeys();
            }
        }).start();
    }

    /**
     * synchronized on the class, so a background fetch and a fetch started from putToCloud cannot
     * overlap. A caller that waited for the lock still makes its own request.
     */
    private static synchronized void fetchAmazonKeys() {
        String url = getRestApiUrl() + "AccountUser/GetCloudKeys";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Always uses the pre-login token, so the keys can be fetched before anyone logs in.
            connection.setRequestProperty("Common_Token", COMMON_TOKEN);
            // Any non-200 status leaves the three fields unchanged and logs nothing.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject keys = new JSONObject(new Utility().convertStreamToString(connection.getInputStream()));
                // getString throws JSONException when a key is missing, and that exception is
                // caught below. Fields assigned before the throw keep their new values.
                BucketUrl = keys.getString("BucketUrl");
                AccessKey = keys.getString("AccessKey");
                SecretKey = keys.getString("SecretKey");
            }
            connection.disconnect();
        } catch (Exception e) {
            Utility.parseErrorResponse(null, "GET-Error", "", url, true, null, e);
        }
    }

    /** Uploads the 11 image blobs of one encounter to folder {@code name}; null/empty blobs are skipped. Runs on the calling thread. */
    public static void uploadImagesToCloud(byte[] rightOdOne, byte[] rightOdTwo, byte[] rightOdThree,
                                           byte[] leftOsOne, byte[] leftOsTwo, byte[] leftOsThree,
                                           byte[] treatmentOne, byte[] treatmentTwo, byte[] treatmentThree,
                                           byte[] consentOne, byte[] consentTwo, String name) {
        // The order must match CLOUD_FILE_NAMES: index 0, rightOdOne, becomes
        // Right_Od_One_Bmp.jpg, and index 10, consentTwo, becomes Consent_Image_Two.jpg.
        byte[][] images = {rightOdOne, rightOdTwo, rightOdThree, leftOsOne, leftOsTwo, leftOsThree,
                treatmentOne, treatmentTwo, treatmentThree, consentOne, consentTwo};
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].length > 0) {
                // Each blob is a separate PUT. putToCloud catches and logs its own failures, so
                // one failed upload does not stop the loop.
                putToCloud(name, CLOUD_FILE_NAMES[i] + ".jpg", images[i]);
            }
        }
    }

    /** Uploads the image files listed in {@code uriModel} to folder {@code name}; null/empty paths are skipped. Runs on the calling thread. */
    public static void uploadImageFilesToCloud(ImageUriModel uriModel, String name) {
        // Same eleven positions as the blob overload, so the file at Image_four is stored as
        // Left_Od_One_Bmp.jpg.
        String[] paths = {uriModel.Image_One, uriModel.Image_two, uriModel.Image_three,
                uriModel.Image_four, uriModel.Image_five, uriModel.Image_six,
                uriModel.TreatmentImage_One, uriModel.TreatmentImage_Two, uriModel.TreatmentImage_Three,
                uriModel.ConsentImage_One, uriModel.ConsentImage_Two};
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null && !paths[i].isEmpty()) {
                try (InputStream in = new FileInputStream(paths[i])) {
                    // The buffer is sized from File.length, and readFully must fill it exactly; it
                    // throws EOFException if the file turns out shorter than that size.
                    byte[] data = new byte[(int) new File(paths[i]).length()];
                    new DataInputStream(in).readFully(data);
                    putToCloud(name, CLOUD_FILE_NAMES[i] + ".jpg", data);
                } catch (Exception e) {
                    // A read failure is logged and skips only that one file.
                    Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);
                }
            }
        }
    }

    /** PUT {BucketUrl}{folder}/{fileName}; the keys are fetched first if they are not known yet. */
    private static void putToCloud(String folder, String fileName, byte[] data) {
        // Fetches the keys on the calling thread, blocking it until a reply arrives or the 30 s
        // limits expire.
        if (AccessKey == null) {
            fetchAmazonKeys();
        }
        String url = BucketUrl + folder + "/" + fileName;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the Content-Length up front instead of buffering the
            // whole body inside the connection.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Authorization", AccessKey + ":" + SecretKey);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // Only exactly 200 counts as success. Other 2xx codes such as 201 are logged as
            // PUT-Fail, with the code in the tag.
            if (code != HttpURLConnection.HTTP_OK) {
                Utility.parseErrorResponse(null, "PUT-Fail " + code, "", url, true, null, null);
            }
        } catch (Exception e) {
            Utility.parseErrorResponse(null, "PUT-Error", "", url, true, null, e);
        }
    }

    /** Capture date from a picture name such as "IMG_20240131_142501.jpg" as "01/31/2024 14:25:01", or "" if it has none. */
    public static String getImageCreateDate(String fileName) {
        if (fileName == null) {
            return "";
        }
        // find() takes the first run of eight digits, an underscore and six digits anywhere in the
        // name, so prefixes and extensions don't matter.
        Matcher matcher = Pattern.compile("(\\d{8})_(\\d{6})").matcher(fileName);
        if (!matcher.find()) {
            return "";
        }
        try {
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // Non-lenient parsing makes an impossible month, day or time throw instead of rolling
            // over, and the catch then returns "".
            nameFormat.setLenient(false);
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
                    .format(nameFormat.parse(matcher.group(1) + matcher.group(2)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deleteDirectory(File path) {
        // listFiles returns null for a plain file, so the recursion stops there and only delete
        // runs. The return value reports only whether the top path itself was deleted.
        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return path.delete();
    }
}
