package de.mellalor.android.vbooks.infrastructure.login;

/**
 * Signals that the kiosk server could not be reached.
 */
public class ConnectionFailedException extends Exception {

    private static final long serialVersionUID = 4311735126412356091L;

    public ConnectionFailedException(String msg) {
        super(msg);
    }
}
