/*
 * Converts between Bitmaps, JPEG bytes, files and content URIs, and rescales images so the longer
 * side matches a target size. saveBitmapAsByteArray stores the JPEG bytes from getByteArray as one
 * serialized byte[]. loadBitmapFromByteArrayFile reads that array back through a stream that
 * accepts only byte[], then decodes it with loadBitmap. The decode and scale methods retry after
 * OutOfMemoryError, calling System.gc() between attempts. All public methods are static
 * synchronized, so they run one at a time.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class BitmapHelper {

	/**
	 * Returns null for a missing file. A ClassCastException or ClassNotFoundException means the
	 * file holds something other than a byte[], so the file is deleted. Other failures keep the
	 * file and return null, or are rethrown when Constants.debug() is true.
	 */
	public static synchronized Bitmap loadBitmapFromByteArrayFile(final File hFile) {
		if (!hFile.exists()) {
			return null;
		}

		ObjectInputStream hObjectIn = null;
		final byte[] arrImage;

		try {
			hObjectIn = openByteArrayInputStream(hFile);
			arrImage = (byte[]) hObjectIn.readObject();
		} catch (ClassCastException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			hFile.delete();
			return null;
		} catch (ClassNotFoundException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			hFile.delete();
			return null;
		} catch (Exception e) {
			if (Constants.debug()) {
				throw new RuntimeException(e);
			}
			return null;
		} finally {
			Global.closeInputStream(hObjectIn);
		}

		return loadBitmap(arrImage);
	}

	/**
	 * Resolves only the class named by byte[].class.getName() and refuses every proxy class, so
	 * any other object in the stream fails with ClassNotFoundException before it is built.
	 */
	private static ObjectInputStream openByteArrayInputStream(final File hFile) throws IOException {
		return new ObjectInputStream(new FileInputStream(hFile)) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!byte[].class.getName().equals(desc.getName())) {
					throw new ClassNotFoundException(desc.getName());
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
				throw new ClassNotFoundException();
			}
		};
	}

	/**
	 * Makes up to four decode attempts. A null result moves on without a garbage collection, and a
	 * fourth OutOfMemoryError is rethrown wrapped. If all four give null, one last decode after
	 * the loop is returned, and that may be null too.
	 */
	public static synchronized Bitmap loadBitmap(final byte[] arrImage) {
		// Retry after a garbage collection when decoding runs out of memory
		for (int i = 0; i <= 3; i++) {
			try {
				final Bitmap hImage = BitmapFactory.decodeByteArray(arrImage, 0, arrImage.length);
				if (null != hImage) {
					return hImage;
				}
			} catch (OutOfMemoryError e) {
				if (i == 3) {
					throw new RuntimeException(e);
				}
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
			}
		}
		return BitmapFactory.decodeByteArray(arrImage, 0, arrImage.length);
	}

	/**
	 * Writes the format loadBitmapFromByteArrayFile reads. Returns false on failure, or rethrows
	 * the failure when Constants.debug() is true.
	 */
	public static synchronized boolean saveBitmapAsByteArray(final File hFile, final Bitmap hImage) {
		ObjectOutputStream hObjectOut = null;

		try {
			hFile.getParentFile().mkdirs();
			hFile.createNewFile();
			hObjectOut = new ObjectOutputStream(new FileOutputStream(hFile));
			hObjectOut.writeObject(getByteArray(hImage));

			return true;
		} catch (Exception e) {
			if (Constants.debug()) {
				throw new RuntimeException(e);
			}
		} finally {
			Global.closeOutputStream(hObjectOut);
		}

		return false;
	}

	public static synchronized byte[] getByteArray(final Bitmap hImage) {
		ByteArrayOutputStream hByteArrayOut = null;

		try {
			hByteArrayOut = new ByteArrayOutputStream();
			// Quality 100 still uses lossy JPEG, so bytes that are saved and decoded again need
			// not match the original pixels exactly.
			hImage.compress(Bitmap.CompressFormat.JPEG, 100, hByteArrayOut);

			return hByteArrayOut.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			Global.closeOutputStream(hByteArrayOut);
		}
	}

	public static synchronized Bitmap createBitmapFromUri(final Context hContext, final Uri hUri) {
		return createBitmapFromUri(hContext, hUri, null, null);
	}

	/**
	 * Each attempt opens a fresh stream because decoding consumes it, and finally closes it even
	 * after continue. OutOfMemoryError and FileNotFoundException retry after a garbage collection,
	 * and the fourth is rethrown wrapped; other exceptions are wrapped at once. Without iImageSize
	 * the decoded image is returned unscaled, and four null decodes return null.
	 */
	public static synchronized Bitmap createBitmapFromUri(final Context hContext, final Uri hUri, final Integer iImageSize, final BitmapFactory.Options hOptions) {
		InputStream hInputStream = null;

		Bitmap hImage = null;

		for (int i = 0; i <= 3; i++) {
			try {
				hInputStream = hContext.getContentResolver().openInputStream(hUri);

				if (null == hOptions) {
					hImage = BitmapFactory.decodeStream(hInputStream);
				} else {
					hImage = BitmapFactory.decodeStream(hInputStream, null, hOptions);
				}

				if (null == hImage) {
					continue;
				}

				if (null == iImageSize) {
					return hImage;
				}

				hImage = BitmapHelper.scaleBitmap(hImage, iImageSize);
				break;
			} catch (OutOfMemoryError e) {
				if (i == 3) {
					throw new RuntimeException(e);
				}
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
			} catch (FileNotFoundException e) {
				if (i == 3) {
					throw new RuntimeException(e);
				}
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				Global.closeInputStream(hInputStream);
			}
		}

		return hImage;
	}

	public static synchronized Bitmap createBitmapFromImageFile(final String sImageFilePath, final int iImageSize) {
		for (int i = 0; i < 2; i++) {
			try {
				final Bitmap hImage = BitmapFactory.decodeFile(sImageFilePath);
				if (null != hImage) {
					return BitmapHelper.scaleBitmap(hImage, iImageSize);
				}
			} catch (OutOfMemoryError e) {
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
			}
		}

		// Fall back to subsampled decoding, doubling the sample size on each memory failure
		final BitmapFactory.Options hOptions = new BitmapFactory.Options();
		// Two full-size attempts come first. Here each OutOfMemoryError doubles the sample size,
		// giving 2, 4, 8, 16, 32, and the fifth error is rethrown. Null decodes leave the size
		// unchanged and fall through to one last full-size decode.
		hOptions.inSampleSize = 2;

		for (int i = 0; i <= 4; i++) {
			try {
				final Bitmap hImage = BitmapFactory.decodeFile(sImageFilePath, hOptions);
				if (null != hImage) {
					return BitmapHelper.scaleBitmap(hImage, iImageSize);
				}
			} catch (OutOfMemoryError e) {
				if (i == 4) {
					throw new RuntimeException(e);
				}
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
				hOptions.inSampleSize = hOptions.inSampleSize * 2;
			}
		}

		final Bitmap hImage = BitmapFactory.decodeFile(sImageFilePath);
		return null == hImage ? null : BitmapHelper.scaleBitmap(hImage, iImageSize);
	}

	public static synchronized Bitmap scaleBitmap(Bitmap hImage, final int iImageSize) {
		// Scales the longer side to iImageSize and keeps the aspect ratio
		for (int i = 0; i <= 4; i++) {
			try {
				int iHeight = hImage.getHeight();
				int iWidth = hImage.getWidth();

				// Skipped only when both sides already equal iImageSize; images smaller than the
				// target are enlarged.
				if (iHeight != iImageSize || iWidth != iImageSize) {
					if (iHeight > iWidth) {
						// Example: an image 300 wide and 400 high with size 200 gives
						// 200*100.0/400 = 50 percent. The width becomes 300*50/100 = 150, so the
						// result is 150 by 200. The int cast truncates any fraction.
						final double dScalePercent = iImageSize * 100.0 / iHeight;
						double dWidthNew = iWidth;
						dWidthNew *= dScalePercent;
						dWidthNew /= 100;
						final int iWidthNew = (int) dWidthNew;
						hImage = Bitmap.createScaledBitmap(hImage, iWidthNew, iImageSize, true);
					} else if (iHeight < iWidth) {
						final double dScalePercent = iImageSize * 100.0 / iWidth;
						double dHeightNew = iHeight;
						dHeightNew *= dScalePercent;
						dHeightNew /= 100;
						final int iHeightNew = (int) dHeightNew;
						hImage = Bitmap.createScaledBitmap(hImage, iImageSize, iHeightNew, true);
					} else {
						hImage = Bitmap.createScaledBitmap(hImage, iImageSize, iImageSize, true);
					}
				}

				if (null != hImage) {
					return hImage;
				}
			} catch (OutOfMemoryError e) {
				if (i == 4) {
					throw new RuntimeException(e);
				}
				if (Constants.debug()) {
					e.printStackTrace();
				}
				System.gc();
			}
		}

		return null;
	}
}
