package de.mellalor.android.vbooks.infrastructure.kiosk;

import android.content.Context;
import android.os.AsyncTask;

import de.mellalor.android.vbooks.infrastructure.utils.DeviceInfo;
import de.mellalor.android.vbooks.infrastructure.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLException;

/**
 * Download a given {@link URL} and put it to the correct {@linkplain File} path.
 * 
 */
public class DownloadAsyncTask extends AsyncTask<Void, Integer, DownloadInstallResultType> {

    private final URL url;
    private final String destinationFolder;
    private final Context mContext;

    private IProgressListener listener;

    /**
     * Constructor with all arguments.
     * 
     * @param context Current {@linkplain Application} context.
     * @param url {@link URL} where the {@linkplain File} is located.
     * @param destinationFolder Where the {@linkplain File} shall stored.
     */
    public DownloadAsyncTask(Context context, URL url, String destinationFolder) {
        this.url = url;
        this.destinationFolder = destinationFolder;
        mContext = context;
    }

    /**
     * Sets the listener that is informed about the download progress.
     * 
     * @param listener Current listener for the process results.
     */
    public void setProgressListener(IProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the progress listener if an is set.
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onProgressStart();
        }

    }

    /**
     * @param params exists for the {@link AsyncTask}.
     * @return Result type of the download and install process.
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected DownloadInstallResultType doInBackground(Void... params) {

        String urlAsString = url.toString();
        String fileName = urlAsString.substring(urlAsString.lastIndexOf('/') + 1);

        // Sets a process-wide default, so it applies to every later authenticated URL connection
        // in the app.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
            }
        });

        int lenghtOfFile;
        InputStream input;
        try {
            // Checked before any network access, so nothing is deleted when Wi-Fi is off.
            if (!DeviceInfo.isWifiConnected(mContext)) {
                return DownloadInstallResultType.WIFI_NA;
            }

            // This first connection is used only to read the content length; the data comes from a
            // second request through openStream.
            URLConnection conection = url.openConnection();
            conection.connect();
            // Returns -1 when the server sends no length.
            lenghtOfFile = conection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

            input = new BufferedInputStream(url.openStream());
        } catch (IOException e) {
            e.printStackTrace();
            return DownloadInstallResultType.CONNECTION_ERROR;
        }

        // The folder is cleared only after the connection succeeded, so a failed connection leaves
        // earlier content in place.
        DeleteRecursive(new File(destinationFolder));
        File fileFolder = new File(destinationFolder);
        fileFolder.mkdirs();

        // No separator is inserted, so destinationFolder must end with one. Both streams are
        // closed when the try block ends, also after a read or write error.
        try (input; OutputStream output = new FileOutputStream(destinationFolder + fileName)) {

            byte data[] = new byte[1024];

            long total = 0;
            // For a 2,048,000-byte file, interval is 100. Under 20,480 bytes interval is 0 and every
            // chunk publishes progress; with an unknown length only the final 100 is published.
            int interval = lenghtOfFile / 1024 / 20;
            int count = 1;

            int readBytesCount;
            while ((readBytesCount = input.read(data)) != -1) {
                // Cancellation is checked once per chunk of up to 1024 bytes. The partial file is
                // left on disk.
                if (isCancelled()) {
                    output.close();
                    input.close();
                    return DownloadInstallResultType.CANCELLED;
                }
                total += readBytesCount;
                if (lenghtOfFile > 0 && total >= count * interval) {
                    // The product is computed in long to avoid int overflow. For a total of
                    // 1,024,000 of 2,048,000 bytes, this gives 50.
                    publishProgress(Math.round((float) (total * 100) / lenghtOfFile));
                    count++;
                }
                output.write(data, 0, readBytesCount);
            }

            output.flush();
            output.close();
            input.close();
        } catch (SSLException ex) {
            return DownloadInstallResultType.CONNECTION_ERROR;
        } catch (IOException e) {
            return DownloadInstallResultType.WRITE_ERROR;
        }

        // Sent even when the length was unknown, so listeners always see completion.
        publishProgress(100);

        return DownloadInstallResultType.OK;
    }

    /**
     * Delete/Erase a {@link File} structure recursive.
     * 
     * @param fileOrDirectory {@link File} to delete.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            // Children are deleted first because File.delete fails on a non-empty directory.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);

            fileOrDirectory.delete();
        }
    }

    /**
     * Passes the current progress to the listener if one is set.
     * 
     * @param progress Current progress number: 0-100.
     * @see android.os.AsyncTask#onProgressUpdate(Object[])
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (listener != null) {
            listener.onProgress(progress[0]);
        }

    }

    /**
     * Stopps the progress listener if an is set.
     * 
     * @param result Returned download and install result.
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(DownloadInstallResultType result) {
        if (listener != null) {
            listener.onProgressEnd(result);
        }
    }
}
