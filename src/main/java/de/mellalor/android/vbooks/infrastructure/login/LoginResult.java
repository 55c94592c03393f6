package de.mellalor.android.vbooks.infrastructure.login;

import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.IResult;
import de.mellalor.utilities.Utilities;
import de.mellalor.xml_accessor.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk server's answer to a login:
 * {@code <login><benutzer name="..."><profil typ="TB">name</profil>...</benutzer></login>}.
 * A refused login carries no {@code benutzer} element.
 */
final class LoginResult extends IResult {

    private User user = null;

    @Override
    public void init_from_stream(InputStream input_stream) {
        try {
            init_from_string(Utilities.string_from_stream(input_stream, Utilities.Encoding.UTF_8));
        } catch (IOException ignored) {
        }
    }

    @Override
    public void init_from_string(String input_string) {
        XmlNode xml = new XmlNode(input_string).child_node("benutzer");
        if (xml.get_error()) {
            return;
        }
        List<UserProfile> profiles = new ArrayList<UserProfile>();
        for (XmlNode profile : xml.child_nodes("profil")) {
            // A profile without type is asked for as profile/<name>/buchliste.xml.
            profiles.add(new UserProfile(profile.value(), BookTypeHelper.getBookTypeForText(profile.attribute("typ"))));
        }
        user = new User(xml.attribute("name"), profiles);
    }

    /**
     * @return The logged-in user, null when the server refused the credentials.
     */
    User get_user() {
        return user;
    }
}
