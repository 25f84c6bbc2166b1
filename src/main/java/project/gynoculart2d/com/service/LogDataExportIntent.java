/*
 * Runs on the IntentService worker thread. It reads the LOGDATA rows and posts each one as a JSON
 * object to Log/SaveLog, opening one connection per row. A row is deleted by its errorID only
 * after an HTTP 200. The header choice matches JSONHttpClient: Access_Token once
 * AppController.header holds a login token, Common_Token otherwise.
 */
package project.gynoculart2d.com.service;

// Sends the rows of the local error log (LOGDATA) to the server and deletes the sent ones.

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ExceptionDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;

public class LogDataExportIntent extends IntentService {

    public LogDataExportIntent() {
        super("LogDataExportIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper db = new DatabaseHelper(this);
        // getRestApiUrl always ends with "/", so appending the relative path gives a well-formed
        // endpoint.
        String url = AppController.getRestApiUrl() + "Log/SaveLog";
        for (ExceptionDataModel row : db.fetchLogData()) {
            try {
                JSONObject body = new JSONObject();
                body.put("Logdate", row.Logdate);
                body.put("TimeZone", row.TimeZone);
                body.put("ErrorMessage", row.ErrorMessage);
                byte[] data = body.toString().getBytes("UTF-8");

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The 30 s connect and read limits bound how long a single row can hold the worker
                // thread.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                if (AppController.header != null && !AppController.header.isEmpty()) {
                    connection.setRequestProperty("Access_Token", AppController.header);
                } else {
                    connection.setRequestProperty("Common_Token", AppController.COMMON_TOKEN);
                }
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
                int code = connection.getResponseCode();
                connection.disconnect();
                // A non-200 reply keeps the row and the loop moves on to the next row. An
                // exception, by contrast, ends the whole run through the return below.
                if (code == HttpURLConnection.HTTP_OK) {
                    db.deleteLogData(row.errorID);
                }
            } catch (Exception e) {
                // Not logged through Utility.parseErrorResponse: that would add rows while they are being sent.
                // The rest stays in LOGDATA for the next run.
                e.printStackTrace();
                return;
            }
        }
    }
}
