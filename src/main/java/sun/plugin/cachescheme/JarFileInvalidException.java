/*
 * Thrown when a cached JAR's version, time stamp or size no longer matches.
 */
package sun.plugin.cachescheme;

public class JarFileInvalidException extends Exception {
    public JarFileInvalidException(String message) {
        super(message);
    }
}
