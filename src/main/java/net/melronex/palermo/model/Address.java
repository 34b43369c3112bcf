/*
 * Maps one address record between org.json objects and public fields. fromJson requires latitude
 * and longitude and turns missing, null or empty text fields into null. toJson writes the fields
 * back under the same keys, so a record that is decoded and re-encoded keeps its shape except that
 * empty strings are dropped.
 */
package net.melronex.palermo.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Address
{
    public String address;
    public String city;
    public String country;
    public double latitude;
    public double longitude;

    public static Address fromJson(JSONObject addressJsonObject)
    {
        Address address = new Address();

        try {
            // mandatory fields
            if ( ! addressJsonObject.has("latitude") || addressJsonObject.isNull("latitude") ||
                 ! addressJsonObject.has("longitude") || addressJsonObject.isNull("longitude")) {
                // Without both coordinates the caller still gets an Address, never null, but a
                // blank one: all text null and both coordinates 0.0.
                return address;
            }

            address.address = addressJsonObject.has("address") && ! addressJsonObject.isNull("address") ?
                    addressJsonObject.getString("address") : null;
            // An empty string is folded into null, so a JSON null, a missing key and "" all end as
            // null and later code only has to test for null.
            address.address = address.address != null && ! address.address.isEmpty() ? address.address : null;

            address.city = addressJsonObject.has("city") && ! addressJsonObject.isNull("city") ?
                    addressJsonObject.getString("city") : null;
            address.city = address.city != null && ! address.city.isEmpty() ? address.city : null;

            address.country = addressJsonObject.has("country") && ! addressJsonObject.isNull("country") ?
                    addressJsonObject.getString("country") : null;
            address.country = address.country != null && ! address.country.isEmpty() ? address.country : null;

            address.latitude = addressJsonObject.getDouble("latitude");
            address.longitude = addressJsonObject.getDouble("longitude");
        }
        catch (JSONException e) {
            // A value of the wrong type, such as a non-numeric latitude, lands here; fields set
            // before the failure are kept and the partly filled object is returned.
            Log.e(Address.class.getName(), "Unable to parse address record: " + e.toString(), e);
        }

        return address;
    }

    public JSONObject toJson()
    {
        JSONObject addressJsonObject = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key, so null text fields are left out
            // of the output rather than written as JSON null.
            addressJsonObject.put("address", address);
            addressJsonObject.put("city", city);
            addressJsonObject.put("country", country);
            addressJsonObject.put("latitude", latitude);
            addressJsonObject.put("longitude", longitude);
        }
        catch (JSONException e) {
        }

        return addressJsonObject;
    }
}
