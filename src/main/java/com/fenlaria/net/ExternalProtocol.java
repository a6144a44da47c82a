package com.fenlaria.net;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler to access files on external storage. Use {@code toURL()}
 * and {@code toFile()} to convert between files and URLs.
 */
public class ExternalProtocol
    extends URLStreamHandler
{
    /**
     * The name of this protocol.
     */
    public static final String PROTOCOL = "external";

    @Override
    protected URLConnection openConnection(URL url)
        throws IOException
    {
        File file = toFile(url);
        return file.toURL().openConnection();
    }

    /**
     * Converts a file to a {@code external} URL.
     * @param path a path relative to the mounted external storage.
     * @return the URL or null if malformed
     */
    public static URL toURL(String path)
    {
        URL url = null;
        try {
            // The URL constructor throws for a protocol with no registered stream handler, so this
            // returns null unless an "external" handler is installed.
            url = new URL(PROTOCOL, "", path);
        } catch (MalformedURLException e) {}
        return url;
    }

    /**
     * Converts a {@code external} URL to a {@code File}.
     * @param url a {@code external} URL.
     * @return the URL as a {@code File} if {@code url} is an {@code external}
     * URL, null otherwise.
     */
    public static File toFile(URL url)
    {
        // Only "external" URLs map to a file, and the path resolves under the external storage
        // root, e.g. /DCIM/a.jpg becomes <root>/DCIM/a.jpg. Other protocols give null.
        return url.getProtocol().equals(PROTOCOL)
            ? new File(Environment.getExternalStorageDirectory(), url.getPath())
            : null;
    }
}
