/*
 * Holds one puzzle's identity, its image list and the player's progress through it, with that
 * progress kept in two SharedPreferences files. A caller gets an instance from create, then
 * normally calls loadImageCount, loadImageIndexNextUnsolved and loadPuzzleImageData in that order,
 * because each step reads the field the one before it fills. loadPuzzleImageData builds the
 * PuzzleImage list from the stored best records, and setPuzzleSolved writes new records back as
 * images are finished. When the SD card is available, each change to the count or the
 * next-unsolved index is also copied to MorePuzzleList.MorePuzzleProgress. One selected image
 * holds a full bitmap, and its bitmap is released when the selection changes.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import helper.Constants;
import helper.Global;
import helper.PuzzleConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class Puzzle {
    // SharedPreferences
    private static final String PREF_KEY_PUZZLE_VERSION_CODE = "PREF_KEY_PUZZLE_VERSION_CODE";
    private static final String PREF_KEY_IMAGE_COUNT = "PREF_KEY_IMAGE_COUNT";
    private static final String PREF_KEY_INDEX_UNSOLVED = "PREF_KEY_INDEX_UNSOLVED";
    /**
     * The best-time, best-moves and user keys get the image index appended, so each image has its
     * own entry, e.g. image 3 uses "PREF_KEY_BEST_MOVES3".
     */
    private static final String PREF_KEY_BEST_TIME_IN_MS = "PREF_KEY_BEST_TIME_IN_MS";
    private static final String PREF_KEY_BEST_TIME_IN_MS_USER = "PREF_KEY_BEST_TIME_IN_MS_USER";
    private static final String PREF_KEY_BEST_MOVES = "PREF_KEY_BEST_MOVES";
    private static final String PREF_KEY_BEST_MOVES_USER = "PREF_KEY_BEST_MOVES_USER";

    /**
     * This file caches the image count against the version code, while the progress file holds the
     * unsolved index and the best records.
     */
    private static final String PREF_FILE_PUZZLE_DATA = "PREF_FILE_PUZZLE_DATA";
    private static final String PREF_FILE_PROGRESS_DATA_JIGSAW = "PREF_FILE_PROGRESS_DATA_JIGSAW";

    // INSTANCE VARIABLES
    private final String m_sId;
    private final String m_sDeveloperName;
    private final String m_sPuzzleName;
    private final int m_iVersionCode;
    private int m_iGridSizeMin;
    private int m_iGridSizeMax;
    private String m_sAdWhirlKey;
    private int m_iImageCount = 0;
    /**
     * Images with an index below this value count as solved. It equals the image count once every
     * image is solved.
     */
    private int m_iImageIndexNextUnsolved = 0;
    private List <PuzzleImage> m_arrPuzzleImage;
    /**
     * The only image whose full bitmap is kept. When the list is rebuilt, this instance is put
     * back at its own index.
     */
    private PuzzleImage m_hPuzzleImageSelected;
    private String m_sInfo;

    /**
    *
    * @param hContext
    * @return null if unable to create puzzle
    */
    public static synchronized Puzzle create(final Context hContext) {
        final Puzzle hPuzzle;

        final String sPuzzleId = hContext.getPackageName();

        // Each required value is checked in turn, and the first one that is empty, or a version
        // code of -1, gives null.
        if (TextUtils.isEmpty(sPuzzleId)) {
            hPuzzle = null;
        } else {
            final String sDevName = PuzzleConfig.getDeveloperName(hContext);

            if (TextUtils.isEmpty(sDevName)) {
                hPuzzle = null;
            } else {
                final String sPuzzleName = PuzzleConfig.getPuzzleName(hContext);

                if (TextUtils.isEmpty(sPuzzleName)) {
                    hPuzzle = null;
                } else {
                    final int iPuzzleVersionCode = PuzzleConfig.getVersionCode(hContext);

                    if (iPuzzleVersionCode == -1) {
                        hPuzzle = null;
                    } else {
                        hPuzzle = new Puzzle(sPuzzleId, sDevName, sPuzzleName, iPuzzleVersionCode);
                    }
                }
            }
        }

        return hPuzzle;
    }
    /**
     * Hide constructor, use static function
     * @param sId
     * @param sDeveloperName
     * @param sPuzzleName
     * @param iVersionCode
     */
    private Puzzle(final String sId, final String sDeveloperName,
            final String sPuzzleName, final int iVersionCode) {

        this.m_sId = sId;
        this.m_sDeveloperName = sDeveloperName;
        this.m_sPuzzleName = sPuzzleName;
        this.m_iVersionCode = iVersionCode;
    }

    /**
     * @return Developer name
     */
    public String getDeveloperName() {
        return m_sDeveloperName;
    }

    /**
     * @return Puzzle ID (never null)
     */
    public String getId() {
        return m_sId;
    }

    /**
     * @return Puzzle Name (never null)
     */
    public String getName() {
        return m_sPuzzleName;
    }

    /**
     * @return Puzzle version code
     */
    public int getVersionCode() {
        return m_iVersionCode;
    }

    /**
     * @param iDimensionMin Set grid size min.
     */
    public void setGridSizeMin(final Integer iDimensionMin) {
        m_iGridSizeMin = iDimensionMin;
    }

    /**
     * @return Grid size min. Do not use this value as it could be 0.
     */
    public int getGridSizeMin() {
        return m_iGridSizeMin;
    }

    /**
     * @param iDimensionMax Set grid size max.
     */
    public void setGridSizeMax(final Integer iDimensionMax) {
        m_iGridSizeMax = iDimensionMax;
    }

    /**
     * @return Grid size max. Do not use this value as it could be 0.
     */
    public int getGridSizeMax() {
        return m_iGridSizeMax;
    }


    /**
     * Set ad whirl key
     * @param sKey
     */
    public void setAdWhirlKey(final String sKey) {
        m_sAdWhirlKey = sKey;
    }

    /**
     * Get ad whirl key
     */
    public String getAdWhirlKey() {
        return m_sAdWhirlKey;
    }

    public void setImageCount(final int iCount) {
        this.m_iImageCount = iCount;
    }

    public int getImageCount() {
        return m_iImageCount;
    }

    public void setInfo(final String sInfo) {
        m_sInfo = sInfo;
    }

    public String getInfo() {
        return m_sInfo;
    }

    /**
     * Load image count from preferences, or count the images if the version code changed.
     * @param hContext
     */
    public void loadImageCount(final Context hContext) {
        int iImageCount;

        final SharedPreferences hPref = this.getPrefFilePuzzleDataSharedPref(hContext);

        // A default of -1 means a fresh install never matches, so the images are counted on the
        // first run.
        final int iVersionCodeSaved = hPref.getInt(Puzzle.PREF_KEY_PUZZLE_VERSION_CODE, -1);

        if (this.m_iVersionCode == iVersionCodeSaved) {
            iImageCount = hPref.getInt(Puzzle.PREF_KEY_IMAGE_COUNT, 0);
        } else {
            // Counting opens each image stream, so it only runs when the version code has changed.
            iImageCount = getImageCount(hContext, this.m_sId);

            final SharedPreferences.Editor hEditor = hPref.edit();

            if (hEditor.putInt(Puzzle.PREF_KEY_IMAGE_COUNT,
                    iImageCount).commit()) {

                // Save version code only if the image count was saved
                hEditor.putInt(Puzzle.PREF_KEY_PUZZLE_VERSION_CODE,
                        m_iVersionCode).commit();
            }
        }

        this.m_iImageCount = iImageCount;

        if (Global.isSDCardAvailable()) {
            MorePuzzleList.MorePuzzleProgress.setImageCount(hContext, this.m_sId, this.m_iImageCount);
            MorePuzzleList.MorePuzzleProgress.saveProgressData(hContext);
        }
    }

    /**
     *
     * @param hContext Context
     * @param sPuzzleId Puzzle ID
     * @return Image count
     */
    public static synchronized int getImageCount(final Context hContext, final String sPuzzleId) {

        int iImageCounter = 0;

        // Opens the image URIs at index 0, 1, 2 and so on. It stops at the first one that throws,
        // and the number opened so far is the result. For example, if images 0 to 4 open and 5
        // fails, the result is 5.
        do {
            final Uri hUri = PuzzleHelper.getImageUri(sPuzzleId, iImageCounter);
            InputStream hInputStream = null;

            try {
                hInputStream = hContext.getContentResolver().openInputStream(hUri);
            } catch (final Exception e) {
                break;
            } finally {
                // Each stream is opened only to test that it exists, so it is closed at once.
                if (hInputStream != null) {
                    try {
                        hInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            iImageCounter++;
        } while (iImageCounter != 200);

        return iImageCounter;
    }

    public void loadImageIndexNextUnsolved(final Context hContext, final int iImageCount) {
        m_iImageIndexNextUnsolved = getPrefFileProgressDataJigsawSharedPref(hContext).getInt(PREF_KEY_INDEX_UNSOLVED, 0);

        // The stored index is capped at the image count, so a smaller image set after an update
        // cannot leave an index past the last image.
        if (m_iImageIndexNextUnsolved > iImageCount) {
            m_iImageIndexNextUnsolved = iImageCount;
        }

        if (Global.isSDCardAvailable()) {
            MorePuzzleList.MorePuzzleProgress.setImageIndexNextUnsolved(hContext, this.m_sId, this.m_iImageIndexNextUnsolved);
            MorePuzzleList.MorePuzzleProgress.saveProgressData(hContext);
        }
    }

    private SharedPreferences getPrefFilePuzzleDataSharedPref(final Context hContext) {
        return hContext.getSharedPreferences(Puzzle.PREF_FILE_PUZZLE_DATA, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPrefFileProgressDataJigsawSharedPref(final Context hContext) {
        return hContext.getSharedPreferences(Puzzle.PREF_FILE_PROGRESS_DATA_JIGSAW, Context.MODE_PRIVATE);
    }

    /**
     *
     * @param hContext Context
     * @param iImageIndexSolved Image Index
     * @param sUser Best time/move user
     * @param iMoves Best move
     * @param lTimeInMS Best time in ms
     *
     */
    public void setPuzzleSolved(final Context hContext, final int iImageIndexSolved,
            final String sUser, final int iMoves, final long lTimeInMS) {

        final SharedPreferences hPref = getPrefFileProgressDataJigsawSharedPref(hContext);
        final SharedPreferences.Editor hEditor = hPref.edit();

        //
        // Set next unsolved index
        //
        m_iImageIndexNextUnsolved = hPref.getInt(Puzzle.PREF_KEY_INDEX_UNSOLVED, 0);
        if (m_iImageIndexNextUnsolved < (iImageIndexSolved + 1)) {
            m_iImageIndexNextUnsolved = (iImageIndexSolved + 1);
            // Solving the last image gives index+1 equal to the count, and this clamp keeps it
            // from going past that.
            if (m_iImageIndexNextUnsolved > m_iImageCount) {
                m_iImageIndexNextUnsolved = m_iImageCount;
            }
            hEditor.putInt(Puzzle.PREF_KEY_INDEX_UNSOLVED, m_iImageIndexNextUnsolved);

            if (Global.isSDCardAvailable()) {
                MorePuzzleList.MorePuzzleProgress.setImageIndexNextUnsolved(hContext, this.m_sId, this.m_iImageIndexNextUnsolved);
                MorePuzzleList.MorePuzzleProgress.saveProgressData(hContext);
            }
        }

        //
        // Set best time
        //
        long lBestTimeInMs = hPref.getLong(PREF_KEY_BEST_TIME_IN_MS+iImageIndexSolved, Integer.MAX_VALUE-1);

        if (lTimeInMS < lBestTimeInMs || lBestTimeInMs <= 0) {
            hEditor.putLong(Puzzle.PREF_KEY_BEST_TIME_IN_MS+iImageIndexSolved, lTimeInMS);
            hEditor.putString(Puzzle.PREF_KEY_BEST_TIME_IN_MS_USER+iImageIndexSolved, sUser);
        }

        //
        // Set best moves
        //
        int iBestMoves = hPref.getInt(Puzzle.PREF_KEY_BEST_MOVES+iImageIndexSolved, Integer.MAX_VALUE-1);

        if (iMoves < iBestMoves || iBestMoves <= 0) {
            hEditor.putInt(Puzzle.PREF_KEY_BEST_MOVES+iImageIndexSolved, iMoves);
            hEditor.putString(Puzzle.PREF_KEY_BEST_MOVES_USER+iImageIndexSolved, sUser);
        }

        // The index and both records go into one commit, so either they are all saved or the
        // method throws.
        if (!hEditor.commit()) {
            throw new RuntimeException("Unable to save progress for solved puzzle");
        }
    }

    public void loadPuzzleImageData(final Context hContext) {
        // Get puzzle image data from SharedPreferences
        final long[] arrBestTimeInMs = new long[m_iImageIndexNextUnsolved];
        final String[] arrBestTimeInMsPlayer = new String[m_iImageIndexNextUnsolved];
        final int[] arrBestMoves = new int[m_iImageIndexNextUnsolved];
        final String[] arrBestMovesPlayer = new String[m_iImageIndexNextUnsolved];

        final SharedPreferences hPref = getPrefFileProgressDataJigsawSharedPref(hContext);

        for (int index = 0 ; index < m_iImageIndexNextUnsolved; index++) {
            final long lBestTimeInMS = hPref.getLong(PREF_KEY_BEST_TIME_IN_MS+index, -1);
            final String sBestTimeInMSUser = hPref.getString(PREF_KEY_BEST_TIME_IN_MS_USER+index, null);
            final int iBestMove = hPref.getInt(PREF_KEY_BEST_MOVES+index, -1);
            final String sBestMoveUser = hPref.getString(PREF_KEY_BEST_MOVES_USER+index, null);

            // A stored time or move count of -1 means a solved image has no record. Progress is
            // cut back to that index, so images after it count as unsolved again.
            if (lBestTimeInMS == -1 || iBestMove == -1) {
                // If any of them is missing (-1), there is an error.
                // Set next unsolved index to this index.

                if (Constants.debug()) {
                    throw new RuntimeException("Reset ImageIndexNextUnsolved " + m_iImageIndexNextUnsolved + " to " + index);
                }

                // If the gap is at index 2, the index becomes 2. setPuzzleImageData then only
                // reads array slots 0 and 1, which were filled before the break.
                m_iImageIndexNextUnsolved = index;
                hPref.edit().putInt(PREF_KEY_INDEX_UNSOLVED, m_iImageIndexNextUnsolved).commit();

                if (Global.isSDCardAvailable()) {
                    MorePuzzleList.MorePuzzleProgress.setImageIndexNextUnsolved(hContext, this.m_sId, this.m_iImageIndexNextUnsolved);
                    MorePuzzleList.MorePuzzleProgress.saveProgressData(hContext);
                }
                break;
            } else {
                arrBestTimeInMs[index] = lBestTimeInMS;
                arrBestTimeInMsPlayer[index] = sBestTimeInMSUser;
                arrBestMoves[index] = iBestMove;
                arrBestMovesPlayer[index] = sBestMoveUser;
            }
        }

        this.setPuzzleImageData(arrBestTimeInMs, arrBestTimeInMsPlayer, arrBestMoves, arrBestMovesPlayer);
    }

    private void setPuzzleImageData(final long[] arrBestTimeInMs, final String[] arrBestTimeInMsPlayer,
            final int[] arrBestMoves, final String[] arrBestMovesPlayer) {

        // The list is only rebuilt when the count has changed, so existing PuzzleImage objects and
        // their cached bitmaps survive a reload.
        if (m_arrPuzzleImage == null || m_arrPuzzleImage.size() != this.m_iImageCount) {
            m_arrPuzzleImage = new ArrayList <PuzzleImage> ();

            for (int index = 0; index < this.m_iImageCount; index++) {
                m_arrPuzzleImage.add(new PuzzleImage(this.m_sId, index));
            }

            if (this.m_hPuzzleImageSelected != null) {
                final int iIndexPuzzleImageSelected = this.m_hPuzzleImageSelected.getIndex();

                if (iIndexPuzzleImageSelected < this.m_iImageCount) {
                    this.m_arrPuzzleImage.set(iIndexPuzzleImageSelected, this.m_hPuzzleImageSelected);
                }
            }
        }

        // Needs m_iImageCount loaded first. Clamping here keeps the loop below within both the
        // list and the arrays.
        if (this.m_iImageIndexNextUnsolved > this.m_iImageCount) {
            this.m_iImageIndexNextUnsolved = this.m_iImageCount;
        }

        for (int index = 0 ; index < this.m_iImageIndexNextUnsolved; index++) {
            final PuzzleImage hPuzzleImage = this.m_arrPuzzleImage.get(index);
            hPuzzleImage.setSolved(true);
            hPuzzleImage.setIsNextUnsolved(false);
            hPuzzleImage.setBestTimeInMs(arrBestTimeInMs[index]);
            hPuzzleImage.setBestTimeInMsName(arrBestTimeInMsPlayer[index]);
            hPuzzleImage.setBestMoves(arrBestMoves[index]);
            hPuzzleImage.setBestMovesName(arrBestMovesPlayer[index]);
        }

        // When every image is solved there is no next unsolved one, so image 0 is marked instead
        // and play can start over from the first image.
        if (this.m_iImageIndexNextUnsolved == this.m_iImageCount) {
            if (!this.m_arrPuzzleImage.isEmpty()) {
                this.m_arrPuzzleImage.get(0).setIsNextUnsolved(true);
            }
        } else if (this.m_iImageIndexNextUnsolved < this.m_iImageCount) {
            final PuzzleImage hPuzzleImageNextUnsolved = this.m_arrPuzzleImage.get(this.m_iImageIndexNextUnsolved);
            hPuzzleImageNextUnsolved.setIsNextUnsolved(true);
        }
    }

    public List<PuzzleImage> getPuzzleImage() {
        return m_arrPuzzleImage;
    }

    public void setImageIndexNextUnsolved(final int iImageIndexNextUnsolved) {
        m_iImageIndexNextUnsolved = iImageIndexNextUnsolved;
    }

    public int getImageIndexNextUnsolved() {
        return m_iImageIndexNextUnsolved;
    }

    public void setPuzzleImageSelected(final PuzzleImage hPuzzleImageSelected) {
        if (m_hPuzzleImageSelected != null) {
            // PuzzleImage does not override equals, so this compares identity. Choosing the same
            // instance again keeps its bitmap.
            if (!m_hPuzzleImageSelected.equals(hPuzzleImageSelected)) {
                // Free the image of the previously selected puzzle image
                m_hPuzzleImageSelected.setImage(null, null);
            }
        }

        m_hPuzzleImageSelected = hPuzzleImageSelected;
    }

    public PuzzleImage getPuzzleImageSelected() {
        return m_hPuzzleImageSelected;
    }

    public void setPuzzleImageRandom() {
        // Get a random image index
        final Random rand = new Random();
        // Random.nextInt throws IllegalArgumentException when the count is 0, so the image count
        // must be loaded and positive.
        final int iIndex = rand.nextInt(m_iImageCount);

        this.setPuzzleImageSelected(new PuzzleImage(this.m_sId, iIndex));
    }

    /**
     * Set next puzzle image selected
     */
    public int setPuzzleImageNext() {
        // Needs a selected image and a loaded list. The index wraps around, so with 5 images,
        // index 4 moves to 0.
        final int iIndexCurrent = m_hPuzzleImageSelected.getIndex();
        final int iIndexNext;

        if (iIndexCurrent < (m_arrPuzzleImage.size()-1)) {
            iIndexNext = iIndexCurrent + 1;
        } else {
            iIndexNext = 0;
        }

        // Going through setPuzzleImageSelected releases the previous image's bitmap before the new
        // one is selected.
        this.setPuzzleImageSelected(m_arrPuzzleImage.get(iIndexNext));

        if (m_hPuzzleImageSelected == null) {
            throw new RuntimeException("Invalid puzzle image");
        }

        return iIndexNext;
    }

    public boolean isAllSolved() {
        boolean bSolved = true;

        // An empty list counts as all solved.
        for (final PuzzleImage hPuzzleImageLoop : m_arrPuzzleImage) {
            if (!hPuzzleImageLoop.isSolved()) {
                bSolved = false;
                break;
            }
        }

        return bSolved;
    }

    public void clearPuzzleImageTempData() {
        for (final PuzzleImage hPuzzleImageLoop : m_arrPuzzleImage) {
            // Both bitmaps are dropped from every image, and they reload lazily on the next
            // getImage or getThumbnail call.
            hPuzzleImageLoop.setImage(null, null);
            hPuzzleImageLoop.setThumbnail(null);
        }
    }
}
