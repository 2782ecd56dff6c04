/*
 * Reads per-puzzle settings from string and integer resources, looked up by name in the given
 * context's own package. It also maps the three market ids to their web data file names and
 * display names. getString and getInt back most getters: required keys throw when the resource is
 * missing, and optional ones yield null. The ad key prefers a non-empty value from Config over the
 * resource.
 */
package helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import main.Config;
import main.PuzzleTypeConfig;

public final class PuzzleConfig {

	public abstract static class DevConfig {

		public abstract String getAdWhirlKey();
	}

	public static final String MARKET_FILE_NAME_SD = "web_data.dat";

	private static final String MARKET_FILE_NAME_WEB_ANDROID_MARKET = "web_data_android_market.txt";
	private static final String MARKET_FILE_NAME_WEB_SAM = "web_data_sam.txt";
	private static final String MARKET_FILE_NAME_WEB_AMAZON_APPSTORE = "web_data_amazon_appstore.txt";

	public static final int MARKET_ID_ANDROID_MARKET = 0;
	public static final int MARKET_ID_SAM = 1;
	public static final int MARKET_ID_AMAZON_APPSTORE = 2;

	private static final String MARKET_DISPLAY_NAME_ANDROID_MARKET = "Android Market";
	private static final String MARKET_DISPLAY_NAME_SAM = "SAM";
	private static final String MARKET_DISPLAY_NAME_AMAZON_APPSTORE = "Amazon Appstore";

	/**
	 * A dot-prefixed folder under external storage, ending in a slash; it is computed once when
	 * the class loads and is not final.
	 */
	public static String ROOT_DIR_HIDDEN = Environment.getExternalStorageDirectory() + "/." + PuzzleTypeConfig.FOLDER_NAME + "/";
	public static String WEB_BASE_URL = "http://downloads.example/" + PuzzleTypeConfig.FOLDER_NAME + "/";

	public static synchronized String getDeveloperName(final Context hPuzzleContext) {
		return getString(hPuzzleContext, "dev_name", true);
	}

	public static synchronized String getPuzzleName(final Context hPuzzleContext) {
		return getString(hPuzzleContext, "app_name", true);
	}

	public static synchronized String getInfo(final Context hPuzzleContext) {
		return getString(hPuzzleContext, "info", false);
	}

	public static synchronized String getImageInfo(final Context hPuzzleContext, final int iImageIndex) {
		return getString(hPuzzleContext, "image_info_" + iImageIndex, false);
	}

	/**
	 * Required: throws when the integer resource is missing, so the int return never unboxes a
	 * null.
	 */
	public static synchronized int getGridSizeMin(final Context hPuzzleContext) {
		return getInt(hPuzzleContext, "grid_size_min", true);
	}

	public static synchronized int getGridSizeMax(final Context hPuzzleContext) {
		return getInt(hPuzzleContext, "grid_size_max", true);
	}

	/**
	 * Optional: returns null when the resource is missing, which is why the return type is
	 * Integer.
	 */
	public static synchronized Integer getMarketId(final Context hPuzzleContext) {
		return getInt(hPuzzleContext, "market_id", false);
	}

	public static synchronized String getAdWhirlKey(final Context hPuzzleContext) {
		// A non-empty key from Config wins. A null or empty one falls back to the optional
		// resource, which may itself be null.
		final String sAdWhirlKey = new Config().getAdWhirlKey();

		if (!TextUtils.isEmpty(sAdWhirlKey)) {
			return sAdWhirlKey;
		}

		return getString(hPuzzleContext, "ad_whirl_key", false);
	}

	/**
	 * Returns -1 when the package manager cannot find the context's own package name.
	 */
	public static synchronized int getVersionCode(final Context hPuzzleContext) {
		int iVersionCode = -1;

		try {
			iVersionCode = hPuzzleContext.getPackageManager().getPackageInfo(hPuzzleContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return iVersionCode;
	}

	private static synchronized String getString(final Context hPuzzleContext, final String sStringResName, final boolean bThrowException) {
		final Resources hRes = hPuzzleContext.getResources();

		// getIdentifier returns 0 when no string of that name exists in the context's package;
		// bThrowException then decides between failing and returning null.
		final int iStringResId = hRes.getIdentifier(sStringResName, "string", hPuzzleContext.getPackageName());
		if (iStringResId == 0) {
			if (bThrowException) {
				throw new RuntimeException("Invalid string res id");
			}
			return null;
		}

		return hPuzzleContext.getString(iStringResId);
	}

	private static synchronized Integer getInt(final Context hPuzzleContext, final String sIntResName, final boolean bThrowException) {
		final Resources hRes = hPuzzleContext.getResources();

		final int iIntResId = hRes.getIdentifier(sIntResName, "integer", hPuzzleContext.getPackageName());
		if (iIntResId == 0) {
			if (bThrowException) {
				throw new RuntimeException("Invalid int res id");
			}
			return null;
		}

		return hRes.getInteger(iIntResId);
	}

	/**
	 * Ids 0, 1 and 2 each map to a fixed file name; any other id throws rather than returning
	 * null.
	 */
	public static String getMarketFileNameWeb(final int iMarketId) {
		switch (iMarketId) {
			case MARKET_ID_ANDROID_MARKET:
				return MARKET_FILE_NAME_WEB_ANDROID_MARKET;
			case MARKET_ID_SAM:
				return MARKET_FILE_NAME_WEB_SAM;
			case MARKET_ID_AMAZON_APPSTORE:
				return MARKET_FILE_NAME_WEB_AMAZON_APPSTORE;
		}

		throw new RuntimeException("Invalid market id");
	}

	/**
	 * Uses the same ids as getMarketFileNameWeb, so a value from getMarketId works in both;
	 * unknown ids throw.
	 */
	public static String getMarketDisplayName(final int iMarketId) {
		switch (iMarketId) {
			case MARKET_ID_ANDROID_MARKET:
				return MARKET_DISPLAY_NAME_ANDROID_MARKET;
			case MARKET_ID_SAM:
				return MARKET_DISPLAY_NAME_SAM;
			case MARKET_ID_AMAZON_APPSTORE:
				return MARKET_DISPLAY_NAME_AMAZON_APPSTORE;
		}

		throw new RuntimeException("Invalid market id");
	}
}
