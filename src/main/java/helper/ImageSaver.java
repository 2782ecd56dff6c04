/*
 * Copies one puzzle image to external storage. save decodes the image from the URI given by
 * PuzzleHelper.getImageUri, and getImageFile, getDirectory and getFileName build the target path
 * from the puzzle id and image index.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import data.PuzzleHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import main.PuzzleTypeConfig;

public final class ImageSaver {

	private static final String IMAGE_EXT = ".jpg";

	/**
	 * Returns null when Global.isSDCardAvailable() is false or compress reports failure. An
	 * undecodable image or any write error throws instead. An existing file for the same index is
	 * truncated and overwritten.
	 */
	public static synchronized String save(final Context hContext, final String sPuzzleId, final int iImageIndex) {
		if (!Global.isSDCardAvailable()) {
			return null;
		}

		final Uri hImageUri = PuzzleHelper.getImageUri(sPuzzleId, iImageIndex);

		final Bitmap hImage = BitmapHelper.createBitmapFromUri(hContext, hImageUri);
		if (null == hImage) {
			throw new RuntimeException("Invalid image");
		}

		final File hFileImage = getImageFile(sPuzzleId, iImageIndex);

		BufferedOutputStream hBuffOut = null;

		try {
			hFileImage.getParentFile().mkdirs();
			hFileImage.createNewFile();
			hBuffOut = new BufferedOutputStream(new FileOutputStream(hFileImage), 8192);

			if (hImage.compress(Bitmap.CompressFormat.JPEG, 100, hBuffOut)) {
				return hFileImage.getAbsolutePath();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			Global.closeOutputStream(hBuffOut);
		}

		return null;
	}

	private static synchronized File getImageFile(final String sPuzzleId, final int iImageIndex) {
		// For puzzle id p and index 3 the file is external storage/FOLDER_NAME/p/3.jpg, and mkdirs
		// creates the folders first.
		final File hFileRoot = new File(Environment.getExternalStorageDirectory() + "/" + getDirectory(sPuzzleId));

		hFileRoot.mkdirs();

		return new File(hFileRoot, getFileName(iImageIndex));
	}

	private static synchronized String getDirectory(final String sPuzzleId) {
		return PuzzleTypeConfig.FOLDER_NAME + "/" + sPuzzleId;
	}

	private static synchronized String getFileName(final int iImageIndex) {
		return String.valueOf(iImageIndex) + IMAGE_EXT;
	}
}
