/*
 * Models one content item whose payload depends on its type: addresses, events, photo URLs or a
 * single video. fromJson reads the header fields and picks the type, then hands the raw content
 * array to decodeContent, which pads or cuts the payload to quantity entries. encodeContent and
 * toJson do the reverse. Photo and video entries also carry a deleted flag, kept in deletedFlags
 * in the same order as the photos. Type and quantity must be set before decodeContent or
 * encodeContent runs, since both switch on type and loop on quantity.
 */
package net.melronex.palermo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.api.ApiClient;

public class Content
{
    public ContentType type;

    public Date created;

    public Date lastModified;

    public int quantity;

    public Date validThrough;

    public String uid;

    public String userUid;

    public String videoUrl;

    public String videoImageUrl;

    public ArrayList<String> photoUrls;

    public ArrayList<Address> addresses;

    public ArrayList<Event> events;

    /**
     * Starts empty, so encodeContent can test its size on an object that was never decoded. Index
     * i is the flag for photoUrls entry i, and index 0 is the flag for the video.
     */
    public ArrayList<Boolean> deletedFlags = new ArrayList<>();

    // Static helpers

    public static Content fromJson(JSONObject jsonObject)
    {
        // mandatory fields
        if (! jsonObject.has("content") ||
                ! jsonObject.has("created_time") || jsonObject.isNull("created_time") ||
                ! jsonObject.has("last_modified") || jsonObject.isNull("last_modified") ||
                ! jsonObject.has("quantity") || jsonObject.isNull("quantity") ||
                ! jsonObject.has("type") || jsonObject.isNull("type") ||
                ! jsonObject.has("uid") || jsonObject.isNull("uid") ||
                ! jsonObject.has("user_uid") || jsonObject.isNull("user_uid")) {
            // The content key only has to exist: its value may be JSON null, which decodeContent
            // receives as a null array. Any other missing or null key refuses the whole record.
            return null;
        }

        try {
            Content content = new Content();

            content.created = ApiClient.dateFormat.parse(jsonObject.getString("created_time"));
            content.lastModified = ApiClient.dateFormat.parse(jsonObject.getString("last_modified"));
            content.quantity = jsonObject.getInt("quantity");
            // valid_through is not among the checked keys. getString throws when it is absent, and
            // parse throws on text it cannot read, so such a record also yields null through the
            // catch below.
            content.validThrough = ApiClient.dateFormat.parse(jsonObject.getString("valid_through"));
            content.uid = jsonObject.getString("uid");
            content.userUid = jsonObject.getString("user_uid");

            switch (jsonObject.getString("type")) {
                case "address":
                    content.type = ContentType.ADDRESS;
                    break;

                case "event":
                    content.type = ContentType.EVENT;
                    break;

                case "photo":
                    content.type = ContentType.PHOTO;
                    break;

                case "video":
                    content.type = ContentType.VIDEO;
                    break;

                default:
                    // A type this app does not know is refused like an incomplete record.
                    return null;
            }

            // decodeContent reads type and quantity, so it must run after both are set above.
            content.decodeContent(jsonObject.isNull("content") ? null : jsonObject.getJSONArray("content"));

            return content;
        }
        catch (JSONException | ParseException e) {
            Log.e(Content.class.getName(), "Unable to parse json object: " + e.toString(), e);

            return null;
        }
    }

    public JSONArray encodeContent()
    {
        JSONArray items = new JSONArray();

        try {
            switch (type) {
                case ADDRESS:

                    // Always emits exactly quantity entries: for example, quantity 3 with two
                    // addresses gives two objects and a trailing JSON null.
                    for (int i = 0; i < quantity; ++i) {
                        Address address = addresses == null || addresses.size() <= i ? null : addresses.get(i);
                        Object item = address == null ? null : address.toJson();
                        items.put(item);
                    }
                    break;

                case EVENT:

                    for (int i = 0; i < quantity; ++i) {
                        Event event = events == null || events.size() <= i ? null : events.get(i);
                        // Event.toJson may itself return null, which also lands as a null array
                        // entry.
                        Object item = event == null ? null : event.toJson();
                        items.put(item);
                    }
                    break;

                case PHOTO:

                    for (int i = 0; i < quantity; ++i) {
                        String photoUrl = photoUrls == null || photoUrls.size() <= i ? null : photoUrls.get(i);

                        // Extra test for marked for deletion flag
                        JSONObject jsonObject = new JSONObject();
                        // A null URL is dropped by put, leaving an object without image_url that
                        // still holds the entry's place in the array.
                        jsonObject.put("image_url", photoUrl);

                        // deleted is written only when true, so an unflagged entry carries no
                        // deleted key.
                        if (deletedFlags.size() > i && deletedFlags.get(i)) {
                            jsonObject.put("deleted", true);
                        }

                        items.put(jsonObject);
                    }
                    break;

                case VIDEO:

                    // Extra test for marked for deletion flag
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("video_url", videoUrl);

                    jsonObject.put("image_url", videoImageUrl);

                    // The video uses flag 0; as with photos, deleted appears only when it is set.
                    if (deletedFlags.size() > 0 && deletedFlags.get(0)) {
                        jsonObject.put("deleted", true);
                    }

                    items.put(jsonObject);
                    break;
            }
        }
        catch (JSONException e) {
            Log.e(Content.class.getName(), "Unable to encode extra content: " + e.toString(), e);

            // A failed put gives null rather than a partial array, and toJson then stores no
            // content key because put drops null.
            return null;
        }

        return items;
    }

    public void decodeContent(JSONArray contentJsonArray)
    {
        switch (type) {
            case ADDRESS:

                // The list is replaced with a new one of exactly quantity entries. Missing or
                // malformed items become blank Address objects, so positions stay aligned with the
                // count.
                addresses = new ArrayList<>();

                type = ContentType.ADDRESS;

                for (int i = 0; i < quantity; ++i) {
                    if (contentJsonArray != null && i < contentJsonArray.length()) {
                        try {
                            JSONObject jsonObject = contentJsonArray.getJSONObject(i);
                            Address address = Address.fromJson(jsonObject);
                            addresses.add(address);
                        }
                        catch (JSONException e) {
                            // An entry that is not a JSON object, including JSON null, becomes a
                            // blank Address.
                            addresses.add(new Address());
                        }
                    }
                    else {
                        addresses.add(new Address());
                    }
                }
                break;

            case EVENT:

                events = new ArrayList<>();

                type = ContentType.EVENT;

                for (int i = 0; i < quantity; ++i) {
                    if (contentJsonArray != null && i < contentJsonArray.length()) {
                        try {
                            JSONObject jsonObject = contentJsonArray.getJSONObject(i);
                            Event event = Event.fromJson(jsonObject);
                            events.add(event);
                        }
                        catch (JSONException e) {
                            // Same padding as for addresses: a non-object entry becomes an Event
                            // with all fields null and published false.
                            events.add(new Event());
                        }
                    }
                    else {
                        events.add(new Event());
                    }
                }
                break;

            case PHOTO:

                photoUrls = new ArrayList<>();

                type = ContentType.PHOTO;

                // JSON null entries and entries past the array's end become a null URL with a false
                // deletion flag, so that flag i belongs to photo i.
                for (int i = 0; i < quantity; ++i) {
                    if (contentJsonArray != null && i < contentJsonArray.length() && ! contentJsonArray.isNull(i)) {
                        try {
                            JSONObject jsonObject = contentJsonArray.getJSONObject(i);
                            if (jsonObject.isNull("image_url")) {
                                photoUrls.add(null);
                            }
                            else {
                                photoUrls.add(jsonObject.getString("image_url"));
                            }
                        }
                        catch (JSONException e) {
                            photoUrls.add(null);
                        }

                        // Extra test for marked for deletion flag
                        boolean deleted;
                        try {
                            // If entry i is not an object, both lookups throw and the flag ends
                            // false. Otherwise a boolean is read first, and a number counts only
                            // when it is exactly 1, so 2 gives false.
                            deleted = contentJsonArray.getJSONObject(i).getBoolean("deleted");
                        }
                        catch (JSONException e1) {
                            try {
                                deleted = contentJsonArray.getJSONObject(i).getInt("deleted") == 1;
                            }
                            catch (JSONException e2) {
                                deleted = false;
                            }
                        }
                        // deletedFlags is appended to here rather than recreated as photoUrls is.
                        deletedFlags.add(deleted);
                    }
                    else {
                        photoUrls.add(null);
                        deletedFlags.add(false);
                    }
                }
                break;

            case VIDEO:

                type = ContentType.VIDEO;

                try {
                    // The video is read only from an array of exactly one object. An empty array,
                    // two entries or a non-object entry leaves both URLs null and the flag false.
                    JSONObject jsonObject = contentJsonArray != null && contentJsonArray.length() == 1
                            && ! contentJsonArray.isNull(0) && contentJsonArray.get(0) instanceof JSONObject
                            ? contentJsonArray.getJSONObject(0) : null;

                    videoUrl = jsonObject == null || ! jsonObject.has("video_url") || jsonObject.isNull("video_url") ?
                            null : jsonObject.getString("video_url");

                    videoImageUrl = jsonObject == null || ! jsonObject.has("image_url") || jsonObject.isNull("image_url") ?
                            null : jsonObject.getString("image_url");

                    // Extra test for marked for deletion flag
                    boolean deleted;
                    try {
                        deleted = jsonObject != null && jsonObject.has("deleted") && jsonObject.getBoolean("deleted");
                    }
                    catch (JSONException e1) {
                        try {
                            deleted = jsonObject != null && jsonObject.has("deleted") && jsonObject.getInt("deleted") == 1;
                        }
                        catch (JSONException e2) {
                            deleted = false;
                        }
                    }
                    deletedFlags.add(deleted);
                }
                catch (JSONException e) {
                    // If a getString call throws, no flag is added for the video.
                    Log.e(Content.class.getName(), "Unable to get video url: " + e.toString(), e);
                }
                break;
        }
    }

    // Instance helpers

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // Dates are written with the same ApiClient.dateFormat that fromJson parses, and the
            // type as its lowercase enum name (PHOTO as photo), matching the strings fromJson
            // accepts.
            jsonObject.put("created_time", ApiClient.dateFormat.format(created));
            jsonObject.put("last_modified", ApiClient.dateFormat.format(lastModified));
            jsonObject.put("quantity", quantity);
            jsonObject.put("valid_through", ApiClient.dateFormat.format(validThrough));
            jsonObject.put("uid", uid);
            jsonObject.put("user_uid", userUid);
            jsonObject.put("type", type.toString().toLowerCase());
            jsonObject.put("content", encodeContent());
        }
        catch (JSONException e) {
            Log.e(Content.class.getName(), "Unable to create json object: " + e.toString(), e);
            // Any failed put makes the whole result null rather than a partial object.
            return null;
        }

        return jsonObject;
    }

    // Enum

    public enum ContentType {ADDRESS, EVENT, PHOTO, VIDEO}
}
