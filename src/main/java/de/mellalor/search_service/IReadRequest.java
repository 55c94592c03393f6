package de.mellalor.search_service;

import java.util.List;

/**
 * A GET request: the URI relative to the service's base URL, its headers and query parameters.
 */
public interface IReadRequest extends IRequest {
	String get_uri();

	List<HttpHeader> get_headers();

	List<Parameter> get_parameters();
}
