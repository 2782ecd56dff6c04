package data;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.cydazo.puzzlebox.GameTestBase;

import java.io.File;

import org.junit.Test;

public class MyPuzzleListTest extends GameTestBase {

    private static Bitmap image(int iSize) {
        return Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
    }

    private static MyPuzzleList reload() {
        final MyPuzzleList hMyPuzzleList = new MyPuzzleList();
        hMyPuzzleList.loadFromSD();
        hMyPuzzleList.synchWithSD();
        hMyPuzzleList.update();
        return hMyPuzzleList;
    }

    private static void deleteByHand(File hFile) {
        for (File hFileLoop : hFile.listFiles()) {
            hFileLoop.delete();
        }
        hFile.delete();
    }

    @Test
    public void keptAcrossReloadAndMovedWithinTheEnds() {
        final MyPuzzleList hMyPuzzleList = new MyPuzzleList();
        final MyPuzzle hFirst = new MyPuzzle("First", image(72));
        hMyPuzzleList.add(hFirst);
        final MyPuzzle hSecond = new MyPuzzle("Second", image(72));
        hMyPuzzleList.add(hSecond);

        MyPuzzleList hReloaded = reload();
        assertEquals(2, hReloaded.size());
        assertEquals("Second", hReloaded.get(0).getName());
        assertEquals(72, hReloaded.get(0).getIcon().getWidth());

        assertEquals(-1, hMyPuzzleList.moveUp(hSecond));
        assertEquals(-1, hMyPuzzleList.moveDown(hFirst));
        assertEquals(0, hMyPuzzleList.moveUp(hFirst));
        hReloaded = reload();
        assertEquals("First", hReloaded.get(0).getName());
        assertEquals("Second", hReloaded.get(1).getName());
    }

    @Test
    public void folderRemovedByHandDropsItsPuzzle() {
        final MyPuzzleList hMyPuzzleList = new MyPuzzleList();
        final MyPuzzle hGone = new MyPuzzle("Gone", image(72));
        hMyPuzzleList.add(hGone);
        hMyPuzzleList.add(new MyPuzzle("Kept", image(72)));
        deleteByHand(MyPuzzle.getMyPuzzleDir(hGone.getId()));

        final MyPuzzleList hReloaded = reload();
        assertEquals(1, hReloaded.size());
        assertEquals("Kept", hReloaded.get(0).getName());
    }

    @Test
    public void truncatedListFileIsRebuiltFromTheFolders() throws Exception {
        new MyPuzzleList().add(new MyPuzzle("Mine", image(72)));
        writeTruncated(new File(MyPuzzleList.getMyPuzzleRootDir(), "my_puzzle_list.dat"));

        final MyPuzzleList hReloaded = reload();
        assertEquals(1, hReloaded.size());
        assertEquals("Mine", hReloaded.get(0).getName());
    }

    @Test
    public void puzzleWithATruncatedDataFileIsDropped() throws Exception {
        final MyPuzzleList hMyPuzzleList = new MyPuzzleList();
        final MyPuzzle hBroken = new MyPuzzle("Broken", image(72));
        hMyPuzzleList.add(hBroken);
        hMyPuzzleList.add(new MyPuzzle("Kept", image(72)));
        writeTruncated(new File(MyPuzzle.getMyPuzzleDir(hBroken.getId()), "my_puzzle.dat"));

        final MyPuzzleList hReloaded = reload();
        assertEquals(1, hReloaded.size());
        assertEquals("Kept", hReloaded.get(0).getName());
    }

    @Test
    public void imagesKeptMovedAndDroppedWhenTheirFileIsGone() {
        final MyPuzzle hMyPuzzle = new MyPuzzle("Mine", image(72));
        final MyPuzzleImage hFirst = MyPuzzleImage.createMyPuzzleImage(hMyPuzzle.getId(), image(100), 3);
        final MyPuzzleImage hSecond = MyPuzzleImage.createMyPuzzleImage(hMyPuzzle.getId(), image(100), 5);
        hMyPuzzle.add(hFirst);
        hMyPuzzle.add(hSecond);
        hMyPuzzle.saveToSD();
        assertEquals(-1, hMyPuzzle.moveUp(hFirst));
        assertEquals(-1, hMyPuzzle.moveDown(hSecond));
        assertEquals(0, hMyPuzzle.moveUp(hSecond));

        MyPuzzle hReloaded = new MyPuzzle(hMyPuzzle.getId());
        assertEquals(5, hReloaded.get(0).getGridSize());
        assertEquals(100, hReloaded.get(0).getImage().getWidth());

        new File(MyPuzzle.getMyPuzzleDir(hMyPuzzle.getId()), MyPuzzleImage.getImageFilename(hSecond.getId())).delete();
        hReloaded.syncWithSD();
        hReloaded = new MyPuzzle(hMyPuzzle.getId());
        assertEquals(1, hReloaded.size());
        assertEquals(3, hReloaded.get(0).getGridSize());
    }
}
