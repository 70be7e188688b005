/*
 * Sends JSON requests (GET, POST, PUT, PATCH and DELETE) and raw binary uploads over
 * HttpURLConnection, and turns the replies into objects or ServerException. Each public method
 * turns a path that starts with "/" into a full address on sBaseUrl and opens a connection through
 * createConnection, which sets timeouts, Basic credentials from SessionState and the language and
 * user-agent headers. It writes any body as Gson JSON and then hands the connection to
 * finishRequest. finishRequest reads the reply, notes an update-suggestion header, turns 4xx and
 * 5xx statuses into ServerException and parses other bodies into the requested type. IO and JSON
 * parse failures are wrapped in ServerException, and every opened connection is disconnected in
 * finally.
 */
package com.cybetor.telefiket.communication.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class RestClient {
    private static final String TAG = "RestClient";
    /**
     * Thirty seconds in milliseconds; createConnection applies it to both the connect and read
     * timeouts.
     */
    private static final int sTimeout = 30 * 1000;
    /**
     * Three minutes in milliseconds; only postBinary uses it, replacing the default timeouts after
     * createConnection has set them.
     */
    private static final int sUploadTimeout = 3 * 60 * 1000;
    /**
     * Read from a JVM system property, with a fixed fallback; a relative path such as "/users"
     * becomes this value followed by "/users".
     */
    private static final String sBaseUrl = System.getProperty("talk4fun.api.url", "https://api.service.example");
    private static final Gson sGson = createGson();
    /**
     * Computed once when the class is first loaded, so the application context must already be
     * available at that point.
     */
    private static final String sUserAgent = getUserAgent(Talk4funApplication.getContext());
    /**
     * Set to true by finishRequest when any response carries the update header; nothing in this
     * class sets it back to false.
     */
    private static boolean sHasReceivedUpdateSuggestion = false;

    public static boolean hasReceivedUpdateSuggestion() {
        return sHasReceivedUpdateSuggestion;
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    /**
     * A url without a leading "/" is used as an absolute address. The result is null when
     * returnType is null or void.class, or when the success body is empty.
     */
    public static <T> T get(String url, Class<T> returnType) throws ServerException {
        if (url.startsWith("/")) {
            url = sBaseUrl + url;
        }
        Log.d(TAG, "GET " + url);

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            return finishRequest(conn, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With a null postObject the request goes out as a POST with no body and no Content-Type
     * header.
     */
    public static <Tin, Tout> Tout post(String url, Tin postObject, Class<Tout> returnType)
            throws ServerException {

        if (url.startsWith("/")) {
            url = sBaseUrl + url;
        }
        Log.d(TAG, "POST " + url);

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            conn.setRequestMethod("POST");

            if (postObject != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                // The UTF-8 writer matches the charset declared in the Content-Type header, so
                // non-ASCII text reaches the server as declared.
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                String postString = sGson.toJson(postObject);
                Log.d(TAG, "Posting: " + postString);
                writer.write(postString);
                writer.flush();
            }

            return finishRequest(conn, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Works like post, but sets the PUT method and logs the body as "Putting".
     */
    public static <Tin, Tout> Tout put(String url, Tin putObject, Class<Tout> returnType)
            throws ServerException {

        if (url.startsWith("/")) {
            url = sBaseUrl + url;
        }
        Log.d(TAG, "PUT " + url);

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            conn.setRequestMethod("PUT");

            if (putObject != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                String postString = sGson.toJson(putObject);
                Log.d(TAG, "Putting: " + postString);
                writer.write(postString);
                writer.flush();
            }

            return finishRequest(conn, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static <Tout> Tout postBinary(String url, byte[] data, String contentType,
                                         Class<Tout> returnType) throws ServerException {
        // Wraps the array in a stream so that both overloads share one upload path.
        return postBinary(url, new ByteArrayInputStream(data), contentType, returnType);
    }

    public static <Tout> Tout postBinary(String url, InputStream stream, String contentType,
                                         Class<Tout> returnType) throws ServerException {

        if (url.startsWith("/")) {
            url = sBaseUrl + url;
        }
        Log.d(TAG, String.format("POST %s", url));

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            // Set after createConnection so these longer upload timeouts replace the 30-second
            // defaults.
            conn.setConnectTimeout(sUploadTimeout);
            conn.setReadTimeout(sUploadTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);

            // Copies the whole stream into the request body unchanged. The stream is not closed
            // here, so the caller still owns it.
            IOUtils.copy(stream, conn.getOutputStream());
            conn.getOutputStream().flush();

            return finishRequest(conn, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static <Tin, Tout> Tout patch(String url, Tin patchObject, Class<Tout> returnType)
            throws ServerException {

        if (url.startsWith("/")) {
            url = sBaseUrl + url;
        }
        Log.d(TAG, "PATCH " + url);

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            // HttpURLConnection.setRequestMethod rejects "PATCH", so the request goes out as a
            // POST and this header carries the intended verb.
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setRequestMethod("POST");

            if (patchObject != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                String postString = sGson.toJson(patchObject);
                writer.write(postString);
                writer.flush();
            }

            return finishRequest(conn, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Passes void.class, so a successful body is ignored, while error statuses still throw.
     */
    public static void delete(String url) throws ServerException {
        if (url.startsWith("/")) {
            url =  sBaseUrl + url;
        }
        Log.d(TAG, "DELETE " + url);

        HttpURLConnection conn = null;
        try {
            conn = createConnection(url);
            conn.setRequestMethod("DELETE");
            finishRequest(conn, void.class);
        } catch (IOException | JsonParseException e) {
            throw new ServerException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Shared by every request method; it is the point where the request is actually sent and the
     * reply read. It returns the parsed body, or null when no type is wanted; Gson also returns
     * null for an empty body, so a 204 reply with a returnType gives null.
     */
    private static <T> T finishRequest(HttpURLConnection conn, Class<T> returnType)
            throws IOException, ServerException {

        // Read response (if any)
        int httpStatusCode = conn.getResponseCode();

        InputStream iStream;

        // Non-success responses put their body on the error stream, and getInputStream would throw
        // for them; a response without a body has no error stream and reads as empty.
        if (httpStatusCode >= 400) {
            // Bad status code, adjust stream to error stream
            iStream = conn.getErrorStream();
        }
        else {
            iStream = conn.getInputStream();
        }

        // A null stream is replaced by an empty one, so the read loop simply yields "".
        InputStreamReader r = new InputStreamReader(iStream != null ? iStream : new ByteArrayInputStream(new byte[0]), "UTF-8");
        char[] buffer = new char[4096];
        StringBuilder sb = new StringBuilder();
        int len;
        while ((len = r.read(buffer)) > 0) {
            sb.append(buffer, 0, len);
        }

        // Check for update suggestion
        if (conn.getHeaderField("X-TFF-Suggest-Update") != null) {
            sHasReceivedUpdateSuggestion = true;
        }

        // Automatically interpret input into object
        if (httpStatusCode >= 500) {
            Log.e(TAG, String.format("Received server error %d (%s)",
                    httpStatusCode, conn.getResponseMessage()));
            throw new ServerException();
        }
        else if (httpStatusCode >= 400) {
            // A 4xx body is JSON in the JsonError shape; an empty body makes Gson return null and
            // is read as "{}", error code 0 and no message.
            JsonError error = sGson.fromJson(sb.toString(), JsonError.class);
            if (error == null) {
                error = sGson.fromJson("{}", JsonError.class);
            }

            // On Unauthorized or server error codes 16 and 17, request a logout
            if (httpStatusCode == 401
                    || error.getErrorCode() == 16
                    || error.getErrorCode() == 17) {

                SessionState.getInstance().broadcastLogoutRequest();
            }

            // The message is null when the body had no "Message" field.
            throw new ServerException(httpStatusCode, error.getMessage(), error.getErrorCode());
        }
        else if (returnType != null && returnType != void.class) {
            String json = sb.toString();
            Log.d(TAG, "Received JSON: " + json);
            return sGson.fromJson(json, returnType);
        }

        return null;
    }

    private static HttpURLConnection createConnection(String path) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(sTimeout);
        conn.setReadTimeout(sTimeout);
        // The value is null when the session has no email or no password.
        conn.setRequestProperty("Authorization", getAuthorizationHeaderValue());
        conn.setRequestProperty("User-Agent", sUserAgent);
        conn.setRequestProperty("Accept", "application/json");
        // For example, a default locale of language "en" and country "US" gives "en-us".
        conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + "-"
                + Locale.getDefault().getCountry().toLowerCase());

        return conn;
    }

    /**
     * Builds "Basic " followed by the Base64 of "email:password" in UTF-8. NO_WRAP keeps line
     * breaks out of the header value.
     */
    private static String getAuthorizationHeaderValue() {
        String email = SessionState.getInstance().getEmail();
        String password = SessionState.getInstance().getPassword();

        String authHeader = null;
        if (email != null && password != null) {
            String userAndPass = email + ":" + password;
            try {
                authHeader = "Basic " + Base64.encodeToString
                        (userAndPass.getBytes("UTF-8"), Base64.NO_WRAP);
            }
            catch (UnsupportedEncodingException e) {
                // Technically impossible
                throw new RuntimeException(e);
            }
        }

        return authHeader;
    }

    /**
     * Produces "Talk4fun/<version> (Android <release>; <device>)". The version is "unknown" when
     * the package lookup fails. The maker name is only prefixed when the model does not already
     * start with it: manufacturer "maker" with model "M1" gives "Maker M1", and model "maker m1"
     * gives "Maker m1".
     */
    public static String getUserAgent(Context context) {
        String appVersion = "unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) { }

        String modelName = null;

        if (Build.MODEL == null) {
            modelName = null;
        }
        else if (Build.MANUFACTURER == null
                || Build.MODEL.toUpperCase().startsWith(Build.MANUFACTURER.toUpperCase())) {

            modelName = Character.toUpperCase(Build.MODEL.charAt(0)) + Build.MODEL.substring(1);
        }
        else {
            modelName = Character.toUpperCase(Build.MANUFACTURER.charAt(0))
                    + Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
        }

        return String.format("Talk4fun/%s (Android %s; %s)", appVersion, Build.VERSION.RELEASE, modelName);
    }

    /**
     * Builds the single Gson instance used for both request and response bodies.
     */
    private static Gson createGson() {
        // Create GSON builder
        GsonBuilder builder = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> aClass) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                        // Returning true skips the field, so only fields annotated with
                        // @SerializedName are written or read, in both directions.
                        return (fieldAttributes.getAnnotation(SerializedName.class) == null);
                    }
                });

        // Add custom serializer
        builder.registerTypeAdapter(Media.class, new MediaTypeAdapter());

        return builder.create();
    }

    // Used by Gson for deserializing errors
    private class JsonError {
        @SerializedName("Message")
        private String mMessage;
        @SerializedName("ErrorCode")
        private int mErrorCode;

        public String getMessage() {
            return mMessage;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

}
