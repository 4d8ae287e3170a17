/*
 * Engine stand-in (com.zentaria.util): localized strings. A key may carry its arguments after '#'
 * separators; they fill the words X and Y of the text, in that order.
 */
package com.zentaria.util.methods;

import java.util.Map;

public class FlLocale {
    private static final Map<String, String> strings = Map.of(
            "X_started_listening_on_port_Y", "X started listening on port Y",
            "The_application_has_been_stopped", "The application has been stopped");

    public static String getString(String keyWithArguments) {
        String[] parts = keyWithArguments.split("#");
        String text = strings.getOrDefault(parts[0], parts[0]);
        String[] placeholders = { "X", "Y" };
        for (int i = 0; i < placeholders.length && i + 1 < parts.length; i++) {
            text = text.replaceAll("\\b" + placeholders[i] + "\\b", java.util.regex.Matcher.quoteReplacement(parts[i + 1]));
        }
        return text;
    }
}
