package de.mellalor.android.vbooks.infrastructure.kiosk;

/**
 * Outcome of downloading and installing a book.
 */
public enum DownloadInstallResultType {
    OK,
    WIFI_NA,
    CONNECTION_ERROR,
    CANCELLED,
    WRITE_ERROR,
    IOEXEPTION,
    DATABASE_ERROR
}
