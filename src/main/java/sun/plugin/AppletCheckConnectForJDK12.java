/*
 * Host check for applet lookups: two code base hosts pass when they are the same name, ignoring
 * letter case, or resolve to the same address. A host that cannot be resolved lets the lookup's
 * exception out to the caller.
 */
package sun.plugin;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

public class AppletCheckConnectForJDK12 {

    public boolean checkConnect(String host1, String host2) throws SecurityException, InvocationTargetException, Exception {
        // file: URLs give two empty hosts, which match here without a lookup.
        if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        return InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
    }
}
