/*
 * A cache table kept in the file cacheHome/subdir/tableName: each key maps to an entry string.
 * cacheHome is a folder under the user's home folder. A missing file loads as an empty table.
 */
package sun.plugin.cachescheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PluginCacheTable {
    static String cacheHome = System.getProperty("user.home") + File.separator + ".plugin_cache";

    protected Properties m_cacheTable = new Properties();
    private File tableFile;

    public PluginCacheTable(String subdir, String tableName) {
        tableFile = new File(cacheHome + File.separator + subdir, tableName);
    }

    public void load() throws IOException {
        m_cacheTable.clear();
        if (tableFile.exists()) {
            InputStream in = new FileInputStream(tableFile);
            try {
                m_cacheTable.load(in);
            } finally {
                in.close();
            }
        }
    }

    public void save() throws IOException {
        tableFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(tableFile);
        try {
            m_cacheTable.store(out, null);
        } finally {
            out.close();
        }
    }

    public void remove(String key) {
        m_cacheTable.remove(key);
    }

    public String getTableEntry(String key) {
        return (String)m_cacheTable.get(key);
    }
}
