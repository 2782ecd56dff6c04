/*
 * Builds android.resource URIs that point into the installed package with the given puzzle id,
 * either at a numbered raw image or at its drawable icon.
 */
package data;

import android.net.Uri;

public final class PuzzleHelper {
    private static final String URI_SCHEME = "android.resource://";
    private static final String IMAGE_PATH = "/raw/image_";
    private static final String ICON_PATH = "/drawable/icon";

    public static Uri getImageUri(final String sPuzzleId, final int iImageIndex) {
        return Uri.parse(URI_SCHEME + sPuzzleId + IMAGE_PATH + iImageIndex);
    }

    public static Uri getIconUri(final String sPuzzleId) {
        return Uri.parse(URI_SCHEME + sPuzzleId + ICON_PATH);
    }
}
