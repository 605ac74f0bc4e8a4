/*
 * Thrown when a JAR cache table entry or version string is malformed.
 */
package sun.plugin.cachescheme;

public class CacheTableEntryException extends JarCacheException {
    public CacheTableEntryException(String message) {
        super(message);
    }
}
