/*
 * Engine stand-in (com.zentaria.util): holds the password hash that the service manager hands to
 * the application server (ZentariaSession.setPassword sets it by reflection).
 */
package com.zentaria.util.usermanager;

public class ReadOnlyUserManager {
    private static String passwordHash;
}
