package ru.quavilio.minipdfviewerreader.callbacks;

/**
 * Listener of the DocumentDownloader actions, called on the main thread.
 */
public interface DownloadListener
{
    void onStart();

    void onProgress(int progress);

    void onComplete(String filePath, boolean byIntent, boolean success, String message);
}
