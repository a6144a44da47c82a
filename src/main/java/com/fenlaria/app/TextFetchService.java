/*
 * Fetches a URL's whole body as a String on the service's worker thread and returns it through the
 * COMPLETED bundle under EXTRA_TEXT. fetch starts the service through invokeService and reads that
 * key back; failures become ServiceException codes ERROR_URL and ERROR_CONNECTION.
 */
package com.fenlaria.app;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class TextFetchService extends ProgressService {
	public static final int ERROR_URL = ProgressService.ERROR_NEXT;
	/**
	 * Evaluates to 3, the code after ERROR_URL.
	 */
	public static final int ERROR_CONNECTION = ERROR_URL + 1;
	
	public static final String EXTRA_URL = "com.fenlaria.app.TextFetchService.URL";
	public static final String EXTRA_TEXT = "com.fenlaria.app.TextFetchService.TEXT";
	
	@Override
	protected boolean onHandleIntent(Intent intent, ProgressResult result) throws ServiceException {
		String urlString = intent.getStringExtra(EXTRA_URL);
		
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new ServiceException(ERROR_URL, e);
		}
		
		InputStream input;
		try {
			input = url.openStream();
		} catch (IOException e) {
			throw new ServiceException(ERROR_CONNECTION, e);
		}
		
		Scanner scanner = new Scanner(input);
		// The \A delimiter matches only at the start of input, so next() returns the entire stream
		// as one token.
		scanner.useDelimiter("\\A");
		try {
			if (scanner.hasNext()) {
				String text = scanner.next();
				
				// Stored before returning true, so the COMPLETED message sent by ProgressService
				// carries the text.
				result.getData(RESULT_COMPLETED).putString(EXTRA_TEXT, text);
			} else {
				String message = String.format("Fetched text is empty. [%s]", urlString);
				// An empty body is reported with the connection error code.
				throw new ServiceException(ERROR_CONNECTION, message);
			}
		} finally {
			// Closing the Scanner also closes the underlying InputStream.
			scanner.close();
		}
		
		return true;
	}
	
	public static String fetch(Context context, String url) throws ServiceException {
		Intent intent = new Intent(context, TextFetchService.class);
		intent.putExtra(EXTRA_URL, url);
		return (String)invokeService(context, intent, EXTRA_TEXT);
	}
}
