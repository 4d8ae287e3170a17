/*
 * Engine stand-in (com.zentaria.util): the product's version strings.
 */
package com.zentaria.util.classes;

public class FlVersion {
    public static final String VERSION = "1.0.0";

    public static String currentProductVersionLongString(String product) {
        return "Zentaria " + product + " " + VERSION;
    }
}
