/*
 * Checks app start-up and the document scan that fills MainActivity's list, mostly through the
 * toolbar title "N files found". Tests put files in storage, grant storage access, start the
 * activity, and then read the title or view visibility. MediaStoreProvider is registered under the
 * media store authority so that a content query can also supply paths to the scan, one of them for
 * a file that does not exist. The last test replaces both executors with lists and runs the
 * scanner's background and main-thread steps one at a time, in an order it chooses.
 */
package ru.quavilio.minipdfviewerreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;
import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.tasks.DocumentScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start and document scan. */
public class StartAndScanTest extends AppTestBase {

    /**
     * The toolbar title carries the scan's file count.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_toolbar_main_title)).getText().toString();
    }

    @Test
    public void startRunsAppAndShowsTheList() throws Exception {
        // Commits the night-mode flag to the "MainActivity" preferences, clears the Prefs
        // singleton so the next getInstance does not reuse one built earlier, and reruns onCreate
        // so the flag is read at start.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("PREF_NIGHT_MODE", true).commit();
        setStatic(Prefs.class, "instance", null);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        grantStorage();
        doc("a.pdf");
        MainActivity activity = start();
        assertEquals("1 files found", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_pdf_files).getVisibility());
    }

    /**
     * Of the four files, 2 are counted: Docs/a.pdf and b.epub. c.pdf lies under Android, which
     * start adds to DIR_FILTER_LIST, and notes.odt is not listed.
     */
    @Test
    public void scanListsDocumentsOutsideExcludedDirectories() throws Exception {
        grantStorage();
        doc("Docs/a.pdf");
        doc("b.epub");
        doc("Android/data/c.pdf");
        doc("notes.odt");
        MainActivity activity = start();
        assertEquals("2 files found", title(activity));
        assertTrue(Prefs.getInstance().getString("DIR_FILTER_LIST", "").endsWith("/Android"));
    }

    /** The media store's part: it answers with the paths it knows. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by each test before the provider is created; query reads it on every call.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever its selection, returns two DATA rows: the known path, and the same
         * path plus ".gone.pdf", for which these tests never create a file.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
            cursor.addRow(new Object[]{path});
            cursor.addRow(new Object[]{path + ".gone.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The media file is created under getFilesDir. Together with a.pdf the count is 2, so the
     * known path is added and the ".gone.pdf" row, whose file does not exist, is not.
     */
    @Test
    public void scanAddsExistingMediaStoreDocuments() throws Exception {
        grantStorage();
        File known = new File(app.getFilesDir(), "media.pdf");
        new FileOutputStream(known).close();
        MediaStoreProvider.path = known.getAbsolutePath();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        doc("a.pdf");
        assertEquals("2 files found", title(start()));
    }

    /**
     * With FILTER_EXTENSIONS false only PDFs are listed, and the extension check ignores case, so
     * a.pdf and C.PDF count and b.epub does not. Searching "c.p" then narrows the list to C.PDF
     * alone.
     */
    @Test
    public void scanShowsOnlyPdfsUnlessAllTypesAreOn() throws Exception {
        grantStorage();
        Prefs.getInstance().putBoolean("FILTER_EXTENSIONS", false);
        doc("a.pdf");
        doc("b.epub");
        doc("C.PDF");
        final MainActivity activity = start();
        assertEquals("2 files found", title(activity));
        activity.findViewById(R.id.iv_toolbar_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("c.p");
        waitUntil(() -> listAdapter(activity).getItemCount() == 1);
    }

    /**
     * With no files the title reads "0 files found", the placeholder is shown and the list is
     * hidden.
     */
    @Test
    public void scanWithNothingFoundShowsThePlaceholder() throws Exception {
        grantStorage();
        MainActivity activity = start();
        assertEquals("0 files found", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_pdf_files).getVisibility());
    }

    /** The scanner's threads played by the test: a pause mid-scan, and a new scan asked for meanwhile. */
    @Test
    public void scanHandsEachBatchOverOnceEvenAfterAPause() throws Exception {
        // media.pdf lies in the scanned storage and is also returned by the provider, alongside
        // a.pdf.
        MediaStoreProvider.path = doc("media.pdf").getAbsolutePath();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        doc("a.pdf");
        final List<String> dirs = Collections.singletonList(storage.getPath());
        final List<Runnable> queued = new ArrayList<>();
        final List<Runnable> posted = new ArrayList<>();
        final DocumentScanner[] scanner = new DocumentScanner[1];
        // The background executor only records jobs, so nothing runs until the test takes a job
        // from queued and runs it.
        scanner[0] = new DocumentScanner(app, new BackgroundExecutor() {
            @Override
            public void execute(Runnable runnable) {
                queued.add(runnable);
            }
        }, new MainExecutor() {
            @Override
            public void execute(Runnable runnable) {
                // On the second post a new scan is requested while the first is still handing
                // results over; any background job that request makes stays in queued and is never
                // run.
                posted.add(runnable);
                if (posted.size() == 2) {
                    scanner[0].setDirectories(dirs);
                }
            }
        });
        final List<String> events = new ArrayList<>();
        DocumentScanner.ScanListener listener = new DocumentScanner.ScanListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onResults(List<PdfItem> files) {
                events.add("results " + files.size());
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        };
        scanner[0].setListener(listener);
        scanner[0].setDirectories(dirs);
        // Runs the single scan job, which posts its steps to the main executor; the test then runs
        // those posts in order, two before clearing the listener and two after.
        queued.remove(0).run();
        posted.remove(0).run();
        posted.remove(0).run();
        // Clearing between posts plays the pause, and setting the same listener again below plays
        // the resume.
        scanner[0].clearListener();
        posted.remove(0).run();
        posted.remove(0).run();
        scanner[0].setListener(listener);
        // This assertion comes after the listener is set again, so start, both result batches and
        // finish must each have reached it exactly once and in order, including those posted while
        // it was cleared.
        assertEquals(Arrays.asList("start", "results 1", "results 2", "finish"), events);
    }
}
