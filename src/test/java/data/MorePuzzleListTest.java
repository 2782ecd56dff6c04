/*
 * Exercises MorePuzzleList, which builds the list of other puzzles from a web text file of market
 * entries and from the puzzles installed on the device. Each test builds a fresh list from the
 * shared test context. initMorePuzzleInstalled and addMorePuzzleMarketFromWeb fill it, and update
 * must run before rows are read by index, because only after it do the separator rows appear.
 * Installed order and progress are kept in files under PuzzleConfig.ROOT_DIR_HIDDEN, so a second
 * list built afterwards sees what the first one saved.
 */
package data;

import static org.junit.Assert.*;

import com.cydazo.puzzlebox.GameTestBase;

import helper.PuzzleConfig;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class MorePuzzleListTest extends GameTestBase {

    @Test
    public void webListSkipsCommentsBlankShortRepeatedAndInstalledLines() {
        WEB_FILES.put("MorePuzzle/web_data_android_market.txt", ("// a comment\n"
                + "\n"
                + "Dev|1|Short|com.short\n"
                + "Dev|1|First|com.first|market://first\n"
                + "Dev|2|First again|com.first.again|market://first\n"
                + "Dev| |No icon version|com.no.icon|market://no.icon\n"
                + "Cydazo|1|Puzzle Box|com.cydazo.puzzlebox|market://installed\n"
                + "  Dev|3|Second|com.second|market://second  \n").getBytes());
        final List<MorePuzzle> arrMorePuzzle = new MorePuzzleList(m_hContext).loadMorePuzzleMarketFromWeb(m_hContext);
        assertEquals(2, arrMorePuzzle.size());
        for (MorePuzzle hMorePuzzle : arrMorePuzzle) {
            assertEquals(MorePuzzle.TYPE_MARKET, hMorePuzzle.getType());
            assertTrue(List.of("com.first", "com.second").contains(hMorePuzzle.getId()));
        }

        // Not reached
        WEB_FILES.clear();
        // With no web file served, the load gives null rather than an empty list.
        assertNull(new MorePuzzleList(m_hContext).loadMorePuzzleMarketFromWeb(m_hContext));
    }

    @Test
    public void separatorsAndRowsByIndex() {
        final MorePuzzleList hMorePuzzleList = new MorePuzzleList(m_hContext);
        hMorePuzzleList.initMorePuzzleInstalled(m_hContext);
        final MorePuzzle hMarket = new MorePuzzle("com.market", "Dev", "Market", "market://m", "1", "/none");
        // The same entry is refused the second time. Before update the list holds just the
        // installed puzzle and this market entry, two rows.
        assertTrue(hMorePuzzleList.addMorePuzzleMarketFromWeb(m_hContext, hMarket));
        assertFalse(hMorePuzzleList.addMorePuzzleMarketFromWeb(m_hContext, hMarket));
        assertEquals(2, hMorePuzzleList.size());
        // update puts a separator ahead of each group. The rows become 0 Installed separator, 1
        // this puzzle, 2 Android Market separator and 3 the market entry. Separator rows are
        // disabled and get returns null for them, as it does past the end at 4.
        hMorePuzzleList.update();

        assertEquals(4, hMorePuzzleList.size());
        assertEquals(MorePuzzleList.TYPE_SEPARATOR, hMorePuzzleList.getItemViewType(0));
        assertEquals("Installed", hMorePuzzleList.getSeparatorTitle(0));
        assertEquals("com.cydazo.puzzlebox", hMorePuzzleList.get(1).getId());
        assertTrue(hMorePuzzleList.isEnabled(1));
        assertFalse(hMorePuzzleList.isEnabled(2));
        assertNull(hMorePuzzleList.get(2));
        assertEquals("Android Market", hMorePuzzleList.getSeparatorTitle(2));
        assertSame(hMarket, hMorePuzzleList.get(3));
        assertNull(hMorePuzzleList.get(4));
    }

    @Test
    public void truncatedFilesOnSDAreReplacedAtStart() throws Exception {
        // A fresh start: the progress data is read from the SD card again
        final java.lang.reflect.Field hProgressData = MorePuzzleList.MorePuzzleProgress.class.getDeclaredField("s_hProgressData");
        // The static cache is cleared through reflection, so the next access must read the files
        // instead of reusing data left by an earlier test.
        hProgressData.setAccessible(true);
        hProgressData.set(null, null);
        final File hDir = new File(PuzzleConfig.ROOT_DIR_HIDDEN, "MorePuzzle/Android Market");
        hDir.mkdirs();
        // Both files in the market folder are cut short. The list must still come up with this
        // puzzle at row 1 instead of failing.
        writeTruncated(new File(hDir, "progress_data.dat"));
        writeTruncated(new File(hDir, "more_puzzle_installed.dat"));

        final MorePuzzleList hMorePuzzleList = new MorePuzzleList(m_hContext);
        hMorePuzzleList.initMorePuzzleInstalled(m_hContext);
        hMorePuzzleList.update();
        assertEquals("com.cydazo.puzzlebox", hMorePuzzleList.get(1).getId());
        // Cleared again so getImageCount reads the progress file replaced at start, which reports
        // the three images of this puzzle.
        hProgressData.set(null, null);
        assertEquals(3, MorePuzzleList.MorePuzzleProgress.getImageCount(m_hContext, "com.cydazo.puzzlebox"));
    }

    @Test
    public void installedPuzzlesMoveWithinTheEndsAndKeepTheirOrder() throws Exception {
        // A second installed puzzle makes the installed group two rows, at 1 and 2.
        installOtherPuzzle();
        final MorePuzzleList hMorePuzzleList = new MorePuzzleList(m_hContext);
        hMorePuzzleList.initMorePuzzleInstalled(m_hContext);
        hMorePuzzleList.update();
        final MorePuzzle hFirst = hMorePuzzleList.get(1);
        final MorePuzzle hSecond = hMorePuzzleList.get(2);

        // Moving the first row up or the last row down returns -1. Moving the first down returns
        // 1, its new zero-based place within the installed group.
        assertEquals(-1, hMorePuzzleList.moveInstalledUp(m_hContext, hFirst));
        assertEquals(-1, hMorePuzzleList.moveInstalledDown(m_hContext, hSecond));
        assertEquals(1, hMorePuzzleList.moveInstalledDown(m_hContext, hFirst));

        // A new list reads the order back from storage, showing the swap was saved.
        final MorePuzzleList hReloaded = new MorePuzzleList(m_hContext);
        hReloaded.initMorePuzzleInstalled(m_hContext);
        hReloaded.update();
        assertEquals(hSecond.getId(), hReloaded.get(1).getId());
        assertEquals(hFirst.getId(), hReloaded.get(2).getId());
    }
}
