/*
 * The connection to one JAR, named relative to a code base. A single URLConnection, opened on
 * first use, answers the freshness check (last-modified time and content length) and the download.
 */
package sun.plugin.cachescheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PluginURLConnection {
    private URL url;
    private URLConnection connection = null;

    public PluginURLConnection(URL codeBase, String jarName) throws IOException {
        url = new URL(codeBase, jarName);
    }

    private URLConnection getConnection() throws IOException {
        if (connection == null) {
            connection = url.openConnection();
            connection.setUseCaches(false);
        }
        return connection;
    }

    public void downLoadFile(File file) throws IOException {
        file.getParentFile().mkdirs();
        InputStream in = getConnection().getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public long getLastModified() throws IOException {
        return getConnection().getLastModified();
    }

    public int getContentLength() throws IOException {
        return getConnection().getContentLength();
    }
}
