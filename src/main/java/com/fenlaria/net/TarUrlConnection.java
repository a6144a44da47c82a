/*
 * Reads a tar archive reached through another URL, the text before "!/" in this URL's file part,
 * returning either one named entry or the whole archive stream. The constructor splits the URL and
 * opens the archive's connection without connecting it. connect then wraps that connection's
 * stream in a tar reader and advances it to the named entry, so getInputStream returns data
 * starting at that entry. Cache and permission settings pass through to the archive connection.
 */
package com.fenlaria.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarUrlConnection
    extends URLConnection
{
    private TarArchiveInputStream mInputStream;
    private final URLConnection mFileUrlConnection;
    private final URL mFileUrl;
    private final String mEntryName;

    public TarUrlConnection(URL url)
        throws IOException
    {
        super(url);

        String file = url.getFile();
        // Splits at the first "!/": for "file:/sd/a.tar!/img/b.png" the archive URL is
        // "file:/sd/a.tar" and the entry is "img/b.png".
        int n = file.indexOf("!/");
        if (n < 0)
            throw new MalformedURLException();
        int l = file.length();
        mFileUrl = new URL(file.substring(0, n));
        // A file part ending right after "!/" names no entry, so mEntryName stays null and the
        // whole archive is the content.
        if (l == n + 2)
            mEntryName = null;
        else
            mEntryName = file.substring(n + 2, l);
        mFileUrlConnection = mFileUrl.openConnection();
    }

    public URL getFileUrl()
    {
        return mFileUrl;
    }

    public String getEntryName()
    {
        return mEntryName;
    }

    @Override
    public void connect()
        throws IOException
    {
        // Runs only once; later calls reuse the already opened reader.
        if (!connected) {
            ArchiveStreamFactory f = new ArchiveStreamFactory();
            try {
                mInputStream = (TarArchiveInputStream)
                    f.createArchiveInputStream(
                        ArchiveStreamFactory.TAR,
                        mFileUrlConnection.getInputStream());
            } catch (ArchiveException e) {
                IOException x = new IOException();
                x.initCause(e);
                throw x;
            }
            // With no entry named, the reader is left before the first entry.
            if (mEntryName != null) {
                try {
                    findTarArchiveEntry();
                } catch (IOException e) {
                    // Closing the archive closes the connection's stream too.
                    mInputStream.close();
                    throw e;
                }
            }
            connected = true;
        }
    }

    private void findTarArchiveEntry()
        throws IOException
    {
        TarArchiveEntry e;
        // Scans forward and stops at the first entry whose name matches exactly, leaving the
        // reader at that entry's data; reaching the end throws FileNotFoundException.
        while ((e = mInputStream.getNextTarEntry()) != null) {
            if (e.getName().equals(mEntryName))
                return;
        }
        throw new FileNotFoundException(mEntryName);
    }
        
    @Override
    public InputStream getInputStream()
        throws IOException
    {
        connect();
        return mInputStream;
    }

    @Override
    public String getContentType()
    {
        // Without an entry the type is the tar archive type; otherwise it is guessed from the
        // entry name.
        return mEntryName == null
            ? "application/x-tar"
            : guessContentTypeFromName(mEntryName);
    }

    @Override
    public int getContentLength()
    {
        int length = -1;
        try {
            connect();
            // Connecting first positions the reader, so the current entry is the named one; its
            // size is cast to int, and any I/O failure leaves -1.
            length = mEntryName == null
                ? mFileUrlConnection.getContentLength()
                : (int) mInputStream.getCurrentEntry().getSize();
        } catch (IOException e) {}
        return length;
    }

    @Override
    public Permission getPermission()
        throws IOException
    {
        return mFileUrlConnection.getPermission();
    }

    @Override
    public boolean getUseCaches()
    {
        return mFileUrlConnection.getUseCaches();
    }

    @Override
    public void setUseCaches(boolean usecaches)
    {
        mFileUrlConnection.setUseCaches(usecaches);
    }

    @Override
    public boolean getDefaultUseCaches()
    {
        return mFileUrlConnection.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches)
    {
        mFileUrlConnection.setDefaultUseCaches(defaultusecaches);
    }
}
