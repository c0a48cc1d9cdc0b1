package me.caldavio.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.CallbackNetwork;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Implements network requests as described in the SDK specification.
 */
public class NetworkRequest {

    /**
     * Url of the server.
     */
    private final String url = baseUrl();

    /**
     * Base address of the service: the system property caldavio.url, else the written address.
     */
    public static String baseUrl() {
        return System.getProperty("caldavio.url", "https://service.example/");
    }

    /**
     * A form-urlencoded body of the given names and values, the values encoded as UTF-8.
     * @param pairs name, value, name, value, ...
     */
    public static StringEntity formEntity(String... pairs) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(pairs[i]).append('=').append(formValue(pairs[i + 1]));
            }
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded;");
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A value of a form-urlencoded body, encoded as UTF-8; null gives "".
     */
    public static String formValue(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Headers of a call made for the current user.
     */
    public static HashMap<String, String> userHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("user-id", User.getInstance().getId());
        return headers;
    }

    /**
     * The JSON of a response body.
     */
    public static JsonElement parseJson(byte[] body) {
        return new JsonParser().parse(new String(body, Charset.forName("UTF-8")));
    }

    /**
     * A failure callback that runs the caller's callback with success false.
     */
    public static CallbackNetwork failTo(final CallbackCaldavio callback) {
        return new CallbackNetwork() {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };
    }

    /**
     * Create a request to the server and send it.
     * @param func API function to be addressed.
     * @param method HTTP method to be used.
     * @param headers Headers of the request.
     * @param httpEntity Body of the request.
     * @param success Callback function for successfully executed request.
     * @param failure Callback function for failed request.
     */
    public void httpSent(String func, String method, Map<String, String> headers,
                         StringEntity httpEntity, final CallbackNetwork success, final CallbackNetwork failure) {

        // Initialise the HTTP client and headers
        AsyncHttpClient client = new AsyncHttpClient();
        ArrayList<Header> hList = new ArrayList<Header>();
        String contentType = "application/x-www-form-urlencoded;";

        // Set headers for the request
        for (Map.Entry<String, String> h : headers.entrySet()) {
            hList.add(new BasicHeader(h.getKey(), h.getValue()));
        }

        // Both callbacks get the raw body set before run() is called. On failure the body can be
        // null when no response arrived, so the log below checks it.
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // success handle
                success.setResponseBody(responseBody);
                success.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // error handle
                System.out.println(Integer.toString(statusCode));
                if (responseBody != null) {
                    System.out.println(new String(responseBody, Charset.forName("UTF-8")));
                }
                failure.setResponseBody(responseBody);
                failure.run();
            }
        };

        BasicHeader[] headersArray = new BasicHeader[hList.size()];
        headersArray = hList.toArray(headersArray);
        // Each attempt may wait up to 15000 ms. After that come up to 3 retries, with 500 ms
        // between them.
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(3, 500);

        // Method names match only in lower case. Only the post case sends httpEntity as the body.
        switch (method) {
            case "get":
                client.get(null, url + func, headersArray, null, responseHandler);
                break;
            case "post":
                client.post(null, url + func, headersArray, httpEntity, contentType, responseHandler);
                break;
            case "delete":
                client.delete(null, url + func, headersArray, null, responseHandler);
                break;
        }
    }

    /**
     * Create a request to the server in order to upload a file
     * and send it.
     * @param func API function to be addressed.
     * @param filePath File path in case of a file upload.
     * @param headers Headers of the request.
     * @param success Callback function for successfully executed request.
     * @param failure Callback function for failed request.
     */
    public void httpFileSent(String func, String filePath, Map<String, String> headers, final CallbackNetwork success, final CallbackNetwork failure) {

        // Initialise the HTTP client and headers
        AsyncHttpClient client = new AsyncHttpClient();
        ArrayList<Header> hList = new ArrayList<Header>();
        // Each delimiter in the body is "--" plus this boundary.
        final String boundary = "-ChatNetworkRequestBoundary";
        String contentType = "multipart/form-data; boundary=" + boundary;

        // Put headers to the request
        for (Map.Entry<String, String> h : headers.entrySet()) {
            hList.add(new BasicHeader(h.getKey(), h.getValue()));
        }

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // success handle
                success.setResponseBody(responseBody);
                success.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // error handle
                failure.setResponseBody(responseBody);
                failure.run();
            }
        };

        BasicHeader[] headersArray = new BasicHeader[hList.size()];
        headersArray = hList.toArray(headersArray);
        client.setTimeout(15000);
        // Uploads allow 5 retries instead of 3, with the same 15 s timeout and 500 ms pause.
        client.setMaxRetriesAndTimeout(5, 500);

        // Build the multipart body by hand to add the file to the post request
        ArrayList<Byte> postData = new ArrayList<>();

        try {
            // The opening delimiter of the only form part comes after two blank lines.
            byte[] tmp = ("\r\n\r\n--" + boundary + "\r\n").getBytes("UTF-8");
            for (byte aTmp : tmp) {
                postData.add(aTmp);
            }

            // The part is named "avatar" and the file is named after the current user's id, so id
            // 42 gives "42.png".
            tmp = ("Content-Disposition: form-data; name=\"avatar\"; filename=\"" + User.getInstance().getId() + ".png\"\r\n").getBytes("UTF-8");
            for (byte aTmp : tmp) {
                postData.add(aTmp);
            }

            tmp = "Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8");
            for (byte aTmp : tmp) {
                postData.add(aTmp);
            }

            // The file is decoded and re-encoded as PNG whatever its stored format. PNG is
            // lossless, so the quality value 100 has no effect. A file that is not a picture is
            // not sent.
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            if (bm == null) {
                failure.run();
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object
            byte[] byteArrayPhoto = baos.toByteArray();

            try {
                for (byte aTmp : byteArrayPhoto) {
                    postData.add(aTmp);
                }
            } catch (OutOfMemoryError e) {
                System.out.println("New avatar caused out of memory error. Try to compress it.");
                e.printStackTrace();
                failure.run();
                return;
            }

            // The closing delimiter is the same boundary line with a trailing "--", which ends the
            // multipart body.
            tmp = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            for (byte aTmp : tmp) {
                postData.add(aTmp);
            }

            // The entity needs a primitive array, so the boxed list is copied element by element.
            byte[] postArr = new byte[postData.size()];
            for (int i = 0; i < postData.size(); i++) {
                postArr[i] = postData.get(i);
            }
            ByteArrayEntity entity = new ByteArrayEntity(postArr);
            // The content type must carry the same boundary the body uses, or the server cannot
            // split the parts.
            entity.setContentType(contentType);

            client.post(null, url + func, headersArray, entity, contentType, responseHandler);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
