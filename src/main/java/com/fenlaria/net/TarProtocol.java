package com.fenlaria.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler to access contents of a tar file. Use {@code toURL()}
 * to build URLs.
 */
public class TarProtocol
    extends URLStreamHandler
{
    /**
     * The name of this protocol.
     */
    public static final String PROTOCOL = "tar";

    @Override
    protected URLConnection openConnection(URL url)
        throws IOException
    {
        return new TarUrlConnection(url);
    }

    /**
     * Converts to a {@code tar} URL.
     * @param filePath the URL of the tar archive.
     * @param entryPath the entry path relative to the root of the tar archive.
     * @return the URL or null if malformed
     */
    public static URL toURL(String filePath, String entryPath)
    {
        URL url = null;
        try {
            // "!/" separates the archive URL from the entry path, and TarUrlConnection splits on
            // it. An empty entryPath addresses the whole archive. Returns null if no "tar" handler
            // is registered.
            url = new URL(PROTOCOL, "", filePath + "!/" + entryPath);
        } catch (MalformedURLException e) {}
        return url;
    }
}
