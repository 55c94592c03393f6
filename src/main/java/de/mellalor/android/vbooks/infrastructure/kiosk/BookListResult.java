package de.mellalor.android.vbooks.infrastructure.kiosk;

import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.search_service.IResult;
import de.mellalor.utilities.Utilities;
import de.mellalor.xml_accessor.IInitializableFromXmlNode;
import de.mellalor.xml_accessor.XmlNode;
import de.mellalor.xml_accessor.XmlObjectsList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The object of that class represents the book list.
 *
 * The book list is downloaded as XML file and is converted
 * into {@link KioskBook} object.
 */
public final class BookListResult extends IResult implements
        IInitializableFromXmlNode {
    private List<KioskBookFromXml> books = new ArrayList<KioskBookFromXml>();
    private boolean error = false;

    /**
     * Constructor initializes empty object.
     */
    public BookListResult() {
    }

    /**
     * Constructor whit string value.
     *
     * @param input_string String with {@link KioskBook} data
     */
    public BookListResult(String input_string) {
        init_from_string(input_string);
    }

    /**
     * Constructor whit a stream.
     *
     * @param input_stream stream with {@link KioskBook} data
     */
    public BookListResult(InputStream input_stream) {
        init_from_stream(input_stream);
    }

    /**
     * Constructor whit a node of a XML document.
     *
     * @param xml node of a XML document, contains the {@link KioskBook}
     */
    public BookListResult(XmlNode xml) {
        init_from_xml(xml);
    }

    @Override
    public final void init_from_string(String input_string) {
        // Null or empty input leaves the current book list unchanged.
        if (input_string == null || input_string.isEmpty()) {
            return;
        }

        // Drops any text before the first '<'. Text without '<', e.g. a plain error message of
        // the server, is no book list.
        int start = input_string.indexOf("<");
        if (start < 0) {
            error = true;
            return;
        }
        String sanitized_input_string = input_string.substring(start);
        init_from_xml(new XmlNode(sanitized_input_string));
    }

    @Override
    public void init_from_stream(InputStream input_stream) {
        // A read failure keeps the book list as it was, empty for a new object, and sets the
        // error state.
        try {
            init_from_string(Utilities.string_from_stream(input_stream, Utilities.Encoding.UTF_8));
        } catch (IOException e) {
            error = true;
        }
    }

    @Override
    public final void init_from_xml(XmlNode xml) {
        // On a parse error the previous book list is kept and the error state is set.
        if (xml.get_error()) {
            error = true;
            return;
        }

        List<KioskBookFromXml> booksGs = new XmlObjectsList<KioskBookFromXml>(
                "buch", xml.child_node("GS"), KioskBookFromXml.class)
                .get_list();
        for (int i = 0; i < booksGs.size(); i++) {
            booksGs.get(i).set_type(BookType.GS);
        }

        List<KioskBookFromXml> booksGsR = new XmlObjectsList<KioskBookFromXml>(
                "buch", xml.child_node("GSR"), KioskBookFromXml.class).get_list();
        for (int i = 0; i < booksGsR.size(); i++) {
            booksGsR.get(i).set_type(BookType.GSR);
        }

        List<KioskBookFromXml> booksOe = new XmlObjectsList<KioskBookFromXml>(
                "buch", xml.child_node("OE"), KioskBookFromXml.class)
                .get_list();
        for (int i = 0; i < booksOe.size(); i++) {
            booksOe.get(i).set_type(BookType.OE);
        }

        List<KioskBookFromXml> booksTb = new XmlObjectsList<KioskBookFromXml>(
                "buch", xml.child_node("TB"), KioskBookFromXml.class)
                .get_list();
        for (int i = 0; i < booksTb.size(); i++) {
            booksTb.get(i).set_type(BookType.TB);
        }

        // Replaces rather than appends, so re-initialising discards earlier books. Order is GS,
        // GSR, OE, TB, then POD types.
        books = new ArrayList<KioskBookFromXml>(booksGs);
        books.addAll(booksGsR);
        books.addAll(booksOe);
        books.addAll(booksTb);

        List<BookType> bookTypes = BookType.getPODTypes();

        for (BookType bt : bookTypes) {
            // POD node names come from getTextForBookType, e.g. "POD_GS".
            List<KioskBookFromXml> bookPOD = new XmlObjectsList<KioskBookFromXml>(
                    "buch",
                    xml.child_node(BookTypeHelper.getTextForBookType(bt)),
                    KioskBookFromXml.class).get_list();
            for (int i = 0; i < bookPOD.size(); i++) {
                bookPOD.get(i).set_type(bt);
            }
            books.addAll(bookPOD);
        }
    }

    /**
     * Gets all {@link KioskBook}s.
     *
     * @return all {@link KioskBook}s
     */
    public final List<KioskBookFromXml> get_books() {
        // Returns the stored list itself, not a copy.
        return books;
    }

    /**
     * Tells whether the answer could not be read as a book list.
     *
     * @return true when reading or parsing the answer failed
     */
    public final boolean get_error() {
        return error;
    }
}
