package de.mellalor.android.vbooks.infrastructure.kiosk;

/**
 * Receives the progress of a {@link DownloadAsyncTask} on the UI thread.
 */
public interface IProgressListener {

    void onProgressStart();

    /**
     * @param progress Current progress: 0-100.
     */
    void onProgress(int progress);

    void onProgressEnd(DownloadInstallResultType result);
}
