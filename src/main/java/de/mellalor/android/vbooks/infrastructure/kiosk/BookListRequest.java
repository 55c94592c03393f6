package de.mellalor.android.vbooks.infrastructure.kiosk;

import de.mellalor.android.vbooks.infrastructure.book.BookTypeHelper;
import de.mellalor.android.vbooks.model.book.BookType;
import de.mellalor.android.vbooks.model.user.UserProfile;
import de.mellalor.search_service.HttpHeader;
import de.mellalor.search_service.IReadRequest;
import de.mellalor.search_service.IResult;
import de.mellalor.search_service.Parameter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request object to load all {@link KioskBook} for a {@link UserProfile}.
 * 
 * 
 */
public final class BookListRequest implements IReadRequest {
    // *******************************************************************************************
    // private part
    // *******************************************************************************************
    private UserProfile profile = null;

    /**
     * Returns the URI used by the request to download the book list.
     * 
     * @return The URI to download the {@link KioskBook}.
     * @see de.mellalor.search_service.IReadRequest#get_uri()
     */
    @Override
    public String get_uri() {
        // Safe before set_profile: a null profile falls through to the buchliste.xml branch.
        BookType bt = profile != null ? profile.bookType() : null;
        StringBuilder sb = new StringBuilder();
        if (bt != null) {
            sb.append(BookTypeHelper.getTextForBookType(bt)).append(File.separator).append("dl.php");
        } else {
            sb.append("profile").append(File.separator);

            if (profile != null) {
                sb.append(profile.name()).append(File.separator);
            }
            sb.append("buchliste.xml");
        }

        return sb.toString();
    }

    /**
     * Return the headers of the request to download the {@link KioskBook} list.
     * 
     * @return Headers of the request to download the {@link KioskBook} list.
     * @see de.mellalor.search_service.IReadRequest#get_headers()
     */
    @Override
    public List<HttpHeader> get_headers() {
        // A fresh empty list on each call; no headers are sent.
        return new ArrayList<HttpHeader>();
    }

    /**
     * Return the parameter of a request.
     * 
     * @return Parameters of the request to download the {@link KioskBook} list.
     * @see de.mellalor.search_service.IReadRequest#get_parameters()
     */
    @Override
    public List<Parameter> get_parameters() {
        List<Parameter> ret = new ArrayList<Parameter>();
        
        // Safe before set_profile, like get_uri: a null profile sends no parameters.
        BookType bt = profile != null ? profile.bookType() : null;
        // The dir parameter goes only with the dl.php form of get_uri.
        if (bt != null) {
            ret.add(new Parameter("dir", profile.name()));
        }
        return ret;
    }

    /**
     * Gets the {@link IResult} based on the {@link InputStream} response of the
     * webservice call.
     * 
     * @param xml response of the webservice call.
     * @return {@link IResult} of the download file response.
     * @see de.mellalor.search_service.IReadRequest#get_result(java.io.InputStream)
     */
    @Override
    public IResult get_result(InputStream xml) {
        return new BookListResult(xml);
    }

    /**
     * Gets current {@link UserProfile}.
     * 
     * @return {@link UserProfile}
     */
    public UserProfile get_profile() {
        return profile;
    }

    /**
     * Sets current {@link UserProfile}.
     * 
     * @param value New {@link UserProfile}.
     */
    public void set_profile(UserProfile value) {
        // Checked only when assertions are enabled; otherwise null is stored.
        assert value != null : "value shall not be null";
        this.profile = value;
    }
}
