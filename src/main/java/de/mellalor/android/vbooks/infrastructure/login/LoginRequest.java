/*
 * Describes the login as a GET request with a fixed URI relative to the base URL, with no headers
 * or parameters, so authentication rests only on the configuration's credentials.
 */
package de.mellalor.android.vbooks.infrastructure.login;

import de.mellalor.search_service.HttpHeader;
import de.mellalor.search_service.IReadRequest;
import de.mellalor.search_service.IResult;
import de.mellalor.search_service.Parameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the kiosk server for the user that the configuration's credentials authenticate.
 */
final class LoginRequest implements IReadRequest {

    @Override
    public String get_uri() {
        return "login/benutzer.xml";
    }

    @Override
    public List<HttpHeader> get_headers() {
        return new ArrayList<HttpHeader>();
    }

    @Override
    public List<Parameter> get_parameters() {
        return new ArrayList<Parameter>();
    }

    @Override
    public IResult get_result(InputStream input_stream) {
        // LoginResult swallows read errors and leaves its user null when the reply has no benutzer
        // element, so callers check get_user for null.
        LoginResult result = new LoginResult();
        result.init_from_stream(input_stream);
        return result;
    }
}
