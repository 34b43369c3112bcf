/*
 * Decodes a category record from JSON and orders categories by their sorting number. fromJson
 * needs five keys, and the bitmap and icon fields are not filled here.
 */
package net.melronex.palermo.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.mapbox.mapboxsdk.annotations.Icon;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.api.ApiClient;

public class Category implements Comparable
{
    public Bitmap bitmap;
    public String iconUrl;
    public Icon icon;
    public String imageUrl;
    public Date lastModified;
    public String name;
    public String subtitle;
    public boolean shown;
    public int sortingId;
    public String uid;

    public static Category fromJson(JSONObject jsonObject)
    {
        Category category = new Category();

        try {
            // mandatory fields
            if (! jsonObject.has("icon_url") || jsonObject.isNull("icon_url") ||
                ! jsonObject.has("image_url") || jsonObject.isNull("image_url") ||
                ! jsonObject.has("last_modified") || jsonObject.isNull("last_modified") ||
                ! jsonObject.has("name") || jsonObject.isNull("name") ||
                ! jsonObject.has("uid") || jsonObject.isNull("uid")) {
                // If any required key is missing, the result is a default Category with null
                // strings, shown false and sortingId 0, not null.
                return category;
            }

            category.iconUrl = jsonObject.getString("icon_url");
            category.imageUrl = jsonObject.getString("image_url");
            try {
                category.shown = jsonObject.has("is_shown") && ! jsonObject.isNull("is_shown") ?
                        jsonObject.getBoolean("is_shown") : false;
            }
            catch (JSONException e) {
                // Reached when is_shown is not a boolean, such as 1 or 0: any nonzero integer
                // counts as shown.
                category.shown = jsonObject.has("is_shown") && ! jsonObject.isNull("is_shown") &&
                        jsonObject.getInt("is_shown") != 0;
            }
            // A date that does not match ApiClient.dateFormat throws ParseException, which skips
            // name, sortingId and uid but keeps the URLs and shown already set.
            category.lastModified = ApiClient.dateFormat.parse(jsonObject.getString("last_modified"));
            category.name = jsonObject.getString("name");
            category.sortingId = jsonObject.has("sorting_id") && ! jsonObject.isNull("sorting_id") ?
                    jsonObject.getInt("sorting_id") : 0;
            category.uid = jsonObject.getString("uid");
        }
        catch (JSONException | ParseException e) {
            Log.e(Category.class.getName(), "Unable to parse address record: " + e.toString(), e);
        }

        return category;
    }

    public int compareSortingId(Category category)
    {
        // Ascending order by subtraction: sortingId 3 against 7 gives -4, so 3 comes first, and
        // equal ids give 0.
        return sortingId - category.sortingId;
    }

    @Override
    public int compareTo(Object object)
    {
        // Any argument that is not a Category throws ClassCastException.
        return compareSortingId((Category)object);
    }
}
