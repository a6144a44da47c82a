/*
 * Downloads a URL to a local file through a sibling file carrying the "prt" extension, resuming
 * from that file's length when it already holds bytes. download() first settles an existing
 * destination by returning or deleting it. It then tries an HTTP Range request, falls back to a
 * plain request and, if needed, to skipping the bytes already held. Finally it streams into the
 * partial file and renames it onto the destination once the body ends uncancelled. cancel() may
 * come from another thread, since the copy loop checks the flag between reads.
 */
package com.fenlaria.util.network;

import android.os.Environment;

import com.fenlaria.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {

	private static final String EXTENSION_PARTIAL = "prt";
	/**
	 * 0x10000 is 65536 bytes, shared by both buffered streams and the copy buffer.
	 */
	private static final int BUFFER_SIZE = 0x10000;

	private final URL mUrl;
	private final String mPath;
	/**
	 * Volatile so a cancel() from another thread is seen by the read loop; download() resets it
	 * before throwing the cancellation, so the instance can be run again.
	 */
	private volatile boolean mIsCancelled;
	/**
	 * When false, an existing destination makes download() return at once, with no network access.
	 */
	private boolean mIsOverwriteEnabled;
	private OnProgressListener mOnProgressListener;

	public Downloader(String url) throws MalformedURLException {
		// The destination is the URL's file name inside the public Downloads directory.
		this(url, getDestinationFile(url));
	}

	public Downloader(String url, File destination) throws MalformedURLException {
		this(url, destination.getAbsolutePath());
	}

	public Downloader(String url, String path) throws MalformedURLException {
		mUrl = new URL(url);
		mPath = path;
	}

	public void setOverwriteEnabled(boolean isEnabled) {
		mIsOverwriteEnabled = isEnabled;
	}

	public void setOnProgressListener(OnProgressListener onProgressListener) {
		mOnProgressListener = onProgressListener;
	}

	public void download() throws DownloadUrlException, DownloadFileException, DownloadCancellationException {

		File destinationFile = new File(mPath);

		if (destinationFile.exists()) {
			if (mIsOverwriteEnabled) {
				if (!destinationFile.delete()) {
					throw new DownloadFileException("Failed to delete existing destination file (overwrite mode).");
				}
			} else {
				return;
			}
		}

		// File.length() is 0 for a missing file, so a first download starts with offset 0 and no
		// resume attempt.
		String partialPath = FileOps.addExtension(mPath, EXTENSION_PARTIAL);
		File partialFile = new File(partialPath);
		long offset = partialFile.length();
		boolean downloadFromOffset = offset > 0;
		URLConnection connection = null;
		boolean isPartialFileAppended = false;

		if (downloadFromOffset) {
			try {
				// Reaching here means the server answered 206, so the body starts at offset and
				// the partial file is appended to.
				connection = establishResumableConnection(mUrl, offset);
				isPartialFileAppended = true;
			} catch (IOException ex) {
				// connection cannot be resumed
			}
		}

		// Either there were no partial bytes or the resume was refused; a plain request returns
		// the body from its first byte.
		if (connection == null) {
			try {
				connection = establishConnection(mUrl);
			} catch (IOException ex) {
				throw new DownloadUrlException(ex);
			}
		}

		InputStream inputStream;

		try {
			inputStream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
		} catch (IOException ex) {
			throw new DownloadUrlException(ex);
		}

		// getContentLength() gives -1 when the length is unknown, and then total stays -1 in
		// progress reports; after a 206 it counts only the remaining bytes, so offset 1000 plus a
		// 4000-byte body gives total 5000.
		long length = connection.getContentLength();
		long total = length;

		if (length == -1) {
			// unknown
		} else if (isPartialFileAppended) {
			total = length + offset;
		}

		// The server sent the whole body, so the first offset bytes are discarded to line up with
		// the partial file. If skipping fails or the body ends first, the file is rewritten from the
		// start of a new response.
		if (downloadFromOffset && !isPartialFileAppended) {
			// Fallback on manual offset

			long remaining = offset;
			boolean skipSucceeded = true;

			while (remaining > 0) {
				try {
					long skipped = inputStream.skip(remaining);
					// skip() returns 0 at the end of the stream too; read() tells the two apart.
					if (skipped == 0 && inputStream.read() == -1) {
						throw new EOFException("The body is shorter than the partial file.");
					}
					// Counts the single byte consumed by read() when skip() returned 0: with
					// remaining 10, a zero skip and a successful read leave 9.
					remaining -= Math.max(skipped, 1);
				} catch (IOException ex) {
					skipSucceeded = false;
					break;
				}
			}

			// A failed skip clears the append flag, so the partial file is truncated and rewritten
			// from the new stream.
			isPartialFileAppended = skipSucceeded;
			if (!skipSucceeded) {
				// The skip has moved this stream on, so the rewrite reads a new one from the start.
				try {
					inputStream.close();
					inputStream = new BufferedInputStream(establishConnection(mUrl).getInputStream(), BUFFER_SIZE);
				} catch (IOException ex) {
					throw new DownloadUrlException(ex);
				}
			}
		}

		FileOutputStream fos;
		BufferedOutputStream outputStream;

		try {
			// The append flag picks between extending the partial file and truncating it.
			fos = new FileOutputStream(partialFile, isPartialFileAppended);
			outputStream = new BufferedOutputStream(fos, BUFFER_SIZE);
		} catch (FileNotFoundException ex) {
			try {
				inputStream.close();
			} catch (IOException ex2) {
				// suppress
			}
			throw new DownloadFileException(ex);
		}

		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			long downloaded;

			if (isPartialFileAppended) {
				// Progress counts the bytes already on disk, so it lines up with total.
				downloaded = offset;
			} else {
				downloaded = 0;
			}
			for (;;) {
				// Cancellation is only seen between reads, so a blocked read delays it until bytes
				// or the end arrive.
				if (mIsCancelled) {
					break;
				}

				int count = inputStream.read(buffer);

				if (count == -1) {
					break;
				}

				try {
					outputStream.write(buffer, 0, count);
				} catch (IOException ex) {
					throw new DownloadFileException(ex);
				}

				downloaded += count;

				if (mOnProgressListener != null) {
					mOnProgressListener.onProgress(downloaded, total);
				}
			}

			try {
				outputStream.flush();
			} catch (IOException ex) {
				throw new DownloadFileException(ex);
			}
		} catch (IOException ex) {
			throw new DownloadUrlException(ex);
		} finally {
			try {
				// Closing the buffered stream also closes the underlying FileOutputStream.
				outputStream.close();
			} catch (IOException ex) {
				// suppress
			}
			try {
				inputStream.close();
			} catch (IOException ex) {
				// suppress
			}
		}

		// On cancellation the partial file is kept, so a later download() can resume from it.
		if (mIsCancelled) {
			mIsCancelled = false;
			throw new DownloadCancellationException("Download was cancelled.");
		}

		partialFile.renameTo(destinationFile);
	}

	public void cancel() {
		mIsCancelled = true;
	}

	private static URLConnection establishConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		connection.connect();
		return connection;
	}

	private static URLConnection establishResumableConnection(URL url, long offset) throws IOException {
		String protocol = url.getProtocol();

		if (protocol.equals("http") || protocol.equals("https")) {
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			// With offset 1000 the header is "bytes=1000-", asking for byte 1000 to the end.
			httpUrlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
			httpUrlConnection.connect();
			// Any status but 206, such as a 200 that ignored the Range header, counts as not
			// resumable; protocols other than http and https fail at once.
			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				return httpUrlConnection;
			}
			httpUrlConnection.disconnect();
		}

		throw new IOException("Connection cannot be resumed.");
	}

	private static File getDestinationFile(String url) {
		File parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String fileName = FileOps.getFileName(url);
		return new File(parentDirectory, fileName);
	}

	public static interface OnProgressListener {
		public void onProgress(long downloaded, long total);
	}

	public static class Progress {
		public long downloaded;
		public long total;
	}

	/**
	 * Common base, so callers can catch every download failure with one clause.
	 */
	public static class DownloadException extends Exception {
		private static final long serialVersionUID = -7172984687463636739L;

		DownloadException(Throwable throwable) {
			super(throwable);
		}

		DownloadException(String detailMessage) {
			super(detailMessage);
		}
	}

	public static class DownloadUrlException extends DownloadException {
		private static final long serialVersionUID = -446455361420518559L;

		DownloadUrlException(Throwable throwable) {
			super(throwable);
		}
	}

	public static class DownloadFileException extends DownloadException {
		private static final long serialVersionUID = 7756716858290675928L;

		DownloadFileException(String detailMessage) {
			super(detailMessage);
		}

		DownloadFileException(Throwable throwable) {
			super(throwable);
		}
	}

	public static class DownloadCancellationException extends DownloadException {
		private static final long serialVersionUID = 1333555501350937271L;

		DownloadCancellationException(String detailMessage) {
			super(detailMessage);
		}
	}
}
