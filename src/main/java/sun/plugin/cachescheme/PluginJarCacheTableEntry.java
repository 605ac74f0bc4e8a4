/*
 * One JAR cache table entry: the version (empty when none was given), the cached file's name, the
 * server's last-modified time and the content length, written by toString as
 * "version,fileName,lastModified,length" and parsed back by the constructor. The verify methods
 * throw JarFileInvalidException when the cached copy no longer matches.
 */
package sun.plugin.cachescheme;

import java.io.File;
import java.util.Date;

public class PluginJarCacheTableEntry {
    private String version;
    private String fileName;
    private long lastModified;
    private int length;

    public PluginJarCacheTableEntry(String entryString) throws CacheTableEntryException {
        String[] fields = entryString.split(",", -1);
        if (fields.length != 4 || fields[1].length() == 0) {
            throw new CacheTableEntryException("Malformed cache table entry: " + entryString);
        }
        version = (fields[0].length() == 0) ? null : extractVersion(fields[0]);
        fileName = fields[1];
        try {
            lastModified = Long.parseLong(fields[2]);
            length = Integer.parseInt(fields[3]);
        } catch (NumberFormatException ex) {
            throw new CacheTableEntryException("Malformed cache table entry: " + entryString);
        }
    }

    public static PluginJarCacheTableEntry createEntry(String version, String fileName, long lastModified, int length) throws CacheTableEntryException {
        return new PluginJarCacheTableEntry((version == null ? "" : version) + "," + fileName + ","
                                            + lastModified + "," + length);
    }

    /**
     * Returns a dotted numeric version such as 1.0.2, and throws for anything else.
     */
    public static String extractVersion(String versionString) throws CacheTableEntryException {
        if (!versionString.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new CacheTableEntryException("Invalid version in 'cache_version': " + versionString);
        }
        return versionString;
    }

    public File getFileInCache() {
        return new File(PluginJarCacheTable.getCacheHomeDir(), fileName);
    }

    public void verifyCacheVersion(String askedVersion) throws JarFileInvalidException {
        if (!askedVersion.equals(version)) {
            throw new JarFileInvalidException("Cached version " + version + " is not " + askedVersion);
        }
    }

    public Date getCacheTimeStamp() {
        return new Date(lastModified);
    }

    public void verifyCacheTimeStamp(Date serverTime) throws JarFileInvalidException {
        if (serverTime.getTime() != lastModified) {
            throw new JarFileInvalidException("Cached time stamp differs from the server's");
        }
    }

    public int getCacheFileSize() {
        return length;
    }

    public void verifyCacheFileSize(int serverSize) throws JarFileInvalidException {
        if (serverSize != length) {
            throw new JarFileInvalidException("Cached file size differs from the server's");
        }
    }

    public String toString() {
        return (version == null ? "" : version) + "," + fileName + "," + lastModified + "," + length;
    }
}
