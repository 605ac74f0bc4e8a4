/*
 * Thrown when the cache archive or version arguments are not acceptable.
 */
package sun.plugin.cachescheme;

public class InvalidCacheParameterException extends Exception {
    public InvalidCacheParameterException(String message) {
        super(message);
    }
}
