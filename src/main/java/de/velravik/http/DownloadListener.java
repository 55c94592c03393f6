/*
 * Callbacks for a download's text result or its error status code.
 */
package de.velravik.http;

public interface DownloadListener
{
    public void downloadFinished(final String aContent, final Object aObject);
    public void downloadError(final int aResponseCode, final Object aObject);
}
