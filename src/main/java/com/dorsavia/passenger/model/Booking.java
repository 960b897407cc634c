package com.dorsavia.passenger.model;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booking, held as its JSON: the id under "id", the last-modified time under "lastModified",
 * and every other field as it came.
 */
public class Booking {

    public enum SERIALIZATION_TARGET {
        PERSIST_TO_DEVICE
    }

    private static final String ID = "id";
    private static final String LAST_MODIFIED = "lastModified";

    private final JSONObject json;

    private Booking(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when the JSON has no id.
     */
    public static String getIdFromJson(JSONObject json) {
        String id = json.optString(ID);
        return TextUtils.isEmpty(id) ? null : id;
    }

    /**
     * Null when the JSON has no id. A booking without a last-modified time is stamped now.
     */
    public static Booking fromJson(JSONObject json) throws JSONException {
        if (getIdFromJson(json) == null) {
            return null;
        }
        JSONObject copy = new JSONObject(json.toString());
        if (!copy.has(LAST_MODIFIED)) {
            copy.put(LAST_MODIFIED, System.currentTimeMillis());
        }
        return new Booking(copy);
    }

    public String getId() {
        return json.optString(ID);
    }

    public Long getLastModified() {
        return json.optLong(LAST_MODIFIED);
    }

    /**
     * Merges the fields of a JSON of the same id into this booking and sets its last-modified time.
     * Returns false, changing nothing, for another id.
     */
    public boolean updateFromJson(JSONObject update, long lastModified) throws JSONException {
        if (!getId().equals(getIdFromJson(update))) {
            return false;
        }
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, update.get(key));
        }
        json.put(LAST_MODIFIED, lastModified);
        return true;
    }

    public JSONObject toJson(SERIALIZATION_TARGET target) {
        return json;
    }
}
