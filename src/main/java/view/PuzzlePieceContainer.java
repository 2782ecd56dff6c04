/*
 * Shows one puzzle piece in a fixed grid cell and can frame it with colored strips on each side
 * whose neighbor is not marked correct. The outer view holds the cell's column and row, the
 * current piece and the draw-hint flag. An inner ImageView draws the bitmap and the strips.
 * setPuzzlePiece links the piece back to this container, and update re-reads the piece's bitmap,
 * so the piece is the only source of the image. The strip color, the sides that get strips and the
 * strip width come from setHintColor, correctNeighbors and the constructor.
 */
package view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cfg.Option;

import game.PuzzlePiece;

public final class PuzzlePieceContainer extends RelativeLayout {
    private final int m_iColumn;
    private final int m_iRow;
    
    /**
     * Written only by ImageContainer.setHintColor and read in its onDraw. It starts true, so
     * strips are drawn in black before any color is set.
     */
    private boolean m_bDrawHint = true;
    private PuzzlePiece m_hPuzzlePiece;
    private final ImageContainer m_hImageContainer;
    
    // ###############################################################################
    public PuzzlePieceContainer(final Context context, final int iColumn, final int iRow, final int iHintLineSize) {
        super(context);
        
        this.m_iColumn = iColumn;
        this.m_iRow = iRow;
        
        this.m_hImageContainer = new ImageContainer(context, iHintLineSize);
        this.addView(this.m_hImageContainer);
    }

    // ###############################################################################
    public void setHintColor(final int iHintColor) {
        this.m_hImageContainer.setHintColor(iHintColor);
    }

    // ###############################################################################
    public void correctNeighbors(final boolean bLeft, final boolean bTop, final boolean bRight, final boolean bBottom) {
        this.m_hImageContainer.correctNeighbors(bLeft, bTop, bRight, bBottom);
    }

    // ###############################################################################
    public void setPuzzlePiece(final PuzzlePiece hPuzzlePiece) {
        // The piece must not be null, since its bitmap is read and it receives a back reference to
        // this container through setContainer.
        this.m_hPuzzlePiece = hPuzzlePiece;
        this.m_hImageContainer.setImageBitmap(hPuzzlePiece.getBitmap());
        
        hPuzzlePiece.setContainer(this);
    }

    // ###############################################################################
    public void update() {
        // Before the first setPuzzlePiece there is no piece to read, so the call does nothing.
        if (this.m_hPuzzlePiece != null) {
            this.m_hImageContainer.setImageBitmap(this.m_hPuzzlePiece.getBitmap());
        }
    }

    // ###############################################################################
    public PuzzlePiece getPuzzlePiece() {
        return this.m_hPuzzlePiece;
    }
    
    // ###############################################################################
    public int getColumn() {
        return this.m_iColumn;
    }
    
    // ###############################################################################
    public int getRow() {
        return this.m_iRow;
    }
    
    // ###############################################################################
    public void setAlpha(final int iAlpha) {
        // This int overload passes the value to the inner ImageView's int setAlpha, so only the
        // image view changes, not this layout.
        this.m_hImageContainer.setAlpha(iAlpha);
    }
    
    // ###############################################################################
    // ###############################################################################
    // ###############################################################################
    // ###############################################################################
    private final class ImageContainer extends ImageView {
        /**
         * Starts black. setHintColor replaces the color, but the disable value leaves the last
         * color in place.
         */
        private final Paint m_hPaintLine = new Paint();
        
        private final Rect m_hRectLeft = new Rect();
        private final Rect m_hRectTop = new Rect();
        private final Rect m_hRectRight = new Rect();
        private final Rect m_hRectBottom = new Rect();

        private boolean m_bCorrectNeighborLeft = false;
        private boolean m_bCorrectNeighborTop = false;
        private boolean m_bCorrectNeighborRight = false;
        private boolean m_bCorrectNeighborBottom = false;
        
        /**
         * Thickness of each strip, applied in the bitmap's pixel coordinates.
         */
        private final int m_iHintLinesSize;

        // ###############################################################################
        public ImageContainer(final Context context, final int iHintLineSize) {
            super(context);
            
            this.m_iHintLinesSize = iHintLineSize;
            this.m_hPaintLine.setColor(Color.BLACK);
        }

        // ###############################################################################
        public void setHintColor(final int iHintColor) {
            // Option.HINT_COLOR_DISABLE only clears the flag. Neither this method nor
            // correctNeighbors requests a redraw, so their changes appear on the next onDraw.
            if (Option.HINT_COLOR_DISABLE == iHintColor) {
                PuzzlePieceContainer.this.m_bDrawHint = false;
            } else {
                PuzzlePieceContainer.this.m_bDrawHint = true;
                this.m_hPaintLine.setColor(iHintColor);
            }
        }
        
        // ###############################################################################
        public void correctNeighbors(final boolean bLeft, final boolean bTop, final boolean bRight, final boolean bBottom) {
            this.m_bCorrectNeighborLeft = bLeft;
            this.m_bCorrectNeighborTop = bTop;
            this.m_bCorrectNeighborRight = bRight;
            this.m_bCorrectNeighborBottom = bBottom;
        }

        // ###############################################################################
        @Override
        public void setImageBitmap(final Bitmap hBitmap) {
            // The strip rectangles are rebuilt from the bitmap's own size, and a null bitmap
            // leaves them with their previous bounds. For example, a 100x80 bitmap with size 4
            // gives left 0,0-4,80, top 0,0-100,4, right 96,0-100,80 and bottom 0,76-100,80, so the
            // strips overlap at the corners.
            if (hBitmap != null) {
                final int iWidth = hBitmap.getWidth();
                final int iHeight = hBitmap.getHeight();

                this.m_hRectLeft.left = 0;
                this.m_hRectLeft.top = 0;
                this.m_hRectLeft.right = this.m_iHintLinesSize;
                this.m_hRectLeft.bottom = iHeight;

                this.m_hRectTop.left = 0;
                this.m_hRectTop.top = 0;
                this.m_hRectTop.right = iWidth;
                this.m_hRectTop.bottom = this.m_iHintLinesSize;

                this.m_hRectRight.left = iWidth - this.m_iHintLinesSize;
                this.m_hRectRight.top = 0;
                this.m_hRectRight.right = iWidth;
                this.m_hRectRight.bottom = iHeight;

                this.m_hRectBottom.left = 0;
                this.m_hRectBottom.top = iHeight - this.m_iHintLinesSize;
                this.m_hRectBottom.right = iWidth;
                this.m_hRectBottom.bottom = iHeight;
            }

            super.setImageBitmap(hBitmap);
        }

        // ###############################################################################
        @Override
        protected void onDraw(final Canvas hCanvas) {
            // The image is drawn first so that the strips land on top of it.
            super.onDraw(hCanvas);

            if (PuzzlePieceContainer.this.m_bDrawHint) {
                // A strip marks a side whose neighbor is not correct. A side passed as true to
                // correctNeighbors is drawn without a strip.
                if (!this.m_bCorrectNeighborLeft) {
                    hCanvas.drawRect(this.m_hRectLeft, this.m_hPaintLine);
                }
                
                if (!this.m_bCorrectNeighborTop) {
                    hCanvas.drawRect(this.m_hRectTop, this.m_hPaintLine);
                }
                
                if (!this.m_bCorrectNeighborRight) {
                    hCanvas.drawRect(this.m_hRectRight, this.m_hPaintLine);
                }
                
                if (!this.m_bCorrectNeighborBottom) {
                    hCanvas.drawRect(this.m_hRectBottom, this.m_hPaintLine);
                }
            }
        }
    }
}
