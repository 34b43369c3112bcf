/*
 * Decodes, encodes and orders event entries, which Content holds in its event list. fromJson
 * treats every key as optional. compareEvents puts unpublished events before published ones, then
 * orders by start date.
 */
package net.melronex.palermo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.melronex.appcore.api.ApiClient;

public class Event implements Comparable
{
    public Date endDate;
    public Date publishDate;
    public Date startDate;
    public Date lastModified;
    public String imageUrl;
    public boolean published;
    public String text;
    public String title;

    public static Event fromJson(JSONObject jsonObject)
    {
        Event event = new Event();

        try {
            // Fields are read in order, and a date that fails to parse jumps to the catch, leaving
            // every later field at its default. For example, a bad start_date leaves lastModified,
            // imageUrl, text and title null and published false.
            event.endDate = jsonObject.has("end_date") && ! jsonObject.isNull("end_date") ?
                    ApiClient.dateFormat.parse(jsonObject.getString("end_date")) : null;
            event.publishDate = jsonObject.has("publish_date") && ! jsonObject.isNull("publish_date") ?
                    ApiClient.dateFormat.parse(jsonObject.getString("publish_date")) : null;
            event.startDate = jsonObject.has("start_date") && ! jsonObject.isNull("start_date") ?
                    ApiClient.dateFormat.parse(jsonObject.getString("start_date")) : null;
            event.lastModified = jsonObject.has("last_modified") && ! jsonObject.isNull("last_modified") ?
                    ApiClient.dateFormat.parse(jsonObject.getString("last_modified")) : null;
            event.imageUrl = jsonObject.has("image_url") && ! jsonObject.isNull("image_url") ?
                    jsonObject.getString("image_url") : null;
            event.text = jsonObject.has("text") && ! jsonObject.isNull("text") ?
                    jsonObject.getString("text") : null;
            event.title = jsonObject.has("title") && ! jsonObject.isNull("title") ?
                    jsonObject.getString("title") : null;

            if( ! jsonObject.has("published") || jsonObject.isNull("published")) {
                event.published = false;
            }
            else {
                try {
                    event.published = jsonObject.getBoolean("published");
                }
                catch (JSONException e) {
                    // A non-boolean published flag counts as published only when it is the integer
                    // 1.
                    event.published = jsonObject.getInt("published") == 1;
                }
            }
        }
        catch (JSONException | ParseException e) {
            Log.e(Event.class.getName(), "Unable to parse event: " + e.toString(), e);
        }

        return event;
    }

    public int compareEvents(Event event)
    {
        if (event == null) {
            // Returning 1 for a null argument sorts the null before this event.
            return 1;
        }

        if (published && ! event.published) {
            // A published event ranks after an unpublished one: this published and the other not
            // gives 1.
            return 1;
        }
        else if ( ! published && event.published) {
            return -1;
        }

        // Same published state: earlier startDate sorts first, and an event without one before any
        // event with one.
        if (startDate == null || event.startDate == null) {
            return (event.startDate == null ? 1 : 0) - (startDate == null ? 1 : 0);
        }
        return startDate.compareTo(event.startDate);
    }

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // Null dates are dropped by put, so those keys are absent, and lastModified is not
            // written at all.
            jsonObject.put("end_date", endDate == null ? null : ApiClient.dateFormat.format(endDate));
            jsonObject.put("publish_date", publishDate == null ? null : ApiClient.dateFormat.format(publishDate));
            jsonObject.put("start_date", startDate == null ? null : ApiClient.dateFormat.format(startDate));
            jsonObject.put("published", published);
            jsonObject.put("image_url", imageUrl);
            jsonObject.put("text", text);
            jsonObject.put("title", title);
        }
        catch (JSONException e) {
            Log.e(Event.class.getName(), "Unable to generate json representation: " + e.toString(), e);

            // A failed put yields null, which Content.encodeContent then stores as a null array
            // entry.
            return null;
        }

        return jsonObject;
    }

    @Override
    public int compareTo(Object object)
    {
        // A non-Event argument throws ClassCastException; null reaches compareEvents and is
        // handled there.
        return compareEvents((Event)object);
    }
}
