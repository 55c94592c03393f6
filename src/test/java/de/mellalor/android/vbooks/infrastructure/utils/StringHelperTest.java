/*
 * Checks StringHelper's texts: blank detection, byte sizes scaled by 1024 with one decimal and a
 * decimal comma, size and metadata lines built with the context, letters from an index, and the
 * range text of a search page.
 */
package de.mellalor.android.vbooks.infrastructure.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The texts shown for book metadata, sizes, index letters and search pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void texts() {
        assertFalse(StringHelper.hasText(null));
        // Whitespace alone, tabs included, counts as no text; surrounding spaces do not hide a
        // letter.
        assertFalse(StringHelper.hasText(" \t"));
        assertTrue(StringHelper.hasText(" a "));

        assertEquals("512 B", StringHelper.getReadableSizeForBytes(512));
        // 1536 / 1024 = 1.5, shown with one decimal and a comma; 512 is below 1024 and stays whole
        // bytes.
        assertEquals("1,5 KB", StringHelper.getReadableSizeForBytes(1536));
        assertEquals("2,0 GB", StringHelper.getReadableSizeForBytes(2L * 1024 * 1024 * 1024));

        // 12 MB plus 300 KB is 12.29 MB, which rounds to one decimal as 12,3.
        long size = 12 * 1024 * 1024 + 300 * 1024;
        assertEquals("Größe 12,3 MB", StringHelper.getBookSizeText(size, context));
        assertEquals("Jahrgang 2026, Größe 12,3 MB, gültig bis 31.12.2026",
                StringHelper.getMetaText(context, "2026", size, "31.12.2026"));
        // Missing year and expiry date are left out.
        assertEquals("Größe 12,3 MB", StringHelper.getMetaText(context, "", size, null));

        // Index 0 gives A and 25 gives Z, so the 26 letters are counted from zero.
        assertEquals("A", StringHelper.getAlphabetFromIndex(0));
        assertEquals("Z", StringHelper.getAlphabetFromIndex(25));
        assertEquals("1 bis 5 von 12", StringHelper.getSearchPageIndexText(context, 1, 5, 12));
    }
}
