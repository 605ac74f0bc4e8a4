/*
 * Base of the JAR cache failures, extended by the table entry exception.
 */
package sun.plugin.cachescheme;

public class JarCacheException extends Exception {
    public JarCacheException(String message) {
        super(message);
    }
}
