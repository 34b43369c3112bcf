/*
 * Keeps one shared instance that sends requests to the server's gateway endpoint through
 * ApiClient, copies the returned categories, places and extras into CacheDatabase, and holds the
 * in-memory copy that other code reads. Account requests (register, login, password change,
 * account deletion, recovery) read or write the credentials kept in the "user" preferences, and
 * later requests send those stored values again. syncData fetches changes, saves them to the cache
 * and then calls restoreCache, which rebuilds categories, users, userIndex and currentUser and
 * waits for category icons to finish downloading. updatePage posts a page first and then starts
 * uploadMediaChunk, which sends each local file in base64 chunks and ends with a sync. Results
 * arrive through ResultCallback, often on worker threads that these methods start.
 */
package net.melronex.palermo.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.melronex.appcore.api.ApiClient;
import net.melronex.palermo.R;
import net.melronex.palermo.cache.CacheDatabase;
import net.melronex.palermo.model.Address;
import net.melronex.palermo.model.Category;
import net.melronex.palermo.model.ContactMessage;
import net.melronex.palermo.model.Content;
import net.melronex.palermo.model.Event;
import net.melronex.palermo.model.Offer;
import net.melronex.palermo.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnector {
    /**
     * Callback shape used by every asynchronous method here: errorMessage is null on success, and
     * result may be null when a request fails or has nothing to return.
     */
    public interface ResultCallback<T> {
        public void onResult(String errorMessage, T result);
    }
    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the fields below.
     */
    private static ServerConnector instance;
    /**
     * The logged-in user. login, restoreCache and syncData set it, and logout clears it. Several
     * requests refuse to run, or leave out the "uuid" parameter, while it is null.
     */
    public Place currentUser;
    public Place selectedUser;
    public int selectedIndex =  -1;
    /**
     * Filled by restoreCache from the cache. syncData looks entries up by category uid to carry
     * each category's shown flag over to the fresh server copy.
     */
    public TreeMap<String, Category> categories;
    /**
     * The cached users in search order, rebuilt by restoreCache. userIndex maps each uid to its
     * position in this list, so the two must be replaced together.
     */
    public ArrayList<Place> users;
    public HashMap<String, Integer> userIndex;
    /**
     * Set to true after a finished media upload and after a like changes, as a signal that the
     * cached data differs from what was shown.
     */
    public boolean dataChanged;
    /**
     * Map marker image downloaded during syncData and scaled to markerDp density-independent
     * pixels wide.
     */
    public Bitmap marker;
    /**
     * Target width in dp for the marker and the category icons. It is multiplied by the display
     * density, so 32 dp at density 2.0 gives 64 px.
     */
    public int markerDp = 32;
    /**
     * Offers from the last successful fetchExtraOffers, already sorted.
     */
    public ArrayList<Offer> extraOffers;

    /**
     * Creates the instance on first use. There is no locking, so the first call is expected before
     * threads race to it.
     */
    public static ServerConnector getInstance() {
        if (instance == null) {
            instance = new ServerConnector();
        }
        return instance;
    }

    private ServerConnector() {

    }

    /**
     * Returns the frame at time 0 of the video, or null when the retriever throws a
     * RuntimeException (for example, an unreadable source). The retriever is released in every
     * case, and errors from release are ignored.
     */
    public Bitmap loadVideoFrame(Context context, Uri videoUri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex) {}
        }
    }

    /**
     * Decodes a content Uri into a bitmap in two passes. The first pass reads only the dimensions,
     * and the second decodes at a power-of-two sample size chosen so the result is at least about
     * requestedWidth wide. A requestedWidth of 0 means the screen width. The result can still be
     * wider than requested, so callers that need an exact size rescale it. Returns null when the
     * size cannot be read or an IOException occurs.
     */
    public Bitmap loadScaledBitmap(Context context, Uri fileUri, int requestedWidth) {
        try {
            Bitmap result;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight. The stream is used up, so the real
            // decode below opens it again.
            try (InputStream input = context.getContentResolver().openInputStream(fileUri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            if ((options.outHeight > 0) && (options.outWidth > 0)) {
                int scale;
                int width = options.outWidth;
                int height = options.outHeight;

                if (requestedWidth == 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    requestedWidth = size.x;
                }

                // For landscape images the target is the width itself. For portrait images the
                // target width is scaled so that the height ends up near requestedWidth. A
                // 3000x4000 image with requestedWidth 1000 gives a target of 0.75 × 1000 = 750.
                if (width > height)
                    scale = requestedWidth;
                else
                    scale = (int)(width / (float)height * requestedWidth);

                int sampleSize = 1;
                // Halves the size while half would still exceed the target. With 4000x3000 and
                // target 1000: 2000 > 1000 gives sampleSize 2; 1000 > 1000 fails, so the decode is
                // 2000x1500. The 3000x4000 case above also stops at sampleSize 2 (1500 > 750, then
                // 750 > 750 fails).
                while (width / 2 > scale) {
                    width = width / 2;
                    height = height / 2;
                    sampleSize = sampleSize * 2;
                }

                // Second pass with full pixel decode at the chosen sample size. inScaled is false
                // so density scaling does not change the size chosen above.
                options.inDither = false;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = sampleSize;
                options.inScaled = false;
                try (InputStream input = context.getContentResolver().openInputStream(fileUri)) {
                    result = BitmapFactory.decodeStream(input, null, options);
                }
                return result;
            }
            else
                Log.w(ServerConnector.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
        } catch (IOException ex) {
            Log.w(ServerConnector.class.getName(), "Unable to load icon: " + ex);
        }
        return null;
    }

    /**
     * Same two-pass sampling as loadScaledBitmap, except the source is a file in the app's private
     * storage opened by name, as returned by icon downloads in restoreCache.
     */
    public Bitmap loadScaledBitmapFile(Context context, String fileName, int requestedWidth) {
        try {
            Bitmap result;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only decode uses up the stream, so the file is opened a second time for
            // the pixel decode.
            try (InputStream input = context.openFileInput(fileName)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            if ((options.outHeight > 0) && (options.outWidth > 0)) {
                int scale;
                int width = options.outWidth;
                int height = options.outHeight;

                if (requestedWidth == 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    requestedWidth = size.x;
                }

                // Same target rule as loadScaledBitmap: landscape images aim at requestedWidth for
                // their width, portrait images for their height.
                if (width > height)
                    scale = requestedWidth;
                else
                    scale = (int)(width / (float)height * requestedWidth);

                // Power-of-two halving until half the width would no longer exceed the target. A
                // 128x96 icon with a 64 px target stays at sampleSize 1, because 64 > 64 is false.
                int sampleSize = 1;
                while (width / 2 > scale) {
                    width = width / 2;
                    height = height / 2;
                    sampleSize = sampleSize * 2;
                }

                options.inDither = false;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = sampleSize;
                options.inScaled = false;
                try (InputStream input = context.openFileInput(fileName)) {
                    result = BitmapFactory.decodeStream(input, null, options);
                }
                return result;
            }
            else
                Log.w(ServerConnector.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
        } catch (IOException ex) {
            Log.w(ServerConnector.class.getName(), "Unable to load icon: " + ex);
        }
        return null;
    }

    /**
     * Email remembered by login. It survives logout, which removes only the password and uid.
     * Returns null if no login has ever succeeded.
     */
    public String getSavedEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return prefs.getString("email", null);
    }

    /**
     * Uploads files[fileIndex] from byte offset pos, one chunk per request. Each successful
     * response calls this method again with the next offset or the next file, so the calls form a
     * sequential chain rather than a loop. Once fileIndex passes the end of the list, progress is
     * reported as 1, dataChanged is set and syncData reports the final result to callback. Any
     * failure ends the chain with callback receiving an error and a null result.
     */
    public void uploadMediaChunk(final Context context, final String email, final String password,
                                 final int fileIndex, final long pos, final ArrayList<HashMap<String, String>> files, final long numTotalBytes, final long numSentBytes,
                                 final int numImages, final int numVideos, final int imageIndex, final ResultCallback<Float> progressCallback, final ResultCallback<Boolean> callback) {
        // Also the entry point when there were no files at all: an empty list goes straight to the
        // sync.
        if (fileIndex >= files.size()) {
            progressCallback.onResult(context.getString(R.string.map_synchronizing), 1f);
            dataChanged = true;
            syncData(context, true, callback);
            return;
        }
        try {
            final HashMap<String, String> file = files.get(fileIndex);
            // Each entry carries its size as a string, as written by updatePage. At most 50000
            // bytes are read per request. A zero-byte file gets an empty buffer, so read returns 0
            // and the file is finished after one empty "add".
            final long fileSize = Long.parseLong(file.get("filesize"));
            final int chunkSize = Math.min(50000, (int)fileSize);
            byte[] buffer = new byte[chunkSize];
            final int readSize;
            // The file is opened again for every chunk and skipped forward to pos, so no stream is
            // held open between the asynchronous requests.
            try (InputStream fileInput = new FileInputStream(file.get("filename"))) {
                if (pos > 0)
                    fileInput.skip(pos);
                readSize = fileInput.read(buffer);
            }
            if (readSize >= 0) {
                // Only the readSize bytes actually read are encoded, which matters for the last,
                // shorter chunk.
                final String data = new String(Base64.encode(buffer, 0, readSize, Base64.DEFAULT));
                String message = file.get("message");
                // An entry without its own message gets an "n of m" text. imageIndex counts images
                // first and then restarts at 1 for videos, matching the order updatePage queues
                // them in.
                if (message == null) {
                    if (file.get("field").compareTo("image_url") == 0)
                        message = context.getString(R.string.message_uploadingImage, imageIndex, numImages);
                    else
                        message = context.getString(R.string.message_uploadingVideo, imageIndex, numVideos);
                }
                // Progress counts raw file bytes plus the page JSON length set by updatePage, not
                // the larger base64 size.
                progressCallback.onResult(message, numSentBytes / (float) numTotalBytes);
                HashMap<String, String> parameters = new HashMap<>();
                // The first chunk of a file creates it on the server ("add"). Later chunks use
                // "append" with the offset so the server can join them in order.
                parameters.put("cmd", (pos == 0) ? "add" : "append");
                parameters.put("to", email);
                parameters.put("password", password);
                parameters.put("field", file.get("field"));
                parameters.put("data", data);
                parameters.put("extension", file.get("extension"));
                parameters.put("mime-type", file.get("mime-type"));
                parameters.put("offset", String.valueOf(pos));
                parameters.put("app", "palermo");
                if (file.get("extra_id") != null)
                    parameters.put("extra_id", file.get("extra_id"));
                if (file.get("index") != null)
                    parameters.put("index", file.get("index"));
                ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String errorMessage, JSONObject result) {
                        if (errorMessage == null) {
                            // After a successful chunk, move the offset. When the file is
                            // complete, move to the next file and count the next image or video.
                            long next = pos + readSize;
                            int nextFileIndex = fileIndex, nextImageIndex = imageIndex;
                            if (next >= fileSize) {
                                ++nextImageIndex;
                                next = 0;
                                ++nextFileIndex;
                                // When the last image finishes, the index equals numImages + 1 and
                                // restarts at 1 for the videos. With 2 images and 1 video: images
                                // show 1 and 2, then 3 becomes 1 and the video shows "1 of 1".
                                if ((file.get("field").compareTo("image_url") == 0) && (nextImageIndex == numImages + 1)) {
                                    nextImageIndex = 1;
                                }
                            }
                            uploadMediaChunk(context, email, password, nextFileIndex, next, files, numTotalBytes, numSentBytes + readSize, numImages, numVideos, nextImageIndex, progressCallback, callback);
                        } else {
                            callback.onResult(errorMessage, null);
                        }
                    }
                });
            }
            else
                callback.onResult(context.getString(R.string.connector_requestError), null);
        }
        catch (IOException ex) {
            callback.onResult(context.getString(R.string.connector_requestError), null);
        }
    }

    /**
     * Name and password are optional and are sent only when not null. Success means no error
     * message, and nothing is stored locally, so a separate login is still needed.
     */
    public void register(final Context context, String name, String email, String password, final ResultCallback<Boolean> callback) {
        // Compose the register request parameters
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "register");
        parameters.put("email", email);
        parameters.put("app", "palermo");
        if (name != null)
            parameters.put("name", name);
        if (password != null)
            parameters.put("password", password);
        ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                callback.onResult(errorMessage, errorMessage == null);
            }
        });
    }

    /**
     * Needs a logged-in user. Without one, the callback gets an error message and a null result.
     */
    public void changePassword(final Context context, final String oldPassword, final String password, final ResultCallback<Boolean> callback) {
        if (currentUser != null) {
            // Compose the password change request parameters
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("cmd", "change_password");
            parameters.put("new_password", password);
            parameters.put("uid", currentUser.uid);
            parameters.put("app", "palermo");
            if (oldPassword != null)
                parameters.put("old_password", oldPassword);
            ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(final String errorMessage, final JSONObject result) {
                    // The stored password is replaced only after the server accepts the change,
                    // because later requests read it back from these preferences.
                    if (errorMessage == null) {
                        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("password", password);
                        editor.apply();
                    }
                    callback.onResult(errorMessage, errorMessage == null);
                }
            });
        }
        else
            callback.onResult(context.getString(R.string.menu_login_changePassword_loginFirst), null);
    }

    /**
     * Reads one user from the cache on a new thread and attaches every cached extra that belongs
     * to it. The result is null when the uid is not cached, and the callback runs on that
     * background thread.
     */
    public void loadUserDetails(final Context context, final String uid, final ResultCallback<Place> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheDatabase db = CacheDatabase.getInstance(context);
                Place user = db.getUser(uid);
                if (user != null) {
                    ArrayList<Content> extras = db.getExtras();
                    for (Content content : extras) {
                        if (user.uid.compareTo(content.userUid) == 0) {
                            user.contents.add(content);
                            // Address extras also add their addresses to the user, except those
                            // with both coordinates zero, which are treated as having no position.
                            if (content.type == Content.ContentType.ADDRESS) {
                                for (Address address : content.addresses) {
                                    if ((address.latitude != 0) || (address.longitude != 0))
                                        user.addresses.add(address);
                                }
                            }
                        }
                    }
                }
                callback.onResult(null, user);
            }
        }).start();
    }

    /**
     * Sends the stored credentials together with an order JSON of the form {"totals": sum of
     * prices, "uids": [offer uids]}. On success the callback receives the uid of the created
     * order.
     */
    public void orderExtras(final Context context, final ArrayList<Offer> offers, final ResultCallback<String> callback) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String email = prefs.getString("email", "");
        String password = prefs.getString("password", "");
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "order_extras");
        parameters.put("email", email);
        parameters.put("password", password);
        parameters.put("app", "palermo");
        try {
            JSONObject root = new JSONObject();
            // An empty offer list still sends an order, with totals 0 and an empty uids array.
            int totals = 0;
            JSONArray uids = new JSONArray();
            for (Offer offer : offers) {
                uids.put(offer.uid);
                totals += offer.price;
            }
            root.put("totals", totals);
            root.put("uids", uids);
            parameters.put("order", root.toString());
            ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String errorMessage, JSONObject result) {
                    try {
                        // A missing or null "result" is treated the same as a request error, so
                        // the callback falls through to the branch that passes errorMessage on.
                        JSONObject resultObj = ((errorMessage != null) || result == null || !result.has("result") || result.isNull("result")) ?
                                null :
                                result.getJSONObject("result");
                        if ((resultObj != null) && (resultObj.has("extra_order")) && (!resultObj.isNull("extra_order"))) {
                            JSONObject extraOrder = resultObj.getJSONObject("extra_order");
                            // getString throws when "uid" is missing, and that case ends in the
                            // generic request error below.
                            String orderUid = (extraOrder != null) ? extraOrder.getString("uid") : null;
                            if (orderUid != null)
                                callback.onResult(null, orderUid);
                            else
                                callback.onResult(context.getString(R.string.connector_requestError), null);
                        }
                        else
                            callback.onResult(errorMessage, null);
                    } catch (JSONException ex) {
                        callback.onResult(context.getString(R.string.connector_requestError), null);
                    }
                }
            });
        } catch (JSONException ex) {
            callback.onResult(context.getString(R.string.connector_requestError), null);
        }
    }

    /**
     * Requires a logged-in user and sends the stored email and password. On success only the
     * callback is told; currentUser and the stored preferences stay as they were.
     */
    public void deleteAccount(final Context context, final ResultCallback<Boolean> callback) {
        if (currentUser != null) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("cmd", "delete_account");
            parameters.put("app", "palermo");
            SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String email = prefs.getString("email", "");
            String password = prefs.getString("password", "");
            parameters.put("email", email);
            parameters.put("password", password);
            ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String errorMessage, JSONObject result) {
                    callback.onResult(errorMessage, errorMessage == null);
                }
            });
        }
        else
            callback.onResult(context.getString(R.string.menu_login_logged_in_delete_account_login_first), null);
    }

    /**
     * Works without a login. The sender's uid and the contacted user's uid are added only when
     * present.
     */
    public void sendContactRequest(final Context context, ContactMessage message, Place user, final ResultCallback<Boolean> callback) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "contact_request");
        parameters.put("request", message.toJson().toString());
        parameters.put("app", "palermo");
        if (currentUser != null) {
            parameters.put("uuid", currentUser.uid);
        }
        if (user != null) {
            parameters.put("user_id", user.uid);
        }
        ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                callback.onResult(errorMessage, errorMessage == null);
            }
        });
    }

    /**
     * On a new thread, builds the upload list for the page and its selected extras, posts the page
     * data, and once the server returns the user starts uploadMediaChunk at file 0. Only local
     * paths, those not starting with "http", are queued. Images always come before videos in the
     * list, which uploadMediaChunk's progress numbering relies on. totalBytes adds up the JSON
     * lengths and file sizes for the progress fraction.
     */
    public void updatePage(final Context context, final Place user, final ArrayList<Integer> selectedExtras, final ResultCallback<Float> progressCallback, final ResultCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = user.toJson().toString();
                long totalBytes = text.length();

                final ArrayList<HashMap<String, String>> filenames = new ArrayList<>();
                int numImages = 0, numVideos = 0, insertIndex = -1;

                // The profile image, if local, is resolved from its Uri to a file path and queued
                // first.
                if ((user.imageUrl != null) && (user.imageUrl.length() > 0) && !user.imageUrl.startsWith("http")) {
                    File file = new File(getRealPath(context, Uri.parse(user.imageUrl)));
                    HashMap<String, String> entry = new HashMap<>();
                    entry.put("filename", file.getAbsolutePath());
                    entry.put("filesize", String.valueOf(file.length()));
                    entry.put("field", "image_url");
                    // With no extension from the path, the upload is labelled "dat" with an empty
                    // MIME type.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                    if (ext != null) {
                        entry.put("extension", ext);
                        entry.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                    } else {
                        entry.put("extension", "dat");
                        entry.put("mime-type", "");
                    }
                    totalBytes += file.length();
                    filenames.add(entry);
                    ++numImages;
                }
                String[] imageUrls = new String[selectedExtras.size()];
                JSONArray extras = new JSONArray();
                // Each selected value is an index into user.contents. imageUrls is reset per
                // extra, so types other than event, photo and video add no images.
                for (int selectedIndex : selectedExtras) {
                    Content extra = user.contents.get(selectedIndex);
                    imageUrls = null;
                    if (extra.type == Content.ContentType.EVENT) {
                        imageUrls = new String[extra.events.size()];
                        for (int i = 0; i < extra.events.size(); ++i) {
                            Event event = extra.events.get(i);
                            // Event images that are local are collected at their event's position.
                            // Remote ones stay null and are skipped later.
                            if ((event != null) && (event.imageUrl != null) && !event.imageUrl.isEmpty() && !event.imageUrl.startsWith("http"))
                                imageUrls[i] = getRealPath(context, Uri.parse(event.imageUrl));
                        }
                    }
                    else if (extra.type == Content.ContentType.PHOTO) {
                        imageUrls = new String[extra.photoUrls.size()];
                        for (int i = 0; i < extra.photoUrls.size(); ++i) {
                            String url = extra.photoUrls.get(i);
                            // Remote photo URLs are kept in the array but are skipped by the
                            // local-path check below, so each photo keeps its index in the list.
                            if ((url != null) && !url.isEmpty())
                                if (url.startsWith("http"))
                                    imageUrls[i] = url;
                                else
                                    imageUrls[i] = getRealPath(context, Uri.parse(url));
                        }
                    }
                    else if (extra.type == Content.ContentType.VIDEO) {
                        String videoUrl = extra.videoUrl;
                        // A local video queues its preview image (via imageUrls) and the video
                        // file itself. The video entry is appended now and the preview is inserted
                        // before it further down.
                        if ((videoUrl != null) && !videoUrl.isEmpty() && !videoUrl.startsWith("http")) {
                            ++numVideos;
                            // The video preview image is uploaded with the other images
                            imageUrls = new String[1];
                            imageUrls[0] = extra.videoImageUrl;
                            File file = new File(videoUrl);
                            HashMap<String, String> entry = new HashMap<>();
                            entry.put("filename", file.getAbsolutePath());
                            entry.put("filesize", String.valueOf(file.length()));
                            entry.put("field", "video_url");
                            entry.put("extra_id", extra.uid);
                            entry.put("index", String.valueOf(0));
                            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                            if (ext != null) {
                                entry.put("extension", ext);
                                entry.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                            } else {
                                entry.put("extension", "dat");
                                entry.put("mime-type", "");
                            }
                            totalBytes += file.length();
                            filenames.add(entry);
                            // Remembers where the first video sits. Every image found after this
                            // point is inserted there and insertIndex moves past it, so the videos
                            // stay at the end. For extras [video A, photo B with 2 local images]
                            // and a local profile image, the list ends as [profile, preview A, B0,
                            // B1, video A].
                            if (insertIndex == -1)
                                insertIndex = filenames.size() - 1;
                        }
                    }
                    if (imageUrls != null)
                        for (int i = 0; i < imageUrls.length; ++i) {
                            String localImageUrl = imageUrls[i];
                            if ((localImageUrl != null) && !localImageUrl.isEmpty() && !localImageUrl.startsWith("http")) {
                                ++numImages;
                                File file = new File(localImageUrl);
                                HashMap<String, String> entry = new HashMap<>();
                                entry.put("filename", file.getAbsolutePath());
                                entry.put("filesize", String.valueOf(file.length()));
                                entry.put("field", "image_url");
                                entry.put("extra_id", extra.uid);
                                // index is the image's position within its extra, so the server
                                // can place it even when earlier entries were skipped.
                                entry.put("index", String.valueOf(i));
                                String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
                                if (ext != null) {
                                    entry.put("extension", ext);
                                    entry.put("mime-type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                                } else {
                                    entry.put("extension", "dat");
                                    entry.put("mime-type", "");
                                }
                                totalBytes += file.length();
                                // Images are queued before the first video
                                if (insertIndex == -1)
                                    filenames.add(entry);
                                else
                                    filenames.add(insertIndex++, entry);
                            }
                        }

                    // The extra's JSON goes into the page request whether or not it has files, and
                    // its length counts toward the progress total.
                    JSONObject extraJson = extra.toJson();
                    totalBytes += extraJson.toString().length();
                    extras.put(extraJson);
                }
                SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                String email = prefs.getString("email", "");
                String password = prefs.getString("password", "");
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("cmd", "update_page");
                parameters.put("email", email);
                parameters.put("password", password);
                parameters.put("uid", user.uid);
                parameters.put("user", text);
                parameters.put("app", "palermo");
                if (extras.length() > 0)
                    parameters.put("extras", extras.toString());
                final long numTotalBytes = totalBytes;
                final int numImagesToUpload = numImages;
                final int numVideosToUpload = numVideos;
                ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String errorMessage, JSONObject result) {
                        try {
                            JSONObject resultObj = ((errorMessage != null) || (result == null) || !result.has("result")) ? null : result.getJSONObject("result");
                            if ((resultObj != null) && (resultObj.has("user"))) {
                                JSONObject userObj = resultObj.getJSONObject("user");
                                if ((userObj != null) && (userObj.has("uid"))) {
                                    long numSentBytes = text.length();
                                    // The user's uid is passed in the parameter that
                                    // uploadMediaChunk sends as "to". numSentBytes starts at the
                                    // page text length, so progress does not start at zero.
                                    uploadMediaChunk(context, user.uid, password, 0, 0, filenames, numTotalBytes, numSentBytes, numImagesToUpload, numVideosToUpload, 1, progressCallback, callback);
                                    // Clears the error so the check below does not also call the
                                    // callback while the upload chain is running.
                                    errorMessage = null;
                                }
                            }
                        } catch (JSONException ex) {
                            errorMessage = context.getString(R.string.connector_noJson);
                        }
                        if (errorMessage != null)
                            callback.onResult(errorMessage, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Requires a logged-in user. On success it stores the liked flag and any returned like count
     * on the given Place and writes that single user back to the cache.
     */
    public void setLiked(final Context context, final Place user, final boolean liked, final ResultCallback<Boolean> callback) {
        if (currentUser != null) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("cmd", "like");
            parameters.put("liked", liked ? "1" : "0");
            parameters.put("uid", user.uid);
            parameters.put("app", "palermo");
            SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            String email = prefs.getString("email", "");
            String password = prefs.getString("password", "");
            parameters.put("email", email);
            parameters.put("password", password);
            ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String errorMessage, JSONObject result) {
                    // A malformed count is ignored. The like still counts as done when the request
                    // itself had no error.
                    try {
                        if (errorMessage == null) {
                            JSONObject resultObj = (result == null || !result.has("result")) ? null : result.getJSONObject("result");
                            if ((resultObj != null) && (resultObj.has("num_likes")))
                                user.numLikes = resultObj.getInt("num_likes");
                        }
                    }
                    catch (JSONException ex) {
                    }
                    if (errorMessage == null) {
                        dataChanged = true;
                        user.liked = liked;
                        ArrayList<Place> locations = new ArrayList<>();
                        locations.add(user);
                        CacheDatabase db = CacheDatabase.getInstance(context);
                        // Saves only this user, with an empty deletion list, so no other cached
                        // users are touched.
                        db.saveUsers(locations, new ArrayList<String>());
                    }
                    callback.onResult(errorMessage, (errorMessage == null));
                }
            });
        }
        else
            callback.onResult(context.getString(R.string.user_loginToLike), null);
    }

    /**
     * Outcome of restoreCache. DB_RESET means a language change cleared the cache and nothing was
     * loaded.
     */
    public enum SyncStatus {
        DB_OK,
        DB_RESET
    }

    /**
     * Requests categories, users and extras in one call. When ask is true and an earlier sync time
     * is stored, only changes newer than that time are requested; otherwise everything is.
     * Deletions and updates are written to the cache, the marker is refreshed, and restoreCache
     * then reloads memory. The callback gets true only when that reload reports DB_OK.
     */
    public void syncData(final Context context, boolean ask, final ResultCallback<Boolean> callback) {
        final SharedPreferences prefs = context.getSharedPreferences("database", Context.MODE_PRIVATE);
        long millis = prefs.getLong("last_request", 0);
        final Date lastRequest = (millis == 0) ? null : new Date(millis);
        // Taken before the request is sent, so changes made on the server while the response is on
        // its way are still newer than the next newer_than value.
        final Date timeStamp = new Date();
        // Compose the synchronization request parameters
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "category,user,extra");
        parameters.put("app", "palermo");
        if ((lastRequest != null) && ask)
            parameters.put("newer_than", ApiClient.dateFormat.format(lastRequest));
        if (currentUser != null) {
            parameters.put("uuid", currentUser.uid);
        }
        ApiClient.getInstance().request(context, ApiClient.HttpMethod.GET, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                try {
                    JSONObject resultObj = ((errorMessage != null) || (result == null) || !result.has("result") || result.isNull("result")) ?
                            null :
                            result.getJSONObject("result");
                    // All three arrays must be present. Otherwise the sync fails and last_request
                    // is not moved forward, so the next attempt asks for the same range.
                    if ((resultObj == null) || !resultObj.has("category") || resultObj.isNull("category") ||
                        !resultObj.has("user") || resultObj.isNull("user") ||
                        !resultObj.has("extra") || resultObj.isNull("extra")) {
                        callback.onResult(context.getString(R.string.connector_requestError), null);
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("last_request", timeStamp.getTime());
                    // The language is saved with the sync time so restoreCache can tell when
                    // cached, translated data no longer matches the device language.
                    editor.putString("locale", Locale.getDefault().getLanguage());
                    editor.apply();

                    JSONArray categoryArray = resultObj.getJSONArray("category");
                    ArrayList<Category> categories = new ArrayList<>();
                    ArrayList<String> deletedCategories = new ArrayList<>();
                    for (int j = 0; (categoryArray != null) && (j < categoryArray.length()); ++j) {
                        JSONObject categoryObj = categoryArray.getJSONObject(j);
                        // Rows with a non-zero "deleted" field only add their uid to the deletion
                        // list. Other rows are kept only when they parse and carry a lastModified
                        // date.
                        if (categoryObj.has("deleted") && !categoryObj.isNull("deleted") && (categoryObj.getInt("deleted") != 0)) {
                            String categoryUid = null;
                            if (categoryObj.has("uid"))
                                categoryUid = categoryObj.getString("uid");
                            if (categoryUid != null)
                                deletedCategories.add(categoryUid);
                        } else {
                            Category category = Category.fromJson(categoryObj);
                            if ((category != null) && (category.lastModified != null)) {
                                // Reads as "no categories loaded yet, or (uid present and (new
                                // category or the old one was shown))". New categories are shown,
                                // and existing ones keep their user-chosen flag.
                                category.shown = (ServerConnector.this.categories == null) ||
                                        (category.uid != null) &&
                                                (!ServerConnector.this.categories.containsKey(category.uid) || ServerConnector.this.categories.get(category.uid).shown);
                                categories.add(category);
                            }
                        }
                    }
                    JSONArray locationArray = resultObj.getJSONArray("user");
                    ArrayList<Place> locations = new ArrayList<>();
                    ArrayList<String> deletedLocations = new ArrayList<>();
                    for (int j = 0; (locationArray != null) && (j < locationArray.length()); ++j) {
                        JSONObject placeObj = locationArray.getJSONObject(j);
                        if (placeObj.has("deleted") && !placeObj.isNull("deleted") && (placeObj.getInt("deleted") != 0)) {
                            String placeUid = null;
                            if (placeObj.has("uid"))
                                placeUid = placeObj.getString("uid");
                            // A deletion of the logged-in user's own place is never applied to the
                            // cache.
                            if ((placeUid != null) && ((currentUser == null) || (placeUid.compareTo(currentUser.uid) != 0)))
                                deletedLocations.add(placeUid);
                        } else {
                            Place place = Place.fromJson(placeObj);
                            if (place != null) {
                                // The logged-in user's record replaces currentUser and is kept
                                // even without coordinates. Any other place at 0,0 is skipped as
                                // having no position.
                                if ((currentUser != null) && (place.uid.compareTo(currentUser.uid) == 0)) {
                                    currentUser = place;
                                }
                                else if ((place.latitude == 0) && (place.longitude == 0))
                                    continue;
                                locations.add(place);
                            }
                        }
                    }
                    JSONArray contentArray = resultObj.getJSONArray("extra");
                    ArrayList<Content> contents = new ArrayList<>();
                    ArrayList<String> deletedContents = new ArrayList<>();
                    for (int j = 0; (contentArray != null) && (j < contentArray.length()); ++j) {
                        JSONObject contentObj = contentArray.getJSONObject(j);
                        if (contentObj.has("deleted") && !contentObj.isNull("deleted") && (contentObj.getInt("deleted") != 0)) {
                            String contentUserUid = null;
                            if (contentObj.has("user_uid"))
                                contentUserUid = contentObj.getString("user_uid");
                            // Extra deletions are applied only when the row names a user_uid other
                            // than the current user's, so the user's own extras stay cached.
                            if ((contentUserUid != null) && ((currentUser == null) || (contentUserUid.compareTo(currentUser.uid) != 0)))
                                deletedContents.add(contentObj.getString("uid"));
                        } else {
                            Content content = Content.fromJson(contentObj);
                            if (content != null)
                                contents.add(content);
                        }
                    }

                    // The marker is downloaded with a date one day before now and decoded to
                    // markerDp × density pixels. For example, at density 2.0 the size is 64, and a
                    // 128x96 file is decoded at 128 wide and then scaled to 64x48.
                    float density = context.getResources().getDisplayMetrics().density;
                    int size = (int)(markerDp * density);
                    marker = ServerConnector.this.loadScaledBitmap(context,
                            ApiClient.getInstance().downloadFile(context, "https://www.appmaker.example/app/trapani/marker.php", new Date(new Date().getTime() - 24 * 60 *60 * 1000)),
                            size);
                    if ((marker != null) && (marker.getWidth() != size)) {
                        int finalHeight = (int)(marker.getHeight() / (float)marker.getWidth() * size);
                        marker = Bitmap.createScaledBitmap(marker, size, finalHeight, false);
                    }

                    // Categories, users and extras are saved before restoreCache runs, because it
                    // reads everything back from this database.
                    CacheDatabase db = CacheDatabase.getInstance(context);
                    db.saveCategories(categories, deletedCategories);
                    db.saveUsers(locations, deletedLocations);
                    db.saveExtras(contents, deletedContents);
                    restoreCache(context, new ResultCallback<SyncStatus>() {
                        @Override
                        public void onResult(String errorMessage, SyncStatus result) {
                            callback.onResult(errorMessage, (result != null) && (result == SyncStatus.DB_OK));
                        }
                    });
                } catch (JSONException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Maps a content Uri to a file path by reading its "_data" column. The result can be null when
     * that column holds null.
     */
    public String getRealPath(Context context, Uri uri) {
        String result = null;
        Cursor cursor = null;
        try {
            String[] proj = { "_data" };
            cursor = context.getContentResolver().query(uri,  proj, null,  null, null);
            // Without a row naming the file, as for a file Uri, the Uri's own path is taken
            if ((cursor == null) || (cursor.getColumnIndex("_data") < 0) || !cursor.moveToFirst())
                return uri.getPath();
            // The column is known to exist here because of the check above.
            int column_index = cursor.getColumnIndexOrThrow("_data");
            result = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Removes the password and uid but keeps the email, which login later compares to decide
     * whether a full sync is needed.
     */
    public void logout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("password");
        editor.remove("uid");
        editor.apply();
        currentUser = null;
    }

    /**
     * On success, stores the email, password and uid, builds currentUser with its own extras from
     * the response, and saves the user and all returned extras to the cache. When a different
     * email was logged in before, a full sync (ask false, so no newer_than) reports the result;
     * otherwise the callback gets true at once.
     */
    public void login(final Context context, final String email, String password, final ResultCallback<Boolean> callback) {
        // Compose the login request parameters
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "login");
        parameters.put("email", email);
        parameters.put("password", password);
        parameters.put("app", "palermo");
        ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                try {
                    JSONObject resultObj = (errorMessage != null) || (result == null) || !result.has("result") ? null : result.getJSONObject("result");
                    if ((resultObj != null) && (resultObj.has("user"))) {
                        // The parsed user replaces currentUser immediately, even before the
                        // preferences below are written.
                        currentUser = Place.fromJson(resultObj.getJSONObject("user"));
                        if (currentUser != null) {
                            // Store the login information
                            SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                            String previousEmail = prefs.getString("email", null);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("email", email);
                            editor.putString("password", password);
                            editor.putString("uid", currentUser.uid);
                            editor.apply();
                            ArrayList<Content> newContents = new ArrayList<>();
                            if (resultObj.has("extra")) {
                                JSONArray contentArray = resultObj.getJSONArray("extra");
                                for (int i = 0; i < contentArray.length(); ++i) {
                                    Content extra = Content.fromJson(contentArray.getJSONObject(i));
                                    if (extra != null) {
                                        newContents.add(extra);
                                        // Only extras owned by the logged-in user are attached to
                                        // currentUser. All parsed extras are cached anyway.
                                        if (extra.userUid.compareTo(currentUser.uid) == 0) {
                                            currentUser.contents.add(extra);
                                        }
                                    }
                                }
                            }
                            ArrayList<Place> locations = new ArrayList<>();
                            locations.add(currentUser);
                            CacheDatabase db = CacheDatabase.getInstance(context);
                            db.saveUsers(locations, new ArrayList<String>());
                            db.saveExtras(newContents, new ArrayList<String>());
                            // A change of account means cached data may belong to someone else, so
                            // everything is fetched again instead of only the changes.
                            if ((previousEmail != null) && (previousEmail.compareTo(email) != 0)) {
                                syncData(context, false, callback);
                            } else {
                                callback.onResult(null, true);
                            }
                        } else
                            callback.onResult(context.getString(R.string.connector_requestError), false);
                    } else
                        callback.onResult(errorMessage, null);
                } catch (JSONException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Searches the cached users on a new thread and attaches each cached extra to the first user
     * whose uid matches, along with any address that has coordinates. The callback runs on that
     * thread.
     */
    public void loadUsers(final Context context, final String searchString, final ResultCallback<ArrayList<Place>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheDatabase db = CacheDatabase.getInstance(context);
                ArrayList<Place> users = db.searchUsers(searchString);
                ArrayList<Content> extras = db.getExtras();
                for (Content content : extras) {
                    for (Place user : users) {
                        if (user.uid.compareTo(content.userUid) == 0) {
                            user.contents.add(content);
                            if (content.type == Content.ContentType.ADDRESS) {
                                for (Address address : content.addresses) {
                                    if ((address.latitude != 0) || (address.longitude != 0))
                                        user.addresses.add(address);
                                }
                            }
                            // Stops at the first match, so an extra is attached to only one user
                            // even if the search returned duplicates.
                            break;
                        }
                    }
                }
                callback.onResult(null, users);
            }
        }).start();
    }

    /**
     * On a new thread, rebuilds the in-memory state from the cache: currentUser from the stored
     * uid, categories, users with userIndex, and each user's extras. It then starts icon downloads
     * for categories without a bitmap and waits until each has either a bitmap or an error
     * subtitle before reporting DB_OK. A device language that differs from the cached one clears
     * the cache and reports DB_RESET instead.
     */
    public void restoreCache(final Context context, final ResultCallback<SyncStatus> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("database", Context.MODE_PRIVATE);
                String locale = prefs.getString("locale", "");
                String currentLocale = Locale.getDefault().getLanguage();
                // An empty stored locale (never synced, or cleared) passes, so a first run is not
                // reset.
                if ((locale.length() > 0) && (locale.compareTo(currentLocale) != 0)) {
                    clearCache(context);
                    callback.onResult(context.getString(R.string.db_cacheCleared), SyncStatus.DB_RESET);
                    return;
                }
                CacheDatabase db = CacheDatabase.getInstance(context);
                SharedPreferences userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                String email = userPrefs.getString("email", "");
                String password = userPrefs.getString("password", "");
                String uid = userPrefs.getString("uid", "");
                if ((email != null) && (password != null) && (uid != null)) {
                    // The password-change-request flag lives only in memory, so it is copied from
                    // the old currentUser to the fresh one read from the cache.
                    boolean passwordChangeRequest = (currentUser != null) && (currentUser.passwordChangeRequest);
                    currentUser = db.getUser(uid);
                    if (currentUser != null) {
                        currentUser.passwordChangeRequest = passwordChangeRequest;
                    }
                }
                categories = db.getCategories();
                users = db.searchUsers(null);
                // userIndex is rebuilt from scratch so positions match the new users list. A
                // duplicate uid keeps the later position.
                userIndex = new HashMap<>();
                for (int i = 0; i < users.size(); ++i)
                    userIndex.put(users.get(i).uid, i);
                ArrayList<Content> extras = db.getExtras();
                for (Content content : extras) {
                    int index = -1;
                    if (userIndex.containsKey(content.userUid))
                        index = userIndex.get(content.userUid);
                    if (index != -1) {
                        Place user = users.get(index);
                        user.contents.add(content);
                        if (content.type == Content.ContentType.ADDRESS) {
                            for (Address address : content.addresses) {
                                if ((address.latitude != 0) || (address.longitude != 0))
                                    user.addresses.add(address);
                            }
                        }
                    }
                    // The current user gets a copy of each of its extras, made by a JSON round
                    // trip, so its list does not share objects with the matching entry in users.
                    if ((currentUser != null) && (content.userUid.compareTo(currentUser.uid) == 0))
                        currentUser.contents.add(Content.fromJson(content.toJson()));
                }
                final Object lock = new Object();
                for (Category category : categories.values()) {
                    // Setting subtitle to null marks the icon as pending. The wait below treats a
                    // category as finished once either bitmap or subtitle is set.
                    if ((category.bitmap == null) && (category.iconUrl != null)) {
                        category.subtitle = null;
                        ApiClient.getInstance().downloadFileAsync(context, category.iconUrl, category.lastModified, new ApiClient.LoadCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(String errorMessage, String iconFilename) {
                                // The completion handler takes the same lock as the waiting
                                // thread, so a result cannot land between the waiter's check and
                                // its call to wait.
                                synchronized (lock) {

                                    if (iconFilename != null) {
                                        float density = context.getResources().getDisplayMetrics().density;
                                        int size = (int) (markerDp * density);
                                        category.bitmap = ServerConnector.this.loadScaledBitmapFile(context, iconFilename, size);
                                        // A file that is no picture ends the wait like a failed download
                                        if (category.bitmap == null)
                                            category.subtitle = context.getString(R.string.connector_fileDownloadError, category.iconUrl);
                                        if ((category.bitmap != null) && (category.bitmap.getWidth() != size)) {
                                            int finalHeight = (int) (category.bitmap.getHeight() / (float)category.bitmap.getWidth() * size);
                                            category.bitmap = Bitmap.createScaledBitmap(category.bitmap, size, finalHeight, false);
                                        }
                                    }
                                    else
                                        category.subtitle = errorMessage;
                                    // Each finished load wakes up the waiting thread, which checks for loads still running
                                    lock.notifyAll();
                                }
                            }
                        });
                    }
                }
                // With no categories there is nothing to wait for, so the result is reported at
                // once.
                if (ServerConnector.this.categories.values().isEmpty()) {
                    callback.onResult(null, SyncStatus.DB_OK);
                    return;
                }
                // Each pass scans all categories for one still pending and waits only if it finds
                // one. Every completion calls notifyAll, so the scan repeats after each finished
                // download and after an interrupt.
                synchronized (lock) {
                    boolean loadPending = true;
                    while (loadPending) {
                    loadPending = false;
                    for (Map.Entry<String, Category> entry : ServerConnector.this.categories.entrySet()) {
                        if ((entry.getValue().iconUrl != null) && (entry.getValue().bitmap == null) && (entry.getValue().subtitle == null)) {
                            loadPending = true;
                            break;
                        }
                    }
                    if (loadPending) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    }
                    callback.onResult(null, SyncStatus.DB_OK);
                }
            }
        }).start();
    }

    /**
     * Removing last_request makes the next sync fetch everything, and removing locale stops
     * restoreCache from seeing a language mismatch until the next sync stores it again.
     */
    public void clearCache(Context context) {
        // Reset preferences
        SharedPreferences prefs = context.getSharedPreferences("database", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("last_request");
        editor.remove("locale");
        editor.apply();
        CacheDatabase db = CacheDatabase.getInstance(context);
        db.clearDatabase();
    }

    /**
     * Sends only the email. Success means no error message, and nothing local changes.
     */
    public void recoverPassword(Context context, final String email, final ResultCallback<Boolean> callback) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "recover_password");
        parameters.put("email", email);
        parameters.put("app", "palermo");

        ApiClient.getInstance().request(context, ApiClient.HttpMethod.POST, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                callback.onResult(errorMessage, errorMessage == null);
            }
        });
    }

    /**
     * Replaces extraOffers with the parsed offers sorted by their natural order and returns the
     * same list. Rows that fail to parse are dropped, and a missing or null "extra_offer" returns
     * null without touching extraOffers.
     */
    public void fetchExtraOffers(final Context context, final ResultCallback<ArrayList<Offer>> callback) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("cmd", "extra_offer");
        parameters.put("app", "palermo");
        ApiClient.getInstance().request(context, ApiClient.HttpMethod.GET, "gateway.php", parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String errorMessage, JSONObject result) {
                try {
                    JSONObject resultObj = ((errorMessage != null) || (result == null) || !result.has("result") || result.isNull("result")) ?
                            null :
                            result.getJSONObject("result");
                    if ((resultObj != null) && (resultObj.has("extra_offer")) && (!resultObj.isNull("extra_offer"))) {
                        JSONArray offerArray = resultObj.getJSONArray("extra_offer");
                        ArrayList<Offer> offers = new ArrayList<>();
                        for (int i = 0; (offerArray != null) && (i < offerArray.length()); ++i) {
                            Offer offer = Offer.fromJson(offerArray.getJSONObject(i));
                            if (offer != null) {
                                offers.add(offer);
                            }
                        }
                        Collections.sort(offers);
                        extraOffers = offers;
                        callback.onResult(errorMessage, offers);
                    }
                    else
                        callback.onResult(errorMessage, null);
                } catch (JSONException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }
        });
    }

    /**
     * Writes the in-memory categories back to the cache with no deletions, for example to keep
     * changed shown flags. categories must already be loaded by restoreCache.
     */
    public void saveCategories(Context context) {
        CacheDatabase db = CacheDatabase.getInstance(context);
        db.saveCategories(new ArrayList<>(categories.values()), new ArrayList<String>());
    }
}
