package dialog;

import static org.junit.Assert.*;

import com.cydazo.puzzlebox.GameTestBase;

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
        assertEquals("Result", title(10, 5000));
        assertEquals("Result", title(11, 6000));
        assertEquals("New Record", title(9, 6000));
        assertEquals("New Record", title(11, 4999));
        assertTrue(texts(dialog()).contains("Moves: 10 (Ann)"));
    }
}
