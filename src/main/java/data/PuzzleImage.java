/*
 * One image of a puzzle, found by puzzle ID and index, with its solved state, best records and
 * text info. The thumbnail, full bitmap and info are each loaded on first request and then cached
 * until set back to null. Puzzle fills in the state and records from stored progress.
 */
package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import helper.BitmapHelper;
import helper.PuzzleConfig;

public final class PuzzleImage {
    private final String m_sPuzzleId;
    private final int m_iIndex;
    private boolean m_bSolved = false;
    private boolean m_bIsNextUnsolved = false;
    private Bitmap m_hThumbnail;
    private Bitmap m_hImage;
    private long m_lBestTimeInMs = 0;
    private String m_sBestTimeInMsName;
    private int m_iBestMoves = 0;
    private String m_sBestMovesName;
    private String m_sInfo;

    public PuzzleImage(final String sPuzzleId, final int iIndex) {
        m_sPuzzleId = sPuzzleId;
        m_iIndex = iIndex;
    }

    public int getIndex() {
        return m_iIndex;
    }

    public void setSolved(final boolean bSolved) {
        m_bSolved = bSolved;
    }

    public boolean isSolved() {
        return m_bSolved;
    }

    /**
     * An image can be played if it is already solved or is the one currently unlocked, so only one
     * unsolved image is open at a time.
     */
    public boolean isPlayable() {
        return m_bSolved || m_bIsNextUnsolved;
    }

    public void setIsNextUnsolved(final boolean bIsNextUnsolved) {
        m_bIsNextUnsolved = bIsNextUnsolved;
    }

    public boolean isNextUnsolved() {
        return m_bIsNextUnsolved;
    }

    public void setBestTimeInMs(final long lBestTimeInMs) {
        m_lBestTimeInMs = lBestTimeInMs;
    }

    public long getBestTimeInMs() {
        return m_lBestTimeInMs;
    }

    public void setBestTimeInMsName(final String sBestTimeInMsName) {
        m_sBestTimeInMsName = sBestTimeInMsName;
    }

    public String getBestTimeInMsName() {
        return m_sBestTimeInMsName;
    }

    public void setBestMoves(final int iBestMoves) {
        m_iBestMoves = iBestMoves;
    }

    public int getBestMoves() {
        return m_iBestMoves;
    }

    public void setBestMovesName(final String sBestMovesName) {
        m_sBestMovesName = sBestMovesName;
    }

    public String getBestMovesName() {
        return m_sBestMovesName;
    }

    /**
     * Set thumb nail to null to free resources
     *
     * @param hBitmap
     */
    public void setThumbnail(final Bitmap hBitmap) {
        m_hThumbnail = hBitmap;
    }

    /**
     * Get thumbnail image.
     *
     * @param hPuzzle Puzzle
     * @param iThumbnailSize Thumbnail size
     * @return Bitmap
     */
    public Bitmap getThumbnail(final Context hContext, final Puzzle hPuzzle, final int iThumbnailSize) {
        // The cached thumbnail is returned regardless of the size asked for, so a later call with
        // another size gets the first result.
        if (m_hThumbnail != null) {
            return m_hThumbnail;
        }

        final Uri hUri = PuzzleHelper.getImageUri(hPuzzle.getId(), m_iIndex);

        // Optimize Bitmap Factory options to use lesser memory
        final BitmapFactory.Options hOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, which is 1/16 of the
        // pixels, and this keeps thumbnail memory low.
        hOptions.inSampleSize = 4;

        // The puzzle ID comes from the hPuzzle argument, not from m_sPuzzleId.
        m_hThumbnail = BitmapHelper.createBitmapFromUri(hContext, hUri, iThumbnailSize, hOptions);

        return m_hThumbnail;
    }

    /**
     *
     * @param hBitmap Bitmap to set (can be null to free image)
     */
    public void setImage(final Bitmap hBitmap, final String sInfo) {
        // The info is cleared along with the bitmap when null is passed, so getInfo reloads it
        // from PuzzleConfig next time.
        m_sInfo = sInfo;
        m_hImage = hBitmap;
    }

    public Bitmap getImage(final Context hContext) {
        if (m_hImage != null) {
            return m_hImage;
        }

        final Uri hUri = PuzzleHelper.getImageUri(m_sPuzzleId, m_iIndex);
        final DisplayMetrics metrics = hContext.getResources().getDisplayMetrics();

        // The full image is decoded to the screen width in pixels, with default decode options.
        m_hImage = BitmapHelper.createBitmapFromUri(hContext, hUri, metrics.widthPixels, null);

        return m_hImage;
    }

    public String getInfo(final Context hContext) {
        // Info is read once by image index and then cached, and a null result is looked up again
        // on every call.
        if (m_sInfo == null) {
            m_sInfo = PuzzleConfig.getImageInfo(hContext, m_iIndex);
        }

        return m_sInfo;
    }
}
