/*
 * Decodes, holds and re-encodes one place record with contact details, coordinates, images and
 * likes. fromJson requires last_modified, name and uid, and gives most other text fields an empty
 * string when they are absent. decodeImageUrls and encodeImageUrls convert the optional image
 * list, and toJson writes back a subset of the fields. The addresses and contents lists start
 * empty and are not filled from JSON here.
 */
package net.melronex.palermo.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.api.ApiClient;

public class Place implements Serializable
{
    public String address;
    public ArrayList<Address> addresses = new ArrayList<>();
    public String categoryId;
    public String city;
    public String country;
    public ArrayList<Content> contents = new ArrayList<>();
    public String email;
    public String facebook;
    public String iconUrl;
    public String imageUrl;
    /**
     * This is null rather than empty when there are no usable image URLs, a rule that
     * decodeImageUrls and encodeImageUrls both keep.
     */
    public ArrayList<String> imageUrls;
    public Date lastModified;
    public double latitude;
    public double longitude;
    public String name;
    public String nickname;
    public String openingDays;
    public String openingHours;
    public String phone;
    public boolean passwordChangeRequest;
    public String text;
    public String uid;
    public String website;
    public String youtube;
    public boolean liked;
    public int numLikes;

    public static Place fromJson(JSONObject jsonObject)
    {
        // mandatory fields
        if (! jsonObject.has("last_modified") || jsonObject.isNull("last_modified") ||
                ! jsonObject.has("name") || jsonObject.isNull("name") ||
                ! jsonObject.has("uid") || jsonObject.isNull("uid")) {
            // A missing or null required key returns null instead of a partial Place.
            return null;
        }

        try {
            Place place = new Place();

            // Optional text fields default to an empty string, never null; among the text fields
            // only categoryId defaults to null.
            place.address = jsonObject.has("address") && ! jsonObject.isNull("address") ? jsonObject.getString("address") : "";
            place.categoryId = jsonObject.has("category_id") && ! jsonObject.isNull("category_id") ? jsonObject.getString("category_id") : null;
            place.city = jsonObject.has("city") && ! jsonObject.isNull("city") ? jsonObject.getString("city") : "";
            place.country = jsonObject.has("country") && ! jsonObject.isNull("country") ? jsonObject.getString("country") : "";
            place.email = jsonObject.has("email") && ! jsonObject.isNull("email") ? jsonObject.getString("email") : "";
            place.facebook = jsonObject.has("facebook") && ! jsonObject.isNull("facebook") ? jsonObject.getString("facebook") : "";
            place.iconUrl = jsonObject.has("icon_url") && ! jsonObject.isNull("icon_url") ? jsonObject.getString("icon_url") : "";
            place.imageUrl = jsonObject.has("image_url") && ! jsonObject.isNull("image_url") ? jsonObject.getString("image_url") : "";
            // last_modified is checked above, so only a wrong format can fail here, through
            // ParseException.
            place.lastModified = ApiClient.dateFormat.parse(jsonObject.getString("last_modified"));
            // A missing coordinate becomes 0, so a place at 0,0 and one without coordinates look
            // the same.
            place.latitude = jsonObject.has("latitude") && ! jsonObject.isNull("latitude") ? jsonObject.getDouble("latitude") : 0;

            // An image_urls value that is not an array is ignored, and imageUrls stays null.
            if (jsonObject.has("image_urls") && ! jsonObject.isNull("image_urls") && jsonObject.get("image_urls") instanceof JSONArray) {
                place.decodeImageUrls(jsonObject.getJSONArray("image_urls"));
            }

            if (jsonObject.has("like") && ! jsonObject.isNull("like")) {
                try {
                    place.liked = jsonObject.getBoolean("like");
                }
                catch (JSONException e) {
                    // A numeric like counts only when it is 1; a missing or null like leaves liked
                    // false.
                    place.liked = jsonObject.getInt("like") == 1;
                }
            }
            place.numLikes = jsonObject.has("num_likes") && ! jsonObject.isNull("num_likes") ? jsonObject.getInt("num_likes") : 0;
            place.longitude = jsonObject.has("longitude") && ! jsonObject.isNull("longitude") ? jsonObject.getDouble("longitude") : 0;
            place.name = jsonObject.has("name") && ! jsonObject.isNull("name") ? jsonObject.getString("name") : "";
            place.nickname = jsonObject.has("nickname") && ! jsonObject.isNull("nickname") ? jsonObject.getString("nickname") : "";
            place.openingDays = jsonObject.has("opening_days") && ! jsonObject.isNull("opening_days") ? jsonObject.getString("opening_days") : "";
            place.openingHours = jsonObject.has("opening_hours") && ! jsonObject.isNull("opening_hours") ? jsonObject.getString("opening_hours") : "";
            if (! jsonObject.has("password_change_request") || jsonObject.isNull("password_change_request")) {
                place.passwordChangeRequest = false;
            }
            else {
                try {
                    place.passwordChangeRequest = jsonObject.getBoolean("password_change_request");
                }
                catch (JSONException e) {
                    place.passwordChangeRequest = jsonObject.getInt("password_change_request") == 1;
                }
            }
            place.phone = jsonObject.has("phone") && ! jsonObject.isNull("phone") ? jsonObject.getString("phone") : "";
            place.text = jsonObject.has("text") && ! jsonObject.isNull("text") ? jsonObject.getString("text") : "";
            place.uid = jsonObject.getString("uid");
            place.website = jsonObject.has("website") && ! jsonObject.isNull("website") ? jsonObject.getString("website") : "";
            place.youtube = jsonObject.has("youtube") && ! jsonObject.isNull("youtube") ? jsonObject.getString("youtube") : "";

            return place;
        }
        catch (JSONException | ParseException e) {
            Log.e(Place.class.getName(), "Unable to parse json data: " + e.toString(), e);

            // A type error in any optional field, such as text in num_likes, discards the whole
            // Place.
            return null;
        }
    }

    // Content

    public JSONArray encodeImageUrls()
    {
        // Returns null, not an empty array, when there are no URLs, so the put in toJson then
        // leaves image_urls out.
        JSONArray items = null;

        if (imageUrls != null && ! imageUrls.isEmpty()) {
            items = new JSONArray();
            for (String imageUrl : imageUrls) {
                items.put(imageUrl);
            }
        }

        return items;
    }

    public void decodeImageUrls(JSONArray imageUrlsJsonArray) throws JSONException
    {
        // Replaces any previous list and skips empty strings, so ["a", "", "b"] keeps two URLs.
        imageUrls = new ArrayList<>();
        for (int i = 0; i < imageUrlsJsonArray.length(); ++i) {
            String imageUrl = imageUrlsJsonArray.getString(i);
            if (imageUrl != null && ! imageUrl.isEmpty()) {
                imageUrls.add(imageUrl);
            }
        }

        if (imageUrls.isEmpty()) {
            // An array with no usable entries, including an empty one, leaves imageUrls null.
            imageUrls = null;
        }
    }

    // Helpers

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        JSONArray imageUrlsJsonArray = encodeImageUrls();
        try {
            // Keys match those fromJson reads, but nickname, like, num_likes,
            // password_change_request and the two lists are not written. Null values such as a
            // null categoryId are dropped by put.
            jsonObject.put("address", address);
            jsonObject.put("category_id", categoryId);
            jsonObject.put("city", city);
            jsonObject.put("country", country);
            jsonObject.put("email", email);
            jsonObject.put("facebook", facebook);
            jsonObject.put("icon_url", iconUrl);
            jsonObject.put("image_url", imageUrl);
            jsonObject.put("image_urls", imageUrlsJsonArray);
            jsonObject.put("last_modified", lastModified == null ? null : ApiClient.dateFormat.format(lastModified));
            // put throws for a non-finite double, and the catch then returns the object holding
            // only the keys written before it.
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("name", name);
            jsonObject.put("opening_days", openingDays);
            jsonObject.put("opening_hours", openingHours);
            jsonObject.put("phone", phone);
            jsonObject.put("text", text);
            jsonObject.put("uid", uid);
            jsonObject.put("website", website);
            jsonObject.put("youtube", youtube);
        }
        catch (JSONException e) {
            Log.e(Place.class.getName(), "Unable to create json object: " + e.toString(), e);
        }

        return jsonObject;
    }

    // Overrides

    @Override
    public String toString()
    {
        // Returns name, which fromJson always sets from the required key; a Place built directly
        // may return null.
        return name;
    }
}
