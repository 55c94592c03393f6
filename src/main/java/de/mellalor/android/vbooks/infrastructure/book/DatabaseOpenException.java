package de.mellalor.android.vbooks.infrastructure.book;

/**
 * Signals an error while opening the database.
 */
public final class DatabaseOpenException extends Exception {
	/**
	 * Fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -2005681067240792414L;

    /**
     * Constructor.
     */
	public DatabaseOpenException() {        
    }
	
	/**
	 * Constructor with an error message.
	 * 
	 * @param msg error message
	 */
	public DatabaseOpenException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param e thrown exception.
	 */
	public DatabaseOpenException(Exception e) {
		super(e);
	}
	
	/** 
	 * Constructor with an error message.
	 * 
	 * @param msg error message.
	 * @param e thrown exception.
	 */
	public DatabaseOpenException(String msg, Exception e) {
		super(msg, e);
	}
}
