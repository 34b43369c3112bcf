/*
 * Decodes an offer record tied to a Content type and orders offers by that type and then by
 * priority.
 */
package net.melronex.palermo.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts by type descending (VIDEO first, an unknown type last), then by priority descending.
 */
public class Offer implements Comparable
{
    public Content.ContentType type;
    public int price;
    public int priority;
    public String title;
    public String uid;
    public String validity;

    public static Offer fromJson(JSONObject jsonObject)
    {
        try {
            Offer offer = new Offer();

            // price, title, uid, validity and type are all required: any missing one throws and
            // fromJson returns null. priority is not read, so it stays 0.
            offer.price = jsonObject.getInt("price");
            offer.title = jsonObject.getString("title");
            offer.uid = jsonObject.getString("uid");
            offer.validity = jsonObject.getString("validity");

            switch (jsonObject.getString("type")) {
                case "address":
                    offer.type = Content.ContentType.ADDRESS;
                    break;

                case "event":
                    offer.type = Content.ContentType.EVENT;
                    break;

                case "photo":
                    offer.type = Content.ContentType.PHOTO;
                    break;

                case "video":
                    offer.type = Content.ContentType.VIDEO;
                    // An unknown type string leaves type null rather than refusing the offer,
                    // unlike Content.fromJson.
                    break;
            }
            return offer;
        }
        catch (JSONException e) {
            Log.d(Offer.class.getName(), "Unable to parse offer: " + e.toString(), e);

            return null;
        }
    }

    public int compareOffers(Offer offer)
    {
        // Ordinals run ADDRESS 0, EVENT 1, PHOTO 2 and VIDEO 3, with null as -1. Subtracting this
        // type from the other's sorts higher ordinals first: this PHOTO against the other VIDEO
        // gives 3 - 2 = 1, so VIDEO comes first.
        int diff = (offer.type == null ? -1 : offer.type.ordinal()) - (type == null ? -1 : type.ordinal());

        if (diff == 0) {
            // For the same type, the same reversed subtraction puts higher priority first.
            diff = offer.priority - priority;
        }

        return diff;
    }

    @Override
    public int compareTo(Object object)
    {
        return compareOffers((Offer)object);
    }
}
