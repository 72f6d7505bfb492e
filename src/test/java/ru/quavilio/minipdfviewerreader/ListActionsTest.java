/*
 * Tests start MainActivity over documents created in storage and exercise the list's actions.
 * These are search, opening a PDF in the in-app web viewer with its page remembered, handing other
 * formats to partner apps, install prompts when a partner is missing, and the long-press options
 * dialog and card menu (convert, share, delete). Helpers find a row by its file name after forcing
 * a layout, click or long-click it, pick dialog entries, and read the card popup through the
 * activity's private "popupMenu" field. started() waits for the next launched activity. The
 * ScanShadow config makes media-scan callbacks arrive.
 */
package ru.quavilio.minipdfviewerreader;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.model.PageInfo;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, open a PDF, other types, options dialog, file menu, share, delete, convert. */
@Config(shadows = ListActionsTest.ScanShadow.class)
public class ListActionsTest extends AppTestBase {

    /**
     * Package the app is expected to target for ebook formats such as epub, both for the launch
     * intent and for the store URIs of the install prompt.
     */
    private static final String EBOOK = "ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3";

    /** The system reports a finished scan; Robolectric's shadow never does. */
    @Implements(MediaScannerConnection.class)
    public static class ScanShadow {
        /**
         * Calls the listener at once with the first path and a null URI. An empty paths array or a
         * null listener would throw here.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            listener.onScanCompleted(paths[0], null);
        }
    }

    /**
     * Set by open() and used by every row and menu helper.
     */
    private MainActivity activity;

    private void open(String... names) throws Exception {
        // Storage is granted and documents are created before start(), so the first scan already
        // lists them.
        grantStorage();
        for (String name : names) {
            doc(name);
        }
        activity = start();
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.rv_pdf_files);
        // Forces a 1080x4000 layout so children exist. The search covers only the laid-out
        // children and throws an AssertionError carrying the name when no card's file name
        // matches.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.card_layout);
            if (name.equals(((TextView) card.findViewById(R.id.tv_filename)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError(name);
    }

    private void tap(String name) {
        row(name).performClick();
        idle();
    }

    private AlertDialog options(String name) {
        row(name).performLongClick();
        idle();
        // A long press shows the options dialog, read back as the most recent dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        // Passes a null view, with the position used as both position and id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private ListPopupWindow menu(String name) throws Exception {
        row(name).findViewById(R.id.iv_card_more).performClick();
        idle();
        // The card popup is kept only in a private field, so it is read by reflection.
        return (ListPopupWindow) getField(activity, "popupMenu");
    }

    private Intent started() throws Exception {
        // Waits because some launches happen only after extra work, such as the share copy.
        // getNextStartedActivity consumes the intent, so the next call sees the following launch.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertLabels(ListAdapter items, int... labels) {
        assertEquals(labels.length, items.getCount());
        for (int i = 0; i < labels.length; i++) {
            Object item = items.getItem(i);
            // Menu adapters hold PageInfo items compared by title, while dialog adapters hold
            // plain strings compared directly.
            assertEquals(app.getString(labels[i]), item instanceof PageInfo ? ((PageInfo) item).getTitle() : item);
        }
    }

    private AlertDialog installDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The install prompt is recognised by its message text.
        assertEquals(app.getString(R.string.dialog_install), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registers the package with the shadow package manager so the app's lookups find it as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_toolbar_main_title)).getText().toString();
    }

    private String path(String name) {
        return new File(storage, name).getAbsolutePath();
    }

    private int count() {
        return listAdapter(activity).getItemCount();
    }

    @Test
    public void searchNarrowsByNameThenCloseClearsAndCloses() throws Exception {
        // The query "alPHa" matches case-insensitively on file names only. Alpha.pdf and
        // ALPHABET.epub match, but alpha/z.pdf does not, because only its folder contains the
        // text, and beta.pdf does not either; that leaves 2 of 4.
        open("Alpha.pdf", "beta.pdf", "ALPHABET.epub", "alpha/z.pdf");
        assertTrue(activity.findViewById(R.id.iv_toolbar_search).isEnabled());
        click(activity, R.id.iv_toolbar_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_search).getVisibility());
        ((EditText) activity.findViewById(R.id.et_search)).setText("alPHa");
        waitUntil(() -> count() == 2);
        row("Alpha.pdf");
        row("ALPHABET.epub");

        // The first close clears the text and restores all 4 rows while keeping the search bar.
        // The second close hides it and brings back the main toolbar.
        click(activity, R.id.iv_search_close);
        assertEquals("", ((EditText) activity.findViewById(R.id.et_search)).getText().toString());
        waitUntil(() -> count() == 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_search).getVisibility());
        click(activity, R.id.iv_search_close);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_main).getVisibility());
    }

    @Test
    public void tappingPdfOpensReaderAtRememberedPageAndHighlightsRow() throws Exception {
        open("b.pdf", "Docs/a.pdf");
        tap("a.pdf");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_viewer).getVisibility());
        assertEquals("a.pdf", title());
        WebView web = activity.findViewById(R.id.web_view);
        // The viewer loads the bundled viewer.html with the document's file URI URI-encoded into
        // file= and the start page in the #page= fragment; a first open uses page 0.
        String url = "file:///android_asset/web/viewer.html?file=" + Uri.encode(Uri.fromFile(new File(path("Docs/a.pdf"))).toString()) + "#page=";
        assertEquals(url + 0, shadowOf(web).getLastLoadedUrl());

        ((WebPageBridge) shadowOf(web).getJavascriptInterface("JSInterface")).onPageUpdated(3);
        assertEquals(Collections.singleton("3###a.pdf"), Prefs.getInstance().getStringSet("SAVED_FILE_LIST"));
        click(activity, R.id.iv_toolbar_back);
        // After going back, the last opened row is drawn in the selected colour and the others in
        // white.
        assertEquals(ContextCompat.getColor(app, R.color.selected_item), ((ColorDrawable) row("a.pdf").getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.white), ((ColorDrawable) row("b.pdf").getBackground()).getColor());
        tap("a.pdf");
        // Reopening starts at the remembered page 3.
        assertEquals(url + 3, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void otherTypesOpenInTheirPartnerReaders() throws Exception {
        // Both partner packages are installed before start.
        install(EBOOK);
        install("ru.quavilio.comic_book_magazine_reader_cbr_cbz");
        open("a.epub", "c.cbz");
        tap("a.epub");
        Intent intent = started();
        // Each partner gets an explicit intent with its package, the "ACTION_OPEN_FILE" action,
        // and the absolute path in EXTRA_FILE_PATH.
        assertEquals("ACTION_OPEN_FILE", intent.getAction());
        assertEquals(EBOOK, intent.getPackage());
        assertEquals(path("a.epub"), intent.getStringExtra("EXTRA_FILE_PATH"));
        tap("c.cbz");
        intent = started();
        assertEquals("ru.quavilio.comic_book_magazine_reader_cbr_cbz", intent.getPackage());
        assertEquals(path("c.cbz"), intent.getStringExtra("EXTRA_FILE_PATH"));
    }

    @Test
    public void missingPartnerOffersInstallFromStoreBrowserOrToast() throws Exception {
        open("a.epub");
        String market = "market://details?id=" + EBOOK;
        String web = "https://play.google.com/store/apps/details?id=" + EBOOK;
        // There are three rounds. With no store handler, a toast shows and nothing starts. With
        // only a browser handler, the web URL opens. Once the market handler is also registered,
        // the market URI is used instead. Resolve entries accumulate across rounds.
        for (String uri : new String[]{null, web, market}) {
            if (uri != null) {
                ResolveInfo info = new ResolveInfo();
                info.activityInfo = new ActivityInfo();
                info.activityInfo.packageName = "store";
                info.activityInfo.name = "Store";
                shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
            }
            tap("a.epub");
            installDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (uri == null) {
                assertEquals(app.getString(R.string.error_missing_market), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(app).getNextStartedActivity());
            } else {
                assertEquals(uri, started().getDataString());
            }
        }
    }

    @Test
    public void optionsDialogConvertsSharesAndDeletes() throws Exception {
        // The image render app is installed but the video one is not yet, so conversion to images
        // launches at once while the first video attempt shows the install prompt.
        install(app.getString(R.string.render_app_id));
        open("a.pdf", "b.epub");
        AlertDialog dialog = options("a.pdf");
        assertLabels(dialog.getListView().getAdapter(), R.string.convert_pdf_to_image, R.string.convert_pdf_to_video, R.string.share_pdf, R.string.delete_pdf);
        choose(dialog, 0);
        Intent intent = started();
        assertEquals(app.getString(R.string.render_intent_action), intent.getAction());
        assertEquals(app.getString(R.string.render_app_id), intent.getPackage());
        assertEquals(path("a.pdf"), intent.getStringExtra("EXTRA_PATH"));
        assertEquals("a.pdf", intent.getStringExtra("EXTRA_FILENAME"));

        // For PDFs the entries are convert to image (0), convert to video (1), share (2) and
        // delete (3).
        choose(options("a.pdf"), 1);
        installDialog();
        install(app.getString(R.string.video_render_app_id));
        choose(options("a.pdf"), 1);
        intent = started();
        assertEquals(app.getString(R.string.video_render_intent_action), intent.getAction());
        assertEquals(app.getString(R.string.video_render_app_id), intent.getPackage());
        choose(options("a.pdf"), 2);
        assertEquals(Intent.ACTION_SEND, started().getAction());
        choose(options("a.pdf"), 3);
        assertFalse(new File(path("a.pdf")).exists());

        dialog = options("b.epub");
        // Non-PDF files offer only share (0) and delete (1).
        assertLabels(dialog.getListView().getAdapter(), R.string.share_pdf, R.string.delete_pdf);
        choose(dialog, 0);
        assertEquals(Intent.ACTION_SEND, started().getAction());
        choose(options("b.epub"), 1);
        assertFalse(new File(path("b.epub")).exists());
    }

    @Test
    public void fileMenuEntriesMapToTheActions() throws Exception {
        open("a.pdf", "b.pdf", "c.epub");
        ListPopupWindow menu = menu("a.pdf");
        assertLabels(menu.getListView().getAdapter(), R.string.convert_pdf_to_image, R.string.convert_pdf_to_video, R.string.share_pdf, R.string.delete_pdf);
        // Menu positions follow the same order as the dialog, so 3 deletes a.pdf and 1 asks to
        // convert b.pdf to video.
        menu.performItemClick(3);
        idle();
        assertFalse(new File(path("a.pdf")).exists());
        menu("b.pdf").performItemClick(1);
        idle();
        // No video render app is installed in this test, so the install prompt appears.
        installDialog();

        menu = menu("c.epub");
        assertLabels(menu.getListView().getAdapter(), R.string.share_pdf, R.string.delete_pdf);
        menu.performItemClick(0);
        assertEquals(Intent.ACTION_SEND, started().getAction());
    }

    @Test
    public void shareSendsACachedCopyOrReportsFailure() throws Exception {
        open("a.pdf", "b.pdf");
        // Sharing copies the file into cache/shared under the same name and sends it as a content
        // URI of the app's provider, with type application/pdf and read permission granted.
        choose(options("a.pdf"), 2);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("ru.quavilio.minipdfviewerreader.provider", uri.getAuthority());
        File copy = new File(app.getCacheDir(), "shared/a.pdf");
        assertArrayEquals(Files.readAllBytes(new File(path("a.pdf")).toPath()), Files.readAllBytes(copy.toPath()));

        // With the file gone from disk, sharing fails: an error toast appears and no activity is
        // started.
        new File(path("b.pdf")).delete();
        choose(options("b.pdf"), 2);
        waitUntil(() -> app.getString(R.string.error_share_file).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesFileFromDiskAndListAndRefreshesWidgets() throws Exception {
        open("a.pdf", "b.pdf");
        // Cleared so the first recorded broadcast is the one the delete sends.
        shadowOf(app).clearBroadcastIntents();
        choose(options("a.pdf"), 3);
        assertFalse(new File(path("a.pdf")).exists());
        assertEquals(1, count());
        // The toolbar title counts the files left after the delete.
        assertEquals("1 files found", title());
        assertEquals(app.getString(R.string.pdf_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // a non-empty directory can't be deleted
        new File(path("b.pdf")).delete();
        // b.pdf is recreated as a directory holding a file, so deleting it fails.
        doc("b.pdf/keep");
        choose(options("b.pdf"), 3);
        assertEquals(app.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
        // A failed delete leaves the list at one row.
        assertEquals(1, count());
    }
}
