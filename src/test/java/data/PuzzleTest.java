/*
 * Checks how Puzzle records solved levels and finds the next unsolved one, using the progress
 * preferences of the shared test context. setUpPuzzle creates the puzzle and loads its image
 * count, three here. reload recomputes the next unsolved index and reloads the per-image data, so
 * assertions on a PuzzleImage see what was stored rather than what sits in memory.
 */
package data;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.cydazo.puzzlebox.GameTestBase;

import org.junit.Before;
import org.junit.Test;

public class PuzzleTest extends GameTestBase {

    private Puzzle m_hPuzzle;

    @Before
    public void setUpPuzzle() {
        m_hPuzzle = Puzzle.create(m_hContext);
        m_hPuzzle.loadImageCount(m_hContext);
    }

    private PuzzleImage reload(int iIndex) {
        // Both steps read stored progress, so the image returned reflects what setPuzzleSolved
        // persisted.
        m_hPuzzle.loadImageIndexNextUnsolved(m_hContext, m_hPuzzle.getImageCount());
        m_hPuzzle.loadPuzzleImageData(m_hContext);
        return m_hPuzzle.getPuzzleImage().get(iIndex);
    }

    @Test
    public void solvedKeepsTheBetterMovesAndTimeOfEachLevel() {
        assertEquals(3, m_hPuzzle.getImageCount());
        // Best moves and best time are kept apart. Ann's 10 moves beat 12 and 11, while Bob's 4000
        // ms beats 5000 and 4500, so one level holds records by two names.
        m_hPuzzle.setPuzzleSolved(m_hContext, 0, "Ann", 10, 5000);
        m_hPuzzle.setPuzzleSolved(m_hContext, 0, "Bob", 12, 4000);
        m_hPuzzle.setPuzzleSolved(m_hContext, 0, "Cid", 11, 4500);

        final PuzzleImage hPuzzleImage = reload(0);
        assertEquals(10, hPuzzleImage.getBestMoves());
        assertEquals("Ann", hPuzzleImage.getBestMovesName());
        assertEquals(4000, hPuzzleImage.getBestTimeInMs());
        assertEquals("Bob", hPuzzleImage.getBestTimeInMsName());
        assertTrue(hPuzzleImage.isSolved());
        assertTrue(reload(1).isNextUnsolved());
        assertEquals(1, m_hPuzzle.getImageIndexNextUnsolved());
        assertFalse(m_hPuzzle.isAllSolved());
    }

    @Test
    public void nextUnsolvedNeverPassesTheImageCount() {
        // Solving level 1 alone sets the next unsolved index to 2, and solving level 0 afterwards
        // does not lower it. After level 2 the index stops at 3, the image count, even when index
        // 7 is reported solved.
        m_hPuzzle.setPuzzleSolved(m_hContext, 1, "Ann", 10, 5000);
        assertEquals(2, m_hPuzzle.getImageIndexNextUnsolved());
        m_hPuzzle.setPuzzleSolved(m_hContext, 0, "Ann", 10, 5000);
        assertEquals(2, m_hPuzzle.getImageIndexNextUnsolved());
        m_hPuzzle.setPuzzleSolved(m_hContext, 2, "Ann", 10, 5000);
        m_hPuzzle.setPuzzleSolved(m_hContext, 7, "Ann", 10, 5000);
        assertEquals(3, m_hPuzzle.getImageIndexNextUnsolved());

        // All solved: the first level is the next to play
        assertTrue(reload(0).isNextUnsolved());
        assertTrue(m_hPuzzle.isAllSolved());
    }

    @Test
    public void missingRecordMovesTheNextUnsolvedBack() {
        m_hPuzzle.setPuzzleSolved(m_hContext, 0, "Ann", 10, 5000);
        // The stored index is pushed past level 1, which has no record. On reload it is pulled
        // back to that gap, and 1 is written back to the preferences.
        final SharedPreferences hPref = m_hContext.getSharedPreferences("PREF_FILE_PROGRESS_DATA_JIGSAW", 0);
        hPref.edit().putInt("PREF_KEY_INDEX_UNSOLVED", 2).commit();

        assertFalse(reload(1).isSolved());
        assertTrue(m_hPuzzle.getPuzzleImage().get(1).isNextUnsolved());
        assertEquals(1, hPref.getInt("PREF_KEY_INDEX_UNSOLVED", -1));
    }
}
