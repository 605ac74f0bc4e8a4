/*
 * Tests for the applet context's registry of panels: lookup by name, listing by document base,
 * removal, handling of an unresolvable code base host, and shared audio and image caches. Each
 * test registers panels through add and reads the results back through getApplet and getApplets.
 * Each test uses its own document base.
 */
package sun.plugin;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.applet.AppletPanel;

public class ActivatorAppletContextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records every showStatus message in status, so a test can count and read the messages the
     * context reports.
     */
    static class Context extends ActivatorAppletContext {
        Vector status = new Vector();
        public void showDocument(URL url) { }
        public void showDocument(URL url, String target) { }
        public void showStatus(String message) { status.add(message); }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator getStreamKeys() { return null; }
    }

    Context context = new Context();

    /**
     * The name goes under the lowercase key "name" because AppletPanel.getParameter lowercases the
     * requested key before the map lookup.
     */
    AppletPanel add(String documentBase, String codeBase, String name) throws Exception {
        HashMap params = new HashMap();
        params.put("name", name);
        AppletPanel p = new AppletPanel(new URL(documentBase), new URL(codeBase), params, new Applet());
        context.addAppletInContext(p);
        return p;
    }

    /**
     * Copies the enumeration into a list so size, contains and equals can be used.
     */
    List applets() {
        return Collections.list(context.getApplets());
    }

    @Test
    public void findsRegisteredPanelByNameInOtherCase() throws Exception {
        // "Clock" is found as "CLOCK" and "ticker" as "Ticker", so the test expects names to match
        // regardless of case.
        AppletPanel clock = add("file:/doc1/", "file:/code/", "Clock");
        AppletPanel ticker = add("file:/doc1/", "file:/code/", "ticker");
        assertSame(clock.getApplet(), context.getApplet("CLOCK"));
        assertSame(ticker.getApplet(), context.getApplet("Ticker"));
        assertNull(context.getApplet("other"));
    }

    @Test
    public void getAppletsLeavesOutOtherDocumentBase() throws Exception {
        // "other" is registered first under the same name "a", yet both the listing and the lookup
        // are expected to skip it because its document base differs.
        AppletPanel other = add("file:/doc2/other/", "file:/code/", "a");
        AppletPanel a = add("file:/doc2/", "file:/code/", "a");
        AppletPanel b = add("file:/doc2/", "file:/code/", "b");
        List list = applets();
        assertEquals(2, list.size());
        assertTrue(list.contains(a.getApplet()) && list.contains(b.getApplet()));
        assertSame(a.getApplet(), context.getApplet("a"));
    }

    @Test
    public void unresolvableHostShowsStatusAndGivesNull() throws Exception {
        // The IPv6 scope names an interface that does not exist, so this host cannot be resolved.
        // The test expects null, a single status message naming the host, and a listing with only
        // "near".
        add("file:/doc3/", "http://[fe80::1%nosuchif]/", "far");
        add("file:/doc3/", "http://127.0.0.1/", "near");
        assertNull(context.getApplet("far"));
        assertEquals(1, context.status.size());
        assertTrue(((String)context.status.get(0)).contains("nosuchif"));
        assertEquals(1, applets().size());
    }

    @Test
    public void removedPanelIsNoLongerFound() throws Exception {
        AppletPanel gone = add("file:/doc4/", "file:/code/", "gone");
        AppletPanel kept = add("file:/doc4/", "file:/code/", "kept");
        context.removeAppletFromContext(gone);
        assertNull(context.getApplet("gone"));
        // Only kept remains, and the list equals a one-element list of its applet.
        assertEquals(Collections.singletonList(kept.getApplet()), applets());
    }

    @Test
    public void clipsAndImagesAreSharedPerUrl() throws Exception {
        add("file:/doc5/", "file:/code5/", "media");
        File wav = tmp.newFile("beep.wav");
        // 800 bytes of 8-bit mono audio at 8000 Hz make 800 frames, a tenth of a second.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
                          AudioFileFormat.Type.WAVE, wav);
        File png = tmp.newFile("pic.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);

        URL clipUrl = wav.toURI().toURL();
        assertNotNull(context.getAudioClip(clipUrl));
        // Two requests for one URL must return the same clip object.
        assertSame(context.getAudioClip(clipUrl), context.getAudioClip(clipUrl));
        assertNull(context.getAudioClip(null));

        URL imageUrl = png.toURI().toURL();
        // The same image object comes back from a second Context, so the image cache is expected
        // to be shared across context instances.
        assertSame(context.getImage(imageUrl), new Context().getImage(imageUrl));
        // The written PNG is 4 by 3, so the loaded width must be 4.
        assertEquals(4, new ImageIcon(context.getImage(imageUrl)).getIconWidth());
        assertNull(context.getImage(null));
    }
}
