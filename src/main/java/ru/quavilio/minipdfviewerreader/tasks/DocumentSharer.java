/*
 * Copies a file at a given path into a "shared" folder under the app's cache directory and turns
 * the copy into a content Uri through FileProvider. share stores the request and resets state, and
 * then shareFile runs on the background executor: it posts onStart, copies the file, and posts
 * onShared with the Uri, or with null on failure. If no listener is attached when the result
 * arrives, pendingReady is set, and setListener later delivers the stored sharedUri once, so a
 * listener attached afterwards still receives the outcome.
 */
package ru.quavilio.minipdfviewerreader.tasks;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;

/**
 * Document file sharer.
 */
public class DocumentSharer
{
    private final BackgroundExecutor backgroundExecutor;
    private final MainExecutor mainExecutor;
    private WeakReference<Context> contextRef;
    private String fileName, filePath;
    /**
     * Assigned only after a successful copy, on the background thread; the failure paths leave the
     * null set by share, so a replay after a failure delivers null.
     */
    private Uri sharedUri;
    private ShareListener listener;
    private boolean pendingReady;

    /**
     * Constructs a new DocumentSharer with supplied executors.
     *
     * @param backgroundExecutor Executor for the background actions.
     * @param mainExecutor       Executor for actions on the main thread.
     */
    public DocumentSharer(BackgroundExecutor backgroundExecutor, MainExecutor mainExecutor)
    {
        sharedUri = null;
        pendingReady = false;
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Rejects a fileName whose canonical path leaves the "shared" folder, for example one
     * containing "../", before any file is opened.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Copies until end of stream in 1 KB chunks; closing both streams is left to the caller.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, bytesRead);
        }
    }

    private void shareFile()
    {
        mainExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onStart();
            }
        });
        Context context = contextRef.get();
        if (context != null)
        {
            FileInputStream in = null;
            FileOutputStream out = null;

            File item = new File(filePath);
            File cacheRoot = context.getCacheDir();
            File subDir = new File(cacheRoot, "shared");
            // The result of mkdirs is not checked; if the folder cannot be created, the
            // FileOutputStream below throws and the failure is reported as null.
            subDir.mkdirs();
            // The copy takes the caller's fileName, so sharing another file under the same name
            // replaces the earlier copy.
            File outputFile = new File(subDir, fileName);

            try
            {
                if (!isInsideDirectory(subDir, outputFile))
                    throw new IOException("Invalid file name: " + fileName);
                in = new FileInputStream(item);
                out = new FileOutputStream(outputFile);
                copyStream(in, out);
                // The authority string has to name a FileProvider registered for this app whose
                // paths cover the cache "shared" folder for a Uri to be produced.
                sharedUri = FileProvider.getUriForFile(context, "ru.quavilio.minipdfviewerreader.provider", outputFile);
                mainExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onShared(sharedUri);
                        else
                            pendingReady = true;
                    }
                });
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mainExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onShared(null);
                        else
                            pendingReady = true;
                    }
                });
            }
            finally
            {
                // Both streams are closed here on every path; the output is flushed before it is
                // closed.
                try
                {
                    if (in != null)
                        in.close();
                    if (out != null)
                    {
                        out.flush();
                        out.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // If the Context was collected before the background run, the outcome is null without
            // any copy.
            mainExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.onShared(null);
                    else
                        pendingReady = true;
                }
            });
        }
    }

    /**
     * Sets the listener for the action.
     *
     * @param listener {@link ShareListener listener} to set.
     */
    public void setListener(ShareListener listener)
    {
        this.listener = listener;

        // A result that arrived while no listener was attached is delivered to this one directly,
        // once, and the flag is then cleared.
        if (pendingReady)
        {
            listener.onShared(sharedUri);
            pendingReady = false;
        }
    }

    /**
     * Clears existing share listener.
     */
    public void clearListener()
    {
        listener = null;
    }

    /**
     * Clears pendingReady and sharedUri before scheduling, so a listener attached later is not
     * given the outcome of an earlier share.
     */
    public void share(String filePath, String fileName, Context context)
    {
        this.fileName = fileName;
        this.filePath = filePath;
        pendingReady = false;
        contextRef = new WeakReference<>(context);
        sharedUri = null;
        backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                shareFile();
            }
        });
    }

    /**
     * Interface for the action listener.
     */
    public interface ShareListener
    {
        /**
         * Called once the sharing starts to be executed.
         */
        void onStart();

        /**
         * Called when the shared copy is ready.
         *
         * @param sharedUri content {@link Uri} of the shared copy, or null on failure.
         */
        void onShared(Uri sharedUri);
    }
}
