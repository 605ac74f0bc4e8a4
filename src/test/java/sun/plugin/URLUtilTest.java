/*
 * Tests for the per-host address file. URLUtil should write a missing file and rewrite a stale
 * one, so that a stored address is judged against a fresh lookup. When lookups are turned off, a
 * stored address should stay valid.
 */
package sun.plugin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.plugin.cachescheme.PluginJarCacheTable;

public class URLUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    /**
     * The test builds the path where it expects the host file. A negative hash plus
     * Integer.MIN_VALUE wraps to the value with the sign bit cleared: -5 becomes 2147483643,
     * giving the file name 7ffffffb.hst.
     */
    static File hostFile(String host) {
        int index = URLUtil.hashCode(host);
        if (index < 0) {
            index += Integer.MIN_VALUE;
        }
        return new File(PluginJarCacheTable.getCacheHomeDir() + File.separator + "host",
                        Integer.toString(index, 16) + ".hst");
    }

    @Test
    public void hostFileIsCreatedAndStaleAddressRewritten() throws Exception {
        String ip = URLUtil.getHostIP("localhost");
        assertNotNull(ip);
        File file = hostFile("localhost");
        file.delete();
        // The mixed-case "LocalHost" is expected to write the file named for "localhost".
        URLUtil.updateSocketHostIPFile("LocalHost");
        assertEquals(ip, URLUtil.getIPFromFile(file));

        write(file, "127.0.0.2");
        URLUtil.updateSocketHostIPFile("localhost");
        assertEquals(ip, URLUtil.getIPFromFile(file));
    }

    @Test
    public void cachedAddressIsCheckedAgainstFreshLookup() throws Exception {
        File file = tmp.newFile("host.hst");
        String ip = URLUtil.getHostIP("localhost");
        assertTrue(URLUtil.isCachedHostIPValid("localhost", ip, file));
        // A null cached address is expected to count as valid.
        assertTrue(URLUtil.isCachedHostIPValid("localhost", null, file));

        write(file, "127.0.0.2");
        // Without a file the stale address is still refused, and only the file-based check writes
        // the fresh address back.
        assertFalse(URLUtil.isCachedHostIPValid("localhost", "127.0.0.2", null));
        assertEquals("127.0.0.2", URLUtil.getIPFromFile(file));
        assertFalse(URLUtil.isCachedHostIPValid("localhost", "127.0.0.2", file));
        assertEquals(ip, URLUtil.getIPFromFile(file));
    }

    @Test
    public void withoutLookupCachedAddressStaysValid() throws Exception {
        File file = tmp.newFile("host.hst");
        write(file, "127.0.0.2");
        // Lookups are turned back on in finally so later tests still resolve hosts.
        URLUtil.setDoIPLookup(false);
        try {
            assertNull(URLUtil.getHostIP("localhost"));
            assertTrue(URLUtil.isCachedHostIPValid("localhost", "127.0.0.2", file));
            assertEquals("127.0.0.2", URLUtil.getIPFromFile(file));
        } finally {
            URLUtil.setDoIPLookup(true);
        }
    }
}
