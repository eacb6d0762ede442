/*
 * Holds one global switch that decides whether debug logging runs.
 */
package com.evvovel.gatemate.config;

public class DebugFlags {
    public static boolean debug = true;

    public static boolean getDebug() {
        return debug;
    }
}
