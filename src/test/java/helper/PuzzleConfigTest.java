/*
 * Checks how PuzzleConfig reads a puzzle's settings from the resources of a puzzle package's
 * context. Optional values come back null when absent, and required ones throw.
 */
package helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.cydazo.puzzlebox.GameTestBase;

import org.junit.Test;

public class PuzzleConfigTest extends GameTestBase {

    @Test
    public void requiredResourceMissingThrowsOptionalGivesNull() throws Exception {
        // A puzzle package without any resources
        final PackageInfo hPackageInfo = new PackageInfo();
        hPackageInfo.packageName = "com.empty.puzzle";
        // Robolectric's package manager shadow registers a package with no resources, and
        // createPackageContext gives a context for it.
        shadowOf(m_hContext.getPackageManager()).installPackage(hPackageInfo);
        final Context hEmpty = m_hContext.createPackageContext("com.empty.puzzle", 0);

        assertNull(PuzzleConfig.getInfo(hEmpty));
        assertNull(PuzzleConfig.getImageInfo(hEmpty, 0));
        assertNull(PuzzleConfig.getMarketId(hEmpty));
        try {
            // The developer name and minimum grid size are required. Their absence throws a
            // RuntimeException whose message names the kind of resource.
            PuzzleConfig.getDeveloperName(hEmpty);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid string res id", e.getMessage());
        }
        try {
            PuzzleConfig.getGridSizeMin(hEmpty);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid int res id", e.getMessage());
        }

        // This puzzle has them
        assertEquals("Cydazo", PuzzleConfig.getDeveloperName(m_hContext));
        // This puzzle has the Android Market id but no image info at index 1.
        assertEquals(Integer.valueOf(PuzzleConfig.MARKET_ID_ANDROID_MARKET), PuzzleConfig.getMarketId(m_hContext));
        assertNull(PuzzleConfig.getImageInfo(m_hContext, 1));
    }
}
