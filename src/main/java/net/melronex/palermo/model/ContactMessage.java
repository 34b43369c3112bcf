/*
 * Holds a contact form's six text fields and serializes them into one JSON object keyed by the
 * same lowercase names.
 */
package net.melronex.palermo.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMessage
{
    public String city;
    public String email;
    public String name;
    public String phone;
    public String subject;
    public String text;

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // put removes the key for a null value, so unset fields are absent from the JSON
            // rather than null.
            jsonObject.put("city", city);
            jsonObject.put("email", email);
            jsonObject.put("name", name);
            jsonObject.put("phone", phone);
            jsonObject.put("subject", subject);
            jsonObject.put("text", text);
        }
        catch (JSONException e) {
            Log.e(ContactMessage.class.getName(), "Unable to create json object: " + e.toString(), e);
        }

        return jsonObject;
    }
}
