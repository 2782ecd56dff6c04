/*
 * Holds one app-wide debug flag, read from the app's debuggable flag by init; debug() returns
 * false until init runs.
 */
package helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class Constants
{
	private static boolean s_bDebug = false;

	public static void init(final Context hContext)
	{
		s_bDebug = (hContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean debug()
	{
		return s_bDebug;
	}
}
