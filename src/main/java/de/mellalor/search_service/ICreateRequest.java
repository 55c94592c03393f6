package de.mellalor.search_service;

import java.util.List;

/**
 * A POST request: the URI relative to the service's base URL, its headers, its parameters and,
 * for SearchService.sendRequestWithEntity, a text body (null for none).
 */
public interface ICreateRequest extends IRequest {
	String get_uri();

	List<HttpHeader> get_headers();

	List<Parameter> get_parameters();

	String get_entity();
}
