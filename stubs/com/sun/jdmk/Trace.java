/*
 * Stand-in for JDMK's com.sun.jdmk.Trace, which OpenDMK does not ship: the trace calls that
 * jam.Jam and CascadingAgent make. Levels and types are bit masks read from the system
 * properties "jam.trace.levels" (1 trace, 2 debug) and "jam.trace.types" (32 cascading);
 * selected messages go to System.err.
 */
package com.sun.jdmk;

import java.io.IOException;

public class Trace {

    private static int levels = 0;
    private static int types = 0;

    /**
     * Reads the trace selection from the system properties.
     */
    public static void parseTraceProperties() throws IOException {
        try {
            levels = Integer.parseInt(System.getProperty("jam.trace.levels", "0"));
            types = Integer.parseInt(System.getProperty("jam.trace.types", "0"));
        } catch (NumberFormatException e) {
            throw new IOException("Bad trace property: " + e.getMessage());
        }
    }

    public static boolean isSelected(int level, int type) {
        return (levels & level) != 0 && (types & type) != 0;
    }

    public static void send(int level, int type, String className, String methodName,
                            String info) {
        if (isSelected(level, type)) {
            System.err.println("[" + className + "." + methodName + "] " + info);
        }
    }

    public static void send(int level, int type, String className, String methodName,
                            Throwable exception) {
        if (isSelected(level, type)) {
            System.err.println("[" + className + "." + methodName + "] " + exception);
            exception.printStackTrace();
        }
    }
}
