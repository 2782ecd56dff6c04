/*
 * Runs a puzzle game as a single activity that swaps full-screen game screens inside one view
 * tree. onCreate checks that this package handles the start-puzzle action, loads the puzzle data,
 * and builds a layout with a background, a screen area, a touch-blocking lock overlay and an ad
 * strip. Screens are built on first request, cached by id, and changed through switchScreen, which
 * spreads the change over two posted handler steps. A broadcast tells other puzzle packages to
 * quit, so only one puzzle game runs at a time.
 */
package com.cydazo.puzzlebox;

import ad.AdContainer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import data.Puzzle;

import dialog.DialogManager;

import eula.Eula;

import game.IGame;

import helper.Constants;
import helper.CrashHandler;
import helper.L;
import helper.PuzzleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.PuzzleTypeConfig;

import res.Res;

import screen.ScreenBase;
import screen.ScreenGameMode;
import screen.ScreenMorePuzzleList;
import screen.ScreenMyPuzzle;
import screen.ScreenMyPuzzleImageGridSize;
import screen.ScreenMyPuzzleList;
import screen.ScreenPlayMyPuzzle;
import screen.ScreenPlayPuzzleCasual;
import screen.ScreenPlayPuzzleProgress;
import screen.ScreenPuzzle;
import screen.ScreenPuzzleImage;
import screen.ScreenPuzzleNotRegistered;
import screen.ScreenSolvedAll;

public class ActivityGame extends Activity implements IGame {

	// ------------------------------------------------

	private final Handler m_hHandler = new Handler();

	private KillReceiver m_hKillReceiver;

	private Puzzle m_hPuzzle;

	private DialogManager m_hDialogManager;

	private ScreenContainer m_hScreenContainer;

	private View m_vgLockScreen;
	
	private AdContainer m_hAdContainer;

	/**
	 * Stays null until the first switchScreen finishes its second posted step, so the lifecycle
	 * and key handlers check for null.
	 */
	private ScreenBase m_hScreenCurrent;

	/**
	 * Set only by quit(); onDestroy reads it to end the process.
	 */
	private boolean m_bQuitRequest = false;

	// -----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// First init constants
		Constants.init(this);

		if (Constants.debug())
			L.v(this.getClass().getSimpleName(), "onCreate");

		// Setup crash handler
		new CrashHandler(this);

		// Create kill receiver
		m_hKillReceiver = new KillReceiver(this);

		// Check if the puzzle type is valid
		if (!this.validPuzzleType())
			throw new RuntimeException("Invalid puzzle type");

		// Keep screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Show EULA Dialog, if user have to read and accept
		Eula.showEula(this);

		// Kill all other puzzles
		m_hKillReceiver.killOtherPuzzles(this);
		// Registered after the kill broadcast is sent, so this activity does not receive its own
		// request; onReceive also ignores its own package name.
		registerReceiver(
				m_hKillReceiver,
				new IntentFilter(KillReceiver.KILL_OTHER_PUZZLES_ACTION));

		// Initiate the puzzle
		m_hPuzzle = Puzzle.create(this);
		if (m_hPuzzle == null)
			throw new RuntimeException("Invalid addon");
		// The image count is loaded first because the next call takes it as the bound for finding
		// the next unsolved image.
		m_hPuzzle.loadImageCount(this);
		m_hPuzzle.loadImageIndexNextUnsolved(this, m_hPuzzle.getImageCount());
		m_hPuzzle.loadPuzzleImageData(this);
		m_hPuzzle.setInfo(PuzzleConfig.getInfo(this));
		m_hPuzzle.setGridSizeMin(PuzzleConfig.getGridSizeMin(this));
		m_hPuzzle.setGridSizeMax(PuzzleConfig.getGridSizeMax(this));
		// The ad key is stored on the puzzle here and read back from it a few lines below for the
		// ad container.
		m_hPuzzle.setAdWhirlKey(PuzzleConfig.getAdWhirlKey(this));

		// Initiate Game
		m_hDialogManager = new DialogManager(this, this);

		// Create game layout
		ActivityRootLayout hActivityRootLayout = new ActivityRootLayout(this);

		// Initialize the members with the game layout components
		m_hScreenContainer = hActivityRootLayout.getScreenContainer();
		m_vgLockScreen = hActivityRootLayout.getLockScreen();
		m_hAdContainer = hActivityRootLayout.getAdContainer();
		m_hAdContainer.setAdWhirlKey(this, m_hPuzzle.getAdWhirlKey());

		// Set the game layout to activity content
		setContentView(hActivityRootLayout);

		// Show puzzle screen
		this.switchScreen(ScreenBase.ID_PUZZLE, true);
	}

	/**
	 * Returns true only if an activity in this same package resolves the start-puzzle action.
	 * Without that intent filter in the manifest, onCreate throws.
	 */
	private boolean validPuzzleType() {

		PackageManager hPackageManager = this.getPackageManager();
		Intent hIntent = new Intent(PuzzleTypeConfig.START_PUZZLE_ACTION);
		List<ResolveInfo> arrResolveInfoPuzzle = hPackageManager
				.queryIntentActivities(hIntent, PackageManager.GET_INTENT_FILTERS);

		String sPackageName = this.getPackageName();
		for (ResolveInfo hResolveInfoLoop : arrResolveInfoPuzzle)
			if (hResolveInfoLoop.activityInfo.packageName.equals(sPackageName))
				return true;

		return false;
	}

	@Override
	protected void onPause() {
		if (Constants.debug())
			L.v(this.getClass().getSimpleName(), "onPause");

		if (m_hScreenCurrent != null)
			m_hScreenCurrent.onActivityPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (Constants.debug())
			L.v(this.getClass().getSimpleName(), "onResume");

		if (m_hScreenCurrent != null)
			m_hScreenCurrent.onActivityResume();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unlike the other lifecycle logs, this line is not gated by Constants.debug().
		L.v(this.getClass().getSimpleName(), "onDestroy");

		super.onDestroy();

		// Unregister Kill Others Receiver
		registerReceiver(m_hKillReceiver, new IntentFilter());
		unregisterReceiver(m_hKillReceiver);

		// The exit is posted rather than called directly, so it runs only after onDestroy and the
		// current message have finished.
		if (m_bQuitRequest)
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					System.exit(1);
				}
			});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent hKeyEvent) {

		int iKeyCode = hKeyEvent.getKeyCode();

		boolean bResult = true;
		switch (iKeyCode) {
		// The back key is always consumed. The quit dialog opens on ACTION_DOWN only, and
		// ACTION_UP still returns true, so the system never handles back itself.
		case KeyEvent.KEYCODE_BACK:
			if (hKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
				m_hDialogManager.showQuit(false);
			break;
		default:
			// Other keys go to the current screen first. If there is no screen, or the screen
			// returns false, the key falls through to the default activity handling.
			if (m_hScreenCurrent == null || !m_hScreenCurrent.dispatchKeyEvent(hKeyEvent))
				bResult = super.dispatchKeyEvent(hKeyEvent);
			break;
		}

		return bResult;
	}

	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent hData) {
		super.onActivityResult(iRequestCode, iResultCode, hData);

		// The request code is used as a screen id, so a screen that starts an activity for a
		// result must pass its own id. getScreen creates the screen if it has not been built yet.
		ScreenBase hScreen = m_hScreenContainer.getScreen(iRequestCode, this, this);

		if (hScreen != null)
			hScreen.onActivityResult(iRequestCode, iResultCode, hData);
	}

	@Override
	public Puzzle getPuzzle() {
		return m_hPuzzle;
	}

	@Override
	public Handler getHandler() {
		return m_hHandler;
	}

	@Override
	public DialogManager getDialogManager() {
		return m_hDialogManager;
	}

	@Override
	public void lockScreen() {
		if (Constants.debug())
			L.v("lock screen");

		// The overlay is clickable and sits above the screen container, so while it is visible it
		// absorbs touches meant for the screens.
		m_vgLockScreen.setVisibility(View.VISIBLE);
	}

	@Override
	public void unlockScreen() {
		if (Constants.debug())
			L.v("unlock screen");

		m_vgLockScreen.setVisibility(View.GONE);
	}

	@Override
	public boolean isScreenLocked() {
		return m_vgLockScreen.getVisibility() == View.VISIBLE;
	}

	@Override
	public void switchScreen(int iScreenId) {
		this.switchScreen(iScreenId, false, null);
	}

	@Override
	public void switchScreen(int iScreenId, Object hData) {
		this.switchScreen(iScreenId, false, hData);
	}

	@Override
	public void switchScreen(int iScreenId, boolean bResetScreen) {
		this.switchScreen(iScreenId, bResetScreen, null);
	}

	@Override
	public void switchScreen(int iScreenId, final boolean bResetScreen, final Object hData) {
		// The exception message carries the current screen's id, not the requested one.
		if (iScreenId == ScreenBase.ID_INVALID)
			throw new RuntimeException("Invalid screen id: "
					+ (m_hScreenCurrent != null ? m_hScreenCurrent.getId() : ScreenBase.ID_INVALID));

		if (Constants.debug())
			L.v(this.getClass().getSimpleName(), "switch screen:" + iScreenId);

		// Stays locked until the first posted step below runs, which blocks input for the rest of
		// this call.
		this.lockScreen();

		m_hAdContainer.check(this);

		final ScreenBase hScreenOld = m_hScreenCurrent;
		final ScreenBase hScreenNew = m_hScreenContainer.getScreen(iScreenId, this, this);

		// The old screen gets onHide right away but stays visible until the second posted step
		// hides all screens.
		if (hScreenOld != null)
			hScreenOld.onHide();

		// For example, going from ID_PUZZLE to ID_GAME_MODE: the puzzle screen gets onHide now.
		// Step one unlocks and calls beforeShow(ID_PUZZLE, ...) on the mode screen. If that
		// returns true, step two hides every screen, shows the mode screen, makes it current, and
		// calls onAfterHide on the puzzle screen. If beforeShow returns false, nothing more
		// happens and m_hScreenCurrent keeps the old screen.
		m_hHandler.post(new Runnable() {
			@Override
			public void run() {
				ActivityGame.this.unlockScreen();

				// The first switch passes ID_INVALID as the previous id. When the same id is
				// requested again, old and new are the same object and receive onHide, beforeShow
				// and onAfterHide in turn.
				if (hScreenNew.beforeShow(hScreenOld != null ? hScreenOld.getId() : ScreenBase.ID_INVALID, bResetScreen, hData))
					m_hHandler.post(new Runnable() {
						@Override
						public void run() {
							m_hScreenContainer.setScreensInvisible();
							hScreenNew.setVisibility(View.VISIBLE);

							hScreenNew.onShow();
							m_hScreenCurrent = hScreenNew;
							if (hScreenOld != null)
								hScreenOld.onAfterHide();
						}
					});
			}
		});
		
		System.gc();
	}

	@Override
	public void quit() {
		// The flag must be set before finish() so that onDestroy sees it and exits the process.
		m_bQuitRequest = true;
		m_hScreenContainer.onQuitRequest();
		finish();
	}

	// ---------------------------------------------------------------------------------------

	private static final class ActivityRootLayout extends FrameLayout {

		private final ScreenContainer m_hScreenContainer;

		private final View m_vgLockScreen;
		
		private final AdContainer m_hAdContainer;

		public ActivityRootLayout(Context hContext) {
			super(hContext);

			// Prepare params
			ViewGroup.LayoutParams hLayoutParamsMatchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Set layout
			this.setLayoutParams(hLayoutParamsMatchParent);

			// Add background image as the first child
			ImageView ivBackground = new ImageView(hContext);
			ivBackground.setLayoutParams(hLayoutParamsMatchParent);
			ivBackground.setImageResource(Res.drawable(hContext, "background"));
			ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(ivBackground);

			// Add Content
			LinearLayout vgContentRoot = new LinearLayout(hContext);
			vgContentRoot.setLayoutParams(hLayoutParamsMatchParent);
			vgContentRoot.setOrientation(LinearLayout.VERTICAL);
			this.addView(vgContentRoot);

			// Add Content
			FrameLayout vgContent = new FrameLayout(hContext);
			// Zero height with weight 1 makes the screen area fill whatever height the ad
			// container below it leaves.
			vgContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
			vgContentRoot.addView(vgContent);

			// Add screen container
			m_hScreenContainer = new ScreenContainer(hContext);
			m_hScreenContainer.setLayoutParams(hLayoutParamsMatchParent);
			vgContent.addView(m_hScreenContainer);

			// Add Lock Screen
			m_vgLockScreen = new View(hContext);
			m_vgLockScreen.setLayoutParams(hLayoutParamsMatchParent);
			m_vgLockScreen.setClickable(true);
			// Added after the screen container, so it is drawn and hit-tested on top of all
			// screens.
			vgContent.addView(m_vgLockScreen);
			
			// Add Ad Container
			m_hAdContainer = new AdContainer(hContext);
			vgContentRoot.addView(m_hAdContainer);
		}

		public ScreenContainer getScreenContainer() {
			return m_hScreenContainer;
		}

		public View getLockScreen() {
			return m_vgLockScreen;
		}
		
		public AdContainer getAdContainer() {
			return m_hAdContainer;
		}
	}

	// ---------------------------------------------------------------------------------------

	private static final class ScreenContainer extends FrameLayout {

		private final Map<Integer, ScreenBase> m_mapScreen = new HashMap<Integer, ScreenBase>();

		public ScreenContainer(Context hContext) {
			super(hContext);
		}

		public void setScreensInvisible() {
			for (ScreenBase hScreen : m_mapScreen.values())
				hScreen.setVisibility(View.INVISIBLE);
		}

		public void onQuitRequest() {
			for (ScreenBase hScreenLoop : m_mapScreen.values())
				hScreenLoop.onQuitRequest();
		}

		/**
		 * Creates the screen on a cache miss and adds it hidden; switchScreen makes it visible
		 * later. The map key comes from the new screen's getId(), so that id must equal the
		 * requested id, or every call builds and adds another screen. Because createScreen either
		 * returns a screen or throws, this never returns null.
		 */
		public ScreenBase getScreen(int iScreenId, Activity hActivity, IGame hGame) {

			ScreenBase hScreen = m_mapScreen.get(iScreenId);

			if (hScreen == null) {
				hScreen = this.createScreen(iScreenId, hActivity, hGame);
				hScreen.setVisibility(INVISIBLE);
				m_mapScreen.put(hScreen.getId(), hScreen);
				this.addView(hScreen);
			}

			return hScreen;
		}

		private ScreenBase createScreen(int iScreenId, Activity hActivity, IGame hGame) {
			ScreenBase hScreen = null;

			switch (iScreenId) {
			case ScreenBase.ID_PUZZLE:
				hScreen = new ScreenPuzzle(hActivity, hGame);
				break;
			case ScreenBase.ID_GAME_MODE:
				hScreen = new ScreenGameMode(hActivity, hGame);
				break;
			case ScreenBase.ID_PUZZLE_IMAGE:
				hScreen = new ScreenPuzzleImage(hActivity, hGame);
				break;
			case ScreenBase.ID_PLAY_PUZZLE_PROGRESS:
				hScreen = new ScreenPlayPuzzleProgress(hActivity, hGame);
				break;
			case ScreenBase.ID_PLAY_PUZZLE_CASUAL:
				hScreen = new ScreenPlayPuzzleCasual(hActivity, hGame);
				break;
			case ScreenBase.ID_PLAY_PUZZLE_HOT_SEAT:
				throw new RuntimeException("TODO");
			case ScreenBase.ID_PLAY_MY_PUZZLE:
				hScreen = new ScreenPlayMyPuzzle(hActivity, hGame);
				break;
			case ScreenBase.ID_SOLVED_ALL:
				hScreen = new ScreenSolvedAll(hActivity, hGame);
				break;
			case ScreenBase.ID_MORE_PUZZLE_LIST:
				hScreen = new ScreenMorePuzzleList(hActivity, hGame);
				break;
			case ScreenBase.ID_MY_PUZZLE_LIST:
				hScreen = new ScreenMyPuzzleList(hActivity, hGame);
				break;
			case ScreenBase.ID_MY_PUZZLE:
				hScreen = new ScreenMyPuzzle(hActivity, hGame);
				break;
			case ScreenBase.ID_MY_PUZZLE_IMAGE_GRID_SIZE:
				hScreen = new ScreenMyPuzzleImageGridSize(hActivity, hGame);
				break;
			case ScreenBase.ID_PUZZLE_NOT_REGISTERED:
				hScreen = new ScreenPuzzleNotRegistered(hActivity, hGame);
				break;
			default:
				// Any id without a case, including ID_INVALID, ends here.
				throw new RuntimeException("Invalid screen id");
			}

			return hScreen;
		}
	}
	
	// ---------------------------------------------------------------------------------------

	private final class KillReceiver extends BroadcastReceiver {

		public static final String INTENT_KEY_PUZZLE_ID = "INTENT_KEY_PUZZLE_ID";

		public static final String KILL_OTHER_PUZZLES_ACTION = "com.cydazo.puzzlesbox.intent.action.KILL_OTHER_PUZZLES";

		private final IGame m_hGame;

		public KillReceiver(IGame hGame) {
			super();
			m_hGame = hGame;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender puts its own package name in this extra.
			String sPuzzleId = intent.getStringExtra(INTENT_KEY_PUZZLE_ID);

			if (Constants.debug())
				L.v("Kill request from: " + sPuzzleId);

			// A broadcast without the extra is ignored.
			if (sPuzzleId == null)
				return;

			// Only a request from a different package makes this game quit, so a game never closes
			// itself with its own broadcast.
			if (!sPuzzleId.equals(ActivityGame.this.getPackageName()))
				m_hGame.quit();
		}

		public void killOtherPuzzles(Context hContext) {
			Intent hIntent = new Intent(KILL_OTHER_PUZZLES_ACTION);
			// Carries the sender's package name, which each receiver compares with its own before
			// quitting.
			hIntent.putExtra(INTENT_KEY_PUZZLE_ID, hContext.getPackageName());
			hContext.sendBroadcast(hIntent);
		}

	}
	
}
