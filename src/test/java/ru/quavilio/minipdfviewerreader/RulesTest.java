/*
 * Checks the rules that the background jobs and stored settings rest on: the document filter, the
 * counted saved-files entries, the list codec, validation in the go-to-page dialog, download
 * naming and progress, the excluded-directory list, and per-file recent pages. Async jobs run on
 * the app's executors. Each helper gathers callback results, waits for a completion flag, and
 * returns them as a string, so one assertEquals checks both order and content. Private
 * MainActivity methods are reached by reflection, and list rows by laying the RecyclerView out at
 * a fixed size.
 */
package ru.quavilio.minipdfviewerreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.callbacks.DownloadListener;
import ru.quavilio.minipdfviewerreader.model.NamedCounter;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.tasks.DocumentDownloader;
import ru.quavilio.minipdfviewerreader.tasks.DocumentFilter;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on: filter, saved files, list codec, page dialog, downloads, excluded dirs, recent pages. */
public class RulesTest extends AppTestBase {

    /**
     * Runs one DocumentFilter pass with the given query and type switch and returns the matched
     * names in result order, e.g. "[Report.pdf, x.pdf]". The one-element array lets the anonymous
     * listener set the done flag the wait polls.
     */
    private static String filter(List<PdfItem> docs, String query, boolean allTypes) throws Exception {
        final List<String> names = new ArrayList<>();
        final boolean[] done = {false};
        DocumentFilter filter = new DocumentFilter(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        filter.setListener(new DocumentFilter.FilterListener() {
            public void onStart() {
            }

            public void onResults(List<PdfItem> items) {
                for (PdfItem item : items) names.add(item.getName());
                done[0] = true;
            }
        });
        filter.setDocuments(docs, query, allTypes);
        waitUntil(() -> done[0]);
        return names.toString();
    }

    @Test
    public void filterDropsExcludedDirsAndMatchesTypeAndQuery() throws Exception {
        // /s/Doc is excluded but /s/Docs is not, so exclusion follows directory boundaries rather
        // than a bare string prefix: a.pdf is dropped and Report.pdf is kept.
        Prefs.getInstance().putString("DIR_FILTER_LIST", "/s/Doc;/s/Android");
        List<PdfItem> docs = Arrays.asList(new PdfItem("a.pdf", "/s/Doc/a.pdf"), new PdfItem("Report.pdf", "/s/Docs/Report.pdf"),
                new PdfItem("report.epub", "/s/Docs/report.epub"), new PdfItem("x.pdf", "/s/x.pdf"));
        // A null query matches every name, and with allTypes off only .pdf names pass, so
        // report.epub is dropped here but kept with allTypes on.
        assertEquals("[Report.pdf, x.pdf]", filter(docs, null, false));
        assertEquals("[Report.pdf, report.epub, x.pdf]", filter(docs, "", true));
        // Queries ignore case: "REP" finds both Report.pdf and report.epub, and "rep" with PDFs
        // only leaves Report.pdf.
        assertEquals("[Report.pdf, report.epub]", filter(docs, "REP", true));
        assertEquals("[Report.pdf]", filter(docs, "rep", false));
    }

    /**
     * Loads the saved files into a TreeMap so the string is sorted by name and does not depend on
     * set order, e.g. "{a.pdf=3, b c.pdf=0}".
     */
    private static String saved() {
        Map<String, Integer> files = new TreeMap<>();
        for (NamedCounter file : Prefs.getInstance().getSavedFiles()) files.put(file.getName(), file.getCount());
        return files.toString();
    }

    /**
     * Each entry is stored as count, "###", name, and names may hold spaces while counts may be 0.
     * When the list is read back, an entry with no number before the separator ("x###a") or with
     * no separator at all ("5") is skipped, and the rest still load.
     */
    @Test
    public void savedFilesAreCountedNamesAndMalformedOnesAreSkipped() {
        Prefs prefs = Prefs.getInstance();
        prefs.saveSavedFiles(Arrays.asList(new NamedCounter("a.pdf", 3), new NamedCounter("b c.pdf", 0)));
        // Copied into a new set so the malformed entries can be added and written back as one set.
        Set<String> stored = new HashSet<>(prefs.getStringSet("SAVED_FILE_LIST"));
        assertEquals(new HashSet<>(Arrays.asList("3###a.pdf", "0###b c.pdf")), stored);
        stored.addAll(Arrays.asList("x###a", "5"));
        prefs.putStringSet("SAVED_FILE_LIST", stored);
        assertEquals("{a.pdf=3, b c.pdf=0}", saved());
    }

    /**
     * Encoding and then decoding must give an equal list. Text that is not Base64, and Base64 of a
     * serialized object that is not a list, both decode to an empty list.
     */
    @Test
    public void listCodecRoundTripsAndGivesEmptyListForBadInput() throws Exception {
        List<PdfItem> items = Arrays.asList(new PdfItem("a.pdf", "/s/a.pdf"), new PdfItem("b.pdf", "/s/b.pdf"));
        assertEquals(items, ListCodec.decode(ListCodec.encode(new ArrayList<>(items))));
        assertTrue(ListCodec.decode("%%not base64%%").isEmpty());
        // A valid Java serialization of a String, Base64-encoded with flag 0 (DEFAULT), so both
        // the Base64 and deserialization steps succeed and only the decoded value's type differs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject("not a list");
        out.close();
        assertTrue(ListCodec.decode(Base64.encodeToString(bytes.toByteArray(), 0)).isEmpty());
    }

    /**
     * Each bad entry must leave the dialog open: empty text, non-digits ("a1"), zero, and a number
     * past the int range (99999999999 > 2147483647). A valid "2" closes the dialog and sends
     * goToPage(2) to the WebView as a javascript: URL.
     */
    @Test
    public void pageDialogKeepsOpenOnBadInputAndGoesToValidPage() throws Exception {
        grantStorage();
        MainActivity activity = start();
        DialogHelper.getInstance().showSelectPageDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_select_page);
        String[] inputs = {"", "a1", "0", "99999999999"};
        int[] errors = {R.string.error_empty_field, R.string.error_digits_only, R.string.error_number_format, R.string.error_number_format};
        for (int i = 0; i < inputs.length; i++) {
            input.setText(inputs[i]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The running toast count shows that each press produced exactly one toast, not just
            // that the last message is right.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(errors[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        input.setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("javascript:(function(){goToPage(2);})()", shadowOf(web).getLastLoadedUrl());
    }

    /** The saved path, or "failed". */
    private String download(Uri uri, String name, final List<Integer> progress) throws Exception {
        // result[0] stays null until onComplete sets it, which is what the wait below polls. Every
        // onProgress value is appended to the caller's list so tests can check the whole sequence.
        final String[] result = {null};
        new DocumentDownloader(App.getBackgroundExecutor(), App.getMainThreadExecutor()).start(app, uri, "application/pdf", new DownloadListener() {
            public void onStart() {
            }

            public void onProgress(int percent) {
                progress.add(percent);
            }

            public void onComplete(String path, boolean byIntent, boolean success, String message) {
                result[0] = success ? path : "failed";
            }
        }, name);
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    /**
     * A name without an extension ("doc") gets ".pdf" for the application/pdf type, and one that
     * already has an extension ("doc.v1") is kept as given. A name with "../" fails instead of
     * being saved outside the Downloads directory.
     */
    @Test
    public void downloaderNamesFilesInsideDownloadsOnly() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Uri source = Uri.fromFile(doc("src.pdf"));
        List<Integer> progress = new ArrayList<>();
        assertEquals(new File(downloads, "doc.pdf").getPath(), download(source, "doc", progress));
        assertEquals(new File(downloads, "doc.v1").getPath(), download(source, "doc.v1", progress));
        assertEquals("failed", download(source, "../x.pdf", progress));
        // Also checks that the failed name left no x.pdf in storage.
        assertFalse(new File(storage, "x.pdf").exists());
    }

    /**
     * 3000 bytes from a local file give three reports, 34, 68 and 100, which match 1024, 2048 and
     * 3000 of 3000 bytes as whole percents rounded down. From an HTTP server that sends no length,
     * the only report is -1, and all 3000 bytes are still saved.
     */
    @Test
    public void downloaderReportsPercentagesOrUnknownSize() throws Exception {
        final byte[] data = new byte[3000];
        File source = new File(storage, "big.pdf");
        Files.write(source.toPath(), data);
        List<Integer> progress = new ArrayList<>();
        download(Uri.fromFile(source), "big.pdf", progress);
        assertEquals(Arrays.asList(34, 68, 100), progress);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        progress.clear();
        String path;
        // Stopping the server in finally frees the port even when the download or its wait throws.
        try {
            path = download(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/f"), "web", progress);
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList(-1), progress);
        assertEquals(3000, new File(path).length());
    }

    /**
     * Calls the private onActivityResult as a folder pick would arrive: request code 102,
     * RESULT_OK, and the chosen path in the result_file_path extra.
     */
    private static void addDir(MainActivity activity, String path) throws Exception {
        Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, 102, MainActivity.RESULT_OK, new Intent().putExtra("result_file_path", path));
    }

    /**
     * Calls the private removeFilterDir by reflection, with the same string form of path that
     * addDir stored.
     */
    private static void removeDir(MainActivity activity, String path) throws Exception {
        Method remove = MainActivity.class.getDeclaredMethod("removeFilterDir", String.class);
        remove.setAccessible(true);
        remove.invoke(activity, path);
    }

    /**
     * Checks both the stored ";"-joined list and how many rows the list shows after the change.
     */
    private static void assertDirs(MainActivity activity, String dirs, int rows) {
        assertEquals(dirs, Prefs.getInstance().getString("DIR_FILTER_LIST", null));
        assertEquals(rows, listAdapter(activity).getItemCount());
    }

    /**
     * a holds x.pdf and b holds y.pdf. Adding a gives "a" and 1 row (y.pdf), and adding b gives
     * "a;b" and 0 rows. Adding a again changes nothing, and neither does removing an unknown path.
     * Removing a gives "b" and brings x.pdf back as the one row.
     */
    @Test
    public void excludedDirsJoinWithoutDuplicatesAndRefilterTheList() throws Exception {
        grantStorage();
        String a = doc("a/x.pdf").getParent();
        String b = doc("b/y.pdf").getParent();
        MainActivity activity = start();
        // Cleared after start so the trace begins from an empty list rather than whatever start
        // stored.
        Prefs.getInstance().putString("DIR_FILTER_LIST", "");
        addDir(activity, a);
        assertDirs(activity, a, 1);
        addDir(activity, b);
        assertDirs(activity, a + ";" + b, 0);
        addDir(activity, a);
        assertDirs(activity, a + ";" + b, 0);
        removeDir(activity, "/none");
        assertDirs(activity, a + ";" + b, 0);
        removeDir(activity, a);
        assertDirs(activity, b, 1);
    }

    /**
     * Clicks the row whose file name matches and fails the test, naming the file, if no row does.
     */
    private static void open(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rv_pdf_files);
        // View holders exist only for rows that have been laid out, so the list is measured and
        // laid out at 1080x4000, which is tall enough here for every row to be bound.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.tv_filename)).getText().toString())) {
                row.findViewById(R.id.card_layout).performClick();
                idle();
                return;
            }
        }
        fail(name);
    }

    /**
     * The saved-files counts hold each file's last page. a.pdf is saved at 0 when first opened,
     * and the bridge then reports page 4. After b.pdf opens at 0, a.pdf is opened again and loads
     * at page 4, and both files stay in the list.
     */
    @Test
    public void recentFilesKeepEachFilesPage() throws Exception {
        grantStorage();
        doc("a.pdf");
        doc("b.pdf");
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.web_view);
        open(activity, "a.pdf");
        assertEquals("{a.pdf=0}", saved());
        ((WebPageBridge) shadowOf(web).getJavascriptInterface("JSInterface")).onPageUpdated(4);
        activity.onBackPressed();
        open(activity, "b.pdf");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("#page=0"));
        activity.onBackPressed();
        open(activity, "a.pdf");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("#page=4"));
        assertEquals("{a.pdf=4, b.pdf=0}", saved());
    }
}
