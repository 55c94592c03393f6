/*
 * Base type for parsed results that can be initialized from a stream or from a string.
 */
package de.mellalor.search_service;

public abstract class IResult extends InitializableFromStream implements IInitializableFromString {

}
