/*
 * Checks the static mappings of BookTypeHelper. Every BookType except POD survives encoding to
 * text and back, OE encodes as "OETB" yet decodes from "OE", and unknown text decodes to null.
 * Logos and background colours are checked for types that share or lack their own.
 */
package de.mellalor.android.vbooks.infrastructure.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.model.book.BookType;

import org.junit.Test;

public class BookTypeHelperTest {

    @Test
    public void typeCodesRoundTripExceptPlainPod() {
        for (BookType type : BookType.values()) {
            // POD encodes as empty text, so it is checked on its own and left out of the round
            // trip.
            if (type == BookType.POD) {
                assertEquals("", BookTypeHelper.getTextForBookType(type));
                continue;
            }
            assertEquals(type, BookTypeHelper.getBookTypeForText(BookTypeHelper.getTextForBookType(type)));
        }
        assertEquals("OETB", BookTypeHelper.getTextForBookType(BookType.OE));
        assertEquals(BookType.OE, BookTypeHelper.getBookTypeForText("OE"));
        assertNull(BookTypeHelper.getBookTypeForText("XY"));
    }

    @Test
    public void logosAndColoursFallBackForUnlistedTypes() {
        assertEquals(R.drawable.logo_klein_all, BookTypeHelper.getBookLogo(BookType.POD));
        assertEquals(R.drawable.logo_klein_gs_pod, BookTypeHelper.getBookLogo(BookType.POD_GS));
        assertEquals(R.color.color_gs, BookTypeHelper.getBackgroundColor(BookType.GSR));
        assertEquals(R.color.color_tb, BookTypeHelper.getBackgroundColor(BookType.POD_TB));
        // POD_MCD gets plain white rather than a type colour.
        assertEquals(R.color.white, BookTypeHelper.getBackgroundColor(BookType.POD_MCD));
    }
}
