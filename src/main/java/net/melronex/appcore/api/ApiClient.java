package net.melronex.appcore.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.melronex.appcore.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one HTTP client: requests to the server (its address is the string resource
 * server_url, or the "server_url" entry of the "settings" preferences when present) and
 * downloads into a cache of files in the app's private files folder.
 * Callbacks run on a worker thread.
 */
public class ApiClient {
    public enum HttpMethod {
        GET,
        POST
    }

    public interface ResponseCallback {
        /** errorMessage is null on success; result is then the whole JSON answer. */
        public void onResponse(String errorMessage, JSONObject result);
    }

    public interface LoadCallback {
        public void onStart();

        /** On success errorMessage is null and fileName is the cached file's name (for Context.openFileInput). */
        public void onComplete(String errorMessage, String fileName);
    }

    /**
     * The date format of the server's records. Shared by several threads, so parse and format
     * are synchronized.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private static ApiClient instance;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {

    }

    private URL getServerUrl(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String address = prefs.getString("server_url", null);
        if ((address == null) || address.isEmpty())
            address = context.getString(R.string.server_url);
        // Paths are taken relative to the server address, so it must name a folder
        if (!address.endsWith("/"))
            address += "/";
        return new URL(address);
    }

    private static String encode(Map<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (builder.length() > 0)
                    builder.append('&');
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        try {
            while ((length = inputStream.read(buffer)) != -1)
                output.write(buffer, 0, length);
        } finally {
            inputStream.close();
        }
        return output.toByteArray();
    }

    public void request(final Context context, final HttpMethod method, final String path,
                        final Map<String, String> parameters, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text;
                HttpURLConnection connection = null;
                try {
                    String query = encode(parameters);
                    URL url = new URL(getServerUrl(context), path);
                    if ((method == HttpMethod.GET) && !query.isEmpty())
                        url = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + query);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setRequestMethod(method.name());
                    if (method == HttpMethod.POST) {
                        byte[] body = query.getBytes("UTF-8");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream output = connection.getOutputStream();
                        try {
                            output.write(body);
                        } finally {
                            output.close();
                        }
                    }
                    // An error status may still carry the server's {"error": "text"} answer
                    InputStream input = (connection.getResponseCode() < 400) ?
                            connection.getInputStream() : connection.getErrorStream();
                    text = (input == null) ? "" : new String(readAll(input), "UTF-8");
                } catch (IOException ex) {
                    callback.onResponse(context.getString(R.string.connector_requestError), null);
                    return;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }

                JSONObject result;
                try {
                    result = new JSONObject(text);
                } catch (JSONException ex) {
                    callback.onResponse(context.getString(R.string.connector_noJson), null);
                    return;
                }
                if (result.has("error") && !result.isNull("error"))
                    callback.onResponse(result.optString("error"), null);
                else
                    callback.onResponse(null, result);
            }
        }).start();
    }

    /** The cached file's name for the url: the MD5 hash of the url. */
    public String getFilePath(Context context, String url, Date lastModified) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash)
                name.append(String.format(Locale.US, "%02x", b));
            return name.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A cached copy counts when it was stored at or after lastModified (any copy when null). */
    public boolean isCached(Context context, String url, Date lastModified) {
        File file = new File(context.getFilesDir(), getFilePath(context, url, lastModified));
        return file.isFile() && (file.length() > 0) &&
                ((lastModified == null) || (file.lastModified() >= lastModified.getTime()));
    }

    /** Downloads into the cache unless cached; returns null on success, otherwise an error message. */
    private String load(Context context, String url, Date lastModified) {
        if (isCached(context, url, lastModified))
            return null;
        File file = new File(context.getFilesDir(), getFilePath(context, url, lastModified));
        File tempFile = null;
        HttpURLConnection connection = null;
        try {
            // A relative url is taken relative to the server address
            connection = (HttpURLConnection) new URL(getServerUrl(context), url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            int status = connection.getResponseCode();
            if ((status < 200) || (status >= 300))
                return context.getString(R.string.connector_fileDownloadError, "HTTP " + status);
            // The file is written aside and moved in place when complete, so that a failed
            // download keeps the older copy and no reader sees a partial file
            context.getFilesDir().mkdirs();
            tempFile = File.createTempFile("download", ".tmp", context.getFilesDir());
            InputStream input = connection.getInputStream();
            try {
                OutputStream output = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = input.read(buffer)) != -1)
                        output.write(buffer, 0, length);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            if (!tempFile.renameTo(file)) {
                file.delete();
                if (!tempFile.renameTo(file))
                    return context.getString(R.string.connector_fileDownloadError, file.getName());
            }
            tempFile = null;
            return null;
        } catch (IOException ex) {
            return context.getString(R.string.connector_fileDownloadError, ex.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            if (tempFile != null)
                tempFile.delete();
        }
    }

    /** Blocking: returns the cached file's Uri whether or not the download succeeded. */
    public Uri downloadFile(Context context, String url, Date lastModified) {
        load(context, url, lastModified);
        return Uri.fromFile(new File(context.getFilesDir(), getFilePath(context, url, lastModified)));
    }

    public void downloadFileAsync(final Context context, final String url, final Date lastModified, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                String errorMessage = load(context, url, lastModified);
                callback.onComplete(errorMessage, (errorMessage == null) ? getFilePath(context, url, lastModified) : null);
            }
        }).start();
    }
}
