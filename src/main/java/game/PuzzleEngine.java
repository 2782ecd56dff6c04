/*
 * Cuts a bitmap into a square grid of tiles, deals them in random order into view containers, and
 * tracks which tiles the player has merged into groups. Containers are registered with
 * addContainer after init and before setImage, because shuffling fills them by list index and hint
 * checks look up neighbours in a column-by-row matrix. isSolved both decides the win and repaints
 * each container's hint colour and matched-edge flags. Grouping runs as getNewGroupId, then
 * addPuzzlePieceToGroup per chosen tile, then createGroup, which grows the selection to its
 * bounding rectangle and renders a combined bitmap kept until ungroup or ungroupAll.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cfg.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import view.PuzzlePieceContainer;

public final class PuzzleEngine
{
    /**
     * Container alpha on the 0–255 scale: 100 dims every tile while a group is being picked, and
     * 255 shows a tile at full opacity.
     */
    private final static int ALPHA_GROUP_HIGHLIGHT 		= 100;
    private final static int ALPHA_GROUP_CLEAR_HIGHLIGHT	= 255;

	/**
	 * Containers in the order addContainer received them; fillContainer deals tiles by this index.
	 */
	private final ArrayList<PuzzlePieceContainer>					m_arrPuzzlePieceContainer = new ArrayList<PuzzlePieceContainer>();
	/**
	 * The same containers indexed [column][row], so isSolved can reach the left, right, upper and
	 * lower neighbour of a cell directly.
	 */
	private PuzzlePieceContainer[][]								m_arrMatrix;
	/**
	 * Tiles keyed by final position, counted row by row: on a 3×3 grid the tile from row 1, column
	 * 2 has key 5.
	 */
	private final HashMap<Integer, PuzzlePiece>						m_arrPuzzlePieceSorted = new HashMap<Integer, PuzzlePiece>();
	/**
	 * Group id to member tiles; getNewGroupId reserves an id with an empty list before any members
	 * are added.
	 */
	private final HashMap<Integer, ArrayList<PuzzlePiece>>			m_arrAllGroup = new HashMap<Integer, ArrayList<PuzzlePiece>>();
	/**
	 * Composite image of each finished group, built by createGroup and dropped together with the
	 * group.
	 */
	private final HashMap<Integer, Bitmap>							m_arrAllGroupBitmap = new HashMap<Integer, Bitmap>();
	
	private int 													m_iGridSize;
	private int 													m_iPuzzlePieceWidth;
	private int 													m_iPuzzlePieceHeight;
	
	private final Context											m_hContext;
	
	public PuzzleEngine(Context hContext)
	{
		m_hContext = hContext;
	}
	
	/**
	 * Resets for a new grid of iGridSize by iGridSize cells, emptying containers and tiles, so
	 * addContainer and setImage must be called again afterwards.
	 */
	public void init(int iGridSize)
	{
		this.m_iGridSize = iGridSize;
		this.m_arrPuzzlePieceContainer.clear();
		this.m_arrPuzzlePieceSorted.clear();

		m_arrMatrix = new PuzzlePieceContainer[iGridSize][iGridSize];
		
		ungroupAll();
	}

	public void setImage(Bitmap hImage)
	{
		clearPuzzlePiece();

        int iImageWidth = hImage.getWidth();
        int iImageHeight = hImage.getHeight();

        // Integer division drops leftover pixels: a 1000-pixel-wide image on a 3-wide grid gives
        // 333-pixel tiles, and the last pixel column is never used.
        m_iPuzzlePieceWidth = iImageWidth / m_iGridSize;
        m_iPuzzlePieceHeight = iImageHeight / m_iGridSize;

        int id = 0;
        
        for(int i = 0; i < m_iGridSize; i++)
        {
            for(int j = 0; j < m_iGridSize; j++)
            {
            	Bitmap hImagePiece = Bitmap.createBitmap(hImage, j * m_iPuzzlePieceWidth, i * m_iPuzzlePieceHeight, m_iPuzzlePieceWidth, m_iPuzzlePieceHeight);
           		// Ids run row by row, so id = row × gridSize + column; the tile's column is j and
           		// its row is i.
           		addPuzzlePiece(id, new PuzzlePiece(id, j, i, hImagePiece));

                id++;
            }
        }

        // Reshuffles until the deal is not already solved, so a new game does not start complete.
        do
        {
        	shuffle();
        }
        while(isSolved());
	}
	public int getPuzzlePieceHeight()
	{
		return m_iPuzzlePieceHeight;
	}
	public int getPuzzlePieceWidth()
	{
		return m_iPuzzlePieceWidth;
	}
	public ArrayList<PuzzlePieceContainer> getArray()
	{
		return m_arrPuzzlePieceContainer;
	}
	public void addContainer(PuzzlePieceContainer hContainer)
	{
		m_arrPuzzlePieceContainer.add(hContainer);
		// Each container's column and row must lie within the grid size given to init.
		m_arrMatrix[hContainer.getColumn()][hContainer.getRow()] = hContainer;
	}
	public PuzzlePieceContainer getContainer(int iIndex)
	{
		return m_arrPuzzlePieceContainer.get(iIndex);
	}
	public int size()
	{
		return m_arrPuzzlePieceContainer.size();
	}
	public void clearPuzzlePiece()
	{
		m_arrPuzzlePieceSorted.clear();
	}
	public void addPuzzlePiece(int iFinalPosition, PuzzlePiece hPuzzlePiece)
	{
		m_arrPuzzlePieceSorted.put(iFinalPosition, hPuzzlePiece);

	}
	/**
	 * Builds a uniformly random permutation of 0..n−1 by repeatedly drawing one of the remaining
	 * indices, then deals tiles into containers in that order.
	 */
	public void shuffle()
    {
		ArrayList<Integer> arrSortedOrder = new ArrayList<Integer>();
		int iSize = m_arrPuzzlePieceSorted.size();
        for(int i = 0; i < iSize; i++)
        {
        	arrSortedOrder.add(i);
        }
        
        Random hRandom = new Random();
		ArrayList<Integer> arrRandomOrder = new ArrayList<Integer>();

	    while(!arrSortedOrder.isEmpty())
	    {
	    	arrRandomOrder.add(arrSortedOrder.remove(hRandom.nextInt(arrSortedOrder.size())));
	    }

	    fillContainer(arrRandomOrder);
    }

	/**
	 * Container i gets the tile whose final position is arrFillOrder[i]; the container list must
	 * hold at least as many entries as the order.
	 */
	private void fillContainer(ArrayList<Integer> arrFillOrder)
	{
        // Permute the bitmaps
        int iSize = arrFillOrder.size();
        for(int i = 0; i < iSize; i++)
        {
        	PuzzlePieceContainer hPieceContainer = m_arrPuzzlePieceContainer.get(i);
            hPieceContainer.setPuzzlePiece(m_arrPuzzlePieceSorted.get(arrFillOrder.get(i)));
        }
    }

	/**
	 * Returns true only when every container holds a tile whose final position equals the
	 * container id. As a side effect it refreshes each container's hint colour and, unless hints
	 * are disabled, which of its four edges already touch the correct neighbour.
	 */
	public boolean isSolved()
    {
	    boolean bIsSolved = true;

	    for(PuzzlePieceContainer hPieceContainer : m_arrPuzzlePieceContainer)
        {
			PuzzlePiece hPiece = hPieceContainer.getPuzzlePiece();
			// An empty container stops the scan at once, so containers after it keep their old
			// hint state.
			if(hPiece == null)
			{
		        bIsSolved = false;
		        break;
			}

			int iHintColor = Option.getHintColor(m_hContext);
			hPieceContainer.setHintColor(iHintColor);

			boolean bCorrectPlace = false;
			if(hPieceContainer.getId() == hPiece.getFinalPosition())
			{
				bCorrectPlace = true;
			}

			if(Option.HINT_COLOR_DISABLE != iHintColor)
			{

				int iColumnContainer = hPieceContainer.getColumn();
				int iRowContainer = hPieceContainer.getRow();
				int iFinalColumnPiece = hPiece.getFinalColumn();
				
				boolean bLeft = false;
				boolean bTop = false;
				boolean bRight = false;
				boolean bBottom = false;
				
				// On the outer border an edge counts as matched only when the tile itself is in
				// its final cell, since there is no neighbour to compare.
				if(iColumnContainer == 0)
				{
					if(bCorrectPlace)
					{
						bLeft = true;
					}
				}
				else
				{
					// A tile whose final column is 0 never matches on the left, because the
					// position one lower belongs to the end of the previous row.
					if(iColumnContainer > 0 && iFinalColumnPiece > 0)
					{
						PuzzlePieceContainer hNeighborContainer = m_arrMatrix[iColumnContainer - 1][iRowContainer];
						PuzzlePiece hNeighborPiece = hNeighborContainer.getPuzzlePiece();

						if(hPiece.getFinalPosition() - hNeighborPiece.getFinalPosition() == 1)
						{
							bLeft = true;
						}
					}
				}


				if(iRowContainer == 0)
				{
					if(bCorrectPlace)
					{
						bTop = true;
					}
				}
				else
				{
					if(iRowContainer > 0)
					{
						PuzzlePieceContainer hNeighborContainer = m_arrMatrix[iColumnContainer][iRowContainer - 1];
						PuzzlePiece hNeighborPiece = hNeighborContainer.getPuzzlePiece();

						// Vertical neighbours differ by one row, that is by gridSize: on a 4-wide
						// grid tile 6 sits correctly below tile 2.
						if(hPiece.getFinalPosition() == hNeighborPiece.getFinalPosition() + m_iGridSize)
						{
							bTop = true;
						}
					}
				}


				if(iColumnContainer == m_iGridSize - 1)
				{
					if(bCorrectPlace)
					{
						bRight = true;
					}
				}
				else
				{
					// The final-column test mirrors the left side, so a tile from the last column
					// cannot match the first tile of the next row.
					if(iColumnContainer < m_iGridSize - 1 && iFinalColumnPiece < m_iGridSize - 1)
					{
						PuzzlePieceContainer hNeighborContainer = m_arrMatrix[iColumnContainer + 1][iRowContainer];
						PuzzlePiece hNeighborPiece = hNeighborContainer.getPuzzlePiece();

						if(hNeighborPiece.getFinalPosition() - hPiece.getFinalPosition() == 1)
						{
							bRight = true;
						}
					}
				}


				if(iRowContainer == m_iGridSize - 1)
				{
					if(bCorrectPlace)
					{
						bBottom = true;
					}
				}
				else
				{
					if(iRowContainer < m_iGridSize - 1)
					{
						PuzzlePieceContainer hNeighborContainer = m_arrMatrix[iColumnContainer][iRowContainer + 1];
						PuzzlePiece hNeighborPiece = hNeighborContainer.getPuzzlePiece();

						if(hPiece.getFinalPosition() + m_iGridSize == hNeighborPiece.getFinalPosition())
						{
							bBottom = true;
						}
					}
				}

				hPieceContainer.correctNeighbors(bLeft, bTop, bRight, bBottom);
			}


	        // The scan goes on after a misplaced tile so that every container's hints are
	        // refreshed.
	        if(bIsSolved && !bCorrectPlace)
	        {
	            bIsSolved = false;
	        }
        }

	    return bIsSolved;
		
    }
	
	/**
	 * Returns the lowest id not yet in use and reserves it with an empty member list; with ids 0
	 * and 2 taken it returns 1.
	 */
	public int getNewGroupId()
	{
		int iGroupId = 0;
		while(m_arrAllGroup.containsKey(iGroupId))
		{
			++iGroupId;
		}
		
		m_arrAllGroup.put(iGroupId, new ArrayList<PuzzlePiece>());
		
		return iGroupId;
	}
	
	/**
	 * Dims all containers so that the tiles picked for a new group stand out once
	 * addPuzzlePieceToGroup restores them to full opacity.
	 */
	public void highlightForGroup()
	{
		for(PuzzlePieceContainer hPieceContainer : m_arrPuzzlePieceContainer)
		{
			hPieceContainer.setAlpha(ALPHA_GROUP_HIGHLIGHT);
			hPieceContainer.update();
		}
	}
	
	public void clearHighlightForGroup()
	{
		for(PuzzlePieceContainer hPieceContainer : m_arrPuzzlePieceContainer)
		{
			hPieceContainer.setAlpha(ALPHA_GROUP_CLEAR_HIGHLIGHT);
			hPieceContainer.update();
		}
	}
	
	/**
	 * Ignored when the id was not reserved or the tile is already a member.
	 */
	public void addPuzzlePieceToGroup(int iGroupId, PuzzlePiece hPuzzlePiece)
	{
		ArrayList<PuzzlePiece> arrGroup = m_arrAllGroup.get(iGroupId);
		if(arrGroup != null && !arrGroup.contains(hPuzzlePiece))
		{
			arrGroup.add(hPuzzlePiece);
			hPuzzlePiece.getContainer().setAlpha(ALPHA_GROUP_CLEAR_HIGHLIGHT);
		}
	}
	
	/**
	 * Turns the picked tiles into a group that covers their whole bounding rectangle, and renders
	 * its combined bitmap. With nothing picked it releases the reserved id and restores full
	 * opacity.
	 */
	public void createGroup(int iGroupId)
	{
		ArrayList<PuzzlePiece> arrNewGroup =  getGroup(iGroupId);
		if(arrNewGroup == null || arrNewGroup.size() <= 0)
		{
			m_arrAllGroup.remove(iGroupId);
			clearHighlightForGroup();
			return;
		}
		

		// Bounds start inverted so that members overwrite them; for members at column 1 row 0 and
		// at column 2 row 2 they end as columns 1–2 and rows 0–2.
		int iMinColumn = m_iGridSize - 1;
		int iMaxColumn = 0;
		int iMinRow = m_iGridSize - 1;
		int iMaxRow = 0;
		for(PuzzlePieceContainer hPuzzlePieceContainer : m_arrPuzzlePieceContainer)
		{
			hPuzzlePieceContainer.setAlpha(ALPHA_GROUP_CLEAR_HIGHLIGHT);
			hPuzzlePieceContainer.update();
			
			PuzzlePiece hPuzzlePiece = hPuzzlePieceContainer.getPuzzlePiece();
			if(arrNewGroup.contains(hPuzzlePiece))
			{
				int iColumn = hPuzzlePieceContainer.getColumn();
				int iRow = hPuzzlePieceContainer.getRow();
				
				if(iMinColumn > iColumn)
				{
						iMinColumn = iColumn;
				}
				if(iMaxColumn < iColumn)
				{
						iMaxColumn = iColumn;
				}
				if(iMinRow > iRow)
				{
						iMinRow = iRow;
				}
				if(iMaxRow < iRow)
				{
						iMaxRow = iRow;
				}
			}
		}
		// The picked list is rebuilt from the rectangle, so unpicked tiles inside it join too; the
		// example above yields 2 × 3 = 6 members.
		arrNewGroup.clear();

		for(PuzzlePieceContainer hPuzzlePieceContainer : m_arrPuzzlePieceContainer)
		{

			int iColumn = hPuzzlePieceContainer.getColumn();
			int iRow = hPuzzlePieceContainer.getRow();

			if(     iColumn >= iMinColumn && iColumn <= iMaxColumn &&
					iRow >= iMinRow && iRow <= iMaxRow)
			{
				PuzzlePiece hPuzzlePiece = hPuzzlePieceContainer.getPuzzlePiece();
				// A tile already in another group leaves it first, and that whole group is
				// dissolved; an ungrouped tile has id −1, which matches no group.
				ungroup(hPuzzlePiece.getGroupId());
				hPuzzlePiece.setColumnInGrid(iColumn);
				hPuzzlePiece.setRowInGrid(iRow);
				// setGroupId swaps in the tile's tinted copy, so the composite drawn below shows
				// the group overlay.
				hPuzzlePiece.setGroupId(iGroupId);

				arrNewGroup.add(hPuzzlePiece);

				hPuzzlePieceContainer.update();
			}
		}
		
		
		int iWidth = iMaxColumn - iMinColumn + 1;
		int iHeight = iMaxRow - iMinRow + 1;
		// The composite spans the rectangle in tile units: 2 × 3 tiles of 100 × 80 pixels give a
		// 200 × 240 bitmap.
		Bitmap hGroupBitmap = Bitmap.createBitmap(	m_iPuzzlePieceWidth * iWidth, 
													m_iPuzzlePieceHeight * iHeight, 
													Bitmap.Config.RGB_565);
		Canvas hCanvas = new Canvas(hGroupBitmap);
		for(PuzzlePiece hPuzzlePiece : arrNewGroup)
		{
			hPuzzlePiece.setGroupDimension(iWidth, iHeight);

			// Offsets are relative to the rectangle's top-left cell, which gives each tile its
			// slot in the composite.
			int iColumn = hPuzzlePiece.getColumnInGrid() - iMinColumn;
			int iRow = hPuzzlePiece.getRowInGrid() - iMinRow;
			hPuzzlePiece.setColumnInGroupBitmap(iColumn);
			hPuzzlePiece.setRowInGroupBitmap(iRow);

			hCanvas.drawBitmap(hPuzzlePiece.getBitmap(), m_iPuzzlePieceWidth * iColumn, m_iPuzzlePieceHeight * iRow, null);
		}
		m_arrAllGroupBitmap.put(iGroupId, hGroupBitmap);

	}

	/**
	 * Drops the group's bitmap and member list and returns each member to its plain image; an
	 * unknown id changes nothing.
	 */
	public void ungroup(int iGroupId)
	{
		m_arrAllGroupBitmap.remove(iGroupId);

		ArrayList<PuzzlePiece> arrGroup = m_arrAllGroup.remove(iGroupId);
		if(arrGroup != null)
		{
			for(PuzzlePiece hPuzzlePiece : arrGroup)
			{
				hPuzzlePiece.ungroup();
				hPuzzlePiece.getContainer().update();
			}
			arrGroup.clear();
		}

	}
	/**
	 * Applies the same reset as ungroup to every group at once, leaving no ids reserved.
	 */
	public void ungroupAll()
	{
		m_arrAllGroupBitmap.clear();
		
		for(ArrayList<PuzzlePiece> arrGroup : m_arrAllGroup.values())
		{
			if(arrGroup != null)
			{
				for(PuzzlePiece hPuzzlePiece : arrGroup)
				{
					hPuzzlePiece.ungroup();
					hPuzzlePiece.getContainer().update();
				}
				arrGroup.clear();
			}
		}
		
		m_arrAllGroup.clear();
	}
	
	public boolean hasGroup()
	{
		return !m_arrAllGroup.isEmpty();
	}
	public ArrayList<PuzzlePiece> getGroup(int iGroupId)
	{
		return m_arrAllGroup.get(iGroupId);
	}
	public Bitmap getGroupBitmap(int iGroupId)
	{
		return m_arrAllGroupBitmap.get(iGroupId);
	}
}
