package com.zentaria.systemutils;

import java.util.Map;

public class MessageDecoder {
    /**
     * Decodes a JSON object message into a Map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> decode(String message) {
        // A JSON array or scalar fails this cast with ClassCastException. The key and value types
        // are not checked.
        return (Map<String, Object>) JsonParser.parse(message);
    }
}
