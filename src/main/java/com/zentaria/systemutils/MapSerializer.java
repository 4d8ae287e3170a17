package com.zentaria.systemutils;

import com.google.gson.Gson;

import java.util.Map;

public class MapSerializer {
    /**
     * Writes the map as a JSON object; arrays and nested maps become JSON arrays and objects.
     */
    public static String serialize(Map<String, Object> map) {
        // Uses a new Gson with default settings on each call.
        return new Gson().toJson(map);
    }
}
