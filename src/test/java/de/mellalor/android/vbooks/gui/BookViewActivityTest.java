/*
 * Robolectric tests drive the book reader through paging, menus, the letter index, search, the
 * entry detail panel, notes, recreation and failure cases. Before each test, three sample books
 * are built into a temporary storage folder and registered in the app database, and all notes are
 * cleared. Each test starts the reader with the intent captured from the library-side start
 * helpers. The helper methods read the shown page as "seek bar position plus one, then title",
 * read menu rows, press index buttons and tap page entries by mapping page-layout coordinates to
 * view pixels. Every UI action is followed by idling the main looper, so work posted by the
 * activity has run before any assertion.
 */
package de.mellalor.android.vbooks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.mellalor.android.vbooks.TestSupport.typeSearch;
import static de.mellalor.android.vbooks.TestSupport.waitFor;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.radaee.reader.PDFReader;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.gui.views.Map;
import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.settings.AppSettings;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.Entry;
import de.mellalor.android.vbooks.model.book.EntryBookPosition;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.LibraryBook;
import de.mellalor.android.vbooks.model.book.PageArea;
import de.mellalor.android.vbooks.model.note.Note;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.kiosk.BookFolderBuilder;
import standin.map.MapServer;

/**
 * The reader (J12-J16) on sample books built from stubs/data/books and added to the library as
 * the download does, started with the intents the library sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewActivityTest {

    /**
     * A new root folder is created for each test and becomes the books save path, so book folders
     * and damaged page files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same application context is passed to the settings, storage and database helpers, so
     * they all see the save path set in installBooks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installBooks() throws Exception {
        // This must run before the next line, because getStorageBooksPath derives the books folder
        // from this setting; reversing the order would build the books outside the temporary
        // folder.
        AppSettings.setString(context, "books_save_path", tmp.getRoot().getAbsolutePath());
        File books = new File(StorageUtils.getStorageBooksPath(context));
        install(books, "tb_wiesbaden_2026", BookType.TB);
        install(books, "gs_wiesbaden_2026", BookType.GS);
        install(books, "oe_taunusstein_2026", BookType.OE);
        // Notes are removed here so that tests which count notes, such as the single note expected
        // after editing in entryDetailPanel, start from an empty list.
        for (Note note : AppDatabase.getInstance(context).getAllNotes()) {
            AppDatabase.getInstance(context).removeNote(note);
        }
    }

    /**
     * Builds one book folder from its description file under stubs/data/books, then registers a
     * library entry with the same id and the single location Wiesbaden; the title is "Titel " plus
     * the id, which the notes dialog later shows as the book header.
     */
    private void install(File books, String id, BookType type) throws Exception {
        BookFolderBuilder.build(new File("stubs/data/books/" + id + ".txt"), books);
        AppDatabase.getInstance(context).addBook(new LibraryBook(id, "Titel " + id, "2026", "31.12.2027", type,
                2048L, 1, Collections.singletonList(new BookLocation("Wiesbaden", new GeoLocation("50.0782", "8.2398"))),
                "standard", "DE"));
    }

    /** Starts the reader with the intent BookViewActivity.start/startWithPage sends. */
    private ActivityController<BookViewActivity> open(String id, int page) {
        // A plain activity that has been set up acts as the caller, so the real start helpers can
        // run and record their intent on it.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // Any page above zero goes through startWithPage; zero uses start, which in readsABook
        // opens the first page. For example, open with page 2 on the GS book shows "2 Blumen".
        if (page > 0) {
            BookViewActivity.startWithPage(library, id, page, 1);
        } else {
            BookViewActivity.start(library, id, 1);
        }
        // The recorded intent is removed from the caller and reused unchanged, so the reader
        // receives exactly the extras the start helpers write.
        Intent intent = shadowOf(library).getNextStartedActivity();
        // setup runs create, start and resume; the looper is then idled so page loading posted
        // during startup has finished before the controller is returned.
        ActivityController<BookViewActivity> c = Robolectric.buildActivity(BookViewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static String text(Activity a, int id) {
        // The view must be a TextView; any other view type fails the cast and the test.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener is attached, so the assert also
        // fails for a button with no handler.
        assertTrue(a.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Rows of the menu list as "key / page". */
    private static String menu(Activity a) {
        // The rows come from the adapter rather than from laid-out children, so every entry is
        // read even if the list has never been laid out.
        ListView list = a.findViewById(R.id.activity_bookview_menu_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row each time; the
            // result is joined as "key / page" pairs separated by commas. An empty adapter yields
            // "".
            View row = list.getAdapter().getView(i, null, list);
            sb.append(sb.length() > 0 ? ", " : "").append(text(row, R.id.listitem_book_view_menu_key)).append(" / ")
                    .append(text(row, R.id.listitem_book_view_menu_page));
        }
        return sb.toString();
    }

    /** Taps the menu row at the position as the user does. */
    private static void pickMenu(Activity a, int position) {
        ListView list = a.findViewById(R.id.activity_bookview_menu_list);
        // populateItems lays out the rows, so getChildAt can find the one at the position; without
        // it the list has no children and the click would fail with a null row.
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(position).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The index button for the letter (0 = info button, 1 = A ...). */
    private static void index(Activity a, char letter) {
        ViewGroup index = a.findViewById(R.id.activity_bookview_index);
        // Child 0 is the info button and the letters follow in order, so 'B' maps to child 'B' -
        // 'A' + 1 = 2.
        View button = letter == 'i' ? index.getChildAt(0) : index.getChildAt(letter - 'A' + 1);
        // The letter's label is checked first, so a shift in the button order fails here and not
        // later as a wrong page; the info button is skipped because its label is not a letter.
        if (letter != 'i') {
            assertEquals(String.valueOf(letter), ((TextView) button).getText().toString());
        }
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String page(Activity a) {
        SeekBar seekBar = a.findViewById(R.id.activity_bookview_seekbar);
        // Seek bar progress is zero-based, so adding one gives the page number, for example
        // progress 0 with title "Wiesbaden 0611" reads "1 Wiesbaden 0611".
        return (seekBar.getProgress() + 1) + " " + text(a, R.id.activity_bookview_titel);
    }

    @Test
    public void readsABook() throws Exception {
        BookViewActivity a = open("tb_wiesbaden_2026", 0).get();
        // The TB book has four pages: three location pages and a final page without a location.
        assertEquals("4", text(a, R.id.activity_bookview_seekbar_total_count));
        assertEquals("1 Wiesbaden 0611", page(a));
        // On the first page the previous button is disabled, and on the last page the next button
        // is disabled, as checked further down.
        assertFalse(a.findViewById(R.id.activity_bookview_pre_btn).isEnabled());
        click(a, R.id.activity_bookview_next_btn);
        assertEquals("2 Wiesbaden 0611", page(a));
        assertTrue(a.findViewById(R.id.activity_bookview_pre_btn).isEnabled());
        click(a, R.id.activity_bookview_next_btn);
        click(a, R.id.activity_bookview_next_btn);
        // The rubric page has no location: its branch is the header.
        assertEquals("4 Behörden", page(a));
        assertFalse(a.findViewById(R.id.activity_bookview_next_btn).isEnabled());
        click(a, R.id.activity_bookview_pre_btn);
        assertEquals("3 Mainz 06131", page(a));

        // Dragging the seek bar shows the page label; dropping it opens the page.
        SeekBar seekBar = a.findViewById(R.id.activity_bookview_seekbar);
        // The listener is taken from the shadow and called directly to imitate a drag; setProgress
        // between start and stop updates the floating label, which reads "2" for progress 1.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1);
        TextView label = a.findViewById(R.id.activity_bookview_seekbar_text);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("2", label.getText().toString());
        // Releasing the drag hides the label and opens the page at the dropped progress, here page
        // 2.
        drag.onStopTrackingTouch(seekBar);
        assertEquals(View.GONE, label.getVisibility());
        assertEquals("2 Wiesbaden 0611", page(a));

        // Locations and rubrics: Choices opens the chooser, each list jumps to its page.
        assertEquals("Auswahl", text(a, R.id.activity_bookview_option));
        click(a, R.id.activity_bookview_option);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_bookview_rubrics_layout).getVisibility());
        click(a, R.id.activity_bookview_location_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_bookview_menu).getVisibility());
        assertEquals("Ort wählen", text(a, R.id.activity_bookview_menu_text));
        // Rows are sorted by name, and a location gets one row for each page it heads, so
        // Wiesbaden appears once for page 1 and once for page 2.
        assertEquals("Mainz / Seite 3, Wiesbaden / Seite 1, Wiesbaden / Seite 2", menu(a));
        // Row 0 is Mainz, so the reader moves to page 3.
        pickMenu(a, 0);
        assertEquals(View.GONE, a.findViewById(R.id.activity_bookview_menu).getVisibility());
        assertEquals("3 Mainz 06131", page(a));
        click(a, R.id.activity_bookview_option);
        click(a, R.id.activity_bookview_rubrics_button);
        assertEquals("Rubrik wählen", text(a, R.id.activity_bookview_menu_text));
        // Both rubrics appear on the same last page, each with its own row.
        assertEquals("Behörden / Seite 4, Notdienste / Seite 4", menu(a));

        // Index letters of the page's location; a letter without a page falls through to the next.
        pickMenu(a, 1);
        click(a, R.id.activity_bookview_pre_btn);
        click(a, R.id.activity_bookview_pre_btn);
        assertEquals("2 Wiesbaden 0611", page(a));
        // The index belongs to the shown page's location: B goes to page 1, and M lands on page 2.
        index(a, 'B');
        assertEquals("1 Wiesbaden 0611", page(a));
        index(a, 'M');
        assertEquals("2 Wiesbaden 0611", page(a));
        // The info button opens the imprint page.
        index(a, 'i');
        assertEquals("4 Behörden", page(a));
    }

    @Test
    public void yellowPagesBranchesAndBrokenPage() throws Exception {
        // The GS book opens directly at page 2 through startWithPage.
        BookViewActivity a = open("gs_wiesbaden_2026", 2).get();
        assertEquals("2 Blumen", page(a));
        assertEquals("Branchen", text(a, R.id.activity_bookview_option));
        click(a, R.id.activity_bookview_option);
        assertEquals("Branche wählen", text(a, R.id.activity_bookview_menu_text));
        // Branches are listed alphabetically, and several branches can share a page, such as
        // Bäckereien and Blumen on page 2.
        assertEquals("Apotheken / Seite 1, Bäckereien / Seite 2, Blumen / Seite 2, Elektriker / Seite 3, Friseure / Seite 3",
                menu(a));
        // Row 3 is Elektriker on page 3.
        pickMenu(a, 3);
        assertEquals("3 Elektriker", page(a));
        // One index for the whole book: C falls through to E.
        index(a, 'A');
        assertEquals("1 Apotheken", page(a));
        // No branch starts with C, so the index moves on to the next letter that has a page, E on
        // page 3.
        index(a, 'C');
        assertEquals("3 Elektriker", page(a));
        index(a, 'i');
        assertEquals("4 Bitte wählen Sie eine Branche", page(a));
        // Index letters after the last one with a page do nothing.
        index(a, 'Z');
        assertEquals("4 Bitte wählen Sie eine Branche", page(a));

        // A damaged page file: the alert's OK leaves the reader.
        File broken = new File(StorageUtils.getStorageBooksPath(context), "gs_wiesbaden_2026/pdf/0000003.pdf");
        Files.write(broken.toPath(), "kein PDF".getBytes(StandardCharsets.UTF_8));
        click(a, R.id.activity_bookview_pre_btn);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Die Seite kann nicht angezeigt werden, die Datei ist beschädigt.", shadowOf(alert).getMessage());
        // The alert cannot be cancelled, and the page label still shows page 4 because the move to
        // the damaged page never completes; only OK, which finishes the reader, closes the alert.
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("4 Bitte wählen Sie eine Branche", page(a));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    /** Types the term into the search field and presses Enter; waits for a started search. */
    private static void search(Activity a, String term) throws Exception {
        // typeSearch enters the term and presses Enter. waitFor then polls until the latest dialog
        // is not a showing ProgressDialog, which is true at once when no progress dialog appears,
        // as with a rejected term. The final idle applies results posted to the main thread.
        typeSearch(a, term);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ShadowLooper.idleMainLooper();
    }

    /** Number of highlighted areas on the shown page. */
    private static int highlights(Activity a) throws Exception {
        // The PDF view is the first child of the viewer container.
        ViewGroup viewer = a.findViewById(R.id.activity_bookview_padviewer);
        // The private list field "rects" of PDFReader is read through reflection; its size is the
        // number of highlighted areas on the shown page.
        Field rects = PDFReader.class.getDeclaredField("rects");
        rects.setAccessible(true);
        return ((List<?>) rects.get(viewer.getChildAt(0))).size();
    }

    @Test
    public void searchesABook() throws Exception {
        BookViewActivity a = open("tb_wiesbaden_2026", 0).get();
        click(a, R.id.activity_bookview_search_input_dummy);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_bookview_search_layout).getVisibility());
        // A single letter surrounded by spaces counts as too short and only produces a toast.
        search(a, " e ");
        assertEquals("Bitte geben Sie mindestens 2 Buchstaben ein.", ShadowToast.getTextOfLatestToast());

        search(a, "er");
        // The label reads "first hit to last hit of total": hits 1 to 2 of 7 are on page 1, which
        // matches the two highlighted areas.
        assertEquals("1 bis 2 von 7", text(a, R.id.activity_bookview_search_index));
        assertEquals("1 Wiesbaden 0611", page(a));
        assertEquals(2, highlights(a));
        assertFalse(a.findViewById(R.id.activity_bookview_search_pre_btn).isEnabled());
        // Index letters are off while searching.
        ViewGroup index = a.findViewById(R.id.activity_bookview_index);
        // Child 1 is the A button; child 0, the info button, is checked only after the search
        // ends.
        assertFalse(index.getChildAt(1).isEnabled());
        // Next moves one page of hits at a time: page 2 holds hit 3 alone, and two more steps
        // reach hits 6 to 7, the last group, where next is disabled.
        click(a, R.id.activity_bookview_search_next_btn);
        assertEquals("3 bis 3 von 7", text(a, R.id.activity_bookview_search_index));
        assertEquals("2 Wiesbaden 0611", page(a));
        assertEquals(1, highlights(a));
        click(a, R.id.activity_bookview_search_next_btn);
        click(a, R.id.activity_bookview_search_next_btn);
        assertEquals("6 bis 7 von 7", text(a, R.id.activity_bookview_search_index));
        assertFalse(a.findViewById(R.id.activity_bookview_search_next_btn).isEnabled());
        click(a, R.id.activity_bookview_search_pre_btn);
        assertEquals("4 bis 5 von 7", text(a, R.id.activity_bookview_search_index));

        // The hit list replaces the menu and opens the result page of a hit.
        assertEquals("Treffer", text(a, R.id.activity_bookview_option));
        click(a, R.id.activity_bookview_option);
        assertEquals("Treffer", text(a, R.id.activity_bookview_menu_text));
        // Hits are listed alphabetically by entry name, each with its page, so this list is not in
        // page order.
        assertEquals("Bauer / Seite 1, Becker / Seite 3, Fischer / Seite 1, Stadtverwaltung Wiesbaden / Seite 4, "
                + "Weber / Seite 2, Zahnärztlicher Notdienst / Seite 4, Zimmer / Seite 3", menu(a));
        // Row 4 is Weber on page 2; the title then shows the entry name and not the location
        // header, and the hit label moves to that page's group, 3 to 3.
        pickMenu(a, 4);
        assertEquals("3 bis 3 von 7", text(a, R.id.activity_bookview_search_index));
        assertEquals("2 Weber", page(a));

        // A search without hits clears the hit label and the highlights, and only a toast reports
        // it.
        search(a, "Xaver");
        assertEquals("Es wurden keine Treffer gefunden.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.activity_bookview_search_index));
        assertEquals(0, highlights(a));

        // Browse leaves the search with the book's own menu and the index letters back.
        click(a, R.id.activity_bookview_search_browse);
        // INVISIBLE keeps the search bar's layout space while hiding it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_bookview_search_layout).getVisibility());
        assertEquals("Auswahl", text(a, R.id.activity_bookview_option));
        assertTrue(index.getChildAt(1).isEnabled());
        assertTrue(index.getChildAt(0).isEnabled());
    }

    @Test
    public void hitListAfterASearchWithoutHitsIsEmpty() throws Exception {
        BookViewActivity a = open("tb_wiesbaden_2026", 0).get();
        click(a, R.id.activity_bookview_search_input_dummy);
        // The first search fills the hit list; the second, which finds nothing, must empty it.
        search(a, "er");
        search(a, "Xaver");
        click(a, R.id.activity_bookview_option);
        // Every row still listed is tapped; none may reach the cleared result.
        ListView list = a.findViewById(R.id.activity_bookview_menu_list);
        shadowOf(list).populateItems();
        // Every laid-out row left from the earlier search is clicked; if one of them still pointed
        // into the cleared result, the click would fail before the final check.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        assertEquals("", menu(a));
    }

    /** Taps the page, as the user does, on the centre of the n-th entry (0-based) of the layout. */
    private static void tapEntry(Activity a, int n) {
        // The PDF view is the first child of the viewer container, and its getPageSize gives the
        // view size used for scaling.
        ViewGroup viewer = a.findViewById(R.id.activity_bookview_padviewer);
        PDFReader reader = (PDFReader) viewer.getChildAt(0);
        int[] size = reader.getPageSize();
        // x is the horizontal centre of the entry column, using integer division.
        int x = (BookFolderBuilder.ENTRY_LEFT + BookFolderBuilder.ENTRY_RIGHT) / 2;
        // The layout measures y upward from the bottom, so entry n's top is ENTRIES_TOP minus n
        // pitches, and its middle is half an entry height lower. For n = 0, y = ENTRIES_TOP -
        // ENTRY_HEIGHT / 2.
        int y = BookFolderBuilder.ENTRIES_TOP - n * BookFolderBuilder.ENTRY_PITCH - BookFolderBuilder.ENTRY_HEIGHT / 2;
        // Layout units are scaled to view pixels by the ratio of the view width to PAGE_WIDTH.
        float px = x * size[0] / (float) BookFolderBuilder.PAGE_WIDTH;
        // y is flipped with PAGE_HEIGHT - y because view coordinates grow downward, then scaled by
        // the ratio of the view height to PAGE_HEIGHT.
        float py = (BookFolderBuilder.PAGE_HEIGHT - y) * size[1] / (float) BookFolderBuilder.PAGE_HEIGHT;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point form a tap; the idle
        // afterward lets the detail panel be added.
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void clickIn(Dialog d, int id) {
        // Like click, but it finds the view inside a dialog, whose views are not in the activity's
        // hierarchy.
        assertTrue(d.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entryDetailPanel() throws Exception {
        // MapServer is started before the book opens; the detail view's map centre and the map
        // dialog below depend on it.
        MapServer.start();
        BookViewActivity a = open("oe_taunusstein_2026", 1).get();
        // A book with locations only has the location menu.
        assertEquals("Orte", text(a, R.id.activity_bookview_option));
        ViewGroup panels = a.findViewById(R.id.activity_bookview_detail_panel_layout);
        // A tap beside the entries opens nothing.
        tapEntry(a, 8);
        assertEquals(0, panels.getChildCount());
        tapEntry(a, 0);
        assertEquals(1, panels.getChildCount());
        assertEquals("Autohaus Hahn", text(a, R.id.detail_panel_title));

        // Notes: a new note, then the same note edited.
        click(a, R.id.detail_panel_notes);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.add_note_dialog_textview)).setText("Termin Inspektion");
        clickIn(note, R.id.add_note_dilaog_ok);
        assertFalse(note.isShowing());
        click(a, R.id.detail_panel_notes);
        note = ShadowDialog.getLatestDialog();
        EditText field = note.findViewById(R.id.add_note_dialog_textview);
        assertEquals("Termin Inspektion", field.getText().toString());
        field.setText("Termin Inspektion 12.3.");
        clickIn(note, R.id.add_note_dilaog_ok);
        List<Note> notes = AppDatabase.getInstance(context).getAllNotes();
        // installBooks cleared every note, so exactly one note proves the edit replaced the text
        // and did not add a second note.
        assertEquals(1, notes.size());
        assertEquals("Termin Inspektion 12.3.", notes.get(0).getNoteText());
        assertEquals("Autohaus Hahn", notes.get(0).getEntryName());

        // Detail view: name, address, first phone and the geocoded address on the map.
        click(a, R.id.detail_panel_detail_view);
        Dialog detail = ShadowDialog.getLatestDialog();
        View content = detail.findViewById(android.R.id.content);
        assertEquals("Autohaus Hahn", text(content, R.id.dialog_detail_title));
        // The detail view shows the first phone number only; the second number appears only in the
        // saved contact below.
        assertEquals("Aarstraße 100, 65232 Taunusstein", text(content, R.id.dialog_detail_address));
        assertEquals("06128 700101", text(content, R.id.dialog_detail_tel));
        // The map is centred after the address is looked up, so the test polls until the first
        // coordinate is within 0.001 of the expected value and then checks the second coordinate
        // directly.
        waitFor(() -> Math.abs(Map.getInstance(context, null).getCenter()[0] - 50.1435f) < 0.001f);
        assertEquals(8.1528f, Map.getInstance(context, null).getCenter()[1], 0.001f);
        detail.dismiss();

        // Map dialog with the entry's marker.
        click(a, R.id.detail_panel_map);
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(map.isShowing());
        // The map dialog's layout holds the Map view as its first child.
        assertTrue(((ViewGroup) map.findViewById(R.id.dialog_map_layout)).getChildAt(0) instanceof Map);
        map.dismiss();

        // Video: the entry's video plays over the page; Back closes the video, then the panel.
        click(a, R.id.detail_panel_video);
        VideoView video = a.findViewById(R.id.view_video_playback);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_relative_layout).getVisibility());
        assertEquals("http://video.example/autohaus-hahn.mp4", shadowOf(video).getVideoURIString());
        // Opening the video starts playback at once.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Back is handled in layers: the first press closes only the video, and the detail panel
        // stays visible.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.video_relative_layout).getVisibility());
        assertEquals(View.VISIBLE, panels.getChildAt(0).getVisibility());

        // Share is not available.
        click(a, R.id.detail_panel_share);
        assertEquals("Teilen auf Facebook aktuell nicht verfügbar.", ShadowToast.getTextOfLatestToast());

        // Save contact: with one account it goes there straight away.
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(new Account("anna@mail.example", "com.example.mail"));
        click(a, R.id.detail_panel_save_contact);
        assertEquals("Der Kontakt wurde gespeichert.", ShadowToast.getTextOfLatestToast());
        List<ContentProviderOperation> ops = shadowOf(a.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // The first recorded operation inserts the raw contact; the following operations carry the
        // entry's data.
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        // The values are checked against the string form of the recorded operations, so this
        // covers the account name, the second phone, the mail and the website without depending on
        // their order.
        String written = ops.toString();
        for (String value : new String[] { "anna@mail.example", "Autohaus Hahn", "Aarstraße 100, 65232 Taunusstein",
                "06128 700101", "06128 700102", "service@autohaus-hahn.example", "http://www.autohaus-hahn.example" }) {
            assertTrue(value, written.contains(value));
        }

        // Tapping outside closes the panel; Back then leaves the reader.
        click(a, R.id.detail_panel_click_view);
        // The panel is hidden but kept as a child, so a second Back has nothing left to close and
        // finishes the reader.
        assertEquals(View.GONE, panels.getChildAt(0).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactAccountChooserAndUnknownAddress() throws Exception {
        MapServer.start();
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAccount(new Account("anna@mail.example", "com.example.mail"));
        // A second account makes the save action show a chooser instead of saving at once.
        shadowOf(accounts).addAccount(new Account("Anna", "com.example.sync"));
        BookViewActivity a = open("oe_taunusstein_2026", 1).get();
        tapEntry(a, 1);
        assertEquals("Gasthaus Lamm", text(a, R.id.detail_panel_title));
        // No video for this entry, and no share.
        assertFalse(a.findViewById(R.id.detail_panel_video).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.detail_panel_share).getVisibility());

        click(a, R.id.detail_panel_save_contact);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.account_dialog_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 holds the second account; its type appearing in the written operations shows the
        // contact went to the chosen account.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertFalse(chooser.isShowing());
        assertEquals("Der Kontakt wurde gespeichert.", ShadowToast.getTextOfLatestToast());
        String written = shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(written.contains("com.example.sync"));
        assertTrue(written.contains("Gasthaus Lamm"));

        // An address the geocoder does not know.
        click(a, R.id.detail_panel_detail_view);
        // The lookup finishes asynchronously, so the test polls until the not-found toast appears.
        waitFor(() -> "Die Adresse wurde auf der Karte nicht gefunden.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Entry entry(String name, int page, int n) {
        // This uses the same geometry as tapEntry: slot n's top is ENTRIES_TOP minus n pitches,
        // and its bottom is one entry height below, since y decreases downward.
        int top = BookFolderBuilder.ENTRIES_TOP - n * BookFolderBuilder.ENTRY_PITCH;
        return new Entry.Builder().setName(name).setEntryBookPosition(new EntryBookPosition(page,
                new PageArea(BookFolderBuilder.ENTRY_LEFT, top, BookFolderBuilder.ENTRY_RIGHT, top - BookFolderBuilder.ENTRY_HEIGHT)))
                .build();
    }

    /** The rows of the notes list: book headers and "entry: text". */
    private static String notes(Dialog d) {
        // Book header rows have a book title view and note rows do not, which is how each row is
        // told apart; rows are joined with " | ".
        ViewGroup list = d.findViewById(R.id.dialog_notes_listview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView book = row.findViewById(R.id.listitem_note_book_title);
            sb.append(sb.length() > 0 ? " | " : "").append(book != null ? book.getText()
                    : text(row, R.id.listitem_note_entry_title) + ": " + text(row, R.id.listitem_note_text));
        }
        return sb.toString();
    }

    @Test
    public void notesDialogOpensEditsAndDeletes() throws Exception {
        AppDatabase db = AppDatabase.getInstance(context);
        // Two notes belong to the TB book, on pages 1 and 3, and one to the GS book, so the dialog
        // shows two book groups.
        db.addNote("Geburtstag 3. Mai", entry("Bauer", 1, 0), db.getBookById("tb_wiesbaden_2026"));
        db.addNote("Zahnarzt fragen", entry("Becker", 3, 0), db.getBookById("tb_wiesbaden_2026"));
        db.addNote("Brot bestellen", entry("Backhaus Müller", 2, 0), db.getBookById("gs_wiesbaden_2026"));

        Activity library = Robolectric.buildActivity(BookLibraryActivity.class).setup().get();
        click(library, R.id.act_bibliothek_option_btn);
        click(library, R.id.act_bibliothek_notes);
        Dialog d = ShadowDialog.getLatestDialog();
        // The groups are headed by the book type's label and the title. The rows are 0 GS header,
        // 1 Backhaus Müller, 2 TB header, 3 Bauer and 4 Becker, which is why child 4 opens Becker.
        assertEquals("Gelbe Seiten: Titel gs_wiesbaden_2026 | Backhaus Müller: Brot bestellen"
                + " | Das Telefonbuch: Titel tb_wiesbaden_2026 | Bauer: Geburtstag 3. Mai | Becker: Zahnarzt fragen", notes(d));

        // Edit a note's text.
        ViewGroup list = d.findViewById(R.id.dialog_notes_listview);
        assertTrue(list.getChildAt(4).findViewById(R.id.listitem_note_show).performClick());
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_note_text_view).getVisibility());
        assertEquals("Becker", ((TextView) d.findViewById(R.id.dialog_notes_text_title)).getText().toString());
        EditText text = d.findViewById(R.id.dialog_notes_notetext);
        assertEquals("Zahnarzt fragen", text.getText().toString());
        text.setText("Zahnarzt fragen, Termin am Montag");
        // Saving writes the new text, and cancel then only closes the text view; the list row
        // already shows the saved text.
        clickIn(d, R.id.dialog_notes_save);
        clickIn(d, R.id.dialog_notes_text_cancel);
        assertEquals(View.GONE, d.findViewById(R.id.dialog_note_text_view).getVisibility());
        assertTrue(notes(d).endsWith("Becker: Zahnarzt fragen, Termin am Montag"));

        // Edit mode: delete icons remove notes; taps on rows do nothing else.
        clickIn(d, R.id.dialog_notes_edit);
        assertEquals("Fertig", ((TextView) d.findViewById(R.id.dialog_notes_edit)).getText().toString());
        // Child 1 is the Backhaus Müller note; deleting the only note of the GS book also removes
        // that book's header row.
        View delete = list.getChildAt(1).findViewById(R.id.listitem_note_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertTrue(delete.performClick());
        assertEquals("Das Telefonbuch: Titel tb_wiesbaden_2026 | Bauer: Geburtstag 3. Mai"
                + " | Becker: Zahnarzt fragen, Termin am Montag", notes(d));
        // After the deletion, child 2 is the Becker note; in edit mode tapping it neither opens
        // the book nor closes the dialog.
        list.getChildAt(2).performClick();
        assertTrue(d.isShowing());
        clickIn(d, R.id.dialog_notes_edit);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.listitem_note_delete).getVisibility());

        // A tap on a note opens its book at the note's page.
        assertTrue(list.getChildAt(2).performClick());
        assertFalse(d.isShowing());
        // Its book's notes move to the top of the list.
        assertEquals("tb_wiesbaden_2026", db.getAllNotes().get(0).getBookId());
        // The reader intent is taken from the library activity, the same way open captures it.
        Intent intent = shadowOf(library).getNextStartedActivity();
        BookViewActivity a = Robolectric.buildActivity(BookViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("3 Mainz 06131", page(a));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        MapServer.start();
        // Opening the OE book at page 2 and tapping slot 1 selects the woodworking entry, whose
        // video is then moved to 4200 ms.
        ActivityController<BookViewActivity> c = open("oe_taunusstein_2026", 2);
        BookViewActivity a = c.get();
        tapEntry(a, 1);
        click(a, R.id.detail_panel_video);
        VideoView video = a.findViewById(R.id.view_video_playback);
        video.seekTo(4200);

        // recreate destroys the activity and builds a new one from the saved state; the page, the
        // open panel, the video address, its position and playback must all be restored.
        a = c.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals("2 Taunusstein 06128", page(a));
        assertEquals("Schreinerei Vogel", text(a, R.id.detail_panel_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_relative_layout).getVisibility());
        video = a.findViewById(R.id.view_video_playback);
        assertEquals("http://video.example/schreinerei-vogel.mp4", shadowOf(video).getVideoURIString());
        assertEquals(4200, video.getCurrentPosition());
        assertTrue(video.isPlaying());

        // Without the video, the map dialog comes back.
        a.onBackPressed();
        click(a, R.id.detail_panel_map);
        Dialog map = ShadowDialog.getLatestDialog();
        a = c.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, a.findViewById(R.id.video_relative_layout).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) a.findViewById(R.id.activity_bookview_detail_panel_layout)).getChildAt(0).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() != map);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The restored map dialog is dismissed and Back closes the panel, so the search below
        // starts from the plain page.
        ShadowDialog.getLatestDialog().dismiss();
        a.onBackPressed();

        // Search term and result page.
        click(a, R.id.activity_bookview_search_input_dummy);
        search(a, "er");
        click(a, R.id.activity_bookview_search_next_btn);
        String shown = text(a, R.id.activity_bookview_search_index);
        String page = page(a);
        // The hit label, the shown page, the hit-list menu and the highlights must all survive
        // recreation.
        a = c.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_bookview_search_layout).getVisibility());
        assertEquals(shown, text(a, R.id.activity_bookview_search_index));
        assertEquals(page, page(a));
        assertEquals("Treffer", text(a, R.id.activity_bookview_option));
        assertTrue(highlights(a) > 0);
    }

    @Test
    public void headerPromptAndBookThatCannotOpen() throws Exception {
        // A page without any header row in a book with locations asks for a location.
        File description = tmp.newFile("tb_kurz.txt");
        // The description declares two pages: page 1 has a Mainz header with one entry, and page 2
        // has only text and is the imprint.
        Files.write(description.toPath(), ("impressum: 2\npage\nheader: Mainz | 06131 | A-Z\nentry: Becker\n"
                + "page\ntext: Impressum\n").getBytes(StandardCharsets.UTF_8));
        BookFolderBuilder.build(description, new File(StorageUtils.getStorageBooksPath(context)));
        // The library entry lists no locations, yet the location menu is offered because the pages
        // have location headers.
        AppDatabase.getInstance(context).addBook(new LibraryBook("tb_kurz", "Kurz", "2026", "31.12.2027", BookType.TB,
                1L, 1, Collections.<BookLocation>emptyList(), "standard", "DE"));
        BookViewActivity a = open("tb_kurz", 2).get();
        assertEquals("2 Bitte wählen Sie einen Ort", page(a));
        assertEquals("Orte", text(a, R.id.activity_bookview_option));

        // A book whose files are gone: the reader leaves and tells the library.
        ActivityController<BookViewActivity> c = open("no_such_book", 0);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        // getBooleanExtra defaults to true here, so false proves the result intent sets
        // open_book_ok to false and does not just omit it.
        assertFalse(shadowOf(c.get()).getResultIntent().getBooleanExtra("open_book_ok", true));
        // The finished activity is destroyed explicitly to end its lifecycle before the test
        // returns.
        c.destroy();
    }

    @Test
    public void mapDialogHiddenByPauseIsReplacedOnResume() throws Exception {
        MapServer.start();
        ActivityController<BookViewActivity> c = open("oe_taunusstein_2026", 1);
        tapEntry(c.get(), 0);
        click(c.get(), R.id.detail_panel_map);
        Dialog map = ShadowDialog.getLatestDialog();
        // Pausing hides the map dialog, and resuming replaces it with a new one; the old dialog's
        // decor view is no longer attached.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        // Only the new map dialog is left; it still comes back after recreation.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(map.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(shown != map && shown.isShowing());
        // After recreation yet another map dialog is shown, so the replacement made on resume is
        // itself saved and restored.
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() != shown);
    }
}
