/*
 * Tests how the progress play screen picks the grid size for a level from the puzzle's minimum and
 * maximum. gridSize sets both limits and the selected level on the activity's puzzle, runs
 * beforeShow so the screen takes them up, and returns calculateNewGridSize.
 */
package screen;

import static org.junit.Assert.*;

import com.cydazo.puzzlebox.GameTestBase;

import data.Puzzle;
import data.PuzzleImage;

import org.junit.Test;

public class ScreenPlayPuzzleProgressTest extends GameTestBase {

    private int gridSize(ScreenPlayPuzzleProgress hScreen, int iGridSizeMin, int iGridSizeMax, int iLevel) {
        final Puzzle hPuzzle = m_hActivity.getPuzzle();
        hPuzzle.setGridSizeMin(iGridSizeMin);
        hPuzzle.setGridSizeMax(iGridSizeMax);
        hPuzzle.setPuzzleImageSelected(new PuzzleImage(hPuzzle.getId(), iLevel));
        hScreen.beforeShow(4, true, null);
        return hScreen.calculateNewGridSize();
    }

    @Test
    public void gridGrowsEveryTwentyLevelsWithinMinAndMax() {
        startGame();
        final ScreenPlayPuzzleProgress hScreen = new ScreenPlayPuzzleProgress(m_hActivity, m_hActivity);
        // The size starts at the minimum and grows by one every 20 levels, capped at the maximum.
        // Level 19 still gives 3 and level 20 gives 4. Level 99 would give 3 + 99 / 20 = 7, which
        // is capped at 5.
        assertEquals(3, gridSize(hScreen, 3, 5, 0));
        assertEquals(3, gridSize(hScreen, 3, 5, 19));
        assertEquals(4, gridSize(hScreen, 3, 5, 20));
        assertEquals(5, gridSize(hScreen, 3, 5, 99));

        // Sizes out of 3 to 8 are brought into it
        assertEquals(3, gridSize(hScreen, 1, 2, 0));
        assertEquals(8, gridSize(hScreen, 3, 12, 199));
        assertEquals(8, gridSize(hScreen, 9, 9, 0));
        assertEquals(6, gridSize(hScreen, 6, 4, 50));
    }
}
