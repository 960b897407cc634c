/*
 * Stand-in for the attributes of an Answers event (see Answers).
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventAttributes {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public EventAttributes put(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
