package de.mellalor.search_service;

/**
 * A PUT request; SearchService does not send these yet.
 */
public interface IUpdateRequest extends IRequest {
}
