/*
 * Checks the result dialog shown after a solved puzzle: its title and the text lines comparing the
 * new result with the stored record. title fills a ResultData against a record of 10 moves and
 * 5000 ms by Ann, shows it through the dialog manager and returns the first text of the open
 * dialog.
 */
package dialog;

import static org.junit.Assert.*;

import com.cydazo.puzzlebox.GameTestBase;

import java.util.List;

import org.junit.Test;

import screen.ScreenPlayBase;

public class DialogScreenResultTest extends GameTestBase {

    private String title(int iMovesNew, long lTimeInMsNew) {
        final ScreenPlayBase.ResultData hResultData = new ScreenPlayBase.ResultData(0);
        hResultData.iMovesRecord = 10;
        hResultData.sMovesNameRecord = "Ann";
        hResultData.lTimeInMsRecord = 5000;
        hResultData.sTimeInMsNameRecord = "Ann";
        hResultData.iMovesNew = iMovesNew;
        hResultData.lTimeInMsNew = lTimeInMsNew;
        m_hActivity.getDialogManager().showResult(hResultData, null);
        return texts(dialog()).get(0);
    }

    @Test
    public void newRecordOnlyWhenBetter() {
        startGame();
        // The title reads New Record when either moves or time beats the record. Equal values, 10
        // and 5000, are not enough.
        assertEquals("Result", title(10, 5000));
        assertEquals("Result", title(11, 6000));
        assertEquals("New Record", title(9, 6000));
        assertEquals("New Record", title(11, 4999));
        assertTrue(texts(dialog()).contains("Moves: 10 (Ann)"));
    }

    @Test
    public void cleanUpOfADismissedDialogLeavesTheNextOne() {
        startGame();
        m_hActivity.getDialogManager().showPuzzleInfo("Info");
        idle();
        // The info dialog is dismissed just before the result opens, and the clean-up run by idle
        // must leave the result dialog showing. Its texts then give times in seconds with three
        // decimals, 5000 ms as 5.000 s.
        m_hActivity.getDialogManager().dismiss();
        assertEquals("New Record", title(9, 6000));
        idle();
        assertEquals(List.of("New Record", "Name", "Record", "Moves: 10 (Ann)", "Time: 5.000 s (Ann)", "Your Result", "Moves: 9", "Time: 6.000 s"),
                texts(dialog()));
    }
}
