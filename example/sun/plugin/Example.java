/*
 * Example host: registers two applet panels in a context, looks them up, loads an image and an
 * audio clip, removes a panel, refreshes the host file of the code base and fetches JARs through
 * the JAR cache.
 * Arguments: codeBase imageURL audioURL cache_archive [cache_version]
 */
package sun.plugin;

import java.applet.Applet;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

import sun.applet.AppletPanel;
import sun.plugin.cachescheme.PluginJarCacheHandler;

public class Example {

    /**
     * Its toString prints "applet Clock" or "applet Ticker", so the output shows which panel's
     * applet a lookup returned.
     */
    static class NamedApplet extends Applet {
        String name;
        NamedApplet(String name) { this.name = name; }
        public String toString() { return "applet " + name; }
    }

    /**
     * The name is stored under the lowercase key "name" because AppletPanel.getParameter
     * lowercases the key it is asked for. The code base is passed as both bases, so the two panels
     * share one document base.
     */
    static AppletPanel panel(URL codeBase, String name) {
        HashMap params = new HashMap();
        params.put("name", name);
        return new AppletPanel(codeBase, codeBase, params, new NamedApplet(name));
    }

    public static void main(String[] args) throws Exception {
        URL codeBase = new URL(args[0]);
        ActivatorAppletContext context = new ActivatorAppletContext() {
            public void showDocument(URL url) { System.out.println("showDocument: " + url); }
            public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
            public void showStatus(String status) { System.out.println("status: " + status); }
            // Streams are the host's part and this example keeps none.
            public void setStream(String key, InputStream stream) { }
            public InputStream getStream(String key) { return null; }
            // An empty iterator lets any loop over the keys end at once instead of failing on
            // null.
            public Iterator getStreamKeys() { return Collections.emptyIterator(); }
        };
        AppletPanel clock = panel(codeBase, "Clock");
        AppletPanel ticker = panel(codeBase, "Ticker");
        context.addAppletInContext(clock);
        context.addAppletInContext(ticker);

        // The lowercase "clock" is used although the panel was registered as "Clock". The
        // context's tests expect names to match regardless of case.
        System.out.println("getApplet(\"clock\"): " + context.getApplet("clock"));
        for (Enumeration e = context.getApplets(); e.hasMoreElements();) {
            System.out.println("getApplets: " + e.nextElement());
        }
        Image image = context.getImage(new URL(args[1]));
        // ImageIcon waits for the image to load before reporting its size; the width and height
        // print as -1 when loading fails.
        ImageIcon icon = new ImageIcon(image);
        System.out.println("getImage: " + icon.getIconWidth() + "x" + icon.getIconHeight());
        System.out.println("getAudioClip: " + context.getAudioClip(new URL(args[2])));

        context.removeAppletFromContext(clock);
        // The same lookup as before now prints null.
        System.out.println("after removing Clock, getApplet(\"clock\"): " + context.getApplet("clock"));

        // URLUtilTest expects this refresh to rewrite a stored address that no longer matches a
        // fresh lookup.
        URLUtil.updateSocketHostIPFile(codeBase.getHost());
        System.out.println("host IP of '" + codeBase.getHost() + "': " + URLUtil.getHostIP(codeBase.getHost()));

        PluginJarCacheHandler handler = new PluginJarCacheHandler();
        // cache_version is optional. A dotted numeric version such as 1.0.2 decides freshness,
        // while null leaves it to the time stamp and size.
        String version = (args.length > 4) ? args[4] : null;
        // args[3] may name several JARs separated by commas, giving one local file per JAR in list
        // order.
        for (Iterator i = handler.getJarFilesPath(args[3], version, codeBase).iterator(); i.hasNext();) {
            System.out.println("cached JAR: " + i.next());
        }
    }
}
