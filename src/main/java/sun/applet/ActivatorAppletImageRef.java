/*
 * Holds one image softly. get creates the image with the default Toolkit when it is not held yet
 * or was cleared.
 */
package sun.applet;

import java.awt.Toolkit;
import java.lang.ref.SoftReference;
import java.net.URL;

public class ActivatorAppletImageRef {
    private URL url;
    private SoftReference imageRef = null;

    public ActivatorAppletImageRef(URL url) {
        this.url = url;
    }

    public synchronized Object get() {
        Object image = (imageRef == null) ? null : imageRef.get();
        if (image == null) {
            image = Toolkit.getDefaultToolkit().createImage(url);
            imageRef = new SoftReference(image);
        }
        return image;
    }
}
