/*
 * Plays the images of one user-made puzzle in turn. beforeShow takes the puzzle and a starting
 * image index. startLevel fixes the current image before the base starts a level, so grid size,
 * image and result data all come from that image. When the result dialog is dismissed, a lower
 * time or move count replaces the stored record, and the puzzle is saved only if something
 * changed. The index then advances, wrapping to 0, and the next level starts at once.
 */
package screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import cfg.Option;

import data.MyPuzzle;
import data.MyPuzzleImage;

import game.IGame;

import helper.BitmapHelper;
import helper.Constants;

public class ScreenPlayMyPuzzle extends ScreenPlayBase {

    private final int m_iDisplayWidth;
    private MyPuzzle m_hMyPuzzle;
    private int m_iMyPuzzleImageIndex;
    private MyPuzzleImage m_hMyPuzzleImage;

    public ScreenPlayMyPuzzle(Activity hActivity, IGame hGame) {
        super(ID_PLAY_MY_PUZZLE, hActivity, hGame);
        // Screen width in pixels; each puzzle image is scaled to it in loadImage.
        m_iDisplayWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
        super.beforeShow(iComeFromScreenId, bReset, hData);
        // hData must be an Object[] with the MyPuzzle at 0 and an Integer index at 1; any other
        // shape throws here.
        final Object[] arrData = (Object[]) hData;
        m_hMyPuzzle = (MyPuzzle) arrData[0];
        m_iMyPuzzleImageIndex = (Integer) arrData[1];
        return true;
    }

    @Override
    protected String getDisplayLevel() {
        return m_hMyPuzzle.getName();
    }

    @Override
    protected int calculateNewGridSize() {
        return m_hMyPuzzleImage.getGridSize();
    }

    @Override
    protected void startLevel() {
        // Must run before the base call so that level setup reads the newly chosen image.
        m_hMyPuzzleImage = m_hMyPuzzle.get(m_iMyPuzzleImageIndex);
        super.startLevel();
    }

    @Override
    protected void loadImage() {
        super.loadImage();
        // An image that cannot be provided sends the user to the ID_MY_PUZZLE screen instead of
        // playing.
        if (m_hMyPuzzleImage.getImage() == null) {
            m_hGame.switchScreen(ID_MY_PUZZLE);
        } else {
            final Bitmap hImage = BitmapHelper.scaleBitmap(m_hMyPuzzleImage.getImage(), m_iDisplayWidth);
            setImage(hImage);
        }
    }

    @Override
    protected ResultData getResultData() {
        final ResultData hResultData = new ResultData(Option.GAME_MODE_MY_PUZZLE);
        // User-made puzzles carry no puzzle id or image index.
        hResultData.sPuzzleId = null;
        hResultData.iImageIndex = -1;
        hResultData.sMovesNameRecord = m_hMyPuzzleImage.getMovesName();
        hResultData.iMovesRecord = m_hMyPuzzleImage.getMoves();
        hResultData.sTimeInMsNameRecord = m_hMyPuzzleImage.getTimeInMsName();
        hResultData.lTimeInMsRecord = m_hMyPuzzleImage.getTimeInMs();
        return hResultData;
    }

    @Override
    protected void dialogResultDismiss(ResultData hResultData) {
        final String sPlayerName = getPlayerName();
        boolean bSave = false;

        //  Better time
        if (hResultData.lTimeInMsNew < m_hMyPuzzleImage.getTimeInMs() || m_hMyPuzzleImage.getTimeInMs() <= 0) {
            m_hMyPuzzleImage.setTimeInMs(sPlayerName, hResultData.lTimeInMsNew);
            bSave = true;
        }

        //  Better moves
        if (hResultData.iMovesNew < m_hMyPuzzleImage.getMoves() || m_hMyPuzzleImage.getMoves() <= 0) {
            m_hMyPuzzleImage.setMoves(sPlayerName, hResultData.iMovesNew);
            bSave = true;
        }

        //  Save if new data
        if (bSave) {
            m_hMyPuzzle.saveToSD();
        }

        //  Update images selected in puzzle and start new level
        m_iMyPuzzleImageIndex = m_iMyPuzzleImageIndex < m_hMyPuzzle.size() - 1 ? m_iMyPuzzleImageIndex + 1 : 0;
        startLevel();

        // The dismiss is posted, so it runs after this callback and the new level start have
        // returned.
        m_hHandler.post(new Runnable() {
            @Override
            public void run() {
                m_hDialogManager.dismiss();
            }
        });
    }

    @Override
    protected void onBackPress() {
        m_hDialogManager.showLeavePuzzle(ID_MY_PUZZLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bResult;
        // Debug builds only: releasing the D-pad center key reports a solve with fixed values, and
        // both key down and key up are consumed.
        if (Constants.debug()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DEL:
                    bResult = super.dispatchKeyEvent(event);
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (KeyEvent.ACTION_UP == event.getAction()) {
                        solved(10000, 1000000l);
                    }
                    bResult = true;
                    break;

                default:
                    bResult = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            bResult = super.dispatchKeyEvent(event);
        }
        return bResult;
    }
}
