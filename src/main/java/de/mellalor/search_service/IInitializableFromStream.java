package de.mellalor.search_service;

import java.io.InputStream;

public interface IInitializableFromStream {
	/**
	 * Reads the object from the stream and closes the stream.
	 */
	void init_from_stream_internal(InputStream input_stream);
}
