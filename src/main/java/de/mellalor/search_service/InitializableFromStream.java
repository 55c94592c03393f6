/*
 * Lets subclasses parse a stream, then closes it for them and logs a failed close instead of
 * throwing.
 */
package de.mellalor.search_service;

import de.mellalor.diagnostics.Logger;

import java.io.IOException;
import java.io.InputStream;

public abstract class InitializableFromStream implements IInitializableFromStream {
	
	private static final String TAG = InitializableFromStream.class.getName();
	
	@Override
	public final void init_from_stream_internal(InputStream input_stream) {
		// Only close can raise the IOException caught here, since init_from_stream declares none.
		try {
			init_from_stream(input_stream);
			input_stream.close();
		} catch (IOException e) {
			Logger.debug(TAG, "Exception handling InputStream.");
		}
	}
	
	public abstract void init_from_stream(InputStream input_stream);
}
