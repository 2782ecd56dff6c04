/*
 * Runs one puzzle round on a square grid of piece containers: it builds the layout, routes touches
 * to drag or group pieces, counts moves, times play and reports a solved result. Two full-size
 * detector views sit over the grid. Only the one for the current mode is visible, and it replays
 * touches into the grid so each piece container's listener decides what happens. A round runs as
 * onShow, then startLevel (reset counters, build grid, loadImage), then setImage, which hands the
 * bitmap to PuzzleEngine and starts the timer. Each drop in drag mode then ends with hasMoved and
 * checkPuzzle. Subclasses supply grid size, level label, result data and what follows the solved
 * dialog.
 */
package screen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cfg.Option;

import dialog.DialogManager;
import dialog.DialogScreenHintColor;

import game.IGame;
import game.PuzzleEngine;
import game.PuzzlePiece;

import java.util.ArrayList;

import res.Res;
import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.CustomButton;
import view.PuzzlePieceContainer;

public abstract class ScreenPlayBase extends ScreenBase {

	public static final String PREF_KEY_PLAYER_NAME = "PREF_KEY_PLAYER_NAME";

	/**
	 * Overlay that paints the bitmap being dragged at a given top-left position; it repaints only
	 * the old and new destination rectangles instead of the whole view.
	 */
	private static final class DragAndDropView extends View {

		private Bitmap m_hBitmap;
		private Rect m_hRectSrc = new Rect();
		private Rect m_hRectNewDes = new Rect();
		private Rect m_hRectOld = new Rect();

		public DragAndDropView(Context hContext) {
			super(hContext);
		}

		/**
		 * The source rectangle always covers the whole bitmap; a null bitmap leaves the old
		 * rectangle in place, but draw and onDraw then skip painting.
		 */
		public void setBitmap(Bitmap hBitmap) {
			m_hBitmap = hBitmap;
			if (m_hBitmap != null) {
				m_hRectSrc.left = 0;
				m_hRectSrc.top = 0;
				m_hRectSrc.right = m_hBitmap.getWidth();
				m_hRectSrc.bottom = m_hBitmap.getHeight();
			}
		}

		public void show() {
			setVisibility(VISIBLE);
		}

		/**
		 * Dropping the bitmap makes later draw calls no-ops until setBitmap is called for the next
		 * drag.
		 */
		public void hide() {
			m_hBitmap = null;
			setVisibility(INVISIBLE);
		}

		/**
		 * Only marks regions dirty; painting happens in onDraw. Invalidating the previous
		 * rectangle erases the last frame. Example: a 100x50 bitmap at (30, 40) gives destination
		 * (30, 40, 130, 90).
		 */
		public void draw(int iLeft, int iTop) {
			if (m_hBitmap != null) {
				invalidate(m_hRectOld);

				m_hRectNewDes.left = iLeft;
				m_hRectNewDes.top = iTop;
				m_hRectNewDes.right = m_hBitmap.getWidth() + iLeft;
				m_hRectNewDes.bottom = m_hBitmap.getHeight() + iTop;

				invalidate(m_hRectNewDes);
			}
		}

		@Override
		protected void onDraw(Canvas hCanvas) {
			super.onDraw(hCanvas);
			if (m_hBitmap != null) {
				hCanvas.drawBitmap(m_hBitmap, m_hRectSrc, m_hRectNewDes, null);

				// Remembers what was just painted so the next draw call can invalidate it.
				m_hRectOld.left = m_hRectNewDes.left;
				m_hRectOld.top = m_hRectNewDes.top;
				m_hRectOld.right = m_hRectNewDes.right;
				m_hRectOld.bottom = m_hRectNewDes.bottom;
			}
		}
	}

	/**
	 * Status row with three equal-width labels: level on the left, moves in the centre, time on
	 * the right.
	 */
	private static final class GameProgressView extends LinearLayout {

		private final TextView m_tvLevel;
		private final TextView m_tvMoves;
		private final TextView m_tvTime;

		public GameProgressView(Context hContext, int iHeight) {
			super(hContext);
			setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, iHeight));
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);

			final int iDip1 = ResDimens.getDip(getResources().getDisplayMetrics(), 1);

			m_tvLevel = createTextView(hContext, iDip1, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			m_tvMoves = createTextView(hContext, iDip1, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			m_tvTime = createTextView(hContext, iDip1, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}

		private TextView createTextView(Context hContext, int iPadding, int iGravity) {
			final TextView tvText = new TextView(hContext);
			// Zero width with weight 1 makes the three labels share the row width equally.
			tvText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			tvText.setSingleLine(true);
			tvText.setTextColor(Color.WHITE);
			tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			tvText.setPadding(iPadding, 0, iPadding, 0);
			tvText.setGravity(iGravity);
			addView(tvText);

			return tvText;
		}

		public void setLevel(String sText) {
			m_tvLevel.setText(sText);
		}

		public void setMoves(int iMoves) {
			m_tvMoves.setText(String.format(ResString.screen_puzzle_label_moves, iMoves));
		}

		/**
		 * Expects already zero-padded minute and second strings, as produced by the timer
		 * runnable.
		 */
		public void setTime(String sMin, String sSec) {
			m_tvTime.setText(ResString.screen_puzzle_label_time + ": " + sMin + ":" + sSec);
		}
	}

	/**
	 * Carries a finished round to the solved dialog and then to dialogResultDismiss. The subclass
	 * creates it through getResultData, and solved fills in the image, the new move count and the
	 * new time.
	 */
	public static final class ResultData {
		public final int iGameMode;
		public String sMovesNameRecord;
		public String sTimeInMsNameRecord;
		public int iMovesRecord;
		public int iMovesNew;
		public long lTimeInMsRecord;
		public long lTimeInMsNew;
		public Bitmap hImage;
		public String sPuzzleId;
		public String sPuzzleImageInfo;
		public int iImageIndex;

		public ResultData(int iGameMode) {
			this.iGameMode = iGameMode;
		}
	}

	/**
	 * Ids passed to the button containers and switched on in onClick; any other id there throws.
	 */
	private static final int BUTTON_ID_BACK = 0;
	private static final int BUTTON_ID_HINT = 2;
	private static final int BUTTON_ID_GROUP = 3;
	private static final int BUTTON_ID_SHUFFLE = 1;
	private static final int BUTTON_ID_VIBRATION = 4;
	private static final int VIBRATE_DURATION = 25;
	private static final int GRID_SIZE_MIN = 3;
	/**
	 * The mode decides which detector overlay receives touches and how a piece's ACTION_DOWN is
	 * handled.
	 */
	private static final int MODE_DRAG = 0;
	private static final int MODE_GROUP = 1;
	private int m_iCurrentMode = MODE_DRAG;
	private int m_iGridSizeCurrent = GRID_SIZE_MIN;

	protected final DialogManager m_hDialogManager;
	private final PuzzleEngine m_hPuzzleEngine;
	private final Vibrator m_hVibrator;
	private final GameProgressView m_hGameProgress;
	private final RelativeLayout m_vgPuzzleContainer;
	protected final TextView m_tvImageState;
	private final LinearLayout m_vgGrid;
	private final View m_vDragAndDropDetector;
	private final View m_vGroupDetector;
	private Bitmap m_hImageCurrent;
	/**
	 * Raised around the synthetic ACTION_DOWN sent on drop, so the piece listener swallows it
	 * instead of starting a new drag.
	 */
	private boolean m_bCatchMoveEvent = false;
	/**
	 * Container where the current drag started; null while no drag is in progress.
	 */
	private PuzzlePieceContainer m_hPuzzlePieceContainerDragged;
	private final DragAndDropView m_hDragAndDropView;
	private int m_iNewGroupId = 0;
	/**
	 * Grab offset from the finger to the dragged bitmap's top-left corner, so the image keeps the
	 * same point under the finger.
	 */
	private float m_fImageLeft = 0f;
	private float m_fImageTop = 0f;
	private int m_iPuzzlePieceWidth;
	private int m_iPuzzlePieceHeight;
	private boolean m_bMoved = false;
	private boolean m_bHasVibratePermission = false;
	/**
	 * Timer state: elapsed time is now minus m_lBaseTime; m_lTimeStopAt records when a pause began
	 * so resume can shift the base.
	 */
	private long m_lBaseTime = 0;
	private long m_lTimeStopAt = 0;
	private long m_lTimeInMs = 0;
	private int m_iMoves = 0;
	private boolean m_bTimerStopped = false;
	private final CustomButton m_btnVibration;

	/**
	 * Builds a root frame with the game column and, on top, the drag overlay. The column holds the
	 * progress row, a content frame and the button bar. Inside the content frame, the puzzle
	 * container is covered by both detector views, so they get touches first.
	 */
	public ScreenPlayBase(int iScreenId, Activity hActivity, IGame hGame) {
		super(iScreenId, hActivity, hGame);

		m_hDialogManager = hGame.getDialogManager();
		m_hPuzzleEngine = new PuzzleEngine(hActivity);
		m_hVibrator = (Vibrator) hActivity.getSystemService(Context.VIBRATOR_SERVICE);

		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();

		final FrameLayout vgRootContainer = new FrameLayout(hActivity);
		vgRootContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(vgRootContainer);

		final LinearLayout vgGameContainer = new LinearLayout(hActivity);
		vgGameContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vgGameContainer.setOrientation(LinearLayout.VERTICAL);
		vgGameContainer.setGravity(Gravity.CENTER);
		vgRootContainer.addView(vgGameContainer);

		final int iDipGameProgressViewHeight = ResDimens.getDip(hMetrics, 17);
		m_hGameProgress = new GameProgressView(hActivity, iDipGameProgressViewHeight);
		vgGameContainer.addView(m_hGameProgress);

		final FrameLayout vgContentContainer = new FrameLayout(hActivity);
		vgContentContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f));
		vgGameContainer.addView(vgContentContainer);

		m_vgPuzzleContainer = new RelativeLayout(hActivity);
		m_vgPuzzleContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vgContentContainer.addView(m_vgPuzzleContainer);

		m_tvImageState = new TextView(hActivity);
		final RelativeLayout.LayoutParams hImageStateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		hImageStateParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_tvImageState.setLayoutParams(hImageStateParams);
		m_tvImageState.setGravity(Gravity.CENTER);
		m_tvImageState.setTextColor(Color.WHITE);
		m_tvImageState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		m_tvImageState.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		m_tvImageState.setShadowLayer(0.5f, 0, 0, Color.BLACK);
		final int iDip5 = ResDimens.getDip(hMetrics, 5);
		m_tvImageState.setPadding(iDip5, iDip5, iDip5, iDip5);
		m_vgPuzzleContainer.addView(m_tvImageState);

		final RelativeLayout vgGridContainer = new RelativeLayout(hActivity);
		// The grid area is a square whose side equals the screen width in pixels.
		final RelativeLayout.LayoutParams hGridContainerLayoutParams = new RelativeLayout.LayoutParams(hMetrics.widthPixels,
				hMetrics.widthPixels);
		hGridContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		vgGridContainer.setLayoutParams(hGridContainerLayoutParams);
		m_vgPuzzleContainer.addView(vgGridContainer);

		m_vgGrid = new LinearLayout(hActivity);
		final RelativeLayout.LayoutParams hGridParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		hGridParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_vgGrid.setLayoutParams(hGridParams);
		m_vgGrid.setOrientation(LinearLayout.VERTICAL);
		m_vgGrid.setGravity(Gravity.CENTER);
		vgGridContainer.addView(m_vgGrid);

		m_vDragAndDropDetector = new View(hActivity);
		m_vDragAndDropDetector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_vDragAndDropDetector.setOnTouchListener(m_hOnDragAndDropDetectorTouch);
		vgContentContainer.addView(m_vDragAndDropDetector);

		m_vGroupDetector = new View(hActivity);
		m_vGroupDetector.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_vGroupDetector.setOnTouchListener(m_hOnGroupDetectorTouch);
		vgContentContainer.addView(m_vGroupDetector);

		int iDipButtonHeight = ResDimens.getDip(hMetrics, 48);
		final int iDipAdHeight = ResDimens.getDip(hMetrics, 52);
		// Button height is capped by what is left after the progress row, the square grid and the
		// 52 dip reserve. It only shrinks when that remainder is smaller than the 48 dip default.
		int iDipAvailableForButton = hMetrics.heightPixels - iDipGameProgressViewHeight - hMetrics.widthPixels - iDipAdHeight;

		if (iDipAvailableForButton < iDipButtonHeight) {
			iDipButtonHeight = iDipAvailableForButton;
		}

		final FrameLayout vgButtonContainerRoot = new FrameLayout(hActivity);
		vgButtonContainerRoot.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, iDipButtonHeight));
		vgGameContainer.addView(vgButtonContainerRoot);

		final ButtonContainer vgButtonContainer = new ButtonContainer(hActivity, iDipButtonHeight);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		vgButtonContainer.createButton(BUTTON_ID_SHUFFLE, "btn_img_shuffle", m_hOnClick);
		vgButtonContainer.createButton(BUTTON_ID_HINT, "btn_img_hint", m_hOnClick);
		vgButtonContainer.createButton(BUTTON_ID_GROUP, "btn_img_group", m_hOnClick);
		vgButtonContainerRoot.addView(vgButtonContainer);

		final ButtonContainer vgButtonContainerMore = new ButtonContainer(hActivity, iDipButtonHeight);
		// The icon set here is replaced by updateButtonVibrationState in beforeShow.
		m_btnVibration = vgButtonContainerMore.createButton(BUTTON_ID_VIBRATION, "btn_img_back", m_hOnClick);
		vgButtonContainerRoot.addView(vgButtonContainerMore);
		setButtonContainer(vgButtonContainer, vgButtonContainerMore);

		// Added last to the root frame so the dragged image draws above the grid and the buttons.
		m_hDragAndDropView = new DragAndDropView(hActivity);
		m_hDragAndDropView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_hDragAndDropView.setVisibility(View.INVISIBLE);
		vgRootContainer.addView(m_hDragAndDropView);

		// Starting in drag mode hides the group detector and shows the drag detector.
		switchMode(MODE_DRAG);
	}

	@Override
	public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
		super.beforeShow(iComeFromScreenId, bReset, hData);

		// Syncs the vibration button icon with the stored option each time the screen appears.
		updateButtonVibrationState(Option.getVibration(m_hActivity));

		m_tvImageState.setVisibility(View.VISIBLE);

		hideButtonContainerMore(false);

		// Re-read on every show and resume because the permission result is cached in a field.
		updateVibratePermission();

		return true;
	}

	@Override
	public void onShow() {
		super.onShow();

		m_vgPuzzleContainer.startAnimation(m_hAnimIn);

		// startLevel does not start the timer; that happens once setImage supplies a bitmap.
		startLevel();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Pausing records the stop time; onActivityResume then adds the paused span to the base
		// time.
		stopTimer();
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		resumeTimer();
		updateVibratePermission();
	}

	@Override
	public void onHide() {
		super.onHide();
		// Removes a pending timer tick queued through m_hHandler when the screen is hidden.
		m_hHandler.removeCallbacks(m_hRunnableStartTimer);
	}

	@Override
	public void onAfterHide() {
		super.onAfterHide();
		m_hImageCurrent = null;
		hideButtonContainerMore(false);
	}

	/**
	 * The cached result gates the vibrate call in hasMoved together with the user option.
	 */
	private void updateVibratePermission() {
		final PackageManager hPm = m_hActivity.getPackageManager();
		final String sPackageName = m_hActivity.getPackageName();
		m_bHasVibratePermission = hPm.checkPermission(Manifest.permission.VIBRATE, sPackageName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The order matters: reset counters, build the grid at the subclass's size, then loadImage.
	 * setImage later rebuilds the grid only if the size has changed since then.
	 */
	protected void startLevel() {
		System.gc();

		m_hGameProgress.setLevel(getDisplayLevel());

		resetData();

		generateGrid(calculateNewGridSize());

		loadImage();
	}

	/**
	 * The base version only shows the state label over the grid; setImage hides it again.
	 */
	protected void loadImage() {
		m_tvImageState.setVisibility(View.VISIBLE);
	}

	private void resetData() {
		m_iMoves = 0;
		m_hGameProgress.setMoves(m_iMoves);

		m_lTimeInMs = 0;
		m_hGameProgress.setTime("00", "00");
	}

	private long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * removeCallbacks before posting keeps only one tick chain alive even if a tick is still
	 * queued.
	 */
	private void startTimer() {
		m_lTimeStopAt = 0;
		m_lBaseTime = getTime();
		m_bTimerStopped = false;

		m_hHandler.removeCallbacks(m_hRunnableStartTimer);
		m_hHandler.post(m_hRunnableStartTimer);
	}

	private void stopTimer() {
		m_lTimeStopAt = getTime();
		m_bTimerStopped = true;
		m_hHandler.removeCallbacks(m_hRunnableStartTimer);
	}

	/**
	 * Only acts after stopTimer. Example: base 10000, stopped at 15000, resumed at 20000 gives a
	 * new base of 15000, so elapsed time resumes at 5000 ms.
	 */
	private void resumeTimer() {
		if (m_bTimerStopped) {
			m_bTimerStopped = false;
			m_lBaseTime += (getTime() - m_lTimeStopAt);

			m_hHandler.removeCallbacks(m_hRunnableStartTimer);
			m_hHandler.post(m_hRunnableStartTimer);
		}
	}

	/**
	 * Each tick recomputes elapsed time, shows it as mm:ss and reschedules itself after 1000 ms
	 * through the screen's postDelayed until the stopped flag is set. Example: 125400 ms gives 125
	 * s, displayed as "02:05".
	 */
	private final Runnable m_hRunnableStartTimer = new Runnable() {
		@Override
		public void run() {
			if (!m_bTimerStopped) {
				m_lTimeInMs = getTime() - m_lBaseTime;
				final int iBestTimeInSec = (int) (m_lTimeInMs / 1000);
				final int iMin = iBestTimeInSec / 60;
				final int iSec = iBestTimeInSec % 60;
				final String sMin = iMin < 10 ? "0" + iMin : String.valueOf(iMin);
				final String sSec = iSec < 10 ? "0" + iSec : String.valueOf(iSec);
				m_hGameProgress.setTime(sMin, sSec);

				postDelayed(m_hRunnableStartTimer, 1000);
			}
		}
	};

	/**
	 * Group mode blackens the grid background, lets the engine highlight and clear every existing
	 * group, and swaps the visible detector. Drag mode restores a transparent background. Any
	 * other value throws before m_iCurrentMode changes.
	 */
	private void switchMode(int iMode) {
		switch (iMode) {
			case MODE_DRAG:
				m_vgGrid.setBackgroundColor(Color.TRANSPARENT);
				m_vGroupDetector.setVisibility(View.GONE);
				m_vDragAndDropDetector.setVisibility(View.VISIBLE);
			break;

			case MODE_GROUP:
				m_vgGrid.setBackgroundColor(Color.BLACK);
				m_hPuzzleEngine.highlightForGroup();
				m_hPuzzleEngine.ungroupAll();

				m_vGroupDetector.setVisibility(View.VISIBLE);
				m_vDragAndDropDetector.setVisibility(View.GONE);
			break;

			default:
				throw new RuntimeException("Invalid mode");
		}
		m_iCurrentMode = iMode;
	}

	/**
	 * Starts play with a bitmap. It rebuilds the grid if needed, gives the bitmap to the engine
	 * and caches the piece size for grab offsets. It then resets moves and time, starts the timer,
	 * hides the state label and unlocks the screen.
	 */
	protected void setImage(Bitmap hImage) {
		m_hImageCurrent = hImage;
		final int iGridSize = calculateNewGridSize();

		if (m_iGridSizeCurrent != iGridSize) {
			generateGrid(iGridSize);
		}
		// Clears any drag reference, since the containers it pointed to may have been replaced.
		m_hPuzzlePieceContainerDragged = null;

		m_hPuzzleEngine.setImage(hImage);
		// Piece dimensions are read only after the engine has the image; the touch listener
		// multiplies them by group offsets.
		m_iPuzzlePieceWidth = m_hPuzzleEngine.getPuzzlePieceWidth();
		m_iPuzzlePieceHeight = m_hPuzzleEngine.getPuzzlePieceHeight();
		resetData();
		startTimer();

		m_tvImageState.setVisibility(View.GONE);
		m_hGame.unlockScreen();
	}

	/**
	 * Builds iGridSize rows of iGridSize equally weighted containers. Ids run row by row, so in a
	 * 4x4 grid row 2, column 1 gets id 9. Each container is registered with the engine in that
	 * same order. The stored current size is never below GRID_SIZE_MIN.
	 */
	private void generateGrid(int iGridSize) {
		m_iGridSizeCurrent = iGridSize > GRID_SIZE_MIN ? iGridSize : GRID_SIZE_MIN;
		m_hPuzzleEngine.init(iGridSize);
		// Discards the previous containers before new ones are created and registered.
		m_vgGrid.removeAllViews();
		final LinearLayout.LayoutParams hParamsRow = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f);
		final LinearLayout.LayoutParams hParamsColumn = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1f);
		final int iDipHintLineSize = ResDimens.getDip(getResources().getDisplayMetrics(), 1);
		int iCounter = 0;
		for (int iRow = 0; iRow < iGridSize; iRow++) {

			final LinearLayout vgColumn = new LinearLayout(m_hActivity);
			vgColumn.setOrientation(LinearLayout.HORIZONTAL);
			vgColumn.setGravity(Gravity.CENTER);
			m_vgGrid.addView(vgColumn, hParamsRow);
			for (int iColumn = 0; iColumn < iGridSize; iColumn++) {

				final PuzzlePieceContainer hPieceContainer = new PuzzlePieceContainer(m_hActivity, iColumn, iRow, iDipHintLineSize);
				vgColumn.addView(hPieceContainer, hParamsColumn);
				hPieceContainer.setId(iCounter);
				hPieceContainer.setOnTouchListener(m_hOnPuzzlePieceTouch);
				m_hPuzzleEngine.addContainer(hPieceContainer);
				iCounter++;
			}
		}
	}

	private void checkPuzzle() {
		if (m_hPuzzleEngine.isSolved()) {
			solved(m_iMoves, m_lTimeInMs);
		}
	}

	/**
	 * Locks the screen, stops the timer, rebuilds a fresh grid, hides the overlay and dissolves
	 * groups before filling the result. The dialog is posted. Its dismissal posts again, and
	 * dialogResultDismiss runs only if this screen is still current.
	 */
	protected void solved(int iMoves, long lTimeInMs) {
		m_hGame.lockScreen();
		stopTimer();
		generateGrid(calculateNewGridSize());
		m_hDragAndDropView.hide();

		m_hPuzzleEngine.ungroupAll();
		final ResultData hResultData = getResultData();
		hResultData.hImage = m_hImageCurrent;
		hResultData.iMovesNew = iMoves;
		hResultData.lTimeInMsNew = lTimeInMs;

		m_hHandler.post(new Runnable() {
			@Override
			public void run() {
				m_hDialogManager.showPuzzleSolved(hResultData, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						m_hHandler.post(new Runnable() {

							@Override
							public void run() {
								if (m_bIsCurrentScreen) {
									dialogResultDismiss(hResultData);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Falls back to the default user name when no name has been stored under PREF_KEY_PLAYER_NAME.
	 */
	protected String getPlayerName() {
		final SharedPreferences hPreferences = PreferenceManager.getDefaultSharedPreferences(m_hActivity);
		return hPreferences.getString(PREF_KEY_PLAYER_NAME, ResString.default_user_name);
	}

	/**
	 * Each container receives the other's piece. m_bMoved is set only for distinct pieces, so
	 * dropping a piece onto itself does not count as a move.
	 */
	private void switchPieces(PuzzlePiece hPieceFirst, PuzzlePiece hPieceSecond) {
		final PuzzlePieceContainer hContainerFirst = hPieceFirst.getContainer();
		final PuzzlePieceContainer hContainerSecond = hPieceSecond.getContainer();
		hContainerFirst.setPuzzlePiece(hPieceSecond);
		hContainerSecond.setPuzzlePiece(hPieceFirst);
		if (!hPieceFirst.equals(hPieceSecond)) {
			m_bMoved = true;
		}
	}

	/**
	 * Consumes the moved flag once per drop. After a real move, any group is dissolved, the
	 * counter goes up by one, and a short vibration runs if both the option and the permission
	 * allow it.
	 */
	private void hasMoved() {
		if (m_bMoved) {
			m_bMoved = false;
			if (m_hPuzzleEngine.hasGroup()) {
				m_hPuzzleEngine.ungroupAll();
			}
			m_iMoves++;
			m_hGameProgress.setMoves(m_iMoves);
			if (Option.getVibration(m_hActivity) && m_bHasVibratePermission) {
				m_hVibrator.vibrate(VIBRATE_DURATION);
				System.gc();
			}
		}
	}

	/**
	 * On ACTION_DOWN the touch is replayed into the grid; the piece listener there sets the
	 * dragged container, and the overlay is shown only if it did. On ACTION_UP all hidden
	 * containers are restored, and a synthetic DOWN then the real UP are sent so the piece under
	 * the finger handles the drop. Then the move is counted and the solved state is checked.
	 */
	private final OnTouchListener m_hOnDragAndDropDetectorTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View vView, MotionEvent hEvent) {
			switch (hEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					m_vgPuzzleContainer.dispatchTouchEvent(hEvent);
					if (m_hPuzzlePieceContainerDragged != null) {
						m_hDragAndDropView.show();
					}
				}
				break;

				case MotionEvent.ACTION_UP: {
					m_hDragAndDropView.hide();
					if (m_hPuzzlePieceContainerDragged != null) {
						for (final PuzzlePieceContainer hPieceContainer : m_hPuzzleEngine.getArray()) {
							if (hPieceContainer.getVisibility() != View.VISIBLE) {
								hPieceContainer.setVisibility(View.VISIBLE);
							}
						}
					}
					// The synthetic DOWN targets the container under the finger, which then
					// receives the following UP; m_bCatchMoveEvent stops it from being treated as
					// a new drag.
					final MotionEvent hEventDown = MotionEvent.obtain(hEvent);
					hEventDown.setAction(MotionEvent.ACTION_DOWN);
					m_bCatchMoveEvent = true;
					m_vgPuzzleContainer.dispatchTouchEvent(hEventDown);
					m_vgPuzzleContainer.dispatchTouchEvent(hEvent);
					// Reset here too, because the flag stays set when no piece lies under the
					// finger.
					m_bCatchMoveEvent = false;
					m_hPuzzlePieceContainerDragged = null;
					hasMoved();
					checkPuzzle();
				}
				break;
			}
			// Runs for every action, including ACTION_MOVE, which is not forwarded. After hide the
			// bitmap is null, so this call does nothing.
			m_hDragAndDropView.draw((int) (hEvent.getRawX() - m_fImageLeft), (int) (hEvent.getRawY() - m_fImageTop));
			return true;
		}
	};

	/**
	 * ACTION_DOWN reserves a new group id. Each ACTION_MOVE is replayed as a DOWN so the piece
	 * under the finger is added to that group. ACTION_UP creates the group and returns to drag
	 * mode. The initial DOWN is not forwarded, so a piece joins only once the finger moves.
	 */
	private final OnTouchListener m_hOnGroupDetectorTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View vView, MotionEvent hEvent) {
			switch (hEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					m_iNewGroupId = m_hPuzzleEngine.getNewGroupId();
				break;

				case MotionEvent.ACTION_UP:
					m_hPuzzleEngine.createGroup(m_iNewGroupId);
					switchMode(MODE_DRAG);
				break;

				case MotionEvent.ACTION_MOVE:
					final MotionEvent hEventDown = MotionEvent.obtain(hEvent);
					hEventDown.setAction(MotionEvent.ACTION_DOWN);
					m_vgPuzzleContainer.dispatchTouchEvent(hEventDown);
				break;
			}
			return true;
		}
	};

	/**
	 * Handles touches replayed into the grid by the two detectors; returning false leaves the
	 * event unconsumed except for the caught synthetic DOWN.
	 */
	private final OnTouchListener m_hOnPuzzlePieceTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final PuzzlePieceContainer hPuzzlePieceContainerReleased = (PuzzlePieceContainer) v;
			final PuzzlePiece hPuzzlePieceReleased = hPuzzlePieceContainerReleased.getPuzzlePiece();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (m_bCatchMoveEvent) {
						m_bCatchMoveEvent = false;
						return true;
					}

					switch (m_iCurrentMode) {
						case MODE_DRAG:
							// The grab offset adds the piece's cell offset inside its group
							// bitmap. Example: touching x=10 on a piece in group column 2 with
							// width 60 gives 130, so the group image starts 130 px left of the
							// finger.
							m_fImageLeft = event.getX() + hPuzzlePieceReleased.getColumnInGroupBitmap() * m_iPuzzlePieceWidth;
							m_fImageTop = event.getY() + hPuzzlePieceReleased.getRowInGroupBitmap() * m_iPuzzlePieceHeight;
							m_hPuzzlePieceContainerDragged = hPuzzlePieceContainerReleased;

							if (hPuzzlePieceReleased.hasGroup()) {
								final int iGroupId = hPuzzlePieceReleased.getGroupId();
								final Bitmap hBitmap = m_hPuzzleEngine.getGroupBitmap(iGroupId);
								// If the engine returns no group bitmap, the drag is still
								// recorded but nothing is hidden and the overlay has no image.
								if (hBitmap != null) {
									m_hDragAndDropView.setBitmap(hBitmap);
									for (final PuzzlePieceContainer hContainer : m_hPuzzleEngine.getArray()) {
										if (hContainer.getPuzzlePiece().getGroupId() == iGroupId) {
											hContainer.setVisibility(View.INVISIBLE);
										}
									}
								}
							} else {
								m_hDragAndDropView.setBitmap(hPuzzlePieceReleased.getBitmap());
								hPuzzlePieceContainerReleased.setVisibility(View.INVISIBLE);
							}

						break;

						case MODE_GROUP:
							m_hPuzzleEngine.addPuzzlePieceToGroup(m_iNewGroupId, hPuzzlePieceReleased);
						break;

						default:
							throw new RuntimeException("Invalide mode");
					}
				return false;

				// Drop rules: a single piece onto a grouped piece swaps only if that group has
				// size 1; single onto single swaps; a group onto a free cell shifts the group; the
				// same group onto itself shifts it; two different groups of the same dimensions
				// swap cell for cell.
				case MotionEvent.ACTION_UP: {
					if (m_hPuzzlePieceContainerDragged == null) {
						return false;
					}
					final PuzzlePiece hPieceDragged = m_hPuzzlePieceContainerDragged.getPuzzlePiece();
					final boolean bHasGroupDragged = hPieceDragged.hasGroup();
					final boolean bHasGroupReleased = hPuzzlePieceReleased.hasGroup();
					if (!bHasGroupDragged && bHasGroupReleased) {
						if (hPuzzlePieceReleased.getGroupSize() == 1) {
							switchPieces(hPuzzlePieceReleased, hPieceDragged);
						}
						return false;
					}

					if (!bHasGroupDragged && !bHasGroupReleased) {
						switchPieces(hPuzzlePieceReleased, hPieceDragged);
						return false;
					}

					if (bHasGroupDragged && !bHasGroupReleased) {
						performSwitch(m_hPuzzlePieceContainerDragged, hPuzzlePieceContainerReleased);
						return false;
					}

					if (bHasGroupDragged && bHasGroupReleased) {
						final int iGroupIdDragged = hPieceDragged.getGroupId();
						final int iGroupIdReleased = hPuzzlePieceReleased.getGroupId();
						if (iGroupIdDragged == iGroupIdReleased) {
							performSwitch(m_hPuzzlePieceContainerDragged, hPuzzlePieceContainerReleased);
							return false;
						}

						if (hPieceDragged.hasSameGroupDimension(hPuzzlePieceReleased)) {
							final ArrayList<PuzzlePiece> arrDragged = m_hPuzzleEngine.getGroup(iGroupIdDragged);
							final ArrayList<PuzzlePiece> arrReleased = m_hPuzzleEngine.getGroup(iGroupIdReleased);
							// Pairs each dragged piece with the released-group piece at the same
							// row and column inside its group bitmap.
							for (final PuzzlePiece hDragged : arrDragged) {
								for (final PuzzlePiece hRelease : arrReleased) {
									if (hDragged.getColumnInGroupBitmap() == hRelease.getColumnInGroupBitmap()
											&& hDragged.getRowInGroupBitmap() == hRelease.getRowInGroupBitmap()) {
										switchPieces(hRelease, hDragged);
										break;
									}
								}
							}
						}
					}
				}
				break;
			}
			return false;
		}

		// Shifts the dragged group by the release cell minus the drag cell, treating the group
		// list's first and last entries as its top-left and bottom-right cells. Example: a 4x4
		// grid, group at columns 1-2 and rows 0-1, dragged from (2,1) to (3,1) gives target
		// columns 2-3 and rows 0-1.
		private void performSwitch(PuzzlePieceContainer hContainerDragged, PuzzlePieceContainer hContainerReleased) {
			final int iGroupIdDragged = hContainerDragged.getPuzzlePiece().getGroupId();
			final ArrayList<PuzzlePiece> arrPieceDragged = m_hPuzzleEngine.getGroup(iGroupIdDragged);
			final PuzzlePieceContainer hPuzzlePieceContainerFirst = arrPieceDragged.get(0).getContainer();
			final PuzzlePieceContainer hPuzzlePieceContainerLast = arrPieceDragged.get(arrPieceDragged.size() - 1).getContainer();

			final int iColumnInGridFirst = hPuzzlePieceContainerFirst.getColumn();
			final int iRowInGridFirst = hPuzzlePieceContainerFirst.getRow();
			final int iColumnInGridLast = hPuzzlePieceContainerLast.getColumn();
			final int iRowInGridLast = hPuzzlePieceContainerLast.getRow();
			final int iColumnInGridDragged = hContainerDragged.getColumn();
			final int iRowInGridDragged = hContainerDragged.getRow();
			final int iColumnInGridReleased = hContainerReleased.getColumn();
			final int iRowInGridReleased = hContainerReleased.getRow();

			final int iLeft = iColumnInGridFirst + iColumnInGridReleased - iColumnInGridDragged;
			// Any target edge outside the grid cancels the move without changing anything.
			if (iLeft >= 0) {
				final int iTop = iRowInGridFirst + iRowInGridReleased - iRowInGridDragged;
				if (iTop >= 0) {
					final int iRight = iColumnInGridReleased + iColumnInGridLast - iColumnInGridDragged;
					if (iRight < m_iGridSizeCurrent) {
						final int iBottom = iRowInGridReleased + iRowInGridLast - iRowInGridDragged;
						if (iBottom < m_iGridSizeCurrent) {
							final ArrayList<PuzzlePieceContainer> arrContainerReleased = new ArrayList<PuzzlePieceContainer>();
							// Collects target containers row by row, matching the order in which
							// target pieces are paired with the group list below.
							for (int i = iTop; i <= iBottom; i++) {
								for (int j = iLeft; j <= iRight; j++) {
									for (final PuzzlePieceContainer hConReleased : m_hPuzzleEngine.getArray()) {
										if (hConReleased.getColumn() == j && hConReleased.getRow() == i) {
											final PuzzlePiece hPuzzlePieceReleased = hConReleased.getPuzzlePiece();
											// Target area overlaps a different group
											if (hPuzzlePieceReleased.hasGroup() && hPuzzlePieceReleased.getGroupId() != iGroupIdDragged) {
												return;
											}
											arrContainerReleased.add(hConReleased);
											break;
										}
									}
								}
							}

							// The i-th target piece is swapped with the i-th group piece; the
							// pieces are taken from the containers collected above.
							for (int i = 0; i < arrContainerReleased.size(); i++) {
								switchPieces(arrContainerReleased.get(i).getPuzzlePiece(), arrPieceDragged.get(i));
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The menu key toggles the extra button bar on key up; both its down and up events are
	 * consumed so they never reach the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent hEvent) {
		switch (hEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				if (KeyEvent.ACTION_UP == hEvent.getAction()) {
					if (isButtonContainerMoreVisible()) {
						hideButtonContainerMore(true);
					} else {
						showButtonContainerMore();
					}
				}
			return true;
		}
		return super.dispatchKeyEvent(hEvent);
	}

	@Override
	protected void onClick(int iViewId) {
		super.onClick(iViewId);
		switch (iViewId) {
			case BUTTON_ID_BACK:
				onBackPress();
			break;

			case BUTTON_ID_SHUFFLE:
				m_hDialogManager.showReshuffle(m_hOnDialogReshuffleClick);
			break;

			case BUTTON_ID_HINT:
				m_hDialogManager.showHintColor(new DialogScreenHintColor.OnColorChangedListener() {

					@Override
					public void colorChanged(int iColor) {
						// After storing the new hint colour, the solved check runs again and the
						// screen is redrawn.
						Option.setHintColor(m_hActivity, iColor);
						checkPuzzle();
						invalidate();
					}
				});
			break;

			// If any group exists the button dissolves all groups. Otherwise it toggles group
			// mode, clearing the group highlight when leaving it.
			case BUTTON_ID_GROUP:
				if (m_hPuzzleEngine.hasGroup()) {
					// Ungroup all
					m_hPuzzleEngine.ungroupAll();
					m_hGame.unlockScreen();
				} else {
					if (m_iCurrentMode == MODE_GROUP) {
						m_hPuzzleEngine.clearHighlightForGroup();
						switchMode(MODE_DRAG);
					} else {
						switchMode(MODE_GROUP);
					}
					m_hGame.unlockScreen();
				}
			break;

			case BUTTON_ID_VIBRATION: {
				// Flips and stores the vibration option, then updates the icon to match.
				final boolean bVibrate = !Option.getVibration(m_hActivity);
				Option.setVibration(m_hActivity, bVibrate);
				updateButtonVibrationState(bVibrate);
				m_hGame.unlockScreen();
			}
			break;

			default:
				throw new RuntimeException("Invalid view id");
		}
	}

	private void updateButtonVibrationState(boolean bVibrate) {
		if (bVibrate) {
			m_btnVibration.setButtonIcon(Res.drawable(m_hActivity, "btn_img_vibration_on"));
		} else {
			m_btnVibration.setButtonIcon(Res.drawable(m_hActivity, "btn_img_vibration_off"));
		}
	}

	/**
	 * On confirmation, restarts with the same bitmap through setImage, which resets moves and
	 * time. If no bitmap is held yet, it calls loadImage instead.
	 */
	private final DialogInterface.OnClickListener m_hOnDialogReshuffleClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface hDialog, int iWhich) {
			if (iWhich == DialogInterface.BUTTON_POSITIVE) {
				if (m_hImageCurrent == null) {
					loadImage();
				} else {
					setImage(m_hImageCurrent);
				}
			}
		}
	};

	/**
	 * Grid size used by startLevel, setImage and solved; values below GRID_SIZE_MIN are stored as
	 * GRID_SIZE_MIN in the current size.
	 */
	protected abstract int calculateNewGridSize();

	protected abstract String getDisplayLevel();

	protected abstract void onBackPress();

	/**
	 * Called after the solved dialog is dismissed, and only while this screen is still current.
	 */
	protected abstract void dialogResultDismiss(ResultData hResultData);

	protected abstract ResultData getResultData();
}
