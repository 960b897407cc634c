package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * The fleet's data as the app receives it.
 */
public class Fleet {
    private final JSONObject json;

    public Fleet(JSONObject json) {
        this.json = json;
    }
}
