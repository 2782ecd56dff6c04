/*
 * Tests My Puzzles: creating, moving, renaming and removing puzzles on screen 10, and adding
 * images with a grid size through screens 11 and 12. It also moves and removes images, plays an
 * image and keeps its record, and drops an image whose file is gone. Gallery picks are simulated:
 * GalleryProvider is registered under the test authority, and pick answers the activity's pending
 * ACTION_PICK with a URI that the provider turns into a PNG path. myPuzzlesOnSD rebuilds the list
 * from storage with a new MyPuzzleList, so checks read what the app saved, not what the screen
 * holds.
 */
package com.cydazo.puzzlebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import data.MyPuzzle;
import data.MyPuzzleImage;
import data.MyPuzzleList;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** My Puzzles: the player's own puzzles of gallery images. */
public class MyPuzzleTest extends GameTestBase {

    /** The gallery's images: the media store answers with the file path of a picked image. */
    public static final class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri hUri, String[] arrColumn, String sSelection, String[] arrArg, String sOrder) {
            final MatrixCursor hCursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            hCursor.addRow(new Object[] { new File("src/main/res/raw/" + hUri.getLastPathSegment() + ".png").getAbsolutePath() });
            return hCursor;
        }

        @Override
        public String getType(Uri hUri) {
            return null;
        }

        @Override
        public Uri insert(Uri hUri, ContentValues hValues) {
            return null;
        }

        @Override
        public int delete(Uri hUri, String sSelection, String[] arrArg) {
            return 0;
        }

        @Override
        public int update(Uri hUri, ContentValues hValues, String sSelection, String[] arrArg) {
            return 0;
        }
    }

    /** Picks the image in the gallery that the app started for a result; the gallery pauses the game meanwhile. */
    private void pick(String sImage) {
        // Takes the recorded start, so each pick answers exactly one gallery launch.
        final ShadowActivity.IntentForResult hStarted = shadowOf(m_hActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, hStarted.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, hStarted.intent.getData());
        // Pausing before the result and resuming after it mirrors the lifecycle when the gallery
        // returns.
        m_hController.pause();
        idle();
        // A null image answers RESULT_CANCELED without data; a name answers RESULT_OK with that
        // image's URI.
        shadowOf(m_hActivity).receiveResult(hStarted.intent, sImage == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                sImage == null ? null : new Intent().setData(Uri.parse("content://test.gallery/images/" + sImage)));
        m_hController.resume();
        waitFor(() -> !m_hActivity.isScreenLocked());
    }

    private ListView list() {
        return find(screen(), ListView.class);
    }

    /**
     * Calls the listener directly with the same child index and position, which holds only while
     * the list is not scrolled.
     */
    private void longClick(int iPos) {
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(iPos), iPos, iPos);
        idle();
    }

    private List<MyPuzzle> myPuzzlesOnSD() {
        final MyPuzzleList hMyPuzzleList = new MyPuzzleList();
        // update() runs after the load, so the list is read as the app would see it.
        hMyPuzzleList.loadFromSD();
        hMyPuzzleList.update();
        final java.util.ArrayList<MyPuzzle> arrMyPuzzle = new java.util.ArrayList<>();
        for (int i = 0; i < hMyPuzzleList.size(); i++) {
            arrMyPuzzle.add(hMyPuzzleList.get(i));
        }
        return arrMyPuzzle;
    }

    private void openMyPuzzles() {
        // Registered before startGame so the app's resolver finds the authority on its first
        // query.
        Robolectric.setupContentProvider(GalleryProvider.class, "test.gallery");
        startGame();
        // Screen 9 is More Puzzles; its button 1 leads to screen 10.
        click(0);
        waitForScreen(9);
        click(1);
        waitForScreen(10);
    }

    private void createMyPuzzle(String sName) {
        click(1);
        find(dialog(), EditText.class).setText(sName);
        for (ImageView ivIcon : findAll(dialog(), ImageView.class)) {
            // The exact-class test skips ImageView subclasses and clicks only plain clickable
            // icons; that click launches the gallery pick consumed next.
            if (ivIcon.getClass() == ImageView.class && ivIcon.hasOnClickListeners()) {
                ivIcon.performClick();
            }
        }
        pick("image_1");
        clickInDialog(1);
        waitFor(() -> dialog() == null && !m_hActivity.isScreenLocked());
    }

    @Test
    public void myPuzzles() {
        openMyPuzzles();
        assertEquals(List.of("My Puzzles"), texts(screen()));

        // Create: a name and an icon from the gallery are needed
        click(1);
        assertEquals(List.of("Create Puzzle", "Enter a puzzle name and pick an icon."), texts(dialog()));
        assertEquals("Puzzle Name", find(dialog(), EditText.class).getHint().toString());
        // With no name and no icon, confirming leaves the dialog open; button 0 then cancels it.
        clickInDialog(1);
        assertNotNull(dialog());
        clickInDialog(0);
        createMyPuzzle("Mine");
        createMyPuzzle("Two");
        // The newer puzzle is listed first, and each row shows its name and a "0".
        assertEquals(List.of("My Puzzles", "Two", "0", "Mine", "0"), texts(screen()));
        assertEquals("Two", myPuzzlesOnSD().get(0).getName());

        // Moved up
        longClick(1);
        assertEquals("Edit List", texts(screen()).get(0));
        click(3);
        assertEquals("Mine", myPuzzlesOnSD().get(0).getName());

        // Edited
        shadowOf(list()).performItemClick(0);
        assertEquals(List.of("Edit Puzzle", "Enter a puzzle name and pick an icon.", "Mine"), texts(dialog()));
        find(dialog(), EditText.class).setText("Mine 2");
        clickInDialog(1);
        assertEquals("Mine 2", myPuzzlesOnSD().get(0).getName());

        // Removed, after asking
        click(5);
        assertEquals(List.of("Remove Puzzle", "Are you sure you want to remove this puzzle?"), texts(dialog()));
        clickInDialog(0);
        assertEquals(2, myPuzzlesOnSD().size());
        click(5);
        clickInDialog(1);
        assertEquals(List.of("My Puzzles", "Two", "0"), texts(screen()));
        assertEquals(1, myPuzzlesOnSD().size());
    }

    @Test
    public void myPuzzleImages() {
        openMyPuzzles();
        createMyPuzzle("Mine");
        shadowOf(list()).performItemClick(0);
        waitForScreen(11);
        assertEquals(List.of("Mine"), texts(screen()));

        // An image from the gallery with the grid size chosen
        click(1);
        waitForScreen(12);
        assertEquals(List.of("Grid Size", "Select the grid size you want to play with.", "3 x 3", "4 x 4", "5 x 5", "6 x 6", "7 x 7", "8 x 8"),
                texts(screen()));
        pick("image_2");
        // The button id equals the grid size: 4 picks "4 x 4" here, and 3 later gives grid size 3.
        click(4);
        waitForScreen(11);
        waitFor(() -> list().getChildCount() == 1);
        // The dashes show that the new image has no record yet.
        assertEquals(List.of("Mine", "4 x 4", "Moves: ---", "Time: ---"), texts(screen()));

        // A cancelled pick adds nothing
        click(1);
        waitForScreen(12);
        pick(null);
        waitForScreen(11);
        assertEquals(1, myPuzzlesOnSD().get(0).size());

        // A second image, moved up, removed after asking
        click(1);
        waitForScreen(12);
        // The 3 x 3 image is appended, then selected at row 1 and moved up, so it becomes the
        // first stored.
        pick("image_0");
        click(3);
        waitForScreen(11);
        longClick(1);
        click(3);
        assertEquals(3, myPuzzlesOnSD().get(0).get(0).getGridSize());
        click(5);
        assertEquals(List.of("Remove Image", "Are you sure you want to remove this image?"), texts(dialog()));
        // Removes the selected 3 x 3 image, leaving the 4 x 4 image first.
        clickInDialog(1);
        assertEquals(1, myPuzzlesOnSD().get(0).size());

        // Played: its best moves and time are kept
        shadowOf(list()).performItemClick(0);
        waitForScreen(7);
        // Sixteen pieces, from the 4 x 4 grid.
        assertEquals(16, pieces().size());
        assertEquals("Mine", texts(screen()).get(0));
        final int iMoves = solve();
        // For an image of the player's own, the solved dialog disables buttons 0 and 1; button 2
        // opens the result.
        assertFalse(findById(dialog(), 0).isEnabled());
        assertFalse(findById(dialog(), 1).isEnabled());
        clickInDialog(2);
        assertEquals("New Record", texts(dialog()).get(0));
        clickInDialog(0);
        waitFor(() -> dialog() == null && !m_hActivity.isScreenLocked());
        assertEquals(iMoves, myPuzzlesOnSD().get(0).get(0).getMoves());
        // At least 3000 ms because solve advances the clock by three seconds before moving.
        assertTrue(myPuzzlesOnSD().get(0).get(0).getTimeInMs() >= 3000);
    }

    @Test
    public void imageWhoseFileIsGoneIsDroppedOnResume() throws Exception {
        openMyPuzzles();
        createMyPuzzle("Mine");
        shadowOf(list()).performItemClick(0);
        waitForScreen(11);
        click(1);
        waitForScreen(12);
        pick("image_2");
        click(4);
        waitForScreen(11);
        waitFor(() -> list().getChildCount() == 1);

        final MyPuzzle hMyPuzzle = myPuzzlesOnSD().get(0);
        // Deletes the stored file of the one image, leaving the saved list itself untouched.
        new File(MyPuzzle.getMyPuzzleDir(hMyPuzzle.getId()), MyPuzzleImage.getImageFilename(hMyPuzzle.get(0).getId())).delete();
        // The resume makes the app check its images again.
        m_hController.pause().resume();
        // The list shown keeps its images until the UI thread takes the change
        Thread.sleep(300);
        // The ListView's getCount returns the count it last took from the adapter, so equality
        // shows the adapter's data has not changed behind it while the main looper is not being
        // pumped.
        assertEquals(list().getCount(), list().getAdapter().getCount());
        // Once the looper runs, the missing image leaves both the screen and storage.
        waitFor(() -> list().getChildCount() == 0 && !m_hActivity.isScreenLocked());
        assertEquals(0, myPuzzlesOnSD().get(0).size());
    }
}
