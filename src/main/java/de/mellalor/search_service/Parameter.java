package de.mellalor.search_service;

/**
 * A request parameter: sent in the query string of a read request and in the form body of a
 * create request.
 */
public final class Parameter {

	private final String name;
	private final String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String get_name() {
		return name;
	}

	public String get_value() {
		return value;
	}
}
