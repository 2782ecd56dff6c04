/*
 * Reads a raw resource line by line into a StringBuilder, returned as a CharSequence, and wraps
 * any failure in a RuntimeException.
 */
package helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class RawTextFileReader {

	public static synchronized CharSequence readFile(final Context hContext, final int iId) {
		BufferedReader hReader = null;

		try {
			hReader = new BufferedReader(new InputStreamReader(hContext.getResources().openRawResource(iId)));

			final StringBuilder buffer = new StringBuilder();

			while (true) {
				final String line = hReader.readLine();
				if (null == line) {
					break;
				}
				// Every line gets a newline, the last one too, so any line ending becomes a
				// newline and non-empty text ends with one.
				buffer.append(line).append("\n");
			}

			return buffer;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			Global.closeReader(hReader);
		}
	}
}
