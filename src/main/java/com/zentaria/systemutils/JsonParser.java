package com.zentaria.systemutils;

import com.google.gson.Gson;

public class JsonParser {
    /**
     * Parses JSON text; an object comes back as a Map, an array as a List.
     */
    public static Object parse(String json) {
        // With Object.class, Gson returns JSON numbers as Double.
        return new Gson().fromJson(json, Object.class);
    }
}
