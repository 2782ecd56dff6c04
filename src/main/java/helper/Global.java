/*
 * Groups small static helpers: quiet closing of readers and streams, a check for mounted external
 * storage, and a check for an active connected network.
 */
package helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public final class Global
{
	public static void closeReader(final Reader hReader)
	{
		close(hReader);
	}

	public static void closeInputStream(final InputStream hInputStream)
	{
		close(hInputStream);
	}

	public static void closeOutputStream(final OutputStream hOutputStream)
	{
		close(hOutputStream);
	}

	private static void close(final Closeable hCloseable)
	{
		// Null is ignored, and a failure while closing is swallowed, printing its trace only in
		// debug builds.
		if (hCloseable != null)
		{
			try
			{
				hCloseable.close();
			}
			catch (Exception e)
			{
				if (Constants.debug())
					e.printStackTrace();
			}
		}
	}

	public static boolean isSDCardAvailable()
	{
		// Only a read-write mount counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasInternetConnection(final Context hContext)
	{
		final ConnectivityManager hConnectivityManager = (ConnectivityManager) hContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (hConnectivityManager == null)
			return false;

		final NetworkInfo hNetworkInfo = hConnectivityManager.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return hNetworkInfo != null && hNetworkInfo.isConnected();
	}
}
