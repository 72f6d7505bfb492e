/*
 * Tests MainActivity's panels reached from the toolbar popup, the settings and directory filter,
 * the about and support screens, the rating card, billing callbacks, and back navigation. shown()
 * reports which panel is visible as an index into PANELS. menu() opens the popup and clicks an
 * entry by position; the tests use 0 browse, 1 settings, 2 rate, 3 share app, 4 support and 5
 * about. Billing tests wrap the billing client's listener through reflection to record response
 * codes. The rating tests seed a read count so the rating card appears.
 */
package ru.quavilio.minipdfviewerreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.billing.BillingManager;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main menu, settings, directory filter, about, support, rating card, purchases, back navigation. */
public class MenuScreensTest extends AppTestBase {

    /**
     * Order matters, because shown() returns an index into this array: 0 list, 1 settings, 2
     * directory filter, 3 about, 4 support, 5 PDF viewer.
     */
    private static final int[] PANELS = {R.id.main_layout, R.id.setting_layout, R.id.filter_layout,
            R.id.about_layout, R.id.support_layout, R.id.pdf_viewer};

    private MainActivity list(String... docs) throws Exception {
        grantStorage();
        for (String d : docs) {
            doc(d);
        }
        return start();
    }

    /**
     * Checks in array order, so the earliest visible panel wins; returns -1 when none is visible.
     */
    private static int shown(Activity a) {
        for (int i = 0; i < PANELS.length; i++) {
            if (a.findViewById(PANELS[i]).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    private static void menu(MainActivity a, int pos) throws Exception {
        click(a, R.id.iv_toolbar_menu);
        ((ListPopupWindow) getField(a, "popupMenu")).performItemClick(pos);
        idle();
    }

    private static View row(Activity a, int rvId, int i) {
        RecyclerView rv = a.findViewById(rvId);
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // Forces a 1080x4000 layout so the holder at position i exists before its view is
        // returned.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static Intent next(Activity a) {
        // Consumes the next started intent; null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private String market(String pkg) {
        return "market://details?id=" + pkg;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertShareApp(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a fixed prefix followed by the Play Store page of the app's own
        // package.
        assertEquals("Try this PDF reader: https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mainMenuOpensEachEntry() throws Exception {
        MainActivity a = list("a.pdf");
        menu(a, 1);
        assertEquals(1, shown(a));
        assertEquals("Settings", ((TextView) a.findViewById(R.id.tv_toolbar_main_title)).getText().toString());
        a.onBackPressed();
        menu(a, 2);
        // Entry 2 opens the market page of the app itself, and entry 3 wraps an app-share intent
        // in a chooser.
        assertEquals(market(app.getPackageName()), next(a).getDataString());
        menu(a, 3);
        assertShareApp(next(a));
        menu(a, 4);
        assertEquals(4, shown(a));
        a.onBackPressed();
        menu(a, 5);
        assertEquals(3, shown(a));
    }

    @Test
    public void browsePickerOpensPdfsOnly() throws Exception {
        MainActivity a = list();
        // Created after start, so the file is not on the list, yet picking it still opens it.
        File pdf = doc("Docs/picked.pdf");
        menu(a, 0);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The browse entry starts the picker for a result with request code 101, in file-choice
        // mode.
        assertEquals(101, picker.requestCode);
        assertTrue(picker.intent.getBooleanExtra("mfp_file_choice", false));
        // A djvu path is rejected with a wrong-format toast, and the list panel stays shown.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_file_path", storage + "/Docs/scan.djvu"));
        idle();
        assertEquals(app.getString(R.string.error_wrong_format), toast());
        assertEquals(0, shown(a));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("result_file_path", pdf.getPath()));
        idle();
        // A PDF result opens the viewer panel and loads a URL naming the picked file.
        assertEquals(5, shown(a));
        String url = shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("picked.pdf"));
    }

    @Test
    public void settingsSwitchesSaveAndRefilter() throws Exception {
        MainActivity a = list("a.pdf", "b.epub");
        menu(a, 1);
        // Turning the extension filter off saves false, unchecks the switch, and drops b.epub from
        // the list; turning it on again restores both rows.
        click(a, R.id.btn_filter_extensions);
        assertFalse(Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true));
        assertFalse(((SwitchCompat) a.findViewById(R.id.switch_filter_extensions)).isChecked());
        assertEquals(1, listAdapter(a).getItemCount());
        click(a, R.id.btn_filter_extensions);
        assertEquals(2, listAdapter(a).getItemCount());
        click(a, R.id.switch_volume_scroll);
        // Volume scrolling defaults to on and open-last to off, so one click each flips them to
        // false and true.
        assertFalse(Prefs.getInstance().getBoolean("PREF_SCROLL_VOLUME", true));
        click(a, R.id.switch_open_last);
        assertTrue(Prefs.getInstance().getBoolean("PREF_SAVE_LAST_OPEN", false));
        click(a, R.id.btn_filter_list);
        assertEquals(2, shown(a));
    }

    @Test
    public void nightModeSwitchRecreatesOnSettings() throws Exception {
        grantStorage();
        // Built with its own controller, not start(), so that after the night-mode switch the same
        // controller's get() returns the recreated activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity a = c.get();
        waitScan(a);
        menu(a, 1);
        click(a, R.id.switch_night_mode);
        assertTrue(Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity has been recreated: b is a new instance, reopened on the settings panel
        // with the switch checked.
        MainActivity b = c.get();
        assertNotSame(a, b);
        waitScan(b);
        assertEquals(1, shown(b));
        assertTrue(((SwitchCompat) b.findViewById(R.id.switch_night_mode)).isChecked());
        // The controller is torn down here because it was created outside start().
        c.pause().stop().destroy();
    }

    @Test
    public void directoryFilterAddsAndRemovesDirectories() throws Exception {
        MainActivity a = list("Docs/a.pdf", "Books/b.pdf", "Android/c.pdf");
        menu(a, 1);
        click(a, R.id.btn_filter_list);
        RecyclerView filters = a.findViewById(R.id.rv_filter);
        // The filter list starts with one entry, storage/Android, as the saved preference shows.
        assertEquals(1, filters.getAdapter().getItemCount());
        click(a, R.id.btn_add_filter);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Adding a filter starts the picker with request code 102 in directory-only mode, without
        // files.
        assertEquals(102, picker.requestCode);
        assertFalse(picker.intent.getBooleanExtra("mfp_show_files", true));
        String books = storage + "/Books";
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("result_file_path", books));
        idle();
        // Entries are saved joined by ';' in the order added. Both Android/c.pdf and Books/b.pdf
        // are then hidden, leaving 1 row.
        assertEquals(storage + "/Android;" + books, Prefs.getInstance().getString("DIR_FILTER_LIST", ""));
        assertEquals(2, filters.getAdapter().getItemCount());
        assertEquals(1, listAdapter(a).getItemCount());
        // Deleting row 1, the Books entry, restores the saved value and brings b.pdf back.
        row(a, R.id.rv_filter, 1).findViewById(R.id.iv_filter_delete).performClick();
        idle();
        assertEquals(storage + "/Android", Prefs.getInstance().getString("DIR_FILTER_LIST", ""));
        assertEquals(1, filters.getAdapter().getItemCount());
        assertEquals(2, listAdapter(a).getItemCount());
    }

    @Test
    public void aboutAndLinksOpenABrowserOrToast() throws Exception {
        MainActivity a = list();
        // With no browser installed, a toast shows and no activity starts.
        click(a, R.id.iv_toolbar_site);
        assertEquals(app.getString(R.string.error_missing_browser), toast());
        assertNull(next(a));

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // A VIEW filter with the DEFAULT and BROWSABLE categories and the https scheme lets the
        // site link resolve to the registered browser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        click(a, R.id.iv_toolbar_site);
        Intent site = next(a);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(app.getString(R.string.site_url), site.getDataString());

        menu(a, 5);
        ViewGroup about = a.findViewById(R.id.about_layout);
        assertEquals("vc - 53 | vn - 1.23.51", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        // The privacy and blog links are taken by their position among the about layout's
        // children.
        about.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.privacy_url), next(a).getDataString());
        about.getChildAt(2).performClick();
        assertEquals(app.getString(R.string.blog_view_url), next(a).getDataString());
    }

    /** Records what the billing client reports back to the app. */
    private static List<Integer> recordBilling(BillingManager bm) throws Exception {
        // Filled as callbacks arrive, so tests read it after the clicks.
        final List<Integer> codes = new ArrayList<>();
        // Kept under its listener type so the wrapper can forward to it; the local name hides the
        // inherited app field inside this method.
        final PurchasesUpdatedListener app = bm;
        Object client = getField(bm, "billingClient");
        Field f = client.getClass().getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        // Replaces the client's private listener with one that records each response code and then
        // forwards to the manager, so the app still sees every result.
        f.set(client, (PurchasesUpdatedListener) (r, l) -> {
            codes.add(r.getResponseCode());
            app.onPurchasesUpdated(r, l);
        });
        return codes;
    }

    @Test
    public void supportDonatesTheKnownProductRatesSharesAndRestores() throws Exception {
        MainActivity a = list();
        BillingManager bm = (BillingManager) getField(a, "billingManager");
        List<Integer> billing = recordBilling(bm);
        // Putting a details entry into the manager's map makes the donate product known and
        // supplies the "$1" price label.
        bm.getSkuDetails().put("donate_v1", new SkuDetails("{\"productId\":\"donate_v1\",\"price\":\"$1\"}"));
        menu(a, 4);
        assertEquals("$1", ((TextView) a.findViewById(R.id.tv_support_donate_value)).getText().toString());
        click(a, R.id.btn_donate);
        // The donate click yields exactly one callback, with code 4, and nothing is acknowledged.
        assertEquals(Arrays.asList(4), billing);
        assertTrue(((List<?>) getField(getField(bm, "billingClient"), "acknowledgedTokens")).isEmpty());

        click(a, R.id.btn_support_rate);
        assertEquals(market(app.getPackageName()), next(a).getDataString());
        click(a, R.id.btn_support_share);
        assertShareApp(next(a));
        click(a, R.id.tv_support_restore);
        // Restore shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void donateWithoutProductSellsNothing() throws Exception {
        MainActivity a = list();
        List<Integer> billing = recordBilling((BillingManager) getField(a, "billingManager"));
        menu(a, 4);
        click(a, R.id.btn_donate);
        // Without a details entry, donate never reaches the client: no callback is recorded and
        // the price label stays empty.
        assertTrue(billing.isEmpty());
        assertEquals("", ((TextView) a.findViewById(R.id.tv_support_donate_value)).getText().toString());
    }

    @Test
    public void purchasesAreAcknowledgedAndErrorsToasted() throws Exception {
        MainActivity a = list();
        BillingManager bm = (BillingManager) getField(a, "billingManager");
        // Both purchases have purchaseState 1 and a result code of 0, and their tokens are
        // acknowledged in the given order.
        bm.onPurchasesUpdated(new BillingResult(0), Arrays.asList(
                new Purchase("{\"productId\":\"donate_v1\",\"purchaseToken\":\"d\",\"purchaseState\":1}", ""),
                new Purchase("{\"productId\":\"remove_ads_v1\",\"purchaseToken\":\"r\",\"purchaseState\":1}", "")));
        assertEquals(Arrays.asList("d", "r"), getField(getField(bm, "billingClient"), "acknowledgedTokens"));
        // Each of codes 2 and -1 maps to its own toast; idle() lets the toast post before it is
        // read.
        bm.onPurchasesUpdated(new BillingResult(2), null);
        idle();
        assertEquals(app.getString(R.string.err_no_internet), toast());
        bm.onPurchasesUpdated(new BillingResult(-1), null);
        idle();
        assertEquals(app.getString(R.string.err_service_disconnected), toast());
    }

    private MainActivity ratingList() throws Exception {
        // A read count of 5 together with six documents makes the list include the rating card.
        Prefs.getInstance().putInt("RATING_READ_COUNT", 5);
        return list("1.pdf", "2.pdf", "3.pdf", "4.pdf", "5.pdf", "6.pdf");
    }

    private static int card(MainActivity a) {
        RecyclerView.Adapter<?> adapter = listAdapter(a);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The rating card is the item with view type 1; -1 means the card is gone.
            if (adapter.getItemViewType(i) == 1) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(MainActivity a, int... ids) {
        for (int id : ids) {
            // The card is found again before each click, after the previous click has been
            // handled.
            row(a, R.id.rv_pdf_files, card(a)).findViewById(id).performClick();
            idle();
        }
    }

    @Test
    public void ratingCardRatesAndHidesForGood() throws Exception {
        MainActivity a = ratingList();
        // Six documents plus the card make 7 items, while the title counts only the files.
        assertEquals(7, listAdapter(a).getItemCount());
        assertEquals("6 files found", ((TextView) a.findViewById(R.id.tv_toolbar_main_title)).getText().toString());
        View card = row(a, R.id.rv_pdf_files, card(a));
        // Answering yes reveals the rate prompt. Rating then opens the app's market page, removes
        // the card, and saves SHOW_RATING_APP as false, so a fresh start shows no card either.
        tap(a, R.id.btn_rating_question_yes);
        assertEquals(View.VISIBLE, card.findViewById(R.id.rating_rate).getVisibility());
        tap(a, R.id.btn_rating_rate_yes);
        assertEquals(market(app.getPackageName()), next(a).getDataString());
        assertEquals(-1, card(a));
        assertFalse(Prefs.getInstance().getBoolean("SHOW_RATING_APP", true));
        assertEquals(-1, card(start()));
    }

    @Test
    public void ratingCardOffersOtherAppThenFeedback() throws Exception {
        MainActivity a = ratingList();
        // Saying no and then yes opens the market page of the other reader app and removes the
        // card.
        tap(a, R.id.btn_rating_question_no, R.id.btn_rating_simplepdf_yes);
        assertEquals(market("ru.quavilio.simplepdfreader"), next(a).getDataString());
        assertEquals(-1, card(a));

        // The flag is reset and the activity restarted so the card appears again for the feedback
        // path.
        Prefs.getInstance().putBoolean("SHOW_RATING_APP", true);
        a = start();
        // No, no, then yes sends a mailto intent to the feedback address and removes the card.
        tap(a, R.id.btn_rating_question_no, R.id.btn_rating_simplepdf_no, R.id.btn_rating_feedback_yes);
        Intent mail = next(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        assertEquals(-1, card(a));
    }

    @Test
    public void backReturnsOneLevelUp() throws Exception {
        MainActivity a = list("a.pdf");
        // The whole sequence runs twice, first with the hardware back and then with the toolbar
        // arrow.
        for (boolean key : new boolean[]{true, false}) {
            for (int entry : new int[]{1, 4, 5}) {
                menu(a, entry);
                back(a, key);
                assertEquals(0, shown(a));
            }
            // From the filter panel, back returns to settings, and one more back reaches the list.
            menu(a, 1);
            click(a, R.id.btn_filter_list);
            back(a, key);
            assertEquals(1, shown(a));
            back(a, key);
            // Row 0 is a.pdf, so clicking its card opens the viewer, and back returns to the list.
            row(a, R.id.rv_pdf_files, 0).findViewById(R.id.card_layout).performClick();
            idle();
            assertEquals(5, shown(a));
            back(a, key);
            assertEquals(0, shown(a));
        }
        assertFalse(a.isFinishing());
        // Back on the list panel itself finishes the activity.
        back(a, true);
        assertTrue(a.isFinishing());
    }

    private static void back(MainActivity a, boolean key) {
        // True uses onBackPressed and flushes the looper; false clicks the toolbar back arrow.
        if (key) {
            a.onBackPressed();
            idle();
        } else {
            click(a, R.id.iv_toolbar_back);
        }
    }
}
