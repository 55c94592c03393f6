/*
 * Checks XmlNode and XmlObjectsList on lists shaped like the kiosk's book list. Only direct child
 * elements count, and CDATA is joined with the text around it. Items whose init_from_xml throws
 * are left out of the list. A node in error passes its error on to every child asked of it,
 * returns empty strings for values and attributes, and returns empty child lists.
 */
package de.mellalor.xml_accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class XmlAccessorTest {

    /** One list element as the kiosk's book list reads it. */
    public static class Item implements IInitializableFromXmlNode {
        String id;
        String title;

        @Override
        public void init_from_xml(XmlNode xml) {
            id = xml.attribute("id");
            title = xml.child_node("titel").value();
            // Rejecting an item by throwing is what makes XmlObjectsList leave it out; of the
            // three GS books, the one without an id is dropped.
            if (id.isEmpty()) {
                throw new IllegalStateException("no id");
            }
        }
    }

    /**
     * The second GS book has no id, and the TB book sits under a different parent element.
     */
    private static final String KIOSK = "<liste><GS><buch id=\"1\"><titel>Berlin <![CDATA[& Umland]]></titel></buch>"
            + "<buch><titel>ohne id</titel></buch><buch id=\"3\"><titel>Potsdam</titel></buch></GS>"
            + "<TB><buch id=\"9\"><titel>Hamburg</titel></buch></TB></liste>";

    @Test
    public void readsKioskLikeListAndSkipsBrokenItems() {
        XmlNode root = new XmlNode(new ByteArrayInputStream(KIOSK.getBytes()));
        assertFalse(root.get_error());
        XmlObjectsList<Item> books = new XmlObjectsList<Item>("buch", root.child_node("GS"), Item.class);
        assertEquals(2, books.get_count());
        assertEquals("Berlin & Umland", books.get_item(0).title);
        // The dropped item closes the gap, so the third GS book becomes item 1.
        assertEquals("3", books.get_item(1).id);
        // only direct children count: the TB book is not a child of <liste>
        assertTrue(root.child_nodes("buch").isEmpty());
        assertEquals(1, root.child_node("TB").child_nodes("buch").size());
    }

    @Test
    public void errorStatePropagatesAndYieldsEmptyResults() {
        XmlNode broken = new XmlNode("<liste><buch>");
        assertTrue(broken.get_error());
        XmlNode child = broken.child_node("buch").child_node("titel");
        assertTrue(child.get_error());
        // The parse error of the root reaches the grandchild, and its message ends with that
        // error.
        assertTrue(child.get_error_message().endsWith("Error parsing document."));
        assertEquals("", child.value());
        assertEquals("", child.attribute("id"));
        List<XmlNode> none = broken.child_nodes("buch");
        assertTrue(none.isEmpty());

        // A well-formed document still gives an error node for a missing child, and the message
        // names that child.
        XmlNode missing = new XmlNode(KIOSK).child_node("OE");
        assertTrue(missing.get_error());
        assertTrue(missing.get_error_message().contains("No such child element: OE"));
    }

    @Test
    public void childrenOfANestedSameNamedElementAreNotChildrenOfTheOuterOne() {
        XmlNode root = new XmlNode("<liste><liste><buch id=\"2\"/></liste><buch id=\"1\"/></liste>");
        // child_node returns the direct child with id 1, not the book inside the nested liste that
        // comes first in document order.
        assertEquals("1", root.child_node("buch").attribute("id"));
        List<XmlNode> books = root.child_nodes("buch");
        assertEquals(1, books.size());
        assertEquals("1", books.get(0).attribute("id"));
    }
}
