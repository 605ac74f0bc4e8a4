/*
 * One named lock per JVM. waitForLock blocks while another thread holds the lock, and release
 * frees it for the next waiter.
 */
package sun.plugin.cachescheme;

import java.util.HashMap;

public class PluginMutex {
    private static HashMap mutexes = new HashMap();
    private Thread owner = null;

    public static PluginMutex getMutex(String name) {
        synchronized (mutexes) {
            PluginMutex mutex = (PluginMutex)mutexes.get(name);
            if (mutex == null) {
                mutex = new PluginMutex();
                mutexes.put(name, mutex);
            }
            return mutex;
        }
    }

    public synchronized void waitForLock() throws PluginMutexException {
        while (owner != null && owner != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new PluginMutexException("Interrupted while waiting for the cache lock");
            }
        }
        owner = Thread.currentThread();
    }

    public synchronized void release() {
        owner = null;
        notifyAll();
    }
}
