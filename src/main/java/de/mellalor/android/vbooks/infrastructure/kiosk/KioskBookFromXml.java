package de.mellalor.android.vbooks.infrastructure.kiosk;

import de.mellalor.android.vbooks.model.book.BookLocation;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.book.GeoLocation;
import de.mellalor.android.vbooks.model.book.KioskBook;
import de.mellalor.xml_accessor.IInitializableFromXmlNode;
import de.mellalor.xml_accessor.XmlNode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A {@link KioskBook} read from one {@code <buch>} element of the kiosk's book list:
 *
 * <pre>
 * &lt;buch&gt;&lt;id/&gt;&lt;titel/&gt;&lt;jahr/&gt;&lt;gueltig_bis/&gt;&lt;groesse/&gt;&lt;version/&gt;&lt;url/&gt;&lt;land/&gt;
 *   &lt;orte&gt;&lt;ort&gt;&lt;name/&gt;&lt;lat/&gt;&lt;lon/&gt;&lt;/ort&gt;...&lt;/orte&gt;&lt;/buch&gt;
 * </pre>
 *
 * The type comes from the group the element stands in, the profile name from the request.
 */
public class KioskBookFromXml extends KioskBook implements IInitializableFromXmlNode {

    public KioskBookFromXml() {
    }

    /**
     * A size, version or URL that cannot be read throws, and the book is left out of the list.
     */
    @Override
    public void init_from_xml(XmlNode xml) {
        id = xml.child_node("id").value();
        title = xml.child_node("titel").value();
        year = xml.child_node("jahr").value();
        expirationDate = xml.child_node("gueltig_bis").value();
        zipFileSize = Long.parseLong(xml.child_node("groesse").value().trim());
        version = Integer.parseInt(xml.child_node("version").value().trim());
        try {
            url = new URL(xml.child_node("url").value().trim());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Book " + id + " has no valid URL", e);
        }
        country = xml.child_node("land").value();

        for (XmlNode place : xml.child_node("orte").child_nodes("ort")) {
            GeoLocation geoLocation = new GeoLocation(place.child_node("lat").value().trim(),
                    place.child_node("lon").value().trim());
            // Places without coordinates cannot be shown on the map.
            if (geoLocation.isSet()) {
                locations.add(new BookLocation(place.child_node("name").value(), geoLocation));
            }
        }
    }

    public void set_type(BookType type) {
        this.type = type;
    }

    public void set_profile_name(String profileName) {
        this.profileName = profileName;
    }
}
