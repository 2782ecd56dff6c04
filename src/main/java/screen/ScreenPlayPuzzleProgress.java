/*
 * Runs the progress game mode, in which the puzzle's images are played in order and the grid grows
 * as the player advances. beforeShow clamps the puzzle's grid range into 3 to 8.
 * calculateNewGridSize then maps the selected image index onto that range, and loadImage hands the
 * selected image to the base screen. When the result dialog is dismissed, the result is saved and
 * the image data reloaded; then either the all-solved screen opens or the next image starts. In
 * debug builds, extra keys fake a solve or save every image in turn.
 */
package screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.Toast;

import cfg.Option;

import data.Puzzle;
import data.PuzzleImage;

import game.IGame;

import helper.Constants;
import helper.ImageSaver;

import res.ResString;

public final class ScreenPlayPuzzleProgress extends ScreenPlayBase {

  private static final int GRID_SIZE_MIN = 3;
  private static final int GRID_SIZE_MAX = 8;
  private static final int IMAGE_COUNT_PER_DIMENSION = 20;

  private final Puzzle m_hPuzzle;
  private final String m_sLevel;

  private int m_iGridSizeMin;
  private int m_iGridSizeMax;

  public ScreenPlayPuzzleProgress(final Activity hActivity, final IGame hGame) {

    super(ID_PLAY_PUZZLE_PROGRESS, hActivity, hGame);

    m_hPuzzle = hGame.getPuzzle();
    m_sLevel = ResString.screen_puzzle_label_level;
  }

  @Override
  public boolean beforeShow(final int iComeFromScreenId, final boolean bReset, final Object hData) {

    super.beforeShow(iComeFromScreenId, bReset, hData);

    //Define the minimum grid size
    {
      // Clamped into GRID_SIZE_MIN..GRID_SIZE_MAX; a puzzle minimum of 2 becomes 3, and 10 becomes
      // 8.
      final int iGridSizeMin = m_hPuzzle.getGridSizeMin();

      if (iGridSizeMin < GRID_SIZE_MIN) {

        m_iGridSizeMin = GRID_SIZE_MIN;
      }
      else if (iGridSizeMin > GRID_SIZE_MAX) {

        m_iGridSizeMin = GRID_SIZE_MAX;
      }
      else {

        m_iGridSizeMin = iGridSizeMin;
      }
    }

    //Defines the maximum grid size
    {
      // The maximum is clamped between the minimum already computed above and 8, so the minimum
      // must be set first; with a minimum of 5 and a puzzle maximum of 4, the maximum becomes 5.
      final int iGridSizeMax = m_hPuzzle.getGridSizeMax();

      if (iGridSizeMax < m_iGridSizeMin) {

        m_iGridSizeMax = m_iGridSizeMin;
      }
      else if (iGridSizeMax > GRID_SIZE_MAX) {

        m_iGridSizeMax = GRID_SIZE_MAX;
      }
      else {

        m_iGridSizeMax = iGridSizeMax;
      }
    }

    return true;
  }

  @Override
  protected int calculateNewGridSize() {

    // Each block of 20 images adds one to the grid size; index 45 with a minimum of 3 gives 45 /
    // 20 + 3 = 5, and the result is capped at m_iGridSizeMax.
    final int iGridSize = (m_hPuzzle.getPuzzleImageSelected().getIndex() / IMAGE_COUNT_PER_DIMENSION) + m_iGridSizeMin;

    if (iGridSize <= m_iGridSizeMax) {

      return iGridSize;
    }

    return m_iGridSizeMax;
  }

  @Override
  protected String getDisplayLevel() {

    int iImageIndex = m_hPuzzle.getPuzzleImageSelected().getIndex();

    // The index is zero based, so adding one shows the first image as 1 of the image count.
    return String.format(m_sLevel, iImageIndex + 1, m_hPuzzle.getImageCount());
  }

  @Override
  protected void loadImage() {

    super.loadImage();

    // The matching unlock is in dialogResultDismiss when another image starts.
    m_hGame.lockScreen();

    final Bitmap hImage = m_hPuzzle.getPuzzleImageSelected().getImage(m_hActivity);

    setImage(hImage);
  }

  @Override
  protected ResultData getResultData() {

    final PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();

    // The records are read from the selected image before dialogResultDismiss saves the new
    // result.
    final ResultData hResultData = new ResultData(Option.GAME_MODE_PROGRESS);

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
  protected void dialogResultDismiss(final ResultData hResultData) {

    //Saves the player's result.
    m_hPuzzle.setPuzzleSolved(m_hActivity,
                              hResultData.iImageIndex,
                              getPlayerName(),
                              hResultData.iMovesNew,
                              hResultData.lTimeInMsNew
                              );

    //With the update data reload the image information.
    m_hPuzzle.loadPuzzleImageData(m_hActivity);

    // This check depends on the reload above, so the image just solved already counts as solved.
    if (m_hPuzzle.isAllSolved()) {

      //Switch to the new screen it was the last level.
      m_hGame.switchScreen(ID_SOLVED_ALL);
    }
    else {

      //Current image is updated with the next one.
      m_hPuzzle.setPuzzleImageNext();

      // Runs after setPuzzleImageNext so the new level uses the next image and its grid size.
      startLevel();

      m_hGame.unlockScreen();
    }

    //The dialog is dismissed later through the handler.
    m_hHandler.post(new Runnable() {

      public void run() {

        m_hDialogManager.dismiss();
      }
    });
  }

  @Override
  protected void onBackPress() {

    if (m_hPuzzle == null) {

      throw new RuntimeException();
    }

    //Asks the player whether to leave the puzzle.
    m_hDialogManager.showLeavePuzzle(ID_PUZZLE_IMAGE);
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent hEvent) {

    // Outside debug builds, every key goes straight to the base screen.
    if (!Constants.debug()) {

      return super.dispatchKeyEvent(hEvent);
    }

    switch (hEvent.getKeyCode()) {

      case KeyEvent.KEYCODE_DPAD_CENTER:

        //For easy testing enter on desktop hardwired all results defined as:
        //
        //Moves: 10000
        //Time: 1000000 in milliseconds
        //
        if (KeyEvent.ACTION_UP == hEvent.getAction()) {

          // Solves only on key release, so one press triggers a single solve; the down event is
          // still consumed by returning true.
          this.solved(10000, 1000000L);
        }

        return true;

      case KeyEvent.KEYCODE_SEARCH:

        if (KeyEvent.ACTION_UP == hEvent.getAction()) {

          if (m_hPuzzle == null) {

            return true;
          }

          //Small class for test image saving.
          class TestPuzzleImage {

            private int m_iSaveImageSucceededCount = 0;

            private final Runnable m_hRunnable = new Runnable() {

              public void run() {

                // Each pass handles one image: it advances, saves, checks that the image loads,
                // and restarts the level. It then reposts itself, so the handler can process other
                // messages between images; the loop ends when setPuzzleImageNext returns index 0.
                final int iIndex = m_hPuzzle.setPuzzleImageNext();

                if (ImageSaver.save(m_hActivity, m_hPuzzle.getId(), iIndex) == null) {

                  throw new RuntimeException("Unable to save image");
                }

                ++m_iSaveImageSucceededCount;

                final Bitmap hImage = m_hPuzzle.getPuzzleImageSelected().getImage(m_hActivity);

                if (hImage == null) {

                  throw new RuntimeException("Couldn't load image with index: " + iIndex);
                }

                startLevel();

                if (iIndex != 0) {

                  m_hHandler.post(m_hRunnable);
                }
                else {

                  // Reports how many saves succeeded, then releases the lock taken in startTest.
                  Toast.makeText(m_hActivity, "Save image succed: " + m_iSaveImageSucceededCount, Toast.LENGTH_LONG).show();

                  m_hGame.unlockScreen();
                }
              }
            };

            public void startTest() {

              m_hGame.lockScreen();

              m_hHandler.post(m_hRunnable);
            }
          }

          //Saves every puzzle image in turn until the index wraps to zero.
          final TestPuzzleImage hPuzzleImageTest = new TestPuzzleImage();

          hPuzzleImageTest.startTest();
        }

        return true;
    }

    return super.dispatchKeyEvent(hEvent);
  }
}
