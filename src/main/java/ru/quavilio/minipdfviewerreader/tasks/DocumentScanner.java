package ru.quavilio.minipdfviewerreader.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.utils.ExtensionFileFilter;

/**
 * Scanner of the document files in the device.
 */
public class DocumentScanner
{
    private final BackgroundExecutor backgroundExecutor;
    private final MainExecutor mainExecutor;
    private final Context context;
    private ScanListener listener;
    private List<PdfItem> foundFiles;
    private boolean loaded;
    private boolean pendingNotify = false;
    private List<String> directories;
    /**
     * This array is indexed in parallel with mimeExtensions, except that each entry carries the
     * leading dot used by the file filter.
     */
    String[] documentExtensions = new String[]{".pdf", ".fb2", ".epub", ".rtf", ".html", ".mobi", ".txt", ".doc", ".xps", ".awz3", ".xml", ".cbz", ".cbr"};
    String[] mimeExtensions = new String[]{"pdf", "fb2", "epub", "rtf", "html", "mobi", "txt", "doc", "xps", "awz3", "xml", "cbz", "cbr"};

    /**
     * Constructs a new DocumentScanner with supplied executors.
     *
     * @param backgroundExecutor Executor for the background actions.
     * @param mainExecutor       Executor for actions on the main thread.
     */
    public DocumentScanner(Context context, BackgroundExecutor backgroundExecutor, MainExecutor mainExecutor)
    {
        this.context = context;
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Adds any new files from the supplied `files` list to the scanner results list and notify the listeners.
     *
     * @param files List of document files to add.
     * @param found This scan's results list.
     */
    private void addNewFiles(List<PdfItem> files, List<PdfItem> found)
    {
        boolean added = false;
        for (PdfItem file : files)
        {
            // Deduplication relies on PdfItem.equals. Paths from the media store that no longer
            // exist on disk are dropped.
            boolean isFileExists = new File(file.getPath()).exists();
            if (!found.contains(file) && isFileExists)
            {
                found.add(file);
                added = true;
            }
        }

        if (added)
        {
            // The listener gets a copy, as this thread goes on adding to the scan's list; results
            // that come while no listener is set are kept for setListener.
            final List<PdfItem> results = new ArrayList<>(found);
            mainExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.onResults(results);
                    else
                        foundFiles = results;
                }
            });
        }
    }

    /**
     * Scans the media store and the search directories for the document files.
     */
    private void scan()
    {
        mainExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onStart();
                else
                    pendingNotify = true;
            }
        });

        // cleanup array for results
        final List<PdfItem> found = new ArrayList<PdfItem>();

        // files known to the media store
        final List<PdfItem> dbFiles = new ArrayList<>();
        queryMediaStore(dbFiles);
        addNewFiles(dbFiles, found);

        // files found in the search directories
        List<PdfItem> files = new ArrayList<>();
        // Throws if setDirectories has not been called, because directories is still null.
        for (String dir : directories)
            scanDirectory(files, new File(dir));

        addNewFiles(files, found);

        mainExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The loaded flag lets a listener attached later receive the end of the scan once
                // through setListener.
                loaded = true;
                if (listener != null)
                    listener.onFinish();
            }
        });
    }

    /**
     * Recursively scans the `dir` directory tree, searching for the document files.
     *
     * @param files List of files to add the scan results to.
     * @param dir   Directory to scan.
     */
    private void scanDirectory(List<PdfItem> files, File dir)
    {
        try
        {
            final File[] allFiles = dir.listFiles(new ExtensionFileFilter(documentExtensions));

            if (allFiles != null)
            {
                for (final File file : allFiles)
                {
                    if (file.isDirectory())
                    {
                        scanDirectory(files, file);
                    }
                    else
                    {
                        PdfItem pdf = new PdfItem(file.getName(), file.getAbsolutePath());
                        files.add(pdf);
                    }
                }
            }
        }
        catch (OutOfMemoryError | StackOverflowError e)
        {
            e.printStackTrace();
        }
    }

    private void queryMediaStore(List<PdfItem> files)
    {
        List<String> mimeTypes = new ArrayList<>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();

        for (String extension : mimeExtensions)
        {
            String mimeType = mimeMap.getMimeTypeFromExtension(extension);
            if (mimeType != null)
                mimeTypes.add(mimeType);
        }

        Uri uri = MediaStore.Files.getContentUri("external");

        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};

        StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + "=?");

        // Produces one "=?" clause per MIME type, joined with OR, so the count matches
        // selectionArgs. If no extension maps to a type, a single "?" is left with no argument.
        for (int i = 1; i < mimeTypes.size(); i++)
        {
            selection.append(" OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append("=?");
        }
        String[] selectionArgs = mimeTypes.toArray(new String[mimeTypes.size()]);

        String orderBy = " " + MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = context.getContentResolver().query(uri, projection, selection.toString(), selectionArgs, orderBy);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (data != null)
                {
                    String title = data;
                    // The title is the last path segment, or the whole string when it contains no
                    // "/".
                    if (data.lastIndexOf("/") != -1)
                        title = data.substring(data.lastIndexOf("/") + 1);
                    PdfItem item = new PdfItem(title, data);
                    files.add(item);
                }
            }
            cursor.close();
        }
    }

    /**
     * Sets the listener for the scan actions.
     *
     * @param listener {@link ScanListener scan listener} to set.
     */
    public void setListener(ScanListener listener)
    {
        this.listener = listener;

        // Assumes listener is not null whenever there is something pending to replay.
        if (pendingNotify)
        {
            listener.onStart();
            pendingNotify = false;
        }

        if (foundFiles != null)
        {
            this.listener.onResults(foundFiles);
            // Cached results are delivered only once. Clearing them here prevents the next
            // listener from receiving them again.
            foundFiles = null;
        }

        if (loaded)
        {
            loaded = false;
            this.listener.onFinish();
        }
    }

    /**
     * Clears existing scan results listener.
     */
    public void clearListener()
    {
        listener = null;
    }

    /**
     * Sets the search directories list and starts a scan.
     */
    public void setDirectories(List<String> dirs)
    {
        // A copy is taken, so later changes to the caller's list do not affect a running scan.
        directories = new ArrayList<>(dirs);

        foundFiles = null;
        loaded = false;
        backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                scan();
            }
        });
    }

    /**
     * Interface for the document scan results listener.
     */
    public interface ScanListener
    {
        /**
         * Called once the scan starts to be executed.
         */
        void onStart();

        /**
         * Called once the next batch of results are available.
         *
         * @param files {@link List} of files scanned by the action.
         */
        void onResults(final List<PdfItem> files);

        /**
         * Called when the scan action is finished.
         */
        void onFinish();
    }
}
