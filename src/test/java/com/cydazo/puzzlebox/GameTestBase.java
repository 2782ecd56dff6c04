/*
 * Gives the Robolectric tests a shared harness that drives the game activity through its real
 * views. Before each test, setUpGame starts a loopback HTTP server once per JVM to serve
 * WEB_FILES. It then points PuzzleConfig at that server and at a hidden folder on mounted external
 * storage, and leaves the device without a network. A test seeds data (solvedBefore,
 * installOtherPuzzle, setNetwork, WEB_FILES), calls startGame, and then uses click, drag and
 * solve. The lookup helpers walk the visible view tree of the current screen or dialog, and
 * waitFor pumps the main looper so work posted from the app's own threads can land.
 */
package com.cydazo.puzzlebox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import data.Puzzle;

import helper.PuzzleConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import main.PuzzleTypeConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import screen.ScreenBase;

import view.PuzzlePieceContainer;

/** Starts the app as Robolectric hosts it and uses it as a person would: clicks, touches, keys. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "screen")
public abstract class GameTestBase {

    /** The files of the web server at PuzzleConfig.WEB_BASE_URL, by path below it. */
    protected static final Map<String, byte[]> WEB_FILES = new ConcurrentHashMap<>();
    /**
     * Static, so it is created only on the first setUp and kept for later tests in the same JVM;
     * WEB_FILES is therefore cleared on each setUp instead.
     */
    private static HttpServer s_hServer;

    /**
     * Package name under which installOtherPuzzle registers the second puzzle; tests compare
     * started components against it.
     */
    protected static final String OTHER_ID = "com.other.puzzle";

    protected Context m_hContext;
    /**
     * Set by startGame; pick in MyPuzzleTest pauses and resumes the activity through it.
     */
    protected ActivityController<ActivityGame> m_hController;
    /**
     * Null until startGame runs, so screen, dialog and every helper built on them need startGame
     * first.
     */
    protected ActivityGame m_hActivity;

    @Before
    public void setUpGame() throws Exception {
        if (s_hServer == null) {
            s_hServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s_hServer.createContext("/", hExchange -> {
                // Strips the leading "/<folder>/" so the key matches WEB_FILES, e.g. a request for
                // "/<folder>/MorePuzzle/a.txt" looks up "MorePuzzle/a.txt".
                final String sPath = hExchange.getRequestURI().getPath().substring(("/" + PuzzleTypeConfig.FOLDER_NAME + "/").length());
                final byte[] arrFile = WEB_FILES.get(sPath);
                // A length of -1 tells HttpServer there is no body, so a missing file gives an
                // empty 404.
                hExchange.sendResponseHeaders(arrFile == null ? 404 : 200, arrFile == null ? -1 : arrFile.length);
                if (arrFile != null) {
                    hExchange.getResponseBody().write(arrFile);
                }
                hExchange.close();
            });
            s_hServer.start();
        }
        // The map outlives each test because the server is shared; clearing it stops an earlier
        // test's files from being served.
        WEB_FILES.clear();
        PuzzleConfig.WEB_BASE_URL = "http://127.0.0.1:" + s_hServer.getAddress().getPort() + "/" + PuzzleTypeConfig.FOLDER_NAME + "/";
        PuzzleConfig.ROOT_DIR_HIDDEN = Environment.getExternalStorageDirectory() + "/." + PuzzleTypeConfig.FOLDER_NAME + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_hContext = RuntimeEnvironment.getApplication();
        // A null active network makes the app see no connection until a test calls setNetwork.
        shadowOf((ConnectivityManager) m_hContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A level solved in an earlier game, by Ann. */
    protected void solvedBefore(int iLevel, int iMoves, long lTimeInMs) {
        // Writes a record straight into the app's stored progress; tests call it before startGame
        // so the game opens with these levels already solved.
        final Puzzle hPuzzle = Puzzle.create(m_hContext);
        hPuzzle.setImageCount(3);
        hPuzzle.setPuzzleSolved(m_hContext, iLevel, "Ann", iMoves, lTimeInMs);
    }

    /**
     * Swaps the null network for a connected Wi-Fi one; MorePuzzleTest calls it after startGame
     * but before opening the screen that downloads.
     */
    protected void setNetwork() {
        shadowOf((ConnectivityManager) m_hContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the activity; accepts the licence agreement when it shows. */
    protected ActivityGame startGame() {
        // setup() drives the activity through create, start and resume, and idle() then runs
        // whatever those steps posted.
        m_hController = Robolectric.buildActivity(ActivityGame.class).setup();
        m_hActivity = m_hController.get();
        idle();
        final Dialog hEula = ShadowDialog.getLatestDialog();
        // The dialog manager is itself a Dialog, so the latest dialog counts as the licence only
        // when it is a different one; view 1 in it is the button that accepts.
        if (hEula != null && hEula.isShowing() && hEula != m_hActivity.getDialogManager()) {
            clickIn(hEula.getWindow().getDecorView(), 1);
        }
        // Returns only once a screen is in the tree and no transition holds the screen lock.
        waitFor(() -> screen() != null && !m_hActivity.isScreenLocked());
        return m_hActivity;
    }

    /** Another puzzle, installed with its own resources. */
    protected void installOtherPuzzle() throws Exception {
        final PackageInfo hPackageInfo = new PackageInfo();
        hPackageInfo.packageName = OTHER_ID;
        hPackageInfo.applicationInfo = new ApplicationInfo();
        hPackageInfo.applicationInfo.packageName = OTHER_ID;
        // The other package's resources come from this packaged file, which must exist under
        // target before the test runs.
        hPackageInfo.applicationInfo.sourceDir = new File("target/aapt/other.ap_").getAbsolutePath();
        hPackageInfo.applicationInfo.publicSourceDir = hPackageInfo.applicationInfo.sourceDir;
        final ShadowPackageManager hPackageManager = shadowOf(m_hContext.getPackageManager());
        hPackageManager.installPackage(hPackageInfo);
        final ComponentName hComponent = new ComponentName(OTHER_ID, ActivityGame.class.getName());
        hPackageManager.addActivityIfNotPresent(hComponent);
        // Action plus default category lets an implicit start intent resolve to the other
        // package's ActivityGame, so the app lists it as installed.
        final IntentFilter hFilter = new IntentFilter("com.cydazo.puzzlebox.mature.START");
        hFilter.addCategory(Intent.CATEGORY_DEFAULT);
        hPackageManager.addIntentFilterForActivity(hComponent, hFilter);
        // Makes the package manager hand out the other package's real resources, from which
        // MorePuzzleTest reads its name and developer.
        ShadowPackageManager.resources.put(OTHER_ID, m_hContext.createPackageContext(OTHER_ID, 0).getResources());
    }

    /** Writes an object stream cut off after its header, as an interrupted save leaves it. */
    protected static void writeTruncated(File hFile) throws IOException {
        try (FileOutputStream hOut = new FileOutputStream(hFile)) {
            hOut.write(new byte[] { (byte) 0xac, (byte) 0xed, 0, 5, 0x73 });
        }
    }

    /**
     * Runs every task due now on the paused main looper without moving its clock.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the paused main-looper clock by lMs and runs the delayed tasks that fall due, e.g.
     * timer ticks.
     */
    protected static void idleFor(long lMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMs));
    }

    /** Runs the main looper until the condition holds: the app loads on its own threads. */
    protected static void waitFor(BooleanSupplier hCondition) {
        // At most 500 rounds with a 10 ms real sleep each, so about five seconds of wall time
        // before the test fails; the sleep gives the app's background threads real time, which
        // idle() alone does not.
        for (int i = 0; i < 500; i++) {
            idle();
            if (hCondition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("Condition not reached");
    }

    /** The visible screen. */
    protected ScreenBase screen() {
        // First ScreenBase in depth-first pre-order among visible views, or null while none is
        // visible.
        return find(m_hActivity.getWindow().getDecorView(), ScreenBase.class);
    }

    protected void waitForScreen(int iScreenId) {
        // Also waits for the lock to clear, so the new screen's transition has finished before the
        // test touches it.
        waitFor(() -> screen() != null && screen().getId() == iScreenId && !m_hActivity.isScreenLocked());
    }

    protected View dialog() {
        // Null whenever the dialog manager is hidden, so tests use null to mean that no dialog is
        // open.
        return m_hActivity.getDialogManager().isShowing() ? m_hActivity.getDialogManager().getWindow().getDecorView() : null;
    }

    /** Clicks the visible view with the id on the visible screen, and lets the app handle it. */
    protected void click(int iViewId) {
        clickIn(screen(), iViewId);
    }

    protected void clickInDialog(int iViewId) {
        clickIn(dialog(), iViewId);
    }

    protected static void clickIn(View vRoot, int iViewId) {
        // Matches only clickable descendants, so a label that shares the id is skipped; the test
        // fails if nothing matches or the match is disabled.
        final View v = findById(vRoot, iViewId);
        assertNotNull("No view " + iViewId, v);
        assertTrue("Disabled view " + iViewId, v.isEnabled());
        v.performClick();
        // Handlers often post their effects, so the looper is drained before the next assertion.
        idle();
    }

    /** The texts of the visible text views below the view, in layout order. */
    protected static List<String> texts(View vRoot) {
        final List<String> arrText = new ArrayList<>();
        // Collects every view so that only the text list is filled; the view list is thrown away.
        collect(vRoot, View.class, arrText, new ArrayList<>());
        return arrText;
    }

    protected static <T extends View> List<T> findAll(View vRoot, Class<T> hClass) {
        final List<T> arrView = new ArrayList<>();
        collect(vRoot, hClass, new ArrayList<>(), arrView);
        return arrView;
    }

    protected static <T extends View> T find(View vRoot, Class<T> hClass) {
        final List<T> arrView = findAll(vRoot, hClass);
        return arrView.isEmpty() ? null : arrView.get(0);
    }

    protected static View findById(View vRoot, int iViewId) {
        for (View v : findAll(vRoot, View.class)) {
            // The root is excluded even when it matches, and the first match in pre-order wins.
            if (v != vRoot && v.getId() == iViewId && v.hasOnClickListeners()) {
                return v;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View v, Class<T> hClass, List<String> arrText, List<T> arrView) {
        // A view that is not VISIBLE prunes its whole subtree, so children of a GONE or INVISIBLE
        // parent never show up.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; an EditText is a TextView, so typed text is listed too, as
        // MyPuzzleTest expects of the edit dialog.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            arrText.add(((TextView) v).getText().toString());
        }
        // isInstance accepts subclasses, so asking for View.class returns every visible view, root
        // included.
        if (hClass.isInstance(v)) {
            arrView.add((T) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), hClass, arrText, arrView);
            }
        }
    }

    /** A touch on the activity's window at the centre of the view. */
    protected void touch(int iAction, View v) {
        final int[] arrLocation = new int[2];
        v.getLocationInWindow(arrLocation);
        final long lTime = SystemClock.uptimeMillis();
        // Window location plus half the size gives the centre, e.g. a 100x80 view at (20,40) is
        // touched at (70,80); one timestamp serves as both down time and event time.
        final MotionEvent hEvent = MotionEvent.obtain(lTime, lTime, iAction,
                arrLocation[0] + v.getWidth() / 2f, arrLocation[1] + v.getHeight() / 2f, 0);
        m_hActivity.dispatchTouchEvent(hEvent);
        // The event is recycled only after dispatch, which handles it synchronously.
        hEvent.recycle();
    }

    /** Drags the view onto the other one. */
    protected void drag(View vFrom, View vTo) {
        // One down on the source, a single move and an up on the target; callers see the result
        // after the idle.
        touch(MotionEvent.ACTION_DOWN, vFrom);
        touch(MotionEvent.ACTION_MOVE, vTo);
        touch(MotionEvent.ACTION_UP, vTo);
        idle();
    }

    protected List<PuzzlePieceContainer> pieces() {
        // In layout order, so index i is grid slot i of the board.
        return findAll(screen(), PuzzlePieceContainer.class);
    }

    protected int finalPosition(int iContainer) {
        // Home slot of the piece that container iContainer holds now; the slot is right when this
        // equals iContainer.
        return pieces().get(iContainer).getPuzzlePiece().getFinalPosition();
    }

    /** Drags each piece home; returns the moves made. */
    protected int solve() {
        // Moves the clock three seconds before any move; the tests that expect a recorded time of
        // at least 3000 ms rely on this.
        idleFor(3000);
        int iMoves = 0;
        // Selection-sort style: for each wrong slot, the piece whose home it is is dragged in from
        // a later container, which swaps them. Pieces are re-read each step, and the loop stops
        // once the solved dialog appears. For example, homes [2,0,1] become [0,2,1] and then
        // [0,1,2], so two moves.
        for (int iPos = 0; iPos < pieces().size() && dialog() == null; iPos++) {
            if (finalPosition(iPos) != iPos) {
                for (int iFrom = iPos + 1; iFrom < pieces().size(); iFrom++) {
                    if (finalPosition(iFrom) == iPos) {
                        drag(pieces().get(iFrom), pieces().get(iPos));
                        iMoves++;
                        break;
                    }
                }
            }
        }
        // Fails through waitFor if the board never reports solved.
        waitFor(() -> dialog() != null);
        return iMoves;
    }
}
