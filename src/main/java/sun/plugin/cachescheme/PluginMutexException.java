/*
 * Thrown when a thread is interrupted while waiting for the cache lock.
 */
package sun.plugin.cachescheme;

public class PluginMutexException extends Exception {
    public PluginMutexException(String message) {
        super(message);
    }
}
