/*
 * A JAR caching scheme: isValidHandler tells whether the scheme serves a protocol name, and
 * getJarFilesPath gives the local cached files for the JARs of a code base.
 */
package sun.plugin.cachescheme;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public interface JarCacheInterface {
    boolean isValidHandler(String protocol);

    Vector getJarFilesPath(String cacheArchive, String cacheVersion, URL codeBase)
        throws PluginMutexException, InvalidCacheParameterException, IOException, JarCacheException;
}
