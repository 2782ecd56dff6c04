/*
 * Tests the More Puzzles screen (id 9) end to end, with a second puzzle installed and the market
 * list and icon served by the test web server. It checks the rows and icons, then reorders
 * installed puzzles in edit mode and checks that the order survives leaving and returning. It also
 * checks what a click on a market row and on each installed row starts. The helpers read the first
 * ListView on the current screen, through its adapter items or its visible row texts.
 */
package com.cydazo.puzzlebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import data.MorePuzzle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** More Puzzles: the installed ones and the market's. */
public class MorePuzzleTest extends GameTestBase {

    private ListView list() {
        return find(screen(), ListView.class);
    }

    private String name(int iPos) {
        return ((MorePuzzle) list().getAdapter().getItem(iPos)).getPuzzleName();
    }

    private List<String> rows() {
        return texts(list());
    }

    @Test
    public void morePuzzles() throws Exception {
        installOtherPuzzle();
        // The file holds a comment line, a blank line, a line with too few fields and the same
        // entry twice; the count of eight texts below allows only one market row, so none of these
        // extras may show.
        WEB_FILES.put("MorePuzzle/web_data_android_market.txt",
                ("// developer|icon version|name|id|market uri\n\nshort|line\n"
                        + "Market Dev|1|Market Puzzle|com.market.puzzle|market://details?id=com.market.puzzle\n"
                        + "Market Dev|1|Market Puzzle|com.market.puzzle|market://details?id=com.market.puzzle\n").getBytes());
        // Served under the puzzle id, and the icon check below needs each ImageView to hold a
        // bitmap.
        WEB_FILES.put("MorePuzzle/com.market.puzzle", Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
        startGame();
        setNetwork();
        click(0);
        waitForScreen(9);
        // The market rows arrive only after the download from the app's own thread.
        waitFor(() -> rows().contains("Market Puzzle"));

        // Installed puzzles, then the market's, each with its icon
        assertEquals("More Puzzles", texts(screen()).get(0));
        final List<String> arrRow = rows();
        // Index 0 is the installed header, 1 to 4 are two name and developer pairs in no fixed
        // order (hence containsAll), 5 is the market header and 6 to 7 are the one market entry.
        assertEquals(List.of("Installed", "Android Market", "Market Puzzle", "Market Dev"), List.of(arrRow.get(0), arrRow.get(5), arrRow.get(6), arrRow.get(7)));
        assertTrue(arrRow.containsAll(List.of("Puzzle Box", "Cydazo", "Other Puzzle", "Other Developer")));
        assertEquals(8, arrRow.size());
        for (ImageView ivIcon : findAll(list(), ImageView.class)) {
            assertNotNull(((BitmapDrawable) ivIcon.getDrawable()).getBitmap());
        }

        // Edit mode: the second installed puzzle moved up, and kept so
        final String sSecond = arrRow.get(3);
        // Position 2 is the second installed row, since position 0 is the header; the long click
        // opens edit mode.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(2), 2, 2);
        assertEquals("Edit List", texts(screen()).get(0));
        click(3);
        assertEquals(sSecond, name(1));
        // Leaves edit mode, then goes on to screen 10 and back, so the order below is read from a
        // freshly built list.
        click(2);
        click(1);
        waitForScreen(10);
        click(0);
        waitForScreen(9);
        // Five items: two headers, two installed puzzles and one market entry.
        waitFor(() -> list().getCount() == 5);
        assertEquals(sSecond, name(1));

        // A market puzzle: its market link, or a word that the market is not installed
        shadowOf(list()).performItemClick(4);
        assertEquals("Android Market not installed.", ShadowToast.getTextOfLatestToast());
        final ComponentName hMarket = new ComponentName("com.android.vending", "Market");
        shadowOf(m_hContext.getPackageManager()).addActivityIfNotPresent(hMarket);
        final IntentFilter hFilter = new IntentFilter(Intent.ACTION_VIEW);
        hFilter.addCategory(Intent.CATEGORY_DEFAULT);
        hFilter.addDataScheme("market");
        // With an activity filtering ACTION_VIEW on the market scheme, the same click now starts
        // that link.
        shadowOf(m_hContext.getPackageManager()).addIntentFilterForActivity(hMarket, hFilter);
        shadowOf(list()).performItemClick(4);
        final Intent hMarketIntent = shadowOf(m_hActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, hMarketIntent.getAction());
        assertEquals("market://details?id=com.market.puzzle", hMarketIntent.getDataString());

        // Another installed puzzle starts; this one opens the mode screen
        final int iOther = name(1).equals("Other Puzzle") ? 1 : 2;
        shadowOf(list()).performItemClick(iOther);
        assertEquals(new ComponentName(OTHER_ID, ActivityGame.class.getName()), shadowOf(m_hActivity).getNextStartedActivity().getComponent());
        shadowOf(list()).performItemClick(3 - iOther);
        waitForScreen(1);
    }
}
