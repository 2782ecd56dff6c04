/*
 * Tests PuzzleEngine on a 3x3 grid of plain white pieces, drawn in Robolectric's native graphics
 * mode. setUpEngine adds nine containers in row-major order, index i at column i % 3 and row i /
 * 3. setImage then deals out the pieces, unsolved as the first test expects. m_arrPiece maps each
 * final position to its piece, so arrange can lay out any order. isSolved also refreshes the hint
 * borders that drawn renders, so tests call it before reading pixels.
 */
package game;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import cfg.Option;

import com.cydazo.puzzlebox.GameTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import view.PuzzlePieceContainer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleEngineTest extends GameTestBase {

    private static final int PIECE_SIZE = 30;

    private PuzzleEngine m_hEngine;
    /**
     * Indexed by final position and filled from wherever setImage placed each piece.
     */
    private final PuzzlePiece[] m_arrPiece = new PuzzlePiece[9];

    /** A 3x3 grid as the play screen builds it, the pieces shuffled. */
    @Before
    public void setUpEngine() {
        m_hEngine = new PuzzleEngine(m_hContext);
        m_hEngine.init(3);
        for (int i = 0; i < 9; i++) {
            final PuzzlePieceContainer hContainer = new PuzzlePieceContainer(m_hContext, i % 3, i / 3, 2);
            hContainer.setId(i);
            m_hEngine.addContainer(hContainer);
        }
        final Bitmap hImage = Bitmap.createBitmap(3 * PIECE_SIZE, 3 * PIECE_SIZE, Bitmap.Config.ARGB_8888);
        hImage.eraseColor(Color.WHITE);
        m_hEngine.setImage(hImage);
        for (PuzzlePieceContainer hContainer : m_hEngine.getArray()) {
            m_arrPiece[hContainer.getPuzzlePiece().getFinalPosition()] = hContainer.getPuzzlePiece();
        }
    }

    /** Puts the pieces of the given final positions into the containers, in order. */
    private void arrange(int... arrFinalPosition) {
        for (int i = 0; i < 9; i++) {
            m_hEngine.getContainer(i).setPuzzlePiece(m_arrPiece[arrFinalPosition[i]]);
        }
    }

    /** The colour drawn at the middle of a side of the container: the hint border or the piece. */
    private int drawn(int iContainer, int iX, int iY) {
        final PuzzlePieceContainer hContainer = m_hEngine.getContainer(iContainer);
        // 0x40000000 is the EXACTLY mode of View.MeasureSpec, so the container is forced to one
        // piece size before layout and drawing.
        hContainer.measure(PIECE_SIZE | 0x40000000, PIECE_SIZE | 0x40000000);
        hContainer.layout(0, 0, PIECE_SIZE, PIECE_SIZE);
        final Bitmap hDrawn = Bitmap.createBitmap(PIECE_SIZE, PIECE_SIZE, Bitmap.Config.ARGB_8888);
        hContainer.draw(new Canvas(hDrawn));
        return hDrawn.getPixel(iX, iY);
    }

    @Test
    public void solvedOnlyWithEveryPieceHome() {
        assertFalse(m_hEngine.isSolved());
        // Swapping only the last two pieces is enough to keep the grid unsolved.
        arrange(0, 1, 2, 3, 4, 5, 6, 8, 7);
        assertFalse(m_hEngine.isSolved());
        arrange(0, 1, 2, 3, 4, 5, 6, 7, 8);
        assertTrue(m_hEngine.isSolved());
    }

    @Test
    public void hintBorderOnEachSideWhoseNeighbourIsWrong() {
        Option.setHintColor(m_hContext, Color.RED);
        // With 7 and 8 swapped, centre container 4 sits above container 7, which holds the wrong
        // piece, so only its lower side gets the red border.
        arrange(0, 1, 2, 3, 4, 5, 6, 8, 7);
        m_hEngine.isSolved();
        final int iMiddle = PIECE_SIZE / 2;
        final int iEnd = PIECE_SIZE - 1;

        // The centre piece: its lower neighbour is wrong
        assertEquals(Color.WHITE, drawn(4, 0, iMiddle));
        assertEquals(Color.WHITE, drawn(4, iMiddle, 0));
        assertEquals(Color.WHITE, drawn(4, iEnd, iMiddle));
        assertEquals(Color.RED, drawn(4, iMiddle, iEnd));

        // A piece out of place at the edge: its outer sides are wrong too
        assertEquals(Color.RED, drawn(8, iEnd, iMiddle));
        assertEquals(Color.RED, drawn(8, iMiddle, iEnd));
        assertEquals(Color.RED, drawn(8, 0, iMiddle));
        assertEquals(Color.WHITE, drawn(0, 0, iMiddle));

        // Disabled: no border at all
        Option.setHintColor(m_hContext, -1);
        m_hEngine.isSolved();
        assertEquals(Color.WHITE, drawn(8, iEnd, iMiddle));
    }

    @Test
    public void groupCoversItsBoundingRectangle() {
        arrange(0, 1, 2, 3, 4, 5, 6, 7, 8);
        // Grouping pieces 0 and 4 also pulls in 1 and 3, filling the 2x2 rectangle of columns 0 to
        // 1 and rows 0 to 1. Piece 2 in column 2 stays out. Piece 4 sits in column 1 of the group,
        // and the group bitmap is two pieces wide, 60 px.
        final int iGroupId = m_hEngine.getNewGroupId();
        m_hEngine.addPuzzlePieceToGroup(iGroupId, m_arrPiece[0]);
        m_hEngine.addPuzzlePieceToGroup(iGroupId, m_arrPiece[4]);
        m_hEngine.createGroup(iGroupId);

        assertEquals(4, m_hEngine.getGroup(iGroupId).size());
        for (int i : new int[] { 0, 1, 3, 4 }) {
            assertEquals(iGroupId, m_arrPiece[i].getGroupId());
            assertEquals(2, m_arrPiece[i].getGroupWidth());
        }
        assertFalse(m_arrPiece[2].hasGroup());
        assertEquals(1, m_arrPiece[4].getColumnInGroupBitmap());
        assertEquals(2 * PIECE_SIZE, m_hEngine.getGroupBitmap(iGroupId).getWidth());

        m_hEngine.ungroupAll();
        assertFalse(m_hEngine.hasGroup());
        assertFalse(m_arrPiece[0].hasGroup());
    }

    @Test
    public void ungroupAllReleasesGroupsAboveAnUngroupedOne() {
        arrange(0, 1, 2, 3, 4, 5, 6, 7, 8);
        final int iFirst = m_hEngine.getNewGroupId();
        m_hEngine.addPuzzlePieceToGroup(iFirst, m_arrPiece[0]);
        m_hEngine.createGroup(iFirst);
        final int iSecond = m_hEngine.getNewGroupId();
        m_hEngine.addPuzzlePieceToGroup(iSecond, m_arrPiece[8]);
        m_hEngine.createGroup(iSecond);
        // The first group is released on its own, leaving a gap below the second id. ungroupAll
        // must still release the second group and drop its bitmap.
        m_hEngine.ungroup(iFirst);

        m_hEngine.ungroupAll();
        assertFalse(m_arrPiece[8].hasGroup());
        assertNull(m_hEngine.getGroupBitmap(iSecond));
    }
}
