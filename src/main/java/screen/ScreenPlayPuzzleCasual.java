/*
 * Casual mode: each level picks a random image from the game's shared puzzle and plays it at a
 * fixed grid size of 3. The result shows that image's best records but saves nothing here.
 * Dismissing the result starts another random level right away. Back offers to leave toward the
 * ID_PUZZLE_IMAGE screen.
 */
package screen;

import android.app.Activity;
import android.graphics.Bitmap;

import cfg.Option;

import data.Puzzle;
import data.PuzzleImage;

import game.IGame;

import res.ResString;

public final class ScreenPlayPuzzleCasual extends ScreenPlayBase {

    private final Puzzle m_hPuzzle;

    public ScreenPlayPuzzleCasual(Activity hActivity, IGame hGame) {
        super(ID_PLAY_PUZZLE_CASUAL, hActivity, hGame);
        m_hPuzzle = hGame.getPuzzle();
    }

    @Override
    protected void startLevel() {
        // The random pick must happen before the base call, since loadImage and getResultData read
        // the selected image.
        m_hPuzzle.setPuzzleImageRandom();
        super.startLevel();
    }

    @Override
    protected String getDisplayLevel() {
        return ResString.screen_puzzle_casual_label;
    }

    @Override
    protected int calculateNewGridSize() {
        return 3;
    }

    @Override
    protected void loadImage() {
        super.loadImage();
        m_hGame.lockScreen();
        final Bitmap hImageRandom = m_hPuzzle.getPuzzleImageSelected().getImage(m_hActivity);
        setImage(hImageRandom);
    }

    @Override
    protected ResultData getResultData() {
        // All result fields come from the image chosen in the last startLevel.
        final PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();
        final ResultData hResultData = new ResultData(Option.GAME_MODE_CASUAL);
        hResultData.sPuzzleId = m_hPuzzle.getId();
        hResultData.iImageIndex = hPuzzleImage.getIndex();
        hResultData.sPuzzleImageInfo = hPuzzleImage.getInfo(m_hActivity);
        hResultData.sMovesNameRecord = hPuzzleImage.getBestMovesName();
        hResultData.iMovesRecord = hPuzzleImage.getBestMoves();
        hResultData.sTimeInMsNameRecord = hPuzzleImage.getBestTimeInMsName();
        hResultData.lTimeInMsRecord = hPuzzleImage.getBestTimeInMs();
        return hResultData;
    }

    @Override
    protected void dialogResultDismiss(ResultData hResultData) {
        // Dismisses at once and then starts the next random level.
        m_hDialogManager.dismiss();
        startLevel();
    }

    @Override
    protected void onBackPress() {
        if (m_hPuzzle == null) {
            throw new RuntimeException();
        }
        m_hDialogManager.showLeavePuzzle(ID_PUZZLE_IMAGE);
    }
}
