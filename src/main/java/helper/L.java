/*
 * Thin logging wrappers: verbose messages under a fixed tag or a caller's tag, and errors with a
 * throwable under the fixed tag.
 */
package helper;

import android.util.Log;

public final class L
{
	private static final String TAG = "PuzzleBox";

	public static void v(final String sMsg)
	{
		Log.v(TAG, sMsg);
	}

	public static void v(final String sTag, final String sMsg)
	{
		Log.v(sTag, sMsg);
	}

	public static void e(final String sMsg, final Throwable hThrowable)
	{
		Log.e(TAG, sMsg, hThrowable);
	}
}
