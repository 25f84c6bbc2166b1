/*
 * Collects static helpers shared across the screens: a connectivity check, dialogs passed on to
 * AppController, and a local error log in DatabaseHelper. It also covers Volley error messages,
 * URL encoding, date formatting and image handling. UpdateBadgeCountForReferrals runs on its own
 * thread, reads LoginUserId and AppController.header, and reports through a preference and a local
 * broadcast. parseErrorResponse logs its failures. convertStreamToString and
 * ConverImagetoByteString are instance methods, so callers create a Utility first, as the referral
 * counter does.
 */
package project.gynoculart2d.com;

// Shared static helpers (network state, dialogs, error log, dates, images).

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.volleylibrary.AppController;

public class Utility {

    /** Quality labels sent to the server, indexed by AppController.ImageQualityChoosen (0 = default). */
    public static String[] ImageQualityOptions = {"High", "Medium", "Low"};

    /** JPEG quality used by compressImage for each entry of ImageQualityOptions. */
    private static final int[] JPEG_QUALITY = {90, 70, 50};

    /** Longest side, in pixels, that compressImage decodes. */
    private static final int MAX_IMAGE_SIDE = 2048;

    /**
     * Only the active network's connected flag is read. A connected network that cannot reach the
     * server still returns true.
     */
    public static boolean CheckInternetStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNoInternetDialog(Activity activity) {
        AppController.showNoInternetDialog(activity);
    }

    public static void showPopup(Activity activity, String title, String message) {
        AppController.showAlertDialog(activity, title, message);
    }

    /**
     * Stores one row in the local LOGDATA table (sent to the server later by LogDataExportIntent).
     * The token is not written to the log.
     */
    public static void parseErrorResponse(VolleyError error, String label, String token, String url, boolean isApiCall,
                                          HttpResponse httpResponse, Exception exception) {
        // The message is built from the parts present. With label "GET-Error", isApiCall true, URL
        // u and a TimeoutError that has no reply, it becomes "GET-Error u The server did not
        // answer in time. Please try again."
        StringBuilder message = new StringBuilder(label);
        if (isApiCall) {
            message.append(" ").append(url);
        }
        if (error != null) {
            message.append(" ").append(getVolleyErrorType(error));
            if (error.networkResponse != null) {
                message.append(" HTTP ").append(error.networkResponse.statusCode);
            }
        }
        if (httpResponse != null) {
            message.append(" HTTP ").append(httpResponse.getStatusLine().getStatusCode());
        }
        if (exception != null) {
            message.append(" ").append(exception.toString());
        }
        try {
            // The time is local, in US format, and the zone from AppController.GetUtcZone is
            // stored next to it.
            String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
            new DatabaseHelper(AppController.getInstance()).insertLogData(date, AppController.GetUtcZone(), message.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested first.
     * Putting NetworkError above it would replace the no-connection text with the generic network
     * one.
     */
    public static String getVolleyErrorType(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "The server did not answer in time. Please try again.";
        } else if (error instanceof NoConnectionError) {
            return "No connection to the server. Please check your internet connection.";
        } else if (error instanceof AuthFailureError) {
            return "Your session is not authorised. Please log in again.";
        } else if (error instanceof ServerError) {
            return "The server reported an error. Please try again later.";
        } else if (error instanceof NetworkError) {
            return "A network error occurred. Please try again.";
        } else if (error instanceof ParseError) {
            return "The server reply could not be read.";
        }
        return "Something went wrong. Please try again.";
    }

    /**
     * Uses form encoding, so a space becomes "+". UTF-8 is always supported, so the fallback
     * branch returns the raw value only in theory.
     */
    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Formats a server date "yyyy-MM-ddTHH:mm:ss": a date of birth as "MM/dd/yyyy", anything else as
     * "MM/dd/yyyy hh:mm a". Text that does not parse is returned unchanged.
     */
    public static String FormatDate(String serverDate, boolean isDob) {
        // The catch covers any Exception, so null input returns null instead of throwing.
        try {
            if (isDob) {
                // DateFormat.parse reads from the start of the text and ignores what follows, so a
                // full date-time string still yields its date part here.
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(serverDate);
                return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
            }
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(serverDate);
            return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(date);
        } catch (Exception e) {
            return serverDate;
        }
    }

    /**
     * Counts the unanswered incoming referrals (all pages of the Referral list) in the background, stores
     * the count in pref IncomingReferralsUnansweredCount and broadcasts "referralsCountUpdate".
     */
    public static void UpdateBadgeCountForReferrals(Activity activity) {
        // Holds the application context, not the activity, for the thread's whole run.
        final Context context = activity.getApplicationContext();
        // The requests run on a plain thread because HttpURLConnection may not be used on the
        // Android main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // Declared outside the try so that the error log names the page URL that failed.
                String url = "";
                try {
                    int unanswered = 0;
                    int page = 1;
                    while (true) {
                        // The page number goes in startRowIndex, starting at 1 and going up by one
                        // until a page comes back empty.
                        url = AppController.getRestApiUrl() + "Referral?providerId=" + pref.getString("LoginUserId", "")
                                + "&inorOutFlag=I&startRowIndex=" + page + "&patientName=";
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setRequestProperty("Access_Token", AppController.header);
                        // Any non-200 page ends the whole count without storing it or
                        // broadcasting, so the count saved earlier stays.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            connection.disconnect();
                            return;
                        }
                        JSONArray rows = new JSONArray(new Utility().convertStreamToString(connection.getInputStream()));
                        connection.disconnect();
                        if (rows.length() == 0) {
                            break;
                        }
                        for (int i = 0; i < rows.length(); i++) {
                            // A missing key gives "", and a JSON null gives the text "null"; both
                            // count as unanswered. For example, answers "", null and "Yes" give 2.
                            String answer = rows.getJSONObject(i).optString("ReferralAnswer", "").trim();
                            if (answer.isEmpty() || answer.equals("null")) {
                                unanswered++;
                            }
                        }
                        page++;
                    }
                    // apply writes in the background. The broadcast below tells listeners that the
                    // new value is in IncomingReferralsUnansweredCount.
                    pref.edit().putInt("IncomingReferralsUnansweredCount", unanswered).apply();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("referralsCountUpdate"));
                } catch (Exception e) {
                    // Any failure, including a bad JSON page, is logged with the URL. The token
                    // passed here is not written to the log.
                    parseErrorResponse(null, "GET-Error", AppController.header, url, true, null, e);
                }
            }
        }).start();
    }

    /** Decodes the picture at {@code path} (sampled down to MAX_IMAGE_SIDE) and re-encodes it as JPEG at the chosen quality. */
    public static Bitmap compressImage(String path, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the width and height and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while the longest side, divided by it, stays above 2048. For
        // 5000 by 3000, 5000 and 2500 are too large, 1250 fits, so the size is 4. An unreadable
        // file reports -1 and leaves the size at 1.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // Returns null when the file cannot be decoded.
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality must be 0, 1 or 2, as in ImageQualityOptions. For example, 1 (Medium) maps to
        // JPEG quality 70.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY[quality], out);
        byte[] jpeg = out.toByteArray();
        // The JPEG is decoded again, so the returned bitmap carries the compression losses.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public static boolean CheckFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Reads the whole stream as UTF-8 text, exactly as sent (no line breaks added). */
    public String convertStreamToString(InputStream inputStream) throws IOException {
        StringBuilder text = new StringBuilder();
        // The try-with-resources closes the reader, which also closes the given stream.
        try (Reader reader = new InputStreamReader(inputStream, "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    /** Base64 (no line breaks) of the bitmap as JPEG. */
    public String ConverImagetoByteString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality here is always 90, whatever image quality was chosen.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP yields a single line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String getDeviceDetails() {
        // The result starts with a space.
        return " " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
