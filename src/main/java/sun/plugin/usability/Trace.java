/*
 * Trace output for the plug-in. Levels start at 1. A message is printed to standard error when its
 * level is at or below the system property "sun.plugin.trace.level"; by default (0) nothing is.
 */
package sun.plugin.usability;

public class Trace {

    private static int traceLevel = Integer.getInteger("sun.plugin.trace.level", 0).intValue();

    public static void println(String message, int level) {
        if (level <= traceLevel) {
            System.err.println(message);
        }
    }
}
