/*
 * Sits between DocumentDownloader and a FileLoadListener that may come and go. openUri either
 * completes at once for a readable local file, or starts a download with this object as the
 * callback, and each callback is passed on to the current listener. Only the completion is kept
 * while no listener is attached; start and progress events in that gap are dropped.
 */
package ru.quavilio.minipdfviewerreader.listeners;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

import ru.quavilio.minipdfviewerreader.callbacks.DownloadListener;
import ru.quavilio.minipdfviewerreader.tasks.DocumentDownloader;

/**
 * Opens a document given by Uri: a readable file in place, anything else through a
 * DocumentDownloader copy in Downloads. A result that arrives while no listener is set is kept
 * and handed over in setListener.
 */
public class FileOpener implements DownloadListener {

    private FileLoadListener listener;
    /**
     * onComplete sets this when no listener is attached, and setListener or release clears it. A
     * second result overwrites the first.
     */
    private boolean pendingResult = false;
    private String pendingPath;
    private boolean pendingSuccess;
    private String pendingMessage;

    public void setListener(FileLoadListener listener) {
        this.listener = listener;
        if (listener != null && pendingResult) {
            // The flag is cleared before the call, so the same result is not delivered twice.
            pendingResult = false;
            listener.onFileLoaded(pendingPath, true, false, pendingSuccess, pendingMessage);
        }
    }

    public void openUri(Context context, Uri uri, String mimeType, DocumentDownloader downloader) {
        // Copying a file into Downloads would truncate it if it already lies there
        if ("file".equals(uri.getScheme()) && uri.getPath() != null && new File(uri.getPath()).canRead()) {
            // The result goes through onComplete so that a listener attached later still receives
            // it.
            onComplete(uri.getPath(), true, true, "");
            return;
        }
        // The download reports back through this object's DownloadListener methods.
        downloader.start(context, uri, mimeType, this, getFileName(context, uri));
    }

    private String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }
        // Non-content Uris, failed queries and missing names fall back to the last path segment,
        // which can itself be null.
        return name != null ? name : uri.getLastPathSegment();
    }

    public void release(Context context) {
        listener = null;
        pendingResult = false;
        pendingPath = null;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onDownloadStarted();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onComplete(String filePath, boolean byIntent, boolean success, String message) {
        if (listener != null) {
            listener.onFileLoaded(filePath, byIntent, false, success, message);
        } else {
            pendingResult = true;
            pendingPath = filePath;
            pendingSuccess = success;
            pendingMessage = message;
        }
    }
}
