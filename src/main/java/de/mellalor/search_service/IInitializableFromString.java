/*
 * Objects that fill themselves from a complete response string, such as parsed XML.
 */
package de.mellalor.search_service;

public interface IInitializableFromString {
	void init_from_string(String input_string);
}
