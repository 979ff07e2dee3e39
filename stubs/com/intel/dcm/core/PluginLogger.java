/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.core;

public class PluginLogger {
    public static void debug(String msg) { System.err.println("DEBUG " + msg); }
    public static void trace(String msg) { System.err.println("TRACE " + msg); }
    public static void error(String msg) { System.err.println("ERROR " + msg); }
}
