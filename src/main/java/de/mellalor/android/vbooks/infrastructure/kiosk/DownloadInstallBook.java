/*
 * Runs book downloads one at a time from a queue whose head is the only task that runs.
 * addDownload appends a Task, and when the queue was empty, startNext starts a DownloadAsyncTask
 * for the head, with this object as its progress listener. onProgressEnd either starts an
 * InstallAsyncTask for the head on OK or finishes it with the failure. finish removes a task,
 * reports its result to the task's listeners, updates the count and starts the new head when the
 * finished task was running. The tasks list and the two async-task fields are the shared state
 * that these steps hand along.
 */
package de.mellalor.android.vbooks.infrastructure.kiosk;

import android.content.Context;
import android.os.AsyncTask;

import de.mellalor.android.vbooks.infrastructure.AppDatabase;
import de.mellalor.android.vbooks.infrastructure.book.BookDatabaseConverter;
import de.mellalor.android.vbooks.infrastructure.book.DatabaseConversionException;
import de.mellalor.android.vbooks.infrastructure.storage.StorageUtils;
import de.mellalor.android.vbooks.model.book.KioskBook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Queue of book downloads. One book at a time is downloaded by a {@link DownloadAsyncTask}, then
 * unzipped into its folder and its database converted; the others wait. All calls and callbacks
 * run on the UI thread.
 */
public final class DownloadInstallBook implements IProgressListener {

    /**
     * State of one queued book.
     */
    public interface StatusListener {
        /**
         * Sent only by addDownload, when the new book is queued behind another one.
         */
        void onDownloadWait();

        /**
         * Receives 0 from onProgressStart, then the download task's percentages.
         */
        void onDownloadProgress(int progress);

        /**
         * The percentage of zip entries already unpacked.
         */
        void onInstallProgress(int progress);

        /**
         * Sent by finish for a CANCELLED result.
         */
        void onProgressCanceled();

        /**
         * Every result other than OK and CANCELLED ends up here, including CONNECTION_ERROR.
         */
        void onError(DownloadInstallResultType result);

        /**
         * Sent only after the install step returned OK.
         */
        void onInstallSuccess();
    }

    public interface TaskCountListener {
        /**
         * The count includes the running task and is sent after every new queue entry and every
         * finish.
         */
        void onTaskCountChanged(int count);
    }

    /**
     * Told when a download broke off because the connection failed.
     */
    public interface DownloadBrokeListener {
        void onDownloadBroke();
    }

    /**
     * One queued book; a second addDownload for the same book only adds a listener to the existing
     * task.
     */
    private static final class Task {
        private final KioskBook book;
        private final String destinationFolder;
        private final List<StatusListener> listeners = new ArrayList<StatusListener>();

        private Task(KioskBook book, String destinationFolder) {
            this.book = book;
            this.destinationFolder = destinationFolder;
        }
    }

    private static DownloadInstallBook instance = null;

    private final Context context;
    // The first task is the running one.
    private final LinkedList<Task> tasks = new LinkedList<Task>();
    /**
     * Set while the head downloads, cleared in onProgressEnd or stopRunning.
     */
    private DownloadAsyncTask downloadTask = null;
    /**
     * Set while the head installs, cleared in onPostExecute or stopRunning.
     */
    private InstallAsyncTask installTask = null;
    private TaskCountListener taskCountListener = null;
    private DownloadBrokeListener downloadBrokeListener = null;

    private DownloadInstallBook(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context decides; later contexts are ignored until uninit clears the
     * instance.
     */
    public static synchronized DownloadInstallBook getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadInstallBook(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Queues a book; it starts at once when nothing else runs.
     *
     * @param destinationFolder Folder the book is installed into, ending with '/'.
     * @param installStatus Install status of the book; an update replaces the installed files,
     *            as the download clears the folder first.
     */
    public void addDownload(KioskBook book, StatusListener listener, String destinationFolder,
            AppDatabase.InstallStatus installStatus) {
        // findTask matches by identity or id; for a book already queued, the new destination
        // folder is ignored.
        if (findTask(book) != null) {
            addStatusListener(listener, book);
            return;
        }
        Task task = new Task(book, destinationFolder);
        task.listeners.add(listener);
        tasks.add(task);
        notifyTaskCount();
        // A size of one means the queue was empty and nothing runs, so this task starts now;
        // otherwise it waits for finish to reach it.
        if (tasks.size() == 1) {
            startNext();
        } else {
            listener.onDownloadWait();
        }
    }

    /**
     * @return false when the book is not in the queue.
     */
    public boolean addStatusListener(StatusListener listener, KioskBook book) {
        Task task = findTask(book);
        if (task == null) {
            return false;
        }
        task.listeners.add(listener);
        return true;
    }

    public void cancelDownload(KioskBook book) {
        Task task = findTask(book);
        if (task == null) {
            return;
        }
        // Only the head has async tasks to stop; a waiting task is just removed.
        if (task == tasks.getFirst()) {
            stopRunning();
        }
        finish(task, DownloadInstallResultType.CANCELLED);
    }

    public boolean isDownloading(KioskBook book) {
        return findTask(book) != null;
    }

    public boolean hasDownloadTask() {
        return !tasks.isEmpty();
    }

    /**
     * @return The queued books, the running one first.
     */
    public List<KioskBook> getCurrentBookList() {
        // A new list, so callers cannot change the queue through it.
        List<KioskBook> books = new ArrayList<KioskBook>();
        for (Task task : tasks) {
            books.add(task.book);
        }
        return books;
    }

    public void setTaskCountListener(TaskCountListener listener) {
        taskCountListener = listener;
    }

    public void setOnDownloadBrokeListener(DownloadBrokeListener listener) {
        downloadBrokeListener = listener;
    }

    /**
     * Stops the running download, drops the queue and all listeners.
     */
    public void uninit() {
        stopRunning();
        tasks.clear();
        taskCountListener = null;
        downloadBrokeListener = null;
        // Same lock as the synchronized getInstance, so the next getInstance builds a fresh queue;
        // the listeners of dropped tasks get no callback.
        synchronized (DownloadInstallBook.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    @Override
    public void onProgressStart() {
        // Loops over a copy, so a listener that adds listeners to the head does not disturb the
        // iteration.
        for (StatusListener listener : currentListeners()) {
            listener.onDownloadProgress(0);
        }
    }

    @Override
    public void onProgress(int progress) {
        for (StatusListener listener : currentListeners()) {
            listener.onDownloadProgress(progress);
        }
    }

    @Override
    public void onProgressEnd(DownloadInstallResultType result) {
        // Cleared so that a later stopRunning does not cancel a download that has already ended.
        downloadTask = null;
        // The reporting download belongs to the head: stopRunning detaches the listener before a
        // cancel or uninit can remove the head.
        Task task = tasks.getFirst();
        // The task stays at the head while it installs, so the others keep waiting.
        if (result == DownloadInstallResultType.OK) {
            installTask = new InstallAsyncTask(task);
            installTask.execute();
            return;
        }
        // A broken connection also notifies the broke listener before the task's own listeners get
        // onError.
        if (result == DownloadInstallResultType.CONNECTION_ERROR && downloadBrokeListener != null) {
            downloadBrokeListener.onDownloadBroke();
        }
        finish(task, result);
    }

    private void startNext() {
        if (tasks.isEmpty()) {
            return;
        }
        Task task = tasks.getFirst();
        downloadTask = new DownloadAsyncTask(context, task.book.getUrl(), task.destinationFolder);
        downloadTask.setProgressListener(this);
        downloadTask.execute();
    }

    /**
     * AsyncTask does not call onPostExecute for a cancelled task, so a stopped install does not
     * run finish a second time.
     */
    private void stopRunning() {
        if (downloadTask != null) {
            // Progress already posted by the cancelled task must not reach the next one.
            downloadTask.setProgressListener(null);
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (installTask != null) {
            installTask.cancel(true);
            installTask = null;
        }
    }

    /**
     * Takes the task out of the queue, reports its result and starts the next one when it was
     * the running one.
     */
    private void finish(Task task, DownloadInstallResultType result) {
        // Read before the removal, because the head changes afterwards.
        boolean wasRunning = task == tasks.getFirst();
        tasks.remove(task);
        // Loops over a copy, so listeners may register or unregister while being told.
        for (StatusListener listener : new ArrayList<StatusListener>(task.listeners)) {
            if (result == DownloadInstallResultType.OK) {
                listener.onInstallSuccess();
            } else if (result == DownloadInstallResultType.CANCELLED) {
                listener.onProgressCanceled();
            } else {
                listener.onError(result);
            }
        }
        notifyTaskCount();
        // Removing a waiting task leaves the running one alone.
        if (wasRunning) {
            startNext();
        }
    }

    private List<StatusListener> currentListeners() {
        // An empty list when nothing is queued, so progress callbacks then do nothing.
        return tasks.isEmpty() ? new ArrayList<StatusListener>()
                : new ArrayList<StatusListener>(tasks.getFirst().listeners);
    }

    /**
     * Books from different kiosk lists are the same book when their ids are.
     */
    private Task findTask(KioskBook book) {
        for (Task task : tasks) {
            // Matching on the id as well lets two objects for the same book share one task.
            if (task.book == book || task.book.getId().equals(book.getId())) {
                return task;
            }
        }
        return null;
    }

    private void notifyTaskCount() {
        if (taskCountListener != null) {
            taskCountListener.onTaskCountChanged(tasks.size());
        }
    }

    /**
     * Unzips the downloaded book into its folder, removes the zip and converts the book's
     * database.
     */
    private final class InstallAsyncTask extends AsyncTask<Void, Integer, DownloadInstallResultType> {

        private final Task task;

        private InstallAsyncTask(Task task) {
            this.task = task;
        }

        @Override
        protected DownloadInstallResultType doInBackground(Void... params) {
            // Looks for the zip in the book folder, under the name StorageUtils derives from the
            // book URL.
            File folder = new File(task.destinationFolder);
            File zip = new File(folder, StorageUtils.getFileNameFromURL(task.book.getUrl()));
            try {
                ZipFile zipFile = new ZipFile(zip);
                try {
                    // The trailing separator matters: without it, "/books/a2/x" would pass the
                    // check for folder "/books/a".
                    String folderPath = folder.getCanonicalPath() + File.separator;
                    // With zero entries the loop never runs, so the division below never sees a
                    // zero count.
                    int count = zipFile.size();
                    int done = 0;
                    byte[] buffer = new byte[8192];
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        // Cancellation is checked between entries, so the current file is written
                        // to its end.
                        if (isCancelled()) {
                            return DownloadInstallResultType.CANCELLED;
                        }
                        ZipEntry entry = entries.nextElement();
                        File target = new File(folder, entry.getName());
                        // An entry such as "../x" resolves outside the folder, aborts the whole
                        // install and yields IOEXEPTION.
                        if (!target.getCanonicalPath().startsWith(folderPath)) {
                            throw new IOException("Zip entry outside the book folder: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            // Parent folders are created here too, because a zip may hold files
                            // without separate directory entries.
                            target.getParentFile().mkdirs();
                            InputStream in = zipFile.getInputStream(entry);
                            OutputStream out = new FileOutputStream(target);
                            try {
                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                            } finally {
                                out.close();
                                in.close();
                            }
                        }
                        done++;
                        // Integer percentage: with 3 entries the steps are 33, 66 and 100.
                        publishProgress(done * 100 / count);
                    }
                } finally {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The zip stays on disk, since it is deleted only after a successful extraction.
                return DownloadInstallResultType.IOEXEPTION;
            }
            zip.delete();

            try {
                // The database is the book id plus ".db" in the folder, which is why the folder
                // has to end with '/'.
                BookDatabaseConverter.convertVersion1To2(task.destinationFolder + task.book.getId() + ".db");
            } catch (DatabaseConversionException e) {
                e.printStackTrace();
                return DownloadInstallResultType.DATABASE_ERROR;
            }
            return DownloadInstallResultType.OK;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress posted before a cancel can still arrive and is dropped here.
            if (isCancelled()) {
                return;
            }
            for (StatusListener listener : new ArrayList<StatusListener>(task.listeners)) {
                listener.onInstallProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(DownloadInstallResultType result) {
            // Cleared before finish, so stopRunning does not cancel an install that has already
            // ended.
            installTask = null;
            finish(task, result);
        }
    }
}
