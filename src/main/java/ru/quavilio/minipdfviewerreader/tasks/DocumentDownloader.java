/*
 * Copies a document, either from an http or https address or from any other Uri the content
 * resolver can open, into the public Downloads directory. The work runs on the background
 * executor, and start, progress and completion are reported to a DownloadListener on the main
 * executor. start resets the shared result fields and stores the request, and then downloadFile
 * picks the output name, checks that it stays inside Downloads, and hands off to downloadFromHttp
 * or copyFromUri, both of which end in copyStream. The helpers only record their outcome in
 * success, errorMessage and filePath, which downloadFile reads afterwards to post a single
 * onComplete. These fields are per instance, so runs on one instance share them.
 */
package ru.quavilio.minipdfviewerreader.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;
import ru.quavilio.minipdfviewerreader.callbacks.DownloadListener;
import ru.quavilio.minipdfviewerreader.utils.TlsSocketFactory;

public class DocumentDownloader
{
    private final BackgroundExecutor backgroundExecutor;
    private final MainExecutor mainExecutor;
    private Uri uri;
    private String mimeType;
    private DownloadListener listener;
    private String fileName;
    /**
     * Held weakly, so a pending download does not keep the Context reachable; if it has been
     * collected by the time downloadFile runs, the run is reported as failed without touching
     * storage.
     */
    private WeakReference<Context> contextRef;
    /**
     * Result fields written by the background helpers and read by the completion runnable on the
     * main executor; start resets them to "", false and null.
     */
    private String errorMessage;
    private boolean success;
    private String filePath;

    /**
     * Constructs a new DocumentDownloader with supplied executors.
     *
     * @param backgroundExecutor Executor for the background actions.
     * @param mainExecutor       Executor for actions on the main thread.
     */
    public DocumentDownloader(BackgroundExecutor backgroundExecutor, MainExecutor mainExecutor)
    {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the separator appended to the directory
     * stops a sibling such as "/d/Download2" from matching "/d/Download" by prefix. For example,
     * "/d/Download/../x.pdf" becomes "/d/x.pdf" and fails; the directory itself also fails,
     * because its path lacks the trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Writes the stream to outputFile in 1 KB chunks. When total is known it posts a percentage
     * after every chunk; when total is zero or negative (unknown length) it posts a single -1.
     * success becomes true only when the read loop reaches end of stream. On a null stream nothing
     * is written and success keeps its previous value.
     */
    private void copyStream(InputStream is, File outputFile, long total)
    {
        long downloadSize = 0;
        if (total <= 0)
        {
            mainExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.onProgress(-1);
                }
            });
        }
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        if (is != null)
        {
            try
            {
                bis = new BufferedInputStream(is);
                fos = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1)
                {
                    downloadSize += bytesRead;
                    fos.write(buffer, 0, bytesRead);

                    if (total > 0)
                    {
                        // The multiplication is done in long before dividing, which keeps a whole
                        // percent without int overflow: 5120 bytes of 20480 gives 5120*100/20480 =
                        // 25.
                        final int progress = (int) (downloadSize * 100 / total);
                        mainExecutor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (listener != null)
                                    listener.onProgress(progress);
                            }
                        });
                    }
                }

                success = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorMessage = e.getMessage();
                success = false;
            }
            finally
            {
                // Closing in finally releases the file on both success and failure; closing bis
                // also closes the wrapped stream.
                if (fos != null)
                {
                    try
                    {
                        fos.flush();
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void downloadFromHttp(File outputFile)
    {
        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        try
        {
            // Below API 21 the factory is installed as the process-wide default, so it also
            // applies to HTTPS connections opened elsewhere later. If creating it fails, the
            // failure is only logged and the request goes ahead with the existing default.
            if (Build.VERSION.SDK_INT < 21)
            {
                try
                {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                }
                catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e)
                {
                    e.printStackTrace();
                }
            }
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();

            // getResponseCode sends the request. Only 200 proceeds; any other status, such as 206
            // or 404, fails without setting errorMessage, so the listener gets the "" set by
            // start.
            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK)
            {
                bis = new BufferedInputStream(connection.getInputStream());
                // getContentLength returns -1 when the length header is absent, which copyStream
                // reports as progress -1.
                final int total = connection.getContentLength();
                copyStream(bis, outputFile, total);
            }
            else
            {
                success = false;
                filePath = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            success = false;
            filePath = null;
            errorMessage = e.getMessage();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the Uri through the ContentResolver. The total passed on is available(), the stream's
     * estimate of the bytes readable without blocking; an estimate of 0 leads to progress -1.
     */
    private void copyFromUri(Context context, File outputFile)
    {
        InputStream is = null;
        try
        {
            is = context.getContentResolver().openInputStream(uri);
            if (is != null)
                copyStream(is, outputFile, is.available());
            else
            {
                filePath = null;
                success = false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            filePath = null;
            success = false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void downloadFile()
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
        // If the Context is gone, the run fails with the errorMessage "" that start set.
        Context context = contextRef.get();

        if (context == null)
        {
            mainExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.onComplete(null, true, false, errorMessage);
                }
            });
        }
        else
        {
            // If the Downloads directory is missing and cannot be created, the run reports failure
            // and returns before any copy is attempted.
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (!root.exists())
            {
                if (!root.mkdirs())
                {
                    mainExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                                listener.onComplete(null, true, false, errorMessage);
                        }
                    });
                    return;
                }
            }

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension = null;

            // A mimeType from the caller takes precedence; otherwise the resolver's type is used.
            // As a last resort, "pdf" is chosen whenever the Uri text contains ".pdf" anywhere,
            // including in a directory or query part.
            if (mimeType != null)
                extension = mime.getExtensionFromMimeType(mimeType);
            else
            {
                extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
                if (extension == null && uri.toString().contains(".pdf"))
                    extension = "pdf";
            }

            try
            {
                File outputFile;
                // The extension is appended only when fileName has no dot: "report" with "pdf"
                // becomes "report.pdf", while "report.v2" is kept as given.
                if (extension != null && fileName.lastIndexOf(".") == -1)
                    outputFile = new File(root + "/" + fileName + "." + extension);
                else
                    outputFile = new File(root + "/" + fileName);

                // A name that escapes Downloads raises an IOException, which the catch below turns
                // into a failure callback carrying "Invalid file name: ...".
                if (!isInsideDirectory(root, outputFile))
                    throw new IOException("Invalid file name: " + fileName);

                // filePath is set before the copy, so the helpers can null it on failure and the
                // success callback can report it.
                filePath = outputFile.getAbsolutePath();

                // The scheme match is case-sensitive, so only lowercase "http" and "https" take
                // the HTTP path; every other scheme, or none, goes to the content resolver.
                if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")))
                {
                    if (uri.toString() != null)
                        downloadFromHttp(outputFile);
                    else
                    {
                        success = false;
                        filePath = null;
                    }
                }
                else
                {
                    copyFromUri(context, outputFile);
                }

                // Posted after the helper returns, so it sees that helper's final success,
                // errorMessage and filePath values; on success the message passed is "".
                mainExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            if (!success)
                                listener.onComplete(null, true, false, errorMessage);
                            else
                                listener.onComplete(filePath, true, true, "");
                        }
                    }
                });
            }
            catch (Exception e)
            {
                // This catch takes any Exception, including runtime ones raised by the resolver or
                // by name handling, and reports its message as the failure.
                e.printStackTrace();
                errorMessage = e.getMessage();
                mainExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onComplete(null, true, false, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Starts a loading of `Uri` into `file`.
     *
     * @param uri      File to load.
     * @param listener Listener for the action.
     */
    public void start(Context context, Uri uri, String mimeType, DownloadListener listener, String fileName)
    {
        // Resetting the results before scheduling keeps values from an earlier run out of this
        // one; downloadFile only fills them in later, on the background executor.
        errorMessage = "";
        success = false;
        filePath = null;
        contextRef = new WeakReference<>(context);

        this.uri = uri;
        this.mimeType = mimeType;
        this.listener = listener;
        this.fileName = fileName;
        backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                downloadFile();
            }
        });
    }
}
