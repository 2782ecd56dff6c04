/*
 * Tests BitmapHelper's scaling, its loading from image files, and the round trip of bitmaps saved
 * as serialized byte array files under the hidden root folder.
 */
package helper;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.cydazo.puzzlebox.GameTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class BitmapHelperTest extends GameTestBase {

    private static void assertSize(int iWidth, int iHeight, Bitmap hBitmap) {
        assertEquals(iWidth, hBitmap.getWidth());
        assertEquals(iHeight, hBitmap.getHeight());
    }

    @Test
    public void scalingKeepsTheAspectRatio() {
        // The longer side goes to the given size and the shorter follows the ratio, so 200x100 to
        // 50 gives 50x25. A square is enlarged as well, 100 to 300.
        assertSize(50, 25, BitmapHelper.scaleBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 50));
        assertSize(25, 50, BitmapHelper.scaleBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 50));
        assertSize(300, 300, BitmapHelper.scaleBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 300));
        // Longer side above a hundred times the size
        assertSize(50, 2, BitmapHelper.scaleBitmap(Bitmap.createBitmap(10000, 400, Bitmap.Config.ARGB_8888), 50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missingImageFileGivesNoBitmap() {
        // The file does not exist, and the load answers null rather than throwing.
        assertNull(BitmapHelper.createBitmapFromImageFile(new File(PuzzleConfig.ROOT_DIR_HIDDEN, "missing.png").getPath(), 72));
    }

    @Test
    public void byteArrayFileRoundTrip() throws Exception {
        final File hFile = new File(PuzzleConfig.ROOT_DIR_HIDDEN, "test/image.img");
        // Loading before any save gives null. After the save, the load restores width 40 and
        // height 30.
        assertNull(BitmapHelper.loadBitmapFromByteArrayFile(hFile));
        assertTrue(BitmapHelper.saveBitmapAsByteArray(hFile, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertSize(40, 30, BitmapHelper.loadBitmapFromByteArrayFile(hFile));

        // A file holding anything else is refused and removed
        final ObjectOutputStream hOut = new ObjectOutputStream(new FileOutputStream(hFile));
        // A serialized String in place of the image data is refused, and the file is deleted so
        // later loads start clean.
        hOut.writeObject("not an image");
        hOut.close();
        assertNull(BitmapHelper.loadBitmapFromByteArrayFile(hFile));
        assertFalse(hFile.exists());
    }
}
