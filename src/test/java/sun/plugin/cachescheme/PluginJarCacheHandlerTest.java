package sun.plugin.cachescheme;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginJarCacheHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    PluginJarCacheHandler handler = new PluginJarCacheHandler();
    URL codeBase;

    @Before
    public void setUp() throws Exception {
        // File.toURI adds a trailing slash for an existing folder, so new URL(codeBase, "a.jar")
        // resolves inside the folder rather than beside it.
        codeBase = tmp.getRoot().toURI().toURL();
        tmp.newFolder("lib");
        serve("a.jar", 10, 1000000000000L);
        serve("lib/b.jar", 20, 1000000000000L);
    }

    /**
     * Writes size zero bytes and sets the modification time. Calling it again on a served name
     * changes exactly the fields the freshness check reads.
     */
    File serve(String name, int size, long time) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(time);
        return file;
    }

    /**
     * Fails unless the archive list yields exactly one cached file.
     */
    File fetch(String archive, String version) throws Exception {
        Vector files = handler.getJarFilesPath(archive, version, codeBase);
        assertEquals(1, files.size());
        return (File)files.get(0);
    }

    @Test
    public void downloadsOnceAndRecordsEntry() throws Exception {
        // A comma list with a space after the comma yields one file per JAR, in list order: 10
        // bytes for a.jar, then 20 for lib/b.jar.
        Vector files = handler.getJarFilesPath("a.jar, lib/b.jar", null, codeBase);
        assertEquals(2, files.size());
        File a = (File)files.get(0);
        assertEquals(10, a.length());
        assertEquals(20, ((File)files.get(1)).length());

        PluginJarCacheTable table = new PluginJarCacheTable();
        table.load();
        // Entries are keyed by the JAR's full resolved URL string.
        PluginJarCacheTableEntry entry = table.getEntry(new URL(codeBase, "a.jar").toString());
        assertEquals(a, entry.getFileInCache());
        assertEquals(10, entry.getCacheFileSize());
        assertEquals(1000000000000L, entry.getCacheTimeStamp().getTime());

        // The second fetch of an unchanged JAR returns the same cached file.
        assertEquals(a, fetch("a.jar", null));
        assertTrue(a.exists());
    }

    @Test
    public void changedJarIsDownloadedAgain() throws Exception {
        // The time changes with the size kept at 10, then the size changes to 11 with the time
        // kept. Each alone forces a new download, and the first stale copy is deleted.
        File first = fetch("a.jar", null);
        serve("a.jar", 10, 2000000000000L);
        File second = fetch("a.jar", null);
        assertNotEquals(first, second);
        assertFalse(first.exists());

        serve("a.jar", 11, 2000000000000L);
        File third = fetch("a.jar", null);
        assertNotEquals(second, third);
        assertEquals(11, third.length());
    }

    @Test
    public void versionDecidesFreshness() throws Exception {
        // With a version given, a server copy with a new time and 12 bytes still returns the first
        // file. Only a different version, 1.0.1, fetches the 12-byte copy.
        File first = fetch("a.jar", "1.0");
        serve("a.jar", 12, 2000000000000L);
        assertEquals(first, fetch("a.jar", "1.0"));
        File second = fetch("a.jar", "1.0.1");
        assertNotEquals(first, second);
        assertEquals(12, second.length());
    }

    @Test
    public void changedHostAddressDropsCachedJar() throws Exception {
        File first = fetch("a.jar", null);
        // A host file beside the cached JAR that records an address other than the current one
        // makes the handler drop the cached copy.
        FileWriter w = new FileWriter(first.getPath() + ".hst");
        w.write("127.0.0.2");
        w.close();
        File second = fetch("a.jar", null);
        assertNotEquals(first, second);
        assertFalse(first.exists());
    }

    @Test
    public void badParametersAreRefused() throws Exception {
        // The cases are a missing archive, two JARs sharing one version, a version that is not
        // dotted digits, and a full URL instead of a name relative to the code base. Any other
        // exception type fails the test.
        String[][] cases = {
            { null, null },
            { "a.jar, lib/b.jar", "1.0" },
            { "a.jar", "1.x" },
            { "http://127.0.0.1/a.jar", null },
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                handler.getJarFilesPath(cases[i][0], cases[i][1], codeBase);
                fail("accepted " + cases[i][0] + " / " + cases[i][1]);
            } catch (CacheTableEntryException ex) {
            } catch (InvalidCacheParameterException ex) {
            }
        }
        PluginJarCacheTable table = new PluginJarCacheTable();
        table.load();
        // No refused call may leave a.jar recorded in the table.
        assertNull(table.getEntry(new URL(codeBase, "a.jar").toString()));
    }

    @Test
    public void onlyPluginProtocolIsHandled() {
        // The protocol match ignores case, and null is refused.
        assertTrue(handler.isValidHandler("PLUGIN"));
        assertTrue(handler.isValidHandler("plugin"));
        assertFalse(handler.isValidHandler("http"));
        assertFalse(handler.isValidHandler(null));
    }

    @Test
    public void tableEntriesPersistAndMalformedOnesAreRefused() throws Exception {
        String key = new URL(codeBase, "c.jar").toString();
        PluginJarCacheTable table = new PluginJarCacheTable();
        table.load();
        table.add(key, PluginJarCacheTableEntry.createEntry("2.1", "c.jar123", 5L, 7));
        table.save();

        PluginJarCacheTable reloaded = new PluginJarCacheTable();
        reloaded.load();
        // A fresh table object reads the saved entry back in the same comma format that toString
        // writes.
        assertEquals("2.1,c.jar123,5,7", reloaded.getEntry(key).toString());
        reloaded.remove(key);
        reloaded.save();
        // load clears the table before reading, so the removal saved through the other object is
        // seen here.
        table.load();
        assertNull(table.getEntry(key));

        // m_cacheTable holds raw strings, and getEntry parses them when read, so "five" fails
        // Long.parseLong and surfaces as CacheTableEntryException.
        table.m_cacheTable.put(key, "2.1,c.jar123,five,7");
        try {
            table.getEntry(key);
            fail("malformed entry parsed");
        } catch (CacheTableEntryException ex) {
        }
    }
}
