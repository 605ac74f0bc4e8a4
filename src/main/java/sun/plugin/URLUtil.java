/*
 * Keeps a per-host cache of resolved IP addresses in small text files and tells callers whether a
 * cached address still matches a fresh lookup. createHostFile writes the address from getHostIP,
 * getIPFromFile reads back the first line, and isCachedHostIPValid compares it with getCurrentIP
 * and rewrites the file when they differ. File access runs in privileged blocks. After
 * setDoIPLookup(false), both lookup methods return null, which the validity check treats as still
 * valid.
 */
package sun.plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import sun.plugin.cachescheme.PluginJarCacheTable;

/**
 * Utilities for looking up host IP addresses and caching them in host files.
 */

public class URLUtil {

    /**
     * Global switch read by getCurrentIP and getHostIP; it is a plain static field.
     */
    private static boolean doIPLookup = true;

    /**
     * Back door switch to turn off IP lookup.
     */
    public static void setDoIPLookup(boolean doDoIPLookup) {
        doIPLookup = doDoIPLookup;
    }

    /**
     * Returns the address text from the reflective two-argument getByName. It returns null when
     * either argument is null, lookups are off, the method cannot be found or is not static, or
     * the call fails.
     */
    private static String getCurrentIP(String hostname, String ip) {
        if (hostname == null || ip == null) {
            return null;
        }

        if (doIPLookup == false) {
            return null;
        }

        String curIP = null;
	Class clazz;
	Method method;
        Object args[] = null;
            
        try {
	    // The following reflectively calls
	    // InetAddress.getByName(hostname, addr)
	    clazz = Class.forName("java.net.InetAddress");
	    // The cached address text becomes an InetAddress first; if that fails, null is passed as
	    // the second argument.
	    InetAddress addr = null;
	    try
	    {
		addr = InetAddress.getByName(ip);
	    } catch (UnknownHostException e)
	    {
		// do nothing here
	    }
	    args = new Object[] { hostname, addr };
	    Class[] mType = new Class[2];
	    mType[0] = Class.forName("java.lang.String");
	    mType[1] = clazz;
	    // getDeclaredMethod also finds non-public methods, which is why setAccessible is needed
	    // below.
	    method = clazz.getDeclaredMethod("getByName", mType);
        } catch (ClassNotFoundException cnfe) {
	    return null;
        } catch (NoSuchMethodException nsme) {
            return null;
        }

	final Method lookupMethod = method;
	// setAccessible runs inside doPrivileged, so this class's own permissions decide whether
	// access may be enabled, not the caller's.
	AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    lookupMethod.setAccessible(true);
		    return null;
		}
	    });

	// invoke gets a null target, which works only for a static method, so any other kind is
	// rejected here.
	if (Modifier.isStatic(lookupMethod.getModifiers()) == false) {
	    return null;
	}

	InetAddress ip_ret = null;
        try
        {
	    ip_ret = (InetAddress) lookupMethod.invoke(null, args);
        } catch (IllegalAccessException ila)
        {
            // do nothing here
        } catch (InvocationTargetException ie)
        {
            // do nothing here
        }

	if (ip_ret != null) {
	    curIP = ip_ret.getHostAddress();
	}
	return curIP;
    }


    /**
     * Mixes the bits of the string's hash code.
     */
    protected static int hashCode(String str) {

        // Each step folds a shifted copy of h back into itself, so high and low bits of the string
        // hash both affect the result, which names a host file.
        int h = str.hashCode();

        h += ~(h << 9);
        h ^= (h >>> 14);
        h +=  (h << 4);
        h ^= (h >>> 10);

        return h;
    }
        
    private static File HOST_FILE_DIR = new File(PluginJarCacheTable.getCacheHomeDir() + File.separator + "host");
    private static final String HOST_FILE_EXT = ".hst";

    private static File getHostFile(String host) {
        int index = hashCode(host.toLowerCase());
        // The host is lower-cased, so case variants share a file. Adding Integer.MIN_VALUE to a
        // negative value wraps around and clears the sign bit, e.g. -1 becomes 2147483647 (hex
        // 7fffffff), so the hex name never has a minus sign.
        if (index < 0) {
            index += Integer.MIN_VALUE;
        }
        String hexIndex = Integer.toString(index, 16);
        File hostFile = new File(HOST_FILE_DIR, hexIndex + HOST_FILE_EXT);
        
        return hostFile;
    }
    
    /**
     * Runs after the HOST_FILE_DIR initializer, because static initializers run in textual order.
     */
    static
    {
        // Create the cache HOST directory
        HOST_FILE_DIR.mkdirs();
    }

    /**
     * Creates the host file for the given host, or refreshes it
     * if the cached IP address is no longer current.
     */
    public static void updateSocketHostIPFile(String host) {
        String oldIP;
        
        if (host == null) {
            return;
        }
        // This file is named by the mixed hash of the host. It is separate from the ".hst" files
        // that the JAR cache writes beside each JAR.
        File hostFile = getHostFile(host);

        // Get the cached IP if existing
        if (hostFile.exists()) {
            oldIP = getIPFromFile(hostFile);
            // An existing file is checked and rewritten if the address has changed; the boolean
            // result is not needed here.
            isCachedHostIPValid(host, oldIP, hostFile);
        } else {
            createHostFile(host, hostFile);
        }
    }

    /**
     * Return true if the host IP is valid, false otherwise.
     * In cases where we failed to get the host IP, return true.
     */
    public static boolean isCachedHostIPValid(String host, 
                    String oldIP, File hostFile) {
        String newIP = null;
        boolean valid = true;
        
        // A null cached address comes from a missing or unreadable file. Like a failed lookup, it
        // counts as valid, so a lookup problem never discards cached data.
        if (oldIP == null) {
            // don't bother invalidating any cache
            return valid;
        }

        // Lookup new IP from the passed in host name
	if ((newIP = getCurrentIP(host, oldIP)) == null) {
            // unable to get current IP - don't invalidate the cache
            return true;
        }

        // If it is not the same IP address, then we 
        // need to invalidate the cache and recache.
        if (!newIP.equals(oldIP)) {
            // Example: the file holds address A and the lookup gives B, so false is returned.
            valid = false;
        }
        // Callers pass a null hostFile to get the verdict without touching the file; otherwise the
        // file is rewritten with the new address.
        if (hostFile != null && oldIP != null && !newIP.equals(oldIP)) {
            updateHostFile(host, hostFile);
        }
        
        return valid;
    }

    /**
     * If the new lookup fails, createHostFile writes nothing and the file stays deleted.
     */
    private static void updateHostFile(final String host, final File hostFile) {
        // We first need to invalidate the cache by deleting
        // the entry in the host cache.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                hostFile.delete();
                return null;
            }
        });
        
        // Now we need to re-create the new host file with the
        // latest IP.
        createHostFile(host, hostFile);
    }

    /**
     * Returns the IP address from the cached host file.
     */
    public static String getIPFromFile(final File hostFile) {
        String oldIP = null;
        if (hostFile == null) {
            return null;
        }
        
        // Only the first line is read; a missing or unreadable file yields null.
        oldIP = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String ip = null;
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(hostFile));
                    ip = br.readLine();
                } catch (IOException ex) {
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (IOException ex) {
                    }
                }
                return ip;
            }
        });             
        
        return oldIP;
    }


    /**
     * Returns the IP address of the given host.
     */
    public static String getHostIP(String host) {
        // Resolves the host with the public InetAddress.getByName. It returns null when lookups
        // are off, the host is null or the host is unknown.
        if (doIPLookup == false) {
            return null;
        }

        String hostIP = null;
        InetAddress addr = null;
        
        if (host == null) {
            return hostIP;
        }

        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
        }
        
        if (addr != null) {
            hostIP = addr.getHostAddress();
        }
        return hostIP;
    }


    /**
     * Create a new host file for bookkeeping of the IP address and the hostname.
     */
    public static void createHostFile(final String host, final File hostFile) {
        if (host == null || hostFile == null) {
            return;
        }
        
        // Nothing is written when resolution fails, and write errors are ignored, so the file may
        // be absent afterwards.
        final String hostAddr = getHostIP(host);

        // If we successfully retrieve the host address, save to cache
        if (hostAddr != null) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        // FileWriter replaces any earlier content. The address is written without
                        // a line terminator, and readLine still returns it as one line.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(hostFile));
                        bw.write(hostAddr);
                        bw.close();
                    } catch (IOException ex) {
                    }
                    return null;
                }
            });
        }
    }
}
