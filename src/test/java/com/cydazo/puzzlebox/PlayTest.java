/*
 * Tests the jigsaw play screen: piece swapping and move counting, the timer, and the reshuffle and
 * leave questions. It also covers the hint colour and vibration options, group moves, and solving
 * a level with records kept in the progress preferences. Further tests cover the final summary
 * after the last of three levels, and casual play. playNextLevel goes from the start through the
 * level list (screen 3) to the play screen (screen 4). Timings rest on the paused main-looper
 * clock that idleFor and solve advance.
 */
package com.cydazo.puzzlebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

/** Playing a level, solving it, casual play. */
public class PlayTest extends GameTestBase {

    private int seconds() {
        // The third text reads "TIME: m:s"; for example "TIME: 1:05" gives 1 * 60 + 5 = 65.
        final String[] arrTime = texts(screen()).get(2).substring("TIME: ".length()).split(":");
        return Integer.parseInt(arrTime[0]) * 60 + Integer.parseInt(arrTime[1]);
    }

    private long bestTime(int iLevel) {
        // The key carries the 0-based level index; -1 means no record.
        return m_hContext.getSharedPreferences("PREF_FILE_PROGRESS_DATA_JIGSAW", 0).getLong("PREF_KEY_BEST_TIME_IN_MS" + iLevel, -1);
    }

    /** From the level list to the next level's play screen. */
    private void playNextLevel() {
        startGame();
        // Button 2 opens the level list and its button 3 plays the next unsolved level.
        click(2);
        waitForScreen(3);
        click(3);
        waitForScreen(4);
    }

    @Test
    public void playLevel() {
        playNextLevel();
        // Nine pieces, from the first level's 3 x 3 grid.
        assertEquals(9, pieces().size());
        assertEquals(List.of("LEVEL: 1/3", "MOVES: 0"), texts(screen()).subList(0, 2));

        // Dragging a piece onto another swaps them and counts a move
        final int iFirst = finalPosition(0);
        final int iSecond = finalPosition(1);
        // A drag swaps the two pieces, so each container now holds the other's home value.
        drag(pieces().get(0), pieces().get(1));
        assertEquals(iSecond, finalPosition(0));
        assertEquals(iFirst, finalPosition(1));
        assertEquals("MOVES: 1", texts(screen()).get(1));

        // The timer runs
        final int iSeconds = seconds();
        // Exactly two seconds on the paused clock make the shown time rise by two.
        idleFor(2000);
        assertEquals(iSeconds + 2, seconds());

        // Reshuffle asks first
        click(1);
        assertEquals("Reshuffle", texts(dialog()).get(0));
        clickInDialog(0);
        assertEquals("MOVES: 1", texts(screen()).get(1));
        click(1);
        clickInDialog(1);
        assertEquals("MOVES: 0", texts(screen()).get(1));

        // Back asks before leaving to the level image
        click(0);
        assertEquals(List.of("Leave", "Your progress for the current level will not be saved.\n\nAre you sure you want to leave?"), texts(dialog()));
        clickInDialog(1);
        waitForScreen(3);
        assertNull(dialog());
    }

    @Test
    public void hintColorIsKeptAsOption() {
        playNextLevel();
        final SharedPreferences hPref = m_hContext.getSharedPreferences("pref_file_option", 0);
        click(2);
        assertEquals("Hint Color", texts(dialog()).get(0));
        clickInDialog(1);
        // Stored as ARGB ints: choice 1 gives -1, which is 0xffffffff, and choice 2 gives
        // 0xff000000.
        assertEquals(-1, hPref.getInt("PREF_KEY_OPTION_HINT_COLOR", 0));
        click(2);
        clickInDialog(2);
        assertEquals(0xff000000, hPref.getInt("PREF_KEY_OPTION_HINT_COLOR", 0));
        // No screen lock may be left behind after the dialog closes.
        assertFalse(m_hActivity.isScreenLocked());
    }

    @Test
    public void groupMovesAsBlock() {
        playNextLevel();
        final int iFirst = finalPosition(0);
        final int iSecond = finalPosition(1);

        // Mark the first two pieces of the top row
        click(3);
        touch(MotionEvent.ACTION_DOWN, pieces().get(0));
        touch(MotionEvent.ACTION_MOVE, pieces().get(0));
        touch(MotionEvent.ACTION_MOVE, pieces().get(1));
        touch(MotionEvent.ACTION_UP, pieces().get(1));
        assertTrue(pieces().get(0).getPuzzlePiece().hasGroup());
        assertTrue(pieces().get(1).getPuzzlePiece().hasGroup());
        assertFalse(pieces().get(2).getPuzzlePiece().hasGroup());

        // Dragged one row down, both move
        drag(pieces().get(0), pieces().get(3));
        assertEquals(iFirst, finalPosition(3));
        assertEquals(iSecond, finalPosition(4));
        assertEquals("MOVES: 1", texts(screen()).get(1));
    }

    @Test
    public void menuKeyShowsVibrationToggle() {
        playNextLevel();
        final SharedPreferences hPref = m_hContext.getSharedPreferences("pref_file_option", 0);
        // True is the default while the option has never been set.
        final boolean bVibration = hPref.getBoolean("PREF_KEY_OPTION_VIBRATION", true);
        m_hActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The extra second on the clock lets the menu appear before its button 4 toggles
        // vibration.
        idleFor(1000);
        click(4);
        assertEquals(!bVibration, hPref.getBoolean("PREF_KEY_OPTION_VIBRATION", bVibration));
    }

    @Test
    public void solveLevel() {
        playNextLevel();
        final int iMoves = solve();

        // The solved dialog: the image, its info, saving it
        clickInDialog(1);
        assertEquals(List.of("Image Info", "The first image of Puzzle Box."), texts(dialog()));
        clickInDialog(1);
        clickInDialog(0);
        assertEquals(List.of("Save Image", "Image saved on SD Card"), texts(dialog()));
        clickInDialog(1);

        // The result: a new record asks for a name
        clickInDialog(2);
        final List<String> arrText = texts(dialog());
        // The dashes show there was no record before; index 7, checked below, holds the new time.
        assertEquals(List.of("New Record", "Name", "Record", "Moves: ---", "Time: ---", "Your Result", "Moves: " + iMoves),
                arrText.subList(0, 7));
        find(dialog(), EditText.class).setText("Bob");
        clickInDialog(0);
        waitFor(() -> dialog() == null && !m_hActivity.isScreenLocked());

        // The record is kept and the next level starts
        final SharedPreferences hPref = m_hContext.getSharedPreferences("PREF_FILE_PROGRESS_DATA_JIGSAW", 0);
        assertEquals(iMoves, hPref.getInt("PREF_KEY_BEST_MOVES0", -1));
        assertTrue(bestTime(0) >= 3000);
        // The time is shown in seconds with three decimals, e.g. 3120 ms gives "Time: 3.120 s".
        assertEquals(String.format("Time: %.3f s", bestTime(0) / 1000f), arrText.get(7));
        assertEquals("Bob", hPref.getString("PREF_KEY_BEST_MOVES_USER0", null));
        // Level index 1 is now the first unsolved one, so level 2 starts.
        assertEquals(1, hPref.getInt("PREF_KEY_INDEX_UNSOLVED", -1));
        assertEquals(List.of("LEVEL: 2/3", "MOVES: 0"), texts(screen()).subList(0, 2));
    }

    @Test
    public void solveLastLevel() {
        // Earlier records add 30 moves and 3000 ms to the totals checked below.
        solvedBefore(0, 10, 1000);
        solvedBefore(1, 20, 2000);
        playNextLevel();
        assertEquals("LEVEL: 3/3", texts(screen()).get(0));
        final int iMoves = solve();
        clickInDialog(2);
        clickInDialog(0);
        waitForScreen(8);
        // Level index 2 is the third level, whose best time solve has just set.
        final long lTotalTime = 3000 + bestTime(2);
        // Score is 3000000 minus total time / 3 minus total moves; e.g. 3500 ms and 8 moves give
        // 6500 ms and 38 moves, so 3000000 - 2166 - 38 = 2997796.
        assertEquals(List.of("Congratulations!", "All puzzle solved!", "Total Moves: " + (30 + iMoves),
                String.format("Total Time: %.3f s", lTotalTime / 1000f), "Total Score: " + (3000000 - lTotalTime / 3 - 30 - iMoves)),
                texts(screen()));
    }

    @Test
    public void casualPlay() {
        startGame();
        click(0);
        waitForScreen(9);
        // Position 1 is the first installed row, the app itself, whose click opens the mode
        // screen.
        shadowOf(find(screen(), ListView.class)).performItemClick(1);
        waitForScreen(1);
        assertEquals(List.of("Mode", "Puzzle Box", "Casual"), texts(screen()));
        click(2);
        waitForScreen(5);
        assertEquals(9, pieces().size());
        assertEquals("Casual", texts(screen()).get(0));

        // Solved: the result without a record, then a new image
        solve();
        clickInDialog(2);
        // Casual results set no record, so the dialog reads "Result" rather than "New Record".
        assertEquals(List.of("Result", "Your Result"), texts(dialog()).subList(0, 2));
        clickInDialog(0);
        waitFor(() -> dialog() == null && !m_hActivity.isScreenLocked());
        // After confirming, a new casual round starts with zero moves.
        assertEquals(List.of("Casual", "MOVES: 0"), texts(screen()).subList(0, 2));
    }
}
