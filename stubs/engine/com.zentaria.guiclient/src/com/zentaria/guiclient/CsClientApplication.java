/*
 * Engine stand-in (com.zentaria.guiclient): the web client application; preload prints a line.
 */
package com.zentaria.guiclient;

public class CsClientApplication {
    public static void preload() {
        System.out.println("CsClientApplication: preloaded");
    }
}
