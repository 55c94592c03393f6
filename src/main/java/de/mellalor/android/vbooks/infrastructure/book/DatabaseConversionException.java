package de.mellalor.android.vbooks.infrastructure.book;

/**
 * Signals invalid database conversion
 */
public class DatabaseConversionException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 328316458881813511L;

    /**
     * Constructor.
     */
    public DatabaseConversionException() {
    }

    /**
     * Constructor.
     *
     * @param msg Database error message.
     */
    public DatabaseConversionException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param e Thrown exception.
     */
    public DatabaseConversionException(Exception e) {
        super(e);
    }

    /**
     * Constructor.
     *
     * @param msg Database error message.
     * @param e Thrown exception.
     */
    public DatabaseConversionException(String msg, Exception e) {
        super(msg, e);
    }

}
