/*
 * Sends name/value pairs as a UTF-8 form POST through the Apache HttpClient and returns the reply
 * body as text. POST is a static shortcut that builds a throwaway instance for each call. Failures
 * never reach the caller as exceptions: they are reported through Utility.parseErrorResponse and
 * the result stays "".
 */
package project.gynoculart2d.com.utils;

// Form-urlencoded POST of name/value pairs, returning the reply body.

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.util.List;

import project.gynoculart2d.com.Utility;
import project.gynoculart2d.com.volleylibrary.AppController;

public class JSONHttpClient {

    public static String POST(String url, List<NameValuePair> nameValuePairs) {
        return new JSONHttpClient().PostData(url, nameValuePairs, "");
    }

    /**
     * Posts the pairs form-urlencoded with the Access_Token header (Common_Token before login) and returns
     * the reply body, or "" when the request fails. The third argument is not used (callers pass "").
     */
    public String PostData(String url, List<NameValuePair> nameValuePairs, String unused) {
        String result = "";
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            // Each call gets its own client with 30 s connect and socket limits; no connection is
            // shared between calls.
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);

            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            // A null or empty header means no one has logged in yet, so the fixed pre-login token
            // is sent instead.
            if (AppController.header != null && !AppController.header.isEmpty()) {
                post.setHeader("Access_Token", AppController.header);
            } else {
                post.setHeader("Common_Token", AppController.COMMON_TOKEN);
            }

            HttpResponse response = client.execute(post);
            // The body is returned whatever the status code, so the text of a 4xx or 5xx reply
            // reaches callers the same way a success does.
            result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        } catch (Exception e) {
            // Any exception, timeouts included, ends up here and leaves result as "", which
            // callers have to treat as failure.
            Utility.parseErrorResponse(null, "POST-Error", AppController.header, url, true, null, e);
        }
        return result;
    }
}
