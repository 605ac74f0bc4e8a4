/*
 * Stores JAR cache entries in the "jar" table. Each entry is kept as its string form and parsed
 * back on lookup, with null for a missing key.
 */
package sun.plugin.cachescheme;

import java.io.File;

public class PluginJarCacheTable extends PluginCacheTable {
 
    PluginJarCacheTable() {
        super("jar", "cache.table");
    }

    public static String getCacheHomeDir() {
        return jarCacheHome;
    }

    /**
     * JAR cache files live in a "jar" subdirectory of cacheHome.
     */
    static String jarCacheHome = cacheHome + File.separator + "jar";

    public void add(String key, PluginJarCacheTableEntry entry) {
        m_cacheTable.put(key, entry.toString());
    }
    
    public PluginJarCacheTableEntry getEntry(String key) throws CacheTableEntryException {
        String entryString = super.getTableEntry(key);
        if (entryString != null) {
            return new PluginJarCacheTableEntry(entryString);
        }
        return null;
    }
}
