/*
 * Drives MainActivity and the home-screen widget under Robolectric. It covers the storage
 * permission request and its refusal dialog, the widget's PDF list with refresh and tap-to-open,
 * reopening the last file at its page, and the update snackbar. Helpers start the activity, answer
 * its permission request under request code 100, and read the WebView's last loaded URL to compare
 * with an expected viewer URL. Widget checks first wait for the WIDGET_LIST preference to be
 * written, then build a RemoteViewsFactory as a host would and read row texts from inflated views.
 * The static update availability is reset after every test.
 */
package ru.quavilio.minipdfviewerreader;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.widget.WidgetProvider;
import ru.quavilio.minipdfviewerreader.widget.WidgetRemoteViewsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storage permission, home-screen widget, reopen last file, in-app update. */
public class PermissionWidgetTest extends AppTestBase {

    /**
     * Permissions named in each simulated result; they pair one-to-one with the single-entry grant
     * arrays passed alongside.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void resetUpdate() throws Exception {
        // updateAvailability is a static field, so without this reset a value set by one test
        // would still hold in the next; the snackbar test's first check expects the snackbar
        // hidden at this value.
        setStatic(AppUpdateManager.class, "updateAvailability", 1);
    }

    private static String viewer(File file, int page) {
        return "file:///android_asset/web/viewer.html?file=" + Uri.encode(Uri.fromFile(file).toString()) + "#page=" + page;
    }

    /**
     * Reads, from the WebView's shadow, the URL the activity loaded last, without running any
     * page.
     */
    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Starts the activity with no intent and checks that it asked for storage under request code
     * 100. It then answers with the given grant result and idles the main looper, so the
     * activity's reaction (dialog or scan) has run before the caller looks.
     */
    private MainActivity answer(int result) throws Exception {
        MainActivity activity = start();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, PERMS, new int[]{result});
        idle();
        return activity;
    }

    /**
     * WIDGET_LIST is the preference a widget scan writes its list to, so a non-null value is taken
     * as the scan having finished.
     */
    private void waitWidgetList() throws Exception {
        waitUntil(() -> Prefs.getInstance().getString("WIDGET_LIST", null) != null);
    }

    /**
     * Builds the row factory for one widget id through the service, then calls onCreate and
     * onDataSetChanged so the factory has loaded its rows before getCount or getViewAt is asked.
     */
    private RemoteViewsService.RemoteViewsFactory rows(int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetRemoteViewsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /**
     * Applies the row's RemoteViews to a real view in the app context and reads one TextView from
     * it, which is how these tests see what a widget row shows.
     */
    private String rowText(RemoteViewsService.RemoteViewsFactory rows, int position, int id) {
        View row = rows.getViewAt(position).apply(app, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A VIEW intent that arrives before the permission is granted is not lost: after the grant the
     * activity scans, listing one file, and then loads that same file at page 0.
     */
    @Test
    public void grantedPermissionScansAndReplaysThePendingView() throws Exception {
        File pdf = doc("a.pdf");
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        activity.onRequestPermissionsResult(100, PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        waitScan(activity);
        assertEquals(1, listAdapter(activity).getItemCount());
        assertEquals(viewer(pdf, 0), loadedUrl(activity));
    }

    /**
     * On refusal the activity shows a dialog with permission_msg. Its positive button opens this
     * package's details page in system settings and finishes the activity, and its negative button
     * also finishes it.
     */
    @Test
    public void refusedPermissionDialogAllowOpensSettingsRefuseFinishes() throws Exception {
        MainActivity activity = answer(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.quavilio.minipdfviewerreader", settings.getDataString());
        assertTrue(activity.isFinishing());

        // A second, fresh activity is refused again so the negative button is checked on a dialog
        // of its own.
        activity = answer(PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Creating a widget starts a scan: a.pdf and Docs/b.pdf are listed and c.epub is not, so the
     * widget takes PDFs only and includes subfolders.
     */
    @Test
    public void widgetListsPdfsRefreshesAndOpensTheTappedFile() throws Exception {
        grantStorage();
        File a = doc("a.pdf");
        doc("Docs/b.pdf");
        doc("c.epub");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        waitWidgetList();
        RemoteViewsService.RemoteViewsFactory rows = rows(id);
        assertEquals(2, rows.getCount());
        Set<String> names = new HashSet<>();
        // Rows are matched by path rather than by an assumed order, so the test holds whatever
        // order the widget sorts into; row ends as the index whose path is a.pdf's.
        int row = -1;
        for (int i = 0; i < 2; i++) {
            names.add(rowText(rows, i, R.id.tv_widget_filename));
            if (rowText(rows, i, R.id.tv_widget_path).equals(a.getAbsolutePath())) {
                row = i;
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("a.pdf", "b.pdf")), names);

        // A file added after the first scan shows up once ACTION_REFRESH has rescanned, taking the
        // count from 2 to 3.
        doc("d.pdf");
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent("ACTION_REFRESH").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        waitWidgetList();
        // rows(id) builds a new factory, which loads the list stored by the refresh.
        assertEquals(3, rows(id).getCount());

        // the row's fill-in intent as merged into the provider's click template
        PdfItem item = new PdfItem(rowText(rows, row, R.id.tv_widget_filename), rowText(rows, row, R.id.tv_widget_path));
        // The click makes the provider start MainActivity with the OPEN_WIDGET action, and
        // starting the activity from that intent must load a.pdf at page 0.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent("ACTION_ON_ITEM_CLICK").putExtra("COMMAND", "CLICK").putExtra("ITEM", item));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.quavilio.minipdfviewerreader.OPEN_WIDGET", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(viewer(a, 0), loadedUrl(start(open)));
        // the app's start refreshes the widget too; let that scan end inside this test
        waitWidgetList();
    }

    /**
     * The same OPEN_WIDGET action goes through pause, onNewIntent and resume to an activity that
     * is already running and has scanned, and it must also load the file at page 0.
     */
    @Test
    public void widgetTapReachesTheRunningAppAsNewIntent() throws Exception {
        grantStorage();
        File a = doc("a.pdf");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitScan(main.get());
        main.pause().newIntent(new Intent("ru.quavilio.minipdfviewerreader.OPEN_WIDGET", Uri.fromFile(a))).resume();
        idle();
        assertEquals(viewer(a, 0), loadedUrl(main.get()));
    }

    /**
     * Without storage permission, adding a widget shows widget_permission_error and the widget
     * lists no rows, even though a list was saved earlier and a.pdf exists on disk.
     */
    @Test
    public void widgetWithoutPermissionToastsAndListsNothing() throws Exception {
        doc("a.pdf");
        Prefs.getInstance().saveWidgetList(Collections.singletonList(new PdfItem("old.pdf", "/old.pdf")));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(app.getString(R.string.widget_permission_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(id).getCount());
    }

    /**
     * With PREF_SAVE_LAST_OPEN on, a.pdf is opened from the list and the JSInterface bridge then
     * reports page 3 as the page script would, so the next start must load a.pdf straight at page
     * 3.
     */
    @Test
    public void reopenLastFileRestoresTheFileAtItsPage() throws Exception {
        grantStorage();
        Prefs.getInstance().putBoolean("PREF_SAVE_LAST_OPEN", true);
        File a = doc("a.pdf");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.rv_pdf_files);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_layout).performClick();
        idle();
        WebView web = activity.findViewById(R.id.web_view);
        ((WebPageBridge) shadowOf(web).getJavascriptInterface("JSInterface")).onPageUpdated(3);
        assertEquals(viewer(a, 3), loadedUrl(start()));
    }

    /**
     * The snackbar stays hidden at the value the reset restores and shows for 3 and 2. Under 2,
     * tapping its action sets the update manager's completed flag, and after one second of
     * main-looper time the snackbar is gone.
     */
    @Test
    public void updateSnackbarShowsOnlyForAnUpdateAndRestartCompletesIt() throws Exception {
        grantStorage();
        assertEquals(View.GONE, start().findViewById(R.id.custom_snackbar).getVisibility());

        // 3: an update already in progress
        setStatic(AppUpdateManager.class, "updateAvailability", 3);
        assertEquals(View.VISIBLE, start().findViewById(R.id.custom_snackbar).getVisibility());

        setStatic(AppUpdateManager.class, "updateAvailability", 2);
        MainActivity activity = start();
        View snackbar = activity.findViewById(R.id.custom_snackbar);
        assertEquals(View.VISIBLE, snackbar.getVisibility());
        click(activity, R.id.snack_action);
        // Both the private appUpdateManager field and its completed flag are read by reflection,
        // since neither is exposed.
        assertTrue((Boolean) getField(getField(activity, "appUpdateManager"), "completed"));
        // Advances the main looper's clock by one second so that delayed posts run; the next check
        // expects the snackbar hidden only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, snackbar.getVisibility());
    }
}
