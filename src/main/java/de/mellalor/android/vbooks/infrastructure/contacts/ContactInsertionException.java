package de.mellalor.android.vbooks.infrastructure.contacts;

/**
 * Represents a {@link Exception} that is thrown if a contact could not be
 * inserted.
 * 
 */
public class ContactInsertionException extends Exception {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -4925896789039726309L;

    /**
     * Constructor.
     */
    public ContactInsertionException() {
        super();
    }

    /**
     * Constructor.
     * 
     * @param msg The message to display.
     */
    public ContactInsertionException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * 
     * @param e The causing exception.
     */
    public ContactInsertionException(Exception e) {
        super(e);
    }

    /**
     * Constructor.
     * 
     * @param msg The message to display.
     * @param e The causing exception.
     */
    public ContactInsertionException(String msg, Exception e) {
        super(msg, e);
    }
}
