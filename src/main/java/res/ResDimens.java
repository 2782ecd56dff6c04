/*
 * Converts dip to whole pixels by multiplying by screen density and truncating: 20 dip at density
 * 1.33 gives 26.6, returned as 26.
 */
package res;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ResDimens
{
	public static int getDip(DisplayMetrics hMetrics, int iDip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDip, hMetrics);
	}
}
