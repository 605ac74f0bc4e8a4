/*
 * Turns a comma-separated list of relative JAR names into local files in the JAR cache, reusing a
 * cached copy when it passes its checks and downloading otherwise. getJarFilesPath holds a mutex
 * for the code base over the whole pass and loads the cache table. It sends each name through
 * cacheHandler, which tries getJarFileFromCache and falls back to downloadJarFileToCache. A cached
 * copy is dropped when its host's address has changed or when the version check (or, with no
 * version, the timestamp and size checks) rejects it. Downloads get a new randomized name inside
 * the cache directory and are recorded in the table, with a host file beside them.
 */
package sun.plugin.cachescheme;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.plugin.URLUtil;
import sun.plugin.usability.Trace;

public class PluginJarCacheHandler implements JarCacheInterface {
    //
    // This class provides JarCache functionality for the Java Plug-in
    // JAR caching scheme.
    //
    String m_urlString;
    /**
     * Code base and table of the current getJarFilesPath call. Both are replaced on every call and
     * read by the private helpers, which rely on them being set first.
     */
    URL m_relativeCodeBase = null;
    String m_protocol = null;
    PluginJarCacheTable m_cacheTable = null;
    private static final String HOST_FILE_EXT = ".hst";

    /**
     * Only the protocol name "plugin", in any letter case, selects this handler.
     */
    public boolean isValidHandler(String protocol) {
        if (protocol == null) return false;
        if (protocol.equalsIgnoreCase("plugin")) 
            return true;
        else 
            return false;
    }

    public Vector getJarFilesPath(String cacheArchive, 
                                  String cacheVersion, 
                                  URL codeBase)
                                      throws PluginMutexException,
                                             InvalidCacheParameterException, 
                                             IOException,
                                             JarCacheException {
        if (cacheArchive == null)
            throw new InvalidCacheParameterException("Requires attribute 'cache_archive'");
        
        Vector jarFilesPathVector = new Vector();
        
        m_relativeCodeBase = codeBase;
        PluginMutex mutex = null;

        try {
            // The mutex is keyed by the code base text. It is released in finally even when a
            // parameter check or a download throws.
            mutex = PluginMutex.getMutex(codeBase.toString());
            mutex.waitForLock();

            ArrayList archiveArr = null;
            ArrayList versionArr = null;

            // The table is reloaded on each call, so entries saved by earlier calls are seen.
            m_cacheTable = new PluginJarCacheTable();
            m_cacheTable.load();
            
            archiveArr = parseParameters(cacheArchive);

            // Version is optional.  If it is given, it has to match cache_archive
            if (cacheVersion != null) {
                // Example: cache_archive "a.jar, b.jar" with cache_version "1.0" gives two
                // archives and one version, so the call fails before anything is fetched.
                versionArr = parseParameters(cacheVersion);
                // Parameter check:
                // The number specified in attribute "cache_archive" be identical to "cache_version".
                if (archiveArr.size() != versionArr.size()) {
                    String message = "Requires number of attributes specified in 'cache_archive' matches those in 'cache_version'";
                    throw new InvalidCacheParameterException(message);
                }
                
                // Every version string is parsed up front, so a malformed one fails the whole call
                // before any JAR is handled.
                for (int i=0;i<versionArr.size();i++) {
		    String versionString = (String)versionArr.get(i);
		    if (versionString != null) {
			try { 
			    PluginJarCacheTableEntry.extractVersion(versionString);
			} catch (CacheTableEntryException ex) {
			    throw ex;
			}
		    }
		}
            }

            for (int i=0;i<archiveArr.size();i++) {
                String cacheFile = null;
                File jarFile = null;
                String jarName = archiveArr.get(i).toString();
                // Parameter check:
                // Only relative URL should be used in the "cache_archive" attribute
                if (true == CheckForFullURL(jarName)) {
                    throw new InvalidCacheParameterException("Only relative URL should be used in the attribute 'cache_archive'");
                }
                URL cacheInfoURL = null;
                try {
                    // Create cache info URL
                    cacheInfoURL = new URL(m_relativeCodeBase, jarName);
                    // Compute full URL.  this is the key of the hash table
                    cacheFile = cacheInfoURL.toString();
                } catch (MalformedURLException malEx) {
                    throw new InvalidCacheParameterException("Invalid relative URL is specified in the attribute 'cache_archive'");
                }
                 
                // Get jar file name 
                String jarFileVersion = null;
                if (versionArr != null) {
                    // Versions pair with archives by position. Without cache_version the version
                    // stays null, and freshness falls to the timestamp and size checks.
                    jarFileVersion = versionArr.get(i).toString();
                }
                jarFile = cacheHandler(jarName, jarFileVersion, cacheFile);
                // Files are added in cache_archive order.
                if (jarFile != null) {
                    jarFilesPathVector.addElement(jarFile);
                }
            }
        } finally {
	    if (mutex != null) {
		mutex.release();
	    }
	}

        return jarFilesPathVector;
    }

    private File cacheHandler(String jarName, String version, String cacheFile) throws PluginMutexException, InvalidCacheParameterException, IOException, JarCacheException {
        File jarFile = null;
        PluginURLConnection connection = null;

        // One connection serves both the freshness check and a possible download.
        connection = new PluginURLConnection(m_relativeCodeBase, jarName);
        jarFile = getJarFileFromCache(jarName, version, cacheFile, connection);
        if (jarFile == null) {
            jarFile =
                downloadJarFileToCache(jarName, version, cacheFile, connection);
        }
        return jarFile;
    }

    private ArrayList parseParameters(String parameterString){
        // StringTokenizer drops empty pieces and each piece is trimmed, so "a.jar,, b.jar " gives
        // two entries.
        ArrayList paramList = new ArrayList();
        // Tokenize strings that are separated by ','
        StringTokenizer tokens = new StringTokenizer(parameterString, ",", false);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            paramList.add(token);
        }
        return paramList;
    }

    /**
     * True when the name parses as a URL on its own, which needs a known protocol; "a.jar" and
     * "lib/a.jar" throw and give false.
     */
    private boolean CheckForFullURL(String jarName){
        boolean isValid = false;
        try {
            new URL(jarName);
            isValid = true;
        } catch (MalformedURLException malEx) {
            isValid = false;
        }
  
        return isValid;
    }

    private File downloadJarFileToCache(String jarName,String version,String cacheFile,PluginURLConnection connection) throws PluginMutexException, InvalidCacheParameterException, IOException, JarCacheException {
    
        // The name is chosen before downloading. If anything in the try fails, the partly written
        // file is deleted and the key is removed from the in-memory table.
        File jarFile = generateCacheFile(jarName, version);

        boolean success = false;

        try {
            // Downloading jar file to cache
            Trace.println("Downloading " + cacheFile + " to " + jarFile, 2);
            connection.downLoadFile(jarFile);

            // Get the last modified time from connection
            long lastModified = connection.getLastModified();
                        
            Trace.println("Updating applet cache table", 2);
            // The entry records the version, the file's short name, the last-modified time and the
            // content length, which getJarFileFromCache later checks.
            PluginJarCacheTableEntry entry= PluginJarCacheTableEntry.createEntry(version,jarFile.getName(),lastModified,connection.getContentLength());
            m_cacheTable.add(cacheFile, entry);
            m_cacheTable.save();
            
            // Create host file for JAR socket file IP checking.
            String hostFilePath = jarFile.getPath() + HOST_FILE_EXT;
            File hostFile = new File(hostFilePath);
            // Use the host string from the JAR url.
            URL cacheFileURL = new URL(cacheFile);
            URLUtil.createHostFile(cacheFileURL.getHost(), hostFile);
            success = true;
        } finally {
            if (!success) {
                if (jarFile != null && jarFile.exists()) {
                    // Remove file from cache if all is not sucessful
                    jarFile.delete();
                }
                // Remove the entry from the cache table
                m_cacheTable.remove(cacheFile);
            }
        }

        return jarFile;        
    }


    /**
     * Returns the cached file only when every check passes; null tells cacheHandler to download.
     */
    private File getJarFileFromCache(String jarName, String version, String cacheFile,PluginURLConnection connection) throws PluginMutexException, IOException, InvalidCacheParameterException {

        File jarFile = null;
        
        try {
            Trace.println("Check if " + jarName + " exists as entry in cache table", 2);
            PluginJarCacheTableEntry entry = m_cacheTable.getEntry(cacheFile);
            if (entry == null) {
                Trace.println(jarName + " not found in cache table - force download", 2);
                return null;
            }
             
            Trace.println("Check if " + jarName + " actually exists in cache", 2);
            jarFile = entry.getFileInCache();
            if (jarFile == null || (!jarFile.exists())) {
                Trace.println(jarName + " not found in applet cache - force download", 2);
                return null;
            }

            // Check with host cache for file validity.
            String hostFilePath = jarFile.getPath() + HOST_FILE_EXT;
            File hostFile = new File(hostFilePath);
            String oldIP = URLUtil.getIPFromFile(hostFile);
            URL cacheFileURL = new URL(cacheFile);
            // A null hostFile keeps this check from rewriting the host file. A changed address
            // instead deletes the host file here and the cached JAR in the catch below.
            boolean validCachedIP = URLUtil.isCachedHostIPValid(cacheFileURL.getHost(), oldIP, null);
            if (!validCachedIP) {
                // delete hostFile
                hostFile.delete();
                // delete cached JAR file - need to invalidate cached version
                throw new JarFileInvalidException("cached JAR IP not valid");
            }
            
            Trace.println("Check if " + jarName + " is upto-date", 2);
            // With a version, only the version is checked. Otherwise the server's last-modified
            // time and content length are checked against the entry.
            if(version != null) {
                // Version is set.  Verify version
                entry.verifyCacheVersion(version);
            }
            else {
                // Version is not set.  Get time stamp and size
                Date cacheTime = entry.getCacheTimeStamp();
                Date connTime = new Date(connection.getLastModified()); 
                Trace.println("Last modified: cache=" + cacheTime + ", remote=" + connTime, 2);
       
                // Verify time stamp and file sizes.
                entry.verifyCacheTimeStamp(connTime);
                int cacheFileSize = entry.getCacheFileSize();
                int connFileSize = connection.getContentLength();
                Trace.println("File size: cache=" + cacheFileSize + ", remote=" + connFileSize, 2);
                entry.verifyCacheFileSize(connFileSize);
            }
            Trace.println(jarName + " is upto-date in cache", 2);
        } catch(CacheTableEntryException ex) {
            // An entry that cannot be parsed forces a download without deleting any file.
            Trace.println("Unable to parse cache entry from cache table - force download", 2);
            return null;
        } catch(JarFileInvalidException ex) {
            Trace.println("File is not upto-date in cache - force download", 2);
            // The stale cached JAR is removed, so the download writes a new file under a new name.
            if (jarFile != null)
                jarFile.delete();
            return null;
        }
        return jarFile;
    }


    private File generateCacheFile(String jarName, String version) throws JarCacheException {
        File jarFile;
        String urlFile;
        String urlPath;
        String fileName;


        // Example: "lib/a.jar" gives fileName "a.jar" and urlPath as the code base text followed
        // by "lib"; a plain "a.jar" uses the code base text alone.
        if (jarName.indexOf('/') != -1) {
            fileName = jarName.substring(jarName.lastIndexOf('/') + 1);
            urlFile = jarName.substring(0, jarName.lastIndexOf('/'));
            urlPath = m_relativeCodeBase + urlFile;

        } else {
            fileName = jarName;
            urlPath = m_relativeCodeBase.toString();
        }

        boolean fileExists = true;
        jarFile = null;
        Random rn = new Random();
        int counter = 0;
        // The first pass always builds a name. Each later pass returns the last name if that file
        // did not exist, and otherwise builds a longer one.
        do {
            if (fileExists == false) {
                return jarFile;
            }
            //
            // The cache file name is built from the file name, the hash of
            // the URL path, the version and a random number; on a collision
            // the next attempt appends to the previous name.
            //
            fileName = fileName + urlPath.hashCode() + version + 
                             String.valueOf(rn.nextLong()) + ".jar";
            // A null version appears in the name as the text "null".
            jarFile = new File(PluginJarCacheTable.getCacheHomeDir() + 
                                   File.separator + fileName);

            // Rejects any name whose canonical path leaves the cache directory, such as one
            // containing "..", before a file is created.
            if (!isInCacheDir(jarFile)) {
                throw new JarCacheException("Invalid file name is specified in the attribute 'cache_archive'");
            }
                
            // Avoid naming collision
            fileExists = jarFile.exists();
                
            // Lets make sure we don't enter an infinite loop
            ++counter;
            // Only a warning after 256 tries; the loop keeps going.
            if (counter > 256)
                Trace.println("Warning: Could not find a suitable name for the file in the cache" +
                                  " after iteration " + counter + ".", 2);
                
            // We won't let iteration counter to exceed 512
            if (counter > 512) {
                throw new JarCacheException("Unable to find a suitable name for the jar file in the cache." );
            }
        } while (true);
    }

    private static boolean isInCacheDir(File file) {
        try {
            String base = new File(PluginJarCacheTable.getCacheHomeDir()).getCanonicalPath();
            // The trailing separator stops a sibling directory whose name only begins with the
            // cache directory's name from passing the prefix test. An IOException counts as
            // outside.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
