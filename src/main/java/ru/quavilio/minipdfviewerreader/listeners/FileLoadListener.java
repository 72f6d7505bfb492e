/*
 * Callbacks reporting load progress, download start, and the result with its path, source flags
 * and message.
 */
package ru.quavilio.minipdfviewerreader.listeners;

public interface FileLoadListener {

    void onProgress(int progress);

    void onDownloadStarted();

    void onFileLoaded(String filePath, boolean byIntent, boolean byWidget, boolean success, String message);
}
