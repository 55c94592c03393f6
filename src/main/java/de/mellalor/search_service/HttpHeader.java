package de.mellalor.search_service;

/**
 * One HTTP header sent with a request.
 */
public final class HttpHeader {

	private final String name;
	private final String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String name() {
		return name;
	}

	public String value() {
		return value;
	}
}
