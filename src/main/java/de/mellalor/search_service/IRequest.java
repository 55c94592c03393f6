/*
 * Declares how a request turns a response body stream into its parsed result.
 */
package de.mellalor.search_service;

import java.io.InputStream;

public interface IRequest {
	IResult get_result(InputStream input_stream);
}
