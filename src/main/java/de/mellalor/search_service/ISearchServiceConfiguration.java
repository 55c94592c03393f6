package de.mellalor.search_service;

import de.mellalor.diagnostics.Logger;
import de.mellalor.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Where and how SearchService sends requests. Implementations give the base URL (ending with
 * '/', since request URIs are relative) and the credentials; URLs and headers follow from the
 * request.
 */
public interface ISearchServiceConfiguration {

	String get_base_url();

	/**
	 * Credentials for HTTP authentication; unset credentials send none.
	 */
	Credentials get_credentials();

	/**
	 * Encoding of parameter values and bodies sent to the server.
	 */
	default Utilities.Encoding get_search_service_to_server_encoding() {
		return Utilities.Encoding.UTF_8;
	}

	/**
	 * Base URL, request URI and the parameters as query string, e.g. "http://h/GS/dl.php?dir=x".
	 */
	default String get_url_for_request(IReadRequest request) {
		return url_with_parameters(get_base_url() + request.get_uri(), request.get_parameters());
	}

	/**
	 * Built like a read request's URL; SearchService sends the parameters in the body as well.
	 */
	default String get_url_for_request(ICreateRequest request) {
		return url_with_parameters(get_base_url() + request.get_uri(), request.get_parameters());
	}

	default List<HttpHeader> get_headers_for_request(IReadRequest request) {
		return request.get_headers();
	}

	default List<HttpHeader> get_headers_for_request(ICreateRequest request) {
		return request.get_headers();
	}

	/**
	 * A parameter that cannot be encoded leaves the URL without parameters.
	 */
	private String url_with_parameters(String url, List<Parameter> parameters) {
		try {
			String parametersString = SearchService.string_for_parameters(parameters, get_search_service_to_server_encoding());
			return SearchService.finalize_string_for_parameters(url + parametersString);
		} catch (UnsupportedEncodingException e) {
			Logger.error(ISearchServiceConfiguration.class.getName(), "Unsupported encoding: " + e.getMessage());
			return url;
		}
	}
}
