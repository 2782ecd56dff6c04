/*
 * Holds one puzzle tile: its cut bitmap, the cell it belongs in when solved, and its grouping
 * state. setGroupId makes a copy of the tile overlaid with translucent blue, and getBitmap returns
 * that copy until ungroup discards it. The engine fills in the grid cell, the group size and the
 * slot in the group composite when a group is created.
 */
package game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import view.PuzzlePieceContainer;

public final class PuzzlePiece
{
    /**
     * Overlay alpha on the 0–255 scale, so the blue tints the tile without hiding it.
     */
    private final static int ALPHA_GROUPING = 75;
    /**
     * Group id of a tile in no group; setGroupId rejects it, so ungroup is the only way back to
     * this state.
     */
    private final static int UNGROUPED = -1;

    private final int 	m_iFinalPosition;
    private final int 	m_iFinalColumn;
    private final int 	m_iFinalRow;
    /**
     * Covers the whole tile bitmap and sets both the size of the tinted copy and the overlay
     * rectangle.
     */
    private final Rect 	m_hRect;
    private final Bitmap m_hBitmap;
    /**
     * Tinted copy of the tile, null while the tile is ungrouped.
     */
    private Bitmap 	m_hBitmapGrouped;
    private int 	m_iGroupId = UNGROUPED;
    private final Paint 	m_hPaintGroup;
    private int 	m_iColumnInGrid;
    private int 	m_iRowInGrid;
    private int 	m_iColumnInGroupBitmap;
    private int 	m_iRowInGroupBitmap;
    private PuzzlePieceContainer m_hPuzzlePieceContainer;
    private int m_iGroupWidth;
    private int m_iGroupHeight;
    private int m_iGroupSize;

    public PuzzlePiece(int iFinalPosition, int iFinalColumn, int iFinalRow, Bitmap hBitmap)
    {
    	m_hPaintGroup = new Paint();
        m_hRect = new Rect();

    	m_iFinalPosition = iFinalPosition;
        m_iFinalColumn = iFinalColumn;
        m_iFinalRow = iFinalRow;
        m_hBitmap = hBitmap;
        m_hRect.left = 0;
        m_hRect.top = 0;
        m_hRect.right = hBitmap.getWidth();
        m_hRect.bottom = hBitmap.getHeight();

 	    m_hPaintGroup.setColor(Color.BLUE);
        m_hPaintGroup.setAlpha(ALPHA_GROUPING);
        m_hPaintGroup.setStyle(Paint.Style.STROKE);
        // The overlay is drawn as a filled rectangle over the full tile.
        m_hPaintGroup.setStyle(Paint.Style.FILL);
    }


    public int getFinalPosition()
    {
    	return m_iFinalPosition;
    }

    public int getFinalColumn()
    {
    	return m_iFinalColumn;
    }

    public int getFinalRow()
    {
    	return m_iFinalRow;
    }


    public Bitmap getBitmap()
    {
    	// Grouped tiles show the tinted copy, and all others show the plain cut image.
    	return m_hBitmapGrouped != null ? m_hBitmapGrouped : m_hBitmap;
    }

    public boolean hasGroup()
    {
        return m_iGroupId != UNGROUPED;
    }
    
    public void ungroup()
    {
        m_iGroupId = UNGROUPED;
        m_hBitmapGrouped = null;
        m_iColumnInGroupBitmap = 0;
        m_iRowInGroupBitmap = 0;
    }
    public void setGroupId(int iGroupId)
    {
    	if(iGroupId == UNGROUPED)
    	{
            throw new RuntimeException("Invalid group id");
    	}
		
    	m_iGroupId = iGroupId;
	    // The copy is an opaque RGB_565 bitmap of the tile's size, with the blue rectangle blended
	    // over the plain image.
	    m_hBitmapGrouped = Bitmap.createBitmap(m_hRect.right, m_hRect.bottom, Bitmap.Config.RGB_565);
	
		Canvas hCanvas = new Canvas(m_hBitmapGrouped);
		hCanvas.drawBitmap(m_hBitmap, 0, 0, null);
		hCanvas.drawRect(m_hRect, m_hPaintGroup);
    }
    public int getGroupId()
    {
    	return m_iGroupId;
    }
    /**
     * Size is counted in tiles: a 2 × 3 group stores 6.
     */
    public void setGroupDimension(int iGroupWidth, int iGroupHeight)
    {
    	m_iGroupWidth = iGroupWidth;
    	m_iGroupHeight = iGroupHeight;
    	m_iGroupSize = iGroupWidth * iGroupHeight;
    }
    public int getGroupWidth()
    {
    	return m_iGroupWidth;
    }
    public int getGroupHeight()
    {
    	return m_iGroupHeight;
    }
    public int getGroupSize()
    {
    	return m_iGroupSize;
    }
    /**
     * Compares width and height in tiles; two tiles that were never given dimensions both hold 0
     * and therefore match.
     */
    public boolean hasSameGroupDimension(PuzzlePiece hPuzzlePiece)
    {
    	if(m_iGroupWidth != hPuzzlePiece.getGroupWidth())
    		return false;
    	return m_iGroupHeight == hPuzzlePiece.getGroupHeight();
    }
    public void setColumnInGrid(int iColumn)
    {
    	m_iColumnInGrid = iColumn;
    }
    public int getColumnInGrid()
    {
    	return m_iColumnInGrid;
    }
    public void setColumnInGroupBitmap(int iColumn)
    {
    	m_iColumnInGroupBitmap = iColumn;
    }
    public int getColumnInGroupBitmap()
    {
    	return m_iColumnInGroupBitmap;
    }
    public void setRowInGrid(int iRow)
    {
    	m_iRowInGrid = iRow;
    }
    public int getRowInGrid()
    {
    	return m_iRowInGrid;
    }
    public void setRowInGroupBitmap(int iRow)
    {
    	m_iRowInGroupBitmap = iRow;
    }
    public int getRowInGroupBitmap()
    {
    	return m_iRowInGroupBitmap;
    }
    public void setContainer(PuzzlePieceContainer hPuzzlePieceContainer)
    {
    	m_hPuzzlePieceContainer = hPuzzlePieceContainer;
    }
    public PuzzlePieceContainer getContainer()
    {
    	return m_hPuzzlePieceContainer;
    }

}
