package de.mellalor.search_service;

/**
 * A DELETE request; SearchService does not send these yet.
 */
public interface IDeleteRequest extends IRequest {
}
