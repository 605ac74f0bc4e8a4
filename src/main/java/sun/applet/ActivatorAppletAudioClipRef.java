/*
 * Holds one audio clip softly. get loads the clip with Applet.newAudioClip when it is not held yet
 * or was cleared, unless downloading is turned off, in which case it returns only what is held.
 */
package sun.applet;

import java.applet.Applet;
import java.lang.ref.SoftReference;
import java.net.URL;

public class ActivatorAppletAudioClipRef {
    private URL url;
    private SoftReference clipRef = null;
    private boolean doDownload = true;

    public ActivatorAppletAudioClipRef(URL url) {
        this.url = url;
    }

    public synchronized Object get() {
        Object clip = (clipRef == null) ? null : clipRef.get();
        if (clip == null && doDownload) {
            clip = Applet.newAudioClip(url);
            clipRef = new SoftReference(clip);
        }
        return clip;
    }

    public synchronized void setDoDownload(boolean doDownload) {
        this.doDownload = doDownload;
    }
}
