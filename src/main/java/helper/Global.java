package helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public final class Global
{
	public static void closeReader(final Reader hReader)
	{
		if (hReader != null)
		{
			try
			{
				hReader.close();
			}
			catch (Exception e)
			{
				if (Constants.debug())
					e.printStackTrace();
			}
		}
	}

	public static void closeInputStream(final InputStream hInputStream)
	{
		if (hInputStream != null)
		{
			try
			{
				hInputStream.close();
			}
			catch (Exception e)
			{
				if (Constants.debug())
					e.printStackTrace();
			}
		}
	}

	public static void closeOutputStream(final OutputStream hOutputStream)
	{
		if (hOutputStream != null)
		{
			try
			{
				hOutputStream.close();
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
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasInternetConnection(final Context hContext)
	{
		final ConnectivityManager hConnectivityManager = (ConnectivityManager) hContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (hConnectivityManager == null)
			return false;

		final NetworkInfo hNetworkInfo = hConnectivityManager.getActiveNetworkInfo();
		return hNetworkInfo != null && hNetworkInfo.isConnected();
	}
}
