/*
 * Robolectric tests that drive ActivityGame through the helpers inherited from GameTestBase, such
 * as startGame, waitForScreen, click, texts and dialog. They cover the licence dialog: accepting
 * it is remembered, while refusing finishes the activity and asks again next time. They also cover
 * the kill broadcast sent to other puzzles and the level list contents, including thumbnails.
 * Further tests check the blocked unregistered puzzle, the info, save and quit dialogs, and how
 * the activity reacts to kill broadcasts carrying its own id or another id.
 */
package com.cydazo.puzzlebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import main.PuzzleTypeConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import view.CustomButton;

/** Start, level list, puzzle info, level image, quit, other puzzles. */
public class GameTest extends GameTestBase {

    /**
     * The same action is checked on the broadcast sent at start and used for the broadcast sent to
     * the activity.
     */
    private static final String KILL_ACTION = "com.cydazo.puzzlesbox.intent.action.KILL_OTHER_PUZZLES";

    /**
     * This counts licence dialogs by class name among all dialogs shown so far, so it includes
     * those of every activity built in the test.
     */
    private int eulaDialogsShown() {
        int iCount = 0;
        for (Dialog hDialog : ShadowDialog.getShownDialogs()) {
            iCount += hDialog.getClass().getSimpleName().equals("DialogEula") ? 1 : 0;
        }
        return iCount;
    }

    @Test
    public void start() {
        m_hActivity = Robolectric.buildActivity(ActivityGame.class).setup().get();
        idle();

        // The licence agreement shows first; accepted, it is kept
        final Dialog hEula = ShadowDialog.getLatestDialog();
        assertTrue(hEula.isShowing());
        assertTrue(texts(hEula.getWindow().getDecorView()).contains("License agreement"));
        // Button 1 accepts; button 0 refuses, as the next test shows.
        clickIn(hEula.getWindow().getDecorView(), 1);
        assertFalse(hEula.isShowing());

        // The other puzzles were told to quit; the puzzle has its three images
        final Intent hKill = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(KILL_ACTION, hKill.getAction());
        assertEquals(m_hContext.getPackageName(), hKill.getStringExtra("INTENT_KEY_PUZZLE_ID"));
        assertEquals(3, m_hActivity.getPuzzle().getImageCount());

        // The level list: titled with the puzzle's name, level 1 to play
        waitForScreen(2);
        final List<String> arrText = texts(screen());
        assertEquals("Puzzle Box", arrText.get(0));
        assertTrue(arrText.contains("Level 1"));
        assertTrue(arrText.contains("UNSOLVED"));
        assertFalse(arrText.contains("Level 2"));

        // Not shown again
        Robolectric.buildActivity(ActivityGame.class).setup();
        idle();
        assertEquals(1, eulaDialogsShown());
    }

    @Test
    public void refusedLicenceAgreementFinishes() {
        m_hActivity = Robolectric.buildActivity(ActivityGame.class).setup().get();
        idle();
        clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0);
        assertTrue(m_hActivity.isFinishing());

        // and it asks again
        Robolectric.buildActivity(ActivityGame.class).setup();
        idle();
        // The count of 2 shows that a refusal is not remembered.
        assertEquals(2, eulaDialogsShown());
    }

    @Test
    public void levelListShowsSolvedLevelsAndTheNextOne() {
        // As the assertion below shows, level index 0 appears as Level 1 and 3456 appears as
        // "Time: 3.456 s".
        solvedBefore(0, 12, 3456);
        startGame();
        waitForScreen(2);

        final List<String> arrText = texts(screen());
        // Level 2 follows as the next level, with dashes for no result, and no Level 3 is listed.
        assertEquals(List.of("Puzzle Box", "Level 1", "Moves: 12", "Ann", "Time: 3.456 s", "Ann", "UNSOLVED", "Level 2", "Moves: ---", "Time: ---"),
                arrText);
        final List<ImageView> arrThumbnail = findAll(find(screen(), ListView.class), ImageView.class);
        // Only the solved level's thumbnail has a bitmap.
        assertNotNull(((BitmapDrawable) arrThumbnail.get(0).getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) arrThumbnail.get(1).getDrawable()).getBitmap());
    }

    @Test
    public void unregisteredPuzzleIsBlocked() {
        // The developer's registration file does not list this puzzle
        WEB_FILES.put("Developer/" + PuzzleTypeConfig.FOLDER_NAME + "_Cydazo.txt", "// registered\nother.puzzle:1\n".getBytes());
        WEB_FILES.put("Developer/check.txt", new byte[0]);
        setNetwork();
        startGame();
        waitForScreen(13);
        assertEquals(List.of("Unregistered Puzzle", "For your own security this Puzzle is blocked.\n\nPlease let the developer know he has to register this addon first, before you can enjoy it.\n\nThanks!"),
                texts(screen()));

        // Back leads to More Puzzles, not to the puzzle
        click(0);
        waitForScreen(9);
    }

    @Test
    public void infoButtonShowsPuzzleInfo() {
        startGame();
        // Button 1 opens the puzzle info dialog.
        click(1);
        assertEquals(List.of("Puzzle Info", "Solve each level to unlock the next one."), texts(dialog()));
        clickInDialog(1);
        assertNull(dialog());
        // Closing the dialog must leave the screen unlocked.
        assertFalse(m_hActivity.isScreenLocked());
    }

    @Test
    public void levelImageOfSolvedAndUnsolvedLevel() {
        solvedBefore(0, 12, 3456);
        startGame();

        // Solved: its image, saved on the SD card, its info
        shadowOf(find(screen(), ListView.class)).performItemClick(0);
        waitForScreen(3);
        assertEquals("Level 1", texts(screen()).get(0));
        assertNotNull(find(screen(), ImageView.class).getDrawable());
        click(1);
        assertEquals(List.of("Save Image", "Image saved on SD Card"), texts(dialog()));
        // The saved image is expected under the folder, then the package id, then 0.jpg, and must
        // not be empty.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), PuzzleTypeConfig.FOLDER_NAME + "/com.cydazo.puzzlebox/0.jpg").length() > 0);
        clickInDialog(1);
        click(2);
        assertEquals(List.of("Image Info", "The first image of Puzzle Box."), texts(dialog()));
        clickInDialog(1);

        // Unsolved: no image, nothing to save or describe
        click(0);
        waitForScreen(2);
        shadowOf(find(screen(), ListView.class)).performItemClick(1);
        waitForScreen(3);
        assertEquals(List.of("Level 2", "UNSOLVED"), texts(screen()));
        final List<CustomButton> arrButton = findAll(screen(), CustomButton.class);
        // For an unsolved level, the save button (1) and the info button (2) are disabled.
        assertFalse(arrButton.get(1).isEnabled());
        assertFalse(arrButton.get(2).isEnabled());
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        startGame();
        m_hActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("Quit Game", "Are you sure you want to quit?"), texts(dialog()));
        // Button 0 cancels the quit and button 1 confirms it.
        clickInDialog(0);
        assertNull(dialog());
        assertFalse(m_hActivity.isFinishing());

        m_hActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickInDialog(1);
        assertTrue(m_hActivity.isFinishing());
    }

    @Test
    public void otherPuzzleTellsThisOneToQuit() {
        startGame();
        final Intent hKill = new Intent(KILL_ACTION);
        hKill.putExtra("INTENT_KEY_PUZZLE_ID", m_hContext.getPackageName());
        // A broadcast carrying this app's own id leaves the activity running.
        m_hContext.sendBroadcast(hKill);
        idle();
        assertFalse(m_hActivity.isFinishing());

        // A broadcast carrying any other puzzle's id finishes it.
        hKill.putExtra("INTENT_KEY_PUZZLE_ID", "com.other.puzzle");
        m_hContext.sendBroadcast(hKill);
        idle();
        assertTrue(m_hActivity.isFinishing());
    }
}
