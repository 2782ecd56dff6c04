/*
 * Tests PuzzleVerifier.verifiy against a developer list served from the web test files, with the
 * check file served empty. The puzzle is refused when a network is set and the developer list
 * omits its id or is absent. It is allowed with no network, or with a network but nothing served.
 * A null puzzle is refused.
 */
package data;

import static org.junit.Assert.*;

import com.cydazo.puzzlebox.GameTestBase;

import org.junit.Before;
import org.junit.Test;

public class PuzzleVerifierTest extends GameTestBase {

    private static final String DEV_FILE = "Developer/PuzzleBoxMature_Cydazo.txt";

    private Puzzle m_hPuzzle;

    @Before
    public void setUpPuzzle() {
        m_hPuzzle = Puzzle.create(m_hContext);
        WEB_FILES.put("Developer/check.txt", new byte[0]);
    }

    @Test
    public void refusedWhenTheServerDoesNotListThePuzzle() {
        // Comment and blank lines are ignored, and an entry is an id with an optional colon and
        // name; only com.other.puzzle is listed here.
        WEB_FILES.put(DEV_FILE, "// id:name\n\ncom.other.puzzle : Other\n".getBytes());
        setNetwork();
        assertFalse(PuzzleVerifier.verifiy(m_hContext, m_hPuzzle));

        // Nothing registered at all
        WEB_FILES.remove(DEV_FILE);
        assertFalse(PuzzleVerifier.verifiy(m_hContext, m_hPuzzle));
    }

    @Test
    public void allowedWhenTheServerCannotBeReached() {
        WEB_FILES.put(DEV_FILE, "com.other.puzzle\n".getBytes());
        assertTrue(PuzzleVerifier.verifiy(m_hContext, m_hPuzzle));

        // A network, but no server answering
        setNetwork();
        WEB_FILES.clear();
        assertTrue(PuzzleVerifier.verifiy(m_hContext, m_hPuzzle));
        assertFalse(PuzzleVerifier.verifiy(m_hContext, null));
    }
}
