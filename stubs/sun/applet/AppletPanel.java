/*
 * Stand-in for the JDK's applet viewer panel, which was removed after JDK 10 and is served by no
 * registry. It only holds what the applet context reads: the document base, the code base, the
 * applet's parameters and the applet itself.
 */
package sun.applet;

import java.applet.Applet;
import java.net.URL;
import java.util.Map;

public class AppletPanel {
    private URL documentBase;
    private URL codeBase;
    private Map parameters;
    private Applet applet;

    public AppletPanel(URL documentBase, URL codeBase, Map parameters, Applet applet) {
        this.documentBase = documentBase;
        this.codeBase = codeBase;
        this.parameters = parameters;
        this.applet = applet;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String)parameters.get(name.toLowerCase());
    }

    public Applet getApplet() {
        return applet;
    }
}
