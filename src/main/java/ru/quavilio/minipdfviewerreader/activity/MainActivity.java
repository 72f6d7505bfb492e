/*
 * Runs the app's single screen, which holds a list of found documents, a settings panel, a
 * directory filter, an about panel, a support panel and a PDF reader in one layout; screenMode
 * selects which one applyScreenMode shows. At startup it reads preferences and gets storage
 * permission, then a DocumentScanner fills the PdfListAdapter. Every way of opening a file sets
 * fileName, filePath and fileUri, lets registerRecentFile pick the start page, and calls
 * openPdfFile, which passes the file to PdfViewer. Incoming intents go through handleActionIntent
 * to FileOpener, which reports back through the FileLoadListener callbacks. Helper listeners are
 * detached in onPause by releaseTasks and attached again in onResume.
 */
package ru.quavilio.minipdfviewerreader.activity;

import androidx.core.content.res.ResourcesCompat;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.github.obriza.materialfilepicker.MaterialFilePicker;
import io.github.obriza.materialfilepicker.ui.FilePickerActivity;
import ru.quavilio.minipdfviewerreader.App;
import ru.quavilio.minipdfviewerreader.ActionListener;
import ru.quavilio.minipdfviewerreader.DialogHelper;
import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.billing.BillingManager;
import ru.quavilio.minipdfviewerreader.customview.CustomSnackbar;
import ru.quavilio.minipdfviewerreader.customview.PdfViewer;
import ru.quavilio.minipdfviewerreader.adapter.FilterAdapter;
import ru.quavilio.minipdfviewerreader.adapter.PdfListAdapter;
import ru.quavilio.minipdfviewerreader.adapter.PopupAdapter;
import ru.quavilio.minipdfviewerreader.listeners.FileLoadListener;
import ru.quavilio.minipdfviewerreader.listeners.FileOpener;
import ru.quavilio.minipdfviewerreader.model.NamedCounter;
import ru.quavilio.minipdfviewerreader.model.PageInfo;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.model.StorageBean;
import ru.quavilio.minipdfviewerreader.tasks.DocumentDownloader;
import ru.quavilio.minipdfviewerreader.tasks.DocumentScanner;
import ru.quavilio.minipdfviewerreader.tasks.DocumentSharer;
import ru.quavilio.minipdfviewerreader.utils.AppUtils;
import ru.quavilio.minipdfviewerreader.utils.StorageHelper;
import ru.quavilio.minipdfviewerreader.widget.WidgetProvider;

/**
 * Implements FileLoadListener so the FileOpener, which gets this activity as its listener in
 * onResume, can report download progress and the final local path through onProgress,
 * onDownloadStarted and onFileLoaded.
 */
public class MainActivity extends AppCompatActivity implements FileLoadListener {

    private PdfViewer pdfViewer;
    private RecyclerView pdfList;
    private RecyclerView filterList;

    private View mainLayout;
    private View settingLayout;
    private View filterLayout;
    private View aboutLayout;
    private View supportLayout;

    private RelativeLayout mainToolbar;
    private LinearLayout searchToolbar;

    private TextView toolbarTitle;
    private TextView placeholderText;
    private EditText searchInput;
    private ImageView readerTypeButton;
    private ImageView searchButton;
    private ImageView backButton;
    private ImageView siteButton;
    private CustomSnackbar updateSnackbar;
    private ImageView menuButton;
    private ProgressBar progressBar;
    private View sharePlaceholder;
    private View appToolbar;
    private LinearLayout taskProgress;

    private SwitchCompat filterExtensionsSwitch;
    private SwitchCompat nightModeSwitch;
    private TextView donateValueText;
    private ListPopupWindow popupMenu;
    /**
     * Created only on API 21 and above, in initAppUpdate, so every other use checks it for null
     * first.
     */
    private AppUpdateManager appUpdateManager;
    private DocumentSharer sharer;
    private BillingManager billingManager;
    private DocumentScanner fileScanner;

    /**
     * Loaded from Prefs in onCreate before any file can be opened. Each entry pairs a file name
     * with the last page read, and onIndexChanged writes the reader's page into the entry at
     * recentIndex.
     */
    private List<NamedCounter> recentFiles;
    /**
     * Holds a VIEW or widget intent that arrived while storage permission was still missing;
     * onRequestPermissionsResult replays it once the permission is granted and then clears it.
     */
    private Intent pendingIntent;
    /**
     * fileName, filePath and fileUri are always set together and describe the document to open;
     * openPdfFile refuses to open anything if any of the three is null.
     */
    private String fileName = null;
    private String filePath = null;
    private Uri fileUri = null;
    /**
     * One FileOpener lives as long as the activity. This activity is its listener only between
     * onResume and onPause, and release is called when the activity finishes for good, not on a
     * configuration change.
     */
    private final FileOpener fileOpener = new FileOpener();
    // 0 - file list, 1 - settings, 2 - directory filter, 3 - about, 4 - support, 5 - reader
    private int screenMode = 0;
    /**
     * The page passed to openFile. onIndexChanged keeps it current while reading,
     * registerRecentFile replaces it with the stored page, and closing a file resets it to 0.
     */
    private int currentPage = 0;
    /**
     * Index into recentFiles of the open document, or -1 when no document is open; while it is -1,
     * onIndexChanged skips updating the recent list.
     */
    private int recentIndex = -1;
    /**
     * True when another app launched this activity with ACTION_VIEW. It makes back close the
     * activity rather than return to the list, and it survives night-mode recreation through the
     * EXTRA_OPENED_FROM_VIEW extra.
     */
    private boolean openedFromViewer;
    /**
     * True from onDownloadStarted until onFileLoaded, so that updateFilesCount does not overwrite
     * the downloading title with the file count.
     */
    private boolean isDownloading = false;

    /**
     * Switches between day and night theme. Before the switch it writes the current screen into
     * the intent extras and preferences, so that the recreated activity can restore the same
     * screen or the same open document.
     */
    private void applyNightMode(boolean nightMode) {
        // The recreated instance gets the same intent, so handleLaunchExtras reads these extras
        // back and removes them after use.
        getIntent().putExtra("EXTRA_OPENED_FROM_VIEW", openedFromViewer);
        if (screenMode == 1) {
            getIntent().putExtra("EXTRA_NIGHT_MODE_OPEN_SETTINGS", true);
        } else if (screenMode == 5) {
            getIntent().putExtra("EXTRA_NIGHT_MODE_OPEN_FILE", true);
            getIntent().putExtra("EXTRA_NIGHT_MODE_FILE_PASSWORD", pdfViewer.getFilePassword());
            // restoreLastOpenedFile needs all three LAST_OPEN values to be non-null, so they are
            // written here even when PREF_SAVE_LAST_OPEN is off.
            Prefs.getInstance().putString("LAST_OPEN_FILENAME", fileName);
            Prefs.getInstance().putString("LAST_OPEN_URI", fileUri.toString());
            Prefs.getInstance().putString("LAST_OPEN_PATH", filePath);
            Prefs.getInstance().putInt("LAST_PAGE", currentPage);
        }
        Prefs.getInstance().putBoolean("PREF_NIGHT_MODE", nightMode);
        // AppCompat applies a new default night mode to running activities by recreating them, so
        // everything the next instance needs has to be stored before this call.
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        // Detaches listeners and cancels background work before recreation, so that no callback
        // reaches the instance that is about to go away.
        releaseTasks();
        if (billingManager != null) {
            billingManager.endConnection();
        }
    }

    /**
     * Sets each panel's visibility, the toolbar buttons and the title from screenMode alone, so
     * every mode change has to go through this method to keep the screen consistent.
     */
    private void applyScreenMode() {
        mainLayout.setVisibility(screenMode == 0 ? View.VISIBLE : View.GONE);
        settingLayout.setVisibility(screenMode == 1 ? View.VISIBLE : View.GONE);
        filterLayout.setVisibility(screenMode == 2 ? View.VISIBLE : View.GONE);
        aboutLayout.setVisibility(screenMode == 3 ? View.VISIBLE : View.GONE);
        supportLayout.setVisibility(screenMode == 4 ? View.VISIBLE : View.GONE);
        pdfViewer.setVisibility(screenMode == 5 ? View.VISIBLE : View.GONE);
        appToolbar.setVisibility(screenMode == 5 ? View.GONE : View.VISIBLE);

        // The reader title shows the file name, so it uses 14sp; every other screen uses 20sp.
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenMode == 5 ? 14 : 20);
        // The reader-type toggle is shown only in reader mode and only on API 16 to 22. The
        // page-select entry in showReaderMenu uses the same API range.
        readerTypeButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && screenMode == 5 ? View.VISIBLE : View.GONE);
        backButton.setVisibility(screenMode == 0 ? View.GONE : View.VISIBLE);
        menuButton.setVisibility(screenMode == 0 || screenMode == 5 ? View.VISIBLE : View.GONE);
        siteButton.setVisibility(screenMode == 0 ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(screenMode == 0 ? View.VISIBLE : View.GONE);

        // Mode 5 sets no title here because openPdfFile sets the file name right after this method
        // returns.
        switch (screenMode) {
            case 0:
                if (pdfList.getAdapter() != null) {
                    toolbarTitle.setText(getString(R.string.files_found, ((PdfListAdapter) pdfList.getAdapter()).getFilesCount()));
                }
                break;
            case 1:
                toolbarTitle.setText(R.string.settings);
                break;
            case 2:
                toolbarTitle.setText(R.string.filter);
                break;
            case 3:
                toolbarTitle.setText(R.string.about);
                break;
            case 4:
                toolbarTitle.setText(R.string.support_projects_menu);
                break;
            case 5:
            default:
                break;
        }
    }

    /**
     * Refreshes the "files found" title only on the list screen and only while no download is
     * running; both on-screen and deferred deletes call it after the adapter changes.
     */
    private void updateFilesCount() {
        if (screenMode == 0 && !isDownloading) {
            if (pdfList.getAdapter() != null) {
                toolbarTitle.setText(getString(R.string.files_found, ((PdfListAdapter) pdfList.getAdapter()).getFilesCount()));
            }
        }
    }

    /**
     * Sends an APPWIDGET_UPDATE broadcast carrying every widget id of WidgetProvider, so that all
     * home-screen widgets reload the current file list.
     */
    private void refreshWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        Intent widgetIntent = new Intent(this, WidgetProvider.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(getApplication(), WidgetProvider.class);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(componentName));
        sendBroadcast(widgetIntent);
    }

    /**
     * fromBackKey is true for the system back key and false for the toolbar back button. When the
     * activity was opened from another app, both paths clear the last-open preferences and finish;
     * otherwise back goes one level up from the current screen.
     */
    private void handleBack(boolean fromBackKey) {
        if (openedFromViewer) {
            Prefs.getInstance().remove("LAST_OPEN_FILENAME");
            Prefs.getInstance().remove("LAST_OPEN_PATH");
            Prefs.getInstance().remove("LAST_OPEN_URI");
            Prefs.getInstance().remove("LAST_PAGE");
            // The stored last file is cleared first so that a later launch of this activity does
            // not reopen a document that was only viewed from outside.
            super.onBackPressed();
            finish();
            // Toolbar back starts a fresh instance with REFRESH_ACTIVITY. handleActionIntent then
            // shows the list with no file selected instead of leaving the app.
            if (!fromBackKey) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("ru.quavilio.minipdfviewerreader.REFRESH_ACTIVITY");
                startActivity(intent);
            }
        } else {
            // Settings, about and support return to the list. The reader closes the document. The
            // directory filter goes back to settings. The list screen itself releases the
            // FileOpener and finishes.
            switch (screenMode) {
                case 1:
                case 3:
                case 4:
                    showFileList();
                    break;
                case 5:
                    // closeFile switches to the list before reset runs, so the viewer is
                    // already hidden when its document is released.
                    closeFile();
                    pdfViewer.reset();
                    break;
                case 2:
                    openSettings();
                    break;
                default:
                    if (fileOpener != null) {
                        fileOpener.release(this);
                    }
                    finish();
                    break;
            }
        }
    }

    /**
     * Only on the first run with an empty filter, adds the external storage's top-level "Android"
     * directory as the first excluded directory. FIRST_RUN is cleared even when no such directory
     * exists, so this never runs twice.
     */
    private void initFirstRunDirFilter() {
        if (Prefs.getInstance().getBoolean("FIRST_RUN", true) && TextUtils.isEmpty(Prefs.getInstance().getString("DIR_FILTER_LIST", ""))) {
            File extStorage = Environment.getExternalStorageDirectory();
            // listFiles returns null when the directory can't be read, for example without storage
            // permission, so both null checks are needed before the loop.
            if (extStorage != null && extStorage.listFiles() != null) {
                for (File file : extStorage.listFiles()) {
                    if (file.isDirectory() && file.getName().equals("Android")) {
                        String path = file.getAbsolutePath();
                        Prefs.getInstance().putString("DIR_FILTER_LIST", path);
                    }
                }
            }
            Prefs.getInstance().putBoolean("FIRST_RUN", false);
        }
    }

    /**
     * Reopens the last document when PREF_SAVE_LAST_OPEN is on, or once after a night-mode switch
     * made from the reader. It does nothing unless the name, URI and path were all stored.
     */
    private void restoreLastOpenedFile() {
        if (Prefs.getInstance().getBoolean("PREF_SAVE_LAST_OPEN", false) || getIntent().getBooleanExtra("EXTRA_NIGHT_MODE_OPEN_FILE", false)) {
            getIntent().removeExtra("EXTRA_NIGHT_MODE_OPEN_FILE");
            String openName = Prefs.getInstance().getString("LAST_OPEN_FILENAME", null);
            String openUri = Prefs.getInstance().getString("LAST_OPEN_URI", null);
            String openPath = Prefs.getInstance().getString("LAST_OPEN_PATH", null);
            int page = Prefs.getInstance().getInt("LAST_PAGE", -1);
            if (openName == null || openUri == null || openPath == null) {
                return;
            }
            String password = null;
            // The password extra is present only after a night-mode switch of a protected
            // document. It is removed so that a later restore does not reuse it.
            if (getIntent().hasExtra("EXTRA_NIGHT_MODE_FILE_PASSWORD")) {
                password = getIntent().getStringExtra("EXTRA_NIGHT_MODE_FILE_PASSWORD");
                getIntent().removeExtra("EXTRA_NIGHT_MODE_FILE_PASSWORD");
            }
            fileUri = Uri.parse(openUri);
            fileName = openName;
            filePath = openPath;
            currentPage = page;
            // registerRecentFile replaces currentPage again: with the page stored in the recent
            // entry of the same name, or with 0 when there is no such entry.
            registerRecentFile();
            openPdfFile(password);
        }
    }

    /**
     * On API 23 and above the file scan and intent handling wait for WRITE_EXTERNAL_STORAGE;
     * without it they are deferred to onRequestPermissionsResult. Below API 23 the permission
     * comes with the install, so everything runs at once.
     */
    private void initStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Only VIEW and widget intents are kept for later; REFRESH_ACTIVITY needs no file
                // access, so it is dropped while the permission is pending.
                if (getIntent().getAction() != null && (getIntent().getAction().equals(Intent.ACTION_VIEW) || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.OPEN_WIDGET"))) {
                    pendingIntent = getIntent();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                refreshWidgets();
                initFirstRunDirFilter();
                loadPdfFiles();
                if (getIntent().getAction() != null && (getIntent().getAction().equals(Intent.ACTION_VIEW) || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.OPEN_WIDGET") || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.REFRESH_ACTIVITY"))) {
                    handleActionIntent(getIntent());
                }
            }
        } else {
            // On older devices the intent is handled before the scan starts, the reverse of the
            // order used in the granted branch above.
            if (getIntent().getAction() != null && (getIntent().getAction().equals(Intent.ACTION_VIEW) || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.OPEN_WIDGET") || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.REFRESH_ACTIVITY"))) {
                handleActionIntent(getIntent());
            }
            refreshWidgets();
            initFirstRunDirFilter();
            loadPdfFiles();
        }
    }

    /**
     * Hides the list and shows the placeholder only when an adapter exists and has zero items;
     * with no adapter the list stays visible.
     */
    private void updateEmptyState() {
        if (pdfList.getAdapter() != null && pdfList.getAdapter().getItemCount() == 0) {
            pdfList.setVisibility(View.GONE);
            placeholderText.setVisibility(View.VISIBLE);
        } else {
            pdfList.setVisibility(View.VISIBLE);
            placeholderText.setVisibility(View.GONE);
        }
    }

    /**
     * Matches by file name only. Example: with recentFiles holding ("a.pdf", 7), opening a.pdf
     * sets recentIndex to that entry and currentPage to 7, so the reader resumes at page 7.
     * Opening b.pdf appends ("b.pdf", 0), saves the list and starts at page 0.
     */
    private void registerRecentFile() {
        // An empty list can't hold a match, so a new entry is appended straight away and saved.
        if (recentFiles.size() == 0) {
            currentPage = 0;
            NamedCounter newRecent = new NamedCounter(fileName, currentPage);
            recentFiles.add(newRecent);
            recentIndex = recentFiles.indexOf(newRecent);
            Prefs.getInstance().saveSavedFiles(recentFiles);
        } else {
            boolean found = false;
            for (NamedCounter recent : recentFiles) {
                if (recent.getName().equals(fileName)) {
                    found = true;
                    recentIndex = recentFiles.indexOf(recent);
                    currentPage = recent.getCount();
                    break;
                }
            }
            // The list is saved only when an entry is added; an existing entry's page is saved
            // later by onIndexChanged.
            if (!found) {
                currentPage = 0;
                NamedCounter newRecent = new NamedCounter(fileName, currentPage);
                recentFiles.add(newRecent);
                recentIndex = recentFiles.indexOf(newRecent);
                Prefs.getInstance().saveSavedFiles(recentFiles);
            }
        }
    }

    /**
     * Reads extras that applyNightMode left for the recreated instance, and removes each one so it
     * acts only once. Settings are reopened when requested; otherwise the last document is
     * restored, unless this start opens another app's document.
     */
    private void handleLaunchExtras() {
        if (getIntent().hasExtra("EXTRA_OPENED_FROM_VIEW")) {
            openedFromViewer = getIntent().getBooleanExtra("EXTRA_OPENED_FROM_VIEW", false);
            getIntent().removeExtra("EXTRA_OPENED_FROM_VIEW");
        }
        if (getIntent().getBooleanExtra("EXTRA_NIGHT_MODE_OPEN_SETTINGS", false)) {
            getIntent().removeExtra("EXTRA_NIGHT_MODE_OPEN_SETTINGS");
            openSettings();
        } else if ((getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_VIEW))
                && (!openedFromViewer || getIntent().getBooleanExtra("EXTRA_NIGHT_MODE_OPEN_FILE", false))) {
            restoreLastOpenedFile();
        }
    }

    /**
     * updateListener is passed to registerListener here and to unregisterListener in onDestroy,
     * so the two calls have to stay paired.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(updateListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // An available update that allows the flexible type starts startUpdateFlow; an
                // update already in progress only shows the restart snackbar.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        startUpdateFlow(appUpdateInfo);
                    }
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    showUpdateSnackbar();
                }
            }
        });
    }

    /**
     * Setting the text to empty has to reach the adapter so the full list comes back, so the
     * watcher is attached just for that setText and removed again. The search toolbar is then
     * swapped back for the main toolbar.
     */
    private void resetSearch() {
        searchInput.addTextChangedListener(searchTextWatcher);
        searchInput.setText("");
        searchInput.clearFocus();
        searchInput.removeTextChangedListener(searchTextWatcher);
        searchToolbar.setVisibility(View.GONE);
        mainToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a browsable VIEW intent only if some activity resolves it; otherwise it shows a
     * missing-browser toast instead of throwing ActivityNotFoundException.
     */
    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_missing_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a per-file popup. Ids 10 (to image, .pdf on API 21 and above) and 11 (to video, .pdf
     * only) are optional; 12 (share) and 13 (delete) are always there. The click handler switches
     * on these ids, so they must stay in step with the PageInfo entries.
     */
    private void showFileMenu(final PdfItem item, View anchor) {
        List<PageInfo> listData = new ArrayList<>();
        if (item.getPath().toLowerCase().endsWith(".pdf") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PageInfo page = new PageInfo(10, R.drawable.ic_pdf_to_image, getString(R.string.convert_pdf_to_image));
            listData.add(page);
        }
        if (item.getPath().toLowerCase().endsWith(".pdf")) {
            PageInfo page = new PageInfo(11, R.drawable.ic_pdf_to_video, getString(R.string.convert_pdf_to_video));
            listData.add(page);
        }
        PageInfo share = new PageInfo(12, R.drawable.ic_share, getString(R.string.share_pdf));
        listData.add(share);
        PageInfo delete = new PageInfo(13, R.drawable.ic_delete, getString(R.string.delete_pdf));
        listData.add(delete);

        // Only one popup is kept in popupMenu; any earlier one is dismissed so it doesn't stay on
        // screen and lose its reference.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        popupMenu = new ListPopupWindow(this);
        PopupAdapter adapter = new PopupAdapter(this, R.layout.custom_popup_item, listData);
        popupMenu.setAnchorView(anchor);
        popupMenu.setAdapter(adapter);
        popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_bg));
        // The popup width is measured from the adapter's item views, so the longest label fits
        // without clipping.
        int width = AppUtils.measureContentWidth(this, adapter);
        popupMenu.setContentWidth(width);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PageInfo selected = (PageInfo) parent.getItemAtPosition(position);
                switch (selected.getIndex()) {
                    case 12:
                        sharePdf(item.getPath(), item.getName());
                        break;
                    case 13:
                        deleteFile(item);
                        break;
                    case 10:
                        AppUtils.openWithApp(MainActivity.this, item, getString(R.string.render_intent_action), getString(R.string.render_app_id));
                        break;
                    case 11:
                        AppUtils.openWithApp(MainActivity.this, item, getString(R.string.video_render_intent_action), getString(R.string.video_render_app_id));
                        break;
                    default:
                        break;
                }
                popupMenu.dismiss();
            }
        });
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * Deletes through a FileProvider content URI first. If that URI can't be built, it falls back
     * to File.delete. Either way, the media scan decides whether the file is really gone before
     * the list and the widgets are updated.
     */
    private void deleteFile(final PdfItem item) {
        final File file = new File(item.getPath());
        try {
            // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
            // outside the provider's configured paths, which leads to the catch branch below.
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            getContentResolver().delete(fileUri, null, null);
            // Rescanning the path lets the media store drop the entry. The scan callback is not
            // guaranteed to arrive on the main thread, so every view change inside it goes through
            // runOnUiThread.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Success is judged by the file being absent after the scan, not by the count
                    // the delete call returns.
                    if (!file.exists()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pdfList.getAdapter() != null) {
                                    ((PdfListAdapter) pdfList.getAdapter()).removeItem(item);
                                    updateFilesCount();
                                }
                                updateEmptyState();
                                Toast.makeText(getApplicationContext(), R.string.pdf_delete_success, Toast.LENGTH_LONG).show();
                                refreshWidgets();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
            updateFilesCount();
        } catch (IllegalArgumentException e) {
            // Reports the file name, device fields and the exception message as an analytics event
            // before trying a direct delete. A false return from File.delete shows an error toast
            // without any scan.
            e.printStackTrace();

            Map<String, Object> map = new HashMap<>();
            map.put("PDF File name", item.getName());
            map.put("Version code", 53);
            map.put("Version name", "1.23.51");
            map.put("Device name", Build.DEVICE);
            map.put("Device model", Build.MODEL);
            map.put("Error", e.getMessage());
            YandexMetrica.reportEvent("Error with deleting PDF", map);
            if (file.delete()) {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (!file.exists()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pdfList.getAdapter() != null) {
                                        ((PdfListAdapter) pdfList.getAdapter()).removeItem(item);
                                        updateFilesCount();
                                    }
                                    updateEmptyState();
                                    Toast.makeText(getApplicationContext(), R.string.pdf_delete_success, Toast.LENGTH_LONG).show();
                                    refreshWidgets();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_file, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shared by onPause, onDestroy and applyNightMode. It detaches the dialog callback and the
     * share, scan, billing and opener listeners, so that no background callback
     * reaches a paused or dead activity. onResume attaches them again.
     */
    private void releaseTasks() {
        DialogHelper.getInstance().clearCallback();
        if (sharer != null) {
            sharer.clearListener();
        }
        if (billingManager != null) {
            billingManager.clearListener();
        }
        if (fileOpener != null) {
            fileOpener.setListener(null);
        }
        // pdfViewer.detach is matched by pdfViewer.attach in onResume.
        pdfViewer.detach();
        if (fileScanner != null) {
            fileScanner.clearListener();
        }
    }

    /**
     * Does nothing until initBilling has run. It then starts a purchase for the product stored
     * under the key donate_v1, if getSkuDetails returns one.
     */
    private void purchaseDonation() {
        if (billingManager == null) {
            return;
        }
        Map<String, SkuDetails> allProducts = billingManager.getSkuDetails();
        for (String key : allProducts.keySet()) {
            if (key.equals("donate_v1")) {
                SkuDetails skuDetails = allProducts.get(key);
                billingManager.launchPurchaseFlow(this, skuDetails);
            }
        }
    }

    /**
     * Receives events from the list adapter. Scan start and end toggle the progress panel, and
     * every item action clears search focus first so the keyboard closes before a dialog, popup or
     * reader appears.
     */
    private final PdfListAdapter.PdfListCallback pdfFileListener = new PdfListAdapter.PdfListCallback() {
        @Override
        public void onScanStarted() {
            taskProgress.setVisibility(View.VISIBLE);
            pdfList.setVisibility(View.GONE);
            placeholderText.setVisibility(View.GONE);
        }

        @Override
        public void onRatingClosed(int position) {
            Prefs.getInstance().putBoolean("SHOW_RATING_APP", false);
            if (pdfList.getAdapter() != null) {
                ((PdfListAdapter) pdfList.getAdapter()).removeRating(position);
            }
        }

        @Override
        public void onScanFinished() {
            taskProgress.setVisibility(View.GONE);
            updateEmptyState();
        }

        @Override
        public void onItemLongClick(PdfItem item) {
            searchInput.clearFocus();
            DialogHelper.getInstance().showPdfOptionsDialog(MainActivity.this, item);
        }

        // A .pdf opens in this activity's reader at the page stored in its recent entry. Any other
        // extension is sent to a separate reader app with ACTION_OPEN_FILE and EXTRA_FILE_PATH, or
        // an install prompt is shown when that app is missing.
        @Override
        public void onItemClick(PdfItem item) {
            searchInput.clearFocus();
            if (item.getPath().toLowerCase().endsWith(".pdf")) {
                fileName = item.getName();
                filePath = item.getPath();
                fileUri = Uri.fromFile(new File(item.getPath()));
                registerRecentFile();
                openPdfFile(null);
            } else {
                String packageName = "ru.quavilio.ebook_reader_fb2_epub_rtf_html_mobi_txt_doc_pdf_djvu_cbr_cbz_xps_awz3";
                // .cbr and .cbz files go to a second, comic-reader package; every other non-PDF
                // format uses the default package set just above.
                if (item.getPath().endsWith(".cbr") || item.getPath().endsWith(".cbz")) {
                    packageName = "ru.quavilio.comic_book_magazine_reader_cbr_cbz";
                }
                if (AppUtils.isAppInstalled(MainActivity.this, packageName)) {
                    try {
                        Intent intent = new Intent("ACTION_OPEN_FILE");
                        intent.setPackage(packageName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_FILE_PATH", item.getPath());
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DialogHelper.getInstance().showInstallDialog(MainActivity.this, packageName);
                    }
                } else {
                    DialogHelper.getInstance().showInstallDialog(MainActivity.this, packageName);
                }
            }
            // The item is marked as opened in the adapter whichever branch ran, even when only the
            // install prompt was shown.
            if (pdfList.getAdapter() != null) {
                ((PdfListAdapter) pdfList.getAdapter()).setOpenedFile(item.getPath());
            }
        }

        @Override
        public void onMoreClick(PdfItem item, View anchor) {
            searchInput.clearFocus();
            showFileMenu(item, anchor);
        }
    };

    /**
     * Only onError acts, showing the string resource id it is given; the other billing callbacks
     * are deliberately empty.
     */
    private final BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onNoProducts() {

        }

        @Override
        public void onError(int message) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDonate() {

        }

        @Override
        public void onRemoveAds() {

        }
    };

    /**
     * Drives the list while a DocumentScanner runs. Search is disabled from onStart until results
     * arrive, because the adapter is still filling.
     */
    private final DocumentScanner.ScanListener fileScanListener = new DocumentScanner.ScanListener() {
        @Override
        public void onStart() {
            taskProgress.setVisibility(View.VISIBLE);
            pdfList.setVisibility(View.GONE);
            placeholderText.setVisibility(View.GONE);
            searchButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            // Clears fileScanner after the scan ends, so onResume does not attach a listener to a
            // finished scanner and loadPdfFiles starts from null.
            taskProgress.setVisibility(View.GONE);
            updateEmptyState();
            if (fileScanner != null) {
                fileScanner.clearListener();
                fileScanner = null;
            }
        }

        @Override
        public void onResults(final List<PdfItem> pdfData) {
            // Results can arrive after finish() was called, so views are updated only while the
            // activity is not finishing.
            if (!isFinishing()) {
                taskProgress.setVisibility(View.GONE);
                searchButton.setEnabled(true);
                if (pdfData != null && pdfList.getAdapter() != null) {
                    ((PdfListAdapter) pdfList.getAdapter()).setItems(pdfData);
                }
                updateFilesCount();
                updateEmptyState();
            }
        }
    };

    /**
     * Covers the screen with sharePlaceholder and disables the toolbar buttons while
     * DocumentSharer prepares the file, so no second share or navigation can start before onShared.
     */
    private final DocumentSharer.ShareListener shareListener = new DocumentSharer.ShareListener() {
        @Override
        public void onStart() {
            sharePlaceholder.setVisibility(View.VISIBLE);
            menuButton.setEnabled(false);
            searchButton.setEnabled(false);
            siteButton.setEnabled(false);
            backButton.setEnabled(false);
        }

        @Override
        public void onShared(Uri sharedUri) {
            sharePlaceholder.setVisibility(View.GONE);
            menuButton.setEnabled(true);
            searchButton.setEnabled(true);
            siteButton.setEnabled(true);
            backButton.setEnabled(true);
            // A null URI means the file could not be prepared; both that case and a missing share
            // target end with the same error toast.
            if (sharedUri != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, sharedUri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_share_file, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_share_file, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Registered with appUpdateManager in initAppUpdate and unregistered in onDestroy, so no state
     * callback outlives the activity.
     */
    private final InstallStateUpdatedListener updateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            }
        }
    };

    /**
     * Attached only while the search toolbar is open. Each change filters the list by the typed
     * text, and the FILTER_EXTENSIONS preference is read again on every call.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (pdfList.getAdapter() != null) {
                ((PdfListAdapter) pdfList.getAdapter()).search(s.toString(), Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Installed on the DialogHelper singleton in onResume. It turns dialog choices into actions
     * here, mostly reusing the handlers of the file popup and the reader.
     */
    private final DialogHelper.DialogCallback appDialogListener = new DialogHelper.DialogCallback() {
        @Override
        public void onConvertToImage(PdfItem item) {
            AppUtils.openWithApp(MainActivity.this, item, getString(R.string.render_intent_action), getString(R.string.render_app_id));
        }

        @Override
        public void onConvertToVideo(PdfItem item) {
            AppUtils.openWithApp(MainActivity.this, item, getString(R.string.video_render_intent_action), getString(R.string.video_render_app_id));
        }

        @Override
        public void onDelete(PdfItem item) {
            deleteFile(item);
        }

        @Override
        public void onShare(PdfItem item) {
            sharePdf(item.getPath(), item.getName());
        }

        @Override
        public void onPageSelected(int page) {
            pdfViewer.goToPage(page);
        }

        @Override
        public void showErrorMessage(int message) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        // Finishes the activity when the permission-denied dialog is refused, since the list can't
        // be built without storage access.
        @Override
        public void onPermissionRefused() {
            finish();
        }

        // Opens this app's system details page, where the permission can be granted by hand, and
        // finishes; the next launch runs the permission check again.
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        // Tries the store app through a market: URI first, then the store's web page in a browser,
        // and shows a toast only when neither intent resolves.
        @Override
        public void onInstallConfirmed(String packageName) {
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (playIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(playIntent);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(MainActivity.this, R.string.error_missing_market, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Uses the application context so the manager does not hold this activity. Its listener is
     * detached by releaseTasks and attached again in onResume.
     */
    private void initBilling() {
        billingManager = new BillingManager(getApplicationContext());
        billingManager.setListener(billingListener);
    }

    /**
     * Resets alpha and scale to 0 before animating to 1 over 300 ms, so the snackbar grows in even
     * after the dismiss animation left it hidden.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showUpdateSnackbar() {
        updateSnackbar.setVisibility(View.VISIBLE);
        updateSnackbar.setAlpha(0f);
        updateSnackbar.setScaleX(0f);
        updateSnackbar.setScaleY(0f);
        updateSnackbar.animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(300)
                .start();
    }

    /**
     * Opens the picker at the external storage root with request code 102; the chosen directory
     * returns through onActivityResult to addFilterDirResult.
     */
    private void openDirectoryPicker() {
        MaterialFilePicker filePickerDialog = new MaterialFilePicker();
        filePickerDialog.withActivity(MainActivity.this);
        filePickerDialog.withRequestCode(102);
        filePickerDialog.withRootPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        filePickerDialog.withHiddenFiles(true);
        filePickerDialog.withShowFiles(false);
        filePickerDialog.withCloseMenu(true);
        filePickerDialog.withFileChoice(false);
        filePickerDialog.start();
    }

    /**
     * Leaves the reader: clears the recent index, the page and the stored last-open values so no
     * restore brings the document back, then shows the list. The caller closes the viewer's
     * document itself.
     */
    private void closeFile() {
        recentIndex = -1;
        currentPage = 0;
        Prefs.getInstance().remove("LAST_OPEN_FILENAME");
        Prefs.getInstance().remove("LAST_OPEN_URI");
        Prefs.getInstance().remove("LAST_OPEN_PATH");
        Prefs.getInstance().remove("LAST_PAGE");
        showFileList();
    }

    /**
     * Same picker setup as openDirectoryPicker, but with request code 102 replaced by 101 and the
     * withShowFiles and withFileChoice flags set to true. The result goes to handleFilePickResult.
     */
    private void openFilePicker() {
        MaterialFilePicker filePickerDialog = new MaterialFilePicker();
        filePickerDialog.withActivity(MainActivity.this);
        filePickerDialog.withRequestCode(101);
        filePickerDialog.withRootPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        filePickerDialog.withHiddenFiles(true);
        filePickerDialog.withShowFiles(true);
        filePickerDialog.withCloseMenu(true);
        filePickerDialog.withFileChoice(true);
        filePickerDialog.start();
    }

    /**
     * Adds a directory to the semicolon-joined DIR_FILTER_LIST, ignoring duplicates. Example: ""
     * plus /s/Android gives "/s/Android", and adding /s/Download then gives
     * "/s/Android;/s/Download". The list is filtered again afterwards.
     */
    private void addFilterDirResult(Intent data) {
        String path = data.getStringExtra(FilePickerActivity.RESULT_FILE_PATH);
        if (path == null) {
            return;
        }
        boolean alreadyExist = false;
        String dirFilterData = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] dirsFilter = dirFilterData.split(";");
        // "".split(";") yields one empty string, so the isEmpty check keeps an empty preference
        // from becoming a list holding "".
        List<String> listOfItems = new ArrayList<>(TextUtils.isEmpty(dirFilterData)
                ? new ArrayList<String>() : Arrays.asList(dirsFilter));
        for (String item : listOfItems) {
            if (item.equals(path)) {
                alreadyExist = true;
                break;
            }
        }
        if (!alreadyExist) {
            listOfItems.add(path);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < listOfItems.size(); i++) {
                sb.append(listOfItems.get(i));
                if (i + 1 < listOfItems.size()) {
                    sb.append(";");
                }
            }
            Prefs.getInstance().putString("DIR_FILTER_LIST", sb.toString());
            // The filter adapter exists only after showFilterList, so it is updated in place only
            // when that screen is visible.
            if (screenMode == 2) {
                if (filterList.getAdapter() != null) {
                    ((FilterAdapter) filterList.getAdapter()).addFilter(path);
                }
            }
            if (pdfList.getAdapter() != null) {
                ((PdfListAdapter) pdfList.getAdapter()).filterItems(Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true));
            }
            updateEmptyState();
        }
    }

    /**
     * Removes the first entry equal to path, joins the rest with ";" and saves the result. An
     * unknown path leaves the list unchanged but still triggers the refilter below.
     */
    private void removeFilterDir(String path) {
        String dirFilterData = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] dirsFilter = dirFilterData.split(";");
        List<String> listOfItems = new ArrayList<>(TextUtils.isEmpty(dirFilterData)
                ? new ArrayList<String>() : Arrays.asList(dirsFilter));
        for (String item : listOfItems) {
            if (item.equals(path)) {
                // Removing during a for-each loop is allowed here only because break leaves the
                // loop right away; continuing the loop would throw
                // ConcurrentModificationException.
                listOfItems.remove(item);
                break;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listOfItems.size(); i++) {
            sb.append(listOfItems.get(i));
            if (i + 1 < listOfItems.size()) {
                sb.append(";");
            }
        }
        Prefs.getInstance().putString("DIR_FILTER_LIST", sb.toString());
        if (screenMode == 2) {
            if (filterList.getAdapter() != null) {
                ((FilterAdapter) filterList.getAdapter()).removeFilter(path);
            }
        }
        if (pdfList.getAdapter() != null) {
            ((PdfListAdapter) pdfList.getAdapter()).filterItems(Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true));
        }
        updateEmptyState();
    }

    /**
     * ACTION_VIEW and the widget action both load the intent's data through FileOpener; only VIEW
     * sets openedFromViewer. REFRESH_ACTIVITY closes any open document and returns to an
     * unselected list.
     */
    private void handleActionIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_VIEW:
                openedFromViewer = true;
                openIntentData(intent);
                break;
            case "ru.quavilio.minipdfviewerreader.OPEN_WIDGET":
                openedFromViewer = false;
                openIntentData(intent);
                break;
            case "ru.quavilio.minipdfviewerreader.REFRESH_ACTIVITY":
                openedFromViewer = false;
                if (screenMode == 5) {
                    Prefs.getInstance().remove("LAST_OPEN_FILENAME");
                    Prefs.getInstance().remove("LAST_OPEN_PATH");
                    Prefs.getInstance().remove("LAST_OPEN_URI");
                    Prefs.getInstance().remove("LAST_PAGE");
                    recentIndex = -1;
                    currentPage = 0;
                    pdfViewer.reset();
                }
                showFileList();
                if (pdfList.getAdapter() != null) {
                    ((PdfListAdapter) pdfList.getAdapter()).setOpenedFile(null);
                }
                // Clearing the action marks the intent as used, so onNewIntent or a recreation
                // that reads getIntent() again won't repeat the refresh.
                intent.setAction(null);
                break;
            default:
                break;
        }
    }

    /**
     * Passes request code 103, whose result onActivityResult turns into a started or failed toast.
     * A SendIntentException is only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 103);
            listenUpdateCompletion();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries again after the flow starts and shows the restart snackbar once the update is downloaded.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void listenUpdateCompletion() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateSnackbar();
                }
            }
        });
    }

    /**
     * Switches to mode 3 without resetting search, unlike the other screen switches.
     */
    private void showAbout() {
        screenMode = 3;
        applyScreenMode();
    }

    /**
     * Builds a new FilterAdapter from the saved preference each time the screen opens, so the list
     * always matches DIR_FILTER_LIST; its remove callback goes through removeFilterDir.
     */
    private void showFilterList() {
        resetSearch();
        screenMode = 2;
        applyScreenMode();

        String dirFilterData = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] dirsFilter = dirFilterData.split(";");
        ArrayList<String> listOfItems = new ArrayList<>(TextUtils.isEmpty(dirFilterData)
                ? new ArrayList<String>() : Arrays.asList(dirsFilter));

        FilterAdapter adapter = new FilterAdapter(listOfItems, new FilterAdapter.RemoveListener() {
            @Override
            public void onRemove(String path) {
                removeFilterDir(path);
            }
        });

        filterList.setAdapter(adapter);
    }

    private void showFileList() {
        screenMode = 0;
        applyScreenMode();
    }

    /**
     * Main-screen popup with fixed ids 0 to 5; the click switch maps each id to a picker,
     * settings, rating, sharing, support or about.
     */
    private void showMainMenu() {
        List<PageInfo> listData = new ArrayList<>();
        PageInfo browse = new PageInfo(0, R.drawable.ic_folder_open, getString(R.string.browse_pdf));
        listData.add(browse);
        PageInfo settings = new PageInfo(1, R.drawable.ic_settings, getString(R.string.settings));
        listData.add(settings);
        PageInfo rate = new PageInfo(2, R.drawable.ic_star, getString(R.string.rate));
        listData.add(rate);
        PageInfo share = new PageInfo(3, R.drawable.ic_share, getString(R.string.share));
        listData.add(share);
        PageInfo support = new PageInfo(4, R.drawable.ic_hand_shake, getString(R.string.support_projects_menu));
        listData.add(support);
        PageInfo about = new PageInfo(5, R.drawable.ic_info, getString(R.string.about));
        listData.add(about);

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        popupMenu = new ListPopupWindow(this);
        PopupAdapter adapter = new PopupAdapter(this, R.layout.custom_popup_item, listData);
        popupMenu.setAnchorView(menuButton);
        popupMenu.setAdapter(adapter);
        popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_bg));
        int width = AppUtils.measureContentWidth(this, adapter);
        popupMenu.setContentWidth(width);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PageInfo selected = (PageInfo) parent.getItemAtPosition(position);
                switch (selected.getIndex()) {
                    case 0:
                        openFilePicker();
                        break;
                    case 1:
                        openSettings();
                        break;
                    case 2:
                        AppUtils.rateApp(MainActivity.this);
                        break;
                    case 3:
                        AppUtils.shareApp(MainActivity.this);
                        break;
                    case 4:
                        openSupport();
                        break;
                    case 5:
                        showAbout();
                        break;
                    default:
                        break;
                }
                popupMenu.dismiss();
            }
        });
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * Switches to the reader and loads fileUri at currentPage. Callers set the three file fields
     * and run registerRecentFile first. A failed load shows a toast but stays in reader mode.
     */
    private void openPdfFile(String password) {
        if (fileName == null || fileUri == null || filePath == null) {
            Toast.makeText(getApplicationContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
            return;
        }
        resetSearch();
        screenMode = 5;
        applyScreenMode();
        toolbarTitle.setText(fileName);
        try {
            pdfViewer.openFile(fileUri, currentPage, password);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
        }

        // Counts every open attempt in RATING_READ_COUNT, including ones that failed to load.
        Prefs.getInstance().putInt("RATING_READ_COUNT", Prefs.getInstance().getInt("RATING_READ_COUNT", 0) + 1);

        if (pdfList.getAdapter() != null) {
            ((PdfListAdapter) pdfList.getAdapter()).insertRating();
        }
    }

    /**
     * Reader popup: 6 page select (API 16 to 22 only), 7 share, 8 save (only for files inside the
     * app's Temp folder), 9 day/night, whose label names the mode it will switch to.
     */
    private void showReaderMenu() {
        List<PageInfo> listData = new ArrayList<>();
        PageInfo selectPage = new PageInfo(6, R.drawable.ic_insert_drive_file_reader, getString(R.string.select_page));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listData.add(selectPage);
        }
        PageInfo share = new PageInfo(7, R.drawable.ic_share, getString(R.string.share));
        listData.add(share);
        File tempDir = getExternalFilesDir("Temp");
        // A path containing the app's external Temp directory belongs to a downloaded copy, so
        // only such files get a Save entry.
        if (tempDir != null && filePath.contains(tempDir.getAbsolutePath())) {
            PageInfo save = new PageInfo(8, R.drawable.ic_save, getString(R.string.save));
            listData.add(save);
        }
        PageInfo nightMode = new PageInfo(9, R.drawable.ic_daynight_reader, Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false)
                ? getString(R.string.day_mode) : getString(R.string.night_mode));
        listData.add(nightMode);

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        popupMenu = new ListPopupWindow(this);
        PopupAdapter adapter = new PopupAdapter(this, R.layout.custom_popup_item, listData);
        popupMenu.setAnchorView(menuButton);
        popupMenu.setAdapter(adapter);
        popupMenu.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_bg));
        int width = AppUtils.measureContentWidth(this, adapter);
        popupMenu.setContentWidth(width);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PageInfo selected = (PageInfo) parent.getItemAtPosition(position);
                switch (selected.getIndex()) {
                    case 6:
                        DialogHelper.getInstance().showSelectPageDialog(MainActivity.this);
                        break;
                    case 9:
                        applyNightMode(!Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false));
                        break;
                    case 7:
                        if (fileName != null && filePath != null) {
                            sharePdf(filePath, fileName);
                        }
                        break;
                    case 8:
                        if (fileName != null && filePath != null) {
                            AppUtils.saveFile(filePath, fileName, MainActivity.this);
                        }
                        break;
                    default:
                        break;
                }
                popupMenu.dismiss();
            }
        });
        popupMenu.setModal(true);
        popupMenu.show();
    }

    /**
     * Syncs both switches with preferences on each visit. The night switch reacts only to clicks,
     * so this setChecked does not recreate the activity.
     */
    private void openSettings() {
        resetSearch();
        screenMode = 1;
        applyScreenMode();
        filterExtensionsSwitch.setChecked(Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true));
        nightModeSwitch.setChecked(Prefs.getInstance().getBoolean("PREF_NIGHT_MODE", false));
    }

    /**
     * Fills donateValueText from the price of the donate_v1 product, if billing has loaded it.
     */
    private void openSupport() {
        resetSearch();
        screenMode = 4;
        applyScreenMode();

        if (billingManager != null) {
            Map<String, SkuDetails> allProducts = billingManager.getSkuDetails();
            for (String key : allProducts.keySet()) {
                if (key.equals("donate_v1")) {
                    SkuDetails skuDetails = allProducts.get(key);
                    if (skuDetails != null) {
                        donateValueText.setText(skuDetails.getPrice());
                    }
                }
            }
        }
    }

    /**
     * Cancels any running share before starting a new DocumentSharer, so only one share is in
     * flight and only the last request reaches shareListener.
     */
    private void sharePdf(String sharingFilePath, String sharingFileName) {
        if (sharer != null) {
            sharer.clearListener();
            sharer = null;
        }
        sharer = new DocumentSharer(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        sharer.setListener(shareListener);
        sharer.share(sharingFilePath, sharingFileName, MainActivity.this);
    }

    private void initAboutSection() {
        aboutLayout = findViewById(R.id.about_layout);

        TextView versionText = findViewById(R.id.tv_version);
        versionText.setText("vc - 53 | vn - 1.23.51");
    }

    /**
     * Wires the filter screen. Its adapter is created later, in showFilterList; the add button
     * opens the directory picker.
     */
    private void initFilterSection() {
        filterLayout = findViewById(R.id.filter_layout);

        filterList = findViewById(R.id.rv_filter);
        LinearLayout addFilterButton = findViewById(R.id.btn_add_filter);
        ImageView addIcon = findViewById(R.id.iv_filter_add);
        addIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_add, getTheme()));

        filterList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        filterList.addItemDecoration(divider);

        addFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirectoryPicker();
            }
        });
    }

    /**
     * Wires the settings switches straight to preferences. The volume-scroll and last-open
     * switches save on every change; the extensions row toggles FILTER_EXTENSIONS and filters the
     * list again.
     */
    private void initSettingsSection() {
        settingLayout = findViewById(R.id.setting_layout);
        LinearLayout dirFilterButton = findViewById(R.id.btn_filter_list);
        LinearLayout extensionsButton = findViewById(R.id.btn_filter_extensions);
        SwitchCompat saveOpenedFile = findViewById(R.id.switch_open_last);
        SwitchCompat volumeScroll = findViewById(R.id.switch_volume_scroll);
        nightModeSwitch = findViewById(R.id.switch_night_mode);
        // A click listener replaces the checked-change listener so that only user taps switch the
        // theme; the setChecked in openSettings would otherwise call applyNightMode and loop
        // through recreation.
        nightModeSwitch.setOnCheckedChangeListener(null);
        nightModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyNightMode(nightModeSwitch.isChecked());
            }
        });
        volumeScroll.setChecked(Prefs.getInstance().getBoolean("PREF_SCROLL_VOLUME", true));
        volumeScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().putBoolean("PREF_SCROLL_VOLUME", buttonView.isChecked());
            }
        });
        saveOpenedFile.setChecked(Prefs.getInstance().getBoolean("PREF_SAVE_LAST_OPEN", false));
        saveOpenedFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getInstance().putBoolean("PREF_SAVE_LAST_OPEN", buttonView.isChecked());
            }
        });
        filterExtensionsSwitch = findViewById(R.id.switch_filter_extensions);
        extensionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the preference, not the switch, and the switch is then
                // set to match, so the whole row acts as the toggle.
                boolean filter = !Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true);
                filterExtensionsSwitch.setChecked(filter);
                Prefs.getInstance().putBoolean("FILTER_EXTENSIONS", filter);
                if (pdfList.getAdapter() != null) {
                    ((PdfListAdapter) pdfList.getAdapter()).filterItems(filter);
                }
                updateEmptyState();
            }
        });
        dirFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterList();
            }
        });
    }

    /**
     * Wires the support screen: donate starts purchaseDonation, rate and share call AppUtils, and
     * the restore text opens the restore dialog.
     */
    private void initSupportSection() {
        supportLayout = findViewById(R.id.support_layout);

        donateValueText = findViewById(R.id.tv_support_donate_value);
        TextView restoreView = findViewById(R.id.tv_support_restore);
        Button shareButton = findViewById(R.id.btn_support_share);
        Button rateButton = findViewById(R.id.btn_support_rate);
        LinearLayout donateButton = findViewById(R.id.btn_donate);
        ImageView donateIcon = findViewById(R.id.iv_support_donate);
        donateIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_attach_money, getTheme()));
        shareButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_support_share, getTheme()), null, null, null);
        rateButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_support_star, getTheme()), null, null, null);

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseDonation();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.rateApp(MainActivity.this);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareApp(MainActivity.this);
            }
        });
        restoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getInstance().showRestorePurchasesDialog(MainActivity.this);
            }
        });
    }

    /**
     * Looks up every view and sets up the list, toolbar and viewer listeners. onCreate calls it
     * before showFileList, because applyScreenMode reads all of these fields.
     */
    private void initViews() {
        updateSnackbar = findViewById(R.id.custom_snackbar);
        RelativeLayout activityRoot = findViewById(R.id.parent_activity);
        progressBar = findViewById(R.id.progress_loading_file);
        appToolbar = findViewById(R.id.app_toolbar);
        sharePlaceholder = findViewById(R.id.share_placeholder);
        mainLayout = findViewById(R.id.main_layout);
        menuButton = findViewById(R.id.iv_toolbar_menu);
        backButton = findViewById(R.id.iv_toolbar_back);
        siteButton = findViewById(R.id.iv_toolbar_site);
        readerTypeButton = findViewById(R.id.iv_toolbar_reader_type);
        searchButton = findViewById(R.id.iv_toolbar_search);
        ImageView closeSearchBtn = findViewById(R.id.iv_search_close);

        mainToolbar = findViewById(R.id.toolbar_main);
        searchToolbar = findViewById(R.id.toolbar_search);
        toolbarTitle = findViewById(R.id.tv_toolbar_main_title);
        pdfList = findViewById(R.id.rv_pdf_files);
        searchInput = findViewById(R.id.et_search);
        placeholderText = findViewById(R.id.tv_placeholder);
        taskProgress = findViewById(R.id.task_progress);

        pdfList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before any scan or callback, so the getAdapter() null checks
        // elsewhere only guard against ordering changes.
        pdfList.setAdapter(new PdfListAdapter(this, pdfFileListener));

        // PREF_READER_TYPE 0 shows the vertical icon, any other value the horizontal one.
        int readerType = Prefs.getInstance().getInt("PREF_READER_TYPE", 0);
        readerTypeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), readerType == 0
                ? R.drawable.ic_view_vertical : R.drawable.ic_view_horizontal, getTheme()));
        searchButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search, getTheme()));
        closeSearchBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_close, getTheme()));
        backButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back, getTheme()));
        siteButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_help_outline, getTheme()));
        menuButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_more_vert, getTheme()));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack(false);
            }
        });
        siteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.site_url));
            }
        });
        readerTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfViewer.toggleReaderType();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenMode == 0) {
                    showMainMenu();
                } else if (screenMode == 5) {
                    showReaderMenu();
                }
            }
        });
        // The first tap clears a non-empty query, which restores the full list through the
        // watcher; a tap on an empty field detaches the watcher and closes the search toolbar.
        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    searchInput.setText("");
                } else {
                    searchInput.removeTextChangedListener(searchTextWatcher);
                    searchInput.clearFocus();
                    AppUtils.hideKeyboard(MainActivity.this, v);
                    searchToolbar.setVisibility(View.GONE);
                    mainToolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        // The watcher is attached only when search opens, so text changes made elsewhere don't
        // filter the list.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainToolbar.setVisibility(View.GONE);
                searchToolbar.setVisibility(View.VISIBLE);
                searchInput.addTextChangedListener(searchTextWatcher);
                searchInput.requestFocus();
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.showKeyboard(MainActivity.this);
                } else {
                    AppUtils.hideKeyboard(MainActivity.this, v);
                }
            }
        });

        updateSnackbar.setMessage(getString(R.string.update_has_been_downloaded), getString(R.string.restart));
        // Animates the snackbar out, hides it when the animation ends, and calls
        // appUpdateManager.completeUpdate if the manager exists.
        updateSnackbar.setOnClickListener(new CustomSnackbar.ClickListener() {
            @Override
            public void onAction() {
                updateSnackbar.animate()
                        .alpha(0)
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(300)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                updateSnackbar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        })
                        .start();
                if (appUpdateManager != null) {
                    appUpdateManager.completeUpdate();
                }
            }
        });

        initSettingsSection();
        initFilterSection();
        initAboutSection();
        initSupportSection();

        pdfViewer = findViewById(R.id.pdf_viewer);
        // Tapping the document calls onTap, which toggles the app toolbar. Page changes keep
        // currentPage, the last-open preferences and the recent entry up to date.
        pdfViewer.setListener(new ActionListener() {
            @Override
            public void onTap() {
                if (appToolbar.getVisibility() == View.VISIBLE) {
                    appToolbar.setVisibility(View.GONE);
                } else {
                    appToolbar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onIndexChanged(int index) {
                currentPage = index;
                // The last-open values are stored on every page change only when
                // PREF_SAVE_LAST_OPEN is on; applyNightMode writes them anyway when the theme
                // changes.
                if (Prefs.getInstance().getBoolean("PREF_SAVE_LAST_OPEN", false)) {
                    Prefs.getInstance().putString("LAST_OPEN_FILENAME", fileName);
                    Prefs.getInstance().putString("LAST_OPEN_URI", fileUri.toString());
                    Prefs.getInstance().putString("LAST_OPEN_PATH", filePath);
                    Prefs.getInstance().putInt("LAST_PAGE", currentPage);
                }
                if (recentIndex != -1) {
                    recentFiles.get(recentIndex).setCount(currentPage);
                    Prefs.getInstance().saveSavedFiles(recentFiles);
                }
            }
        });
    }

    /**
     * Clears the list and starts a fresh scan over every storage root from StorageHelper. If none
     * is returned it falls back to the primary external storage.
     */
    private void loadPdfFiles() {
        if (pdfList.getAdapter() != null) {
            ((PdfListAdapter) pdfList.getAdapter()).clear();
        }
        updateEmptyState();
        List<String> storagePaths = new ArrayList<>();
        List<StorageBean> storageList = StorageHelper.getStorageList(this);
        if (storageList != null) {
            for (StorageBean storageBean : storageList) {
                storagePaths.add(storageBean.getPath());
            }
        } else {
            storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // Cancelling the previous scanner first keeps two scans from adding items to the same
        // adapter.
        if (fileScanner != null) {
            fileScanner.clearListener();
            fileScanner = null;
        }
        fileScanner = new DocumentScanner(getApplicationContext(), App.getBackgroundExecutor(), App.getMainThreadExecutor());
        fileScanner.setListener(fileScanListener);
        fileScanner.setDirectories(storagePaths);
    }

    /**
     * Passes the URI and the intent's MIME type to FileOpener with a new DocumentDownloader; the
     * outcome arrives later in onDownloadStarted and onFileLoaded. A null URI only shows an error
     * toast.
     */
    private void openIntentData(Intent intent) {
        Uri data = intent.getData();
        String mimeType = intent.getType();
        if (data != null) {
            if (fileOpener != null) {
                fileOpener.openUri(this, data, mimeType, new DocumentDownloader(App.getBackgroundExecutor(), App.getMainThreadExecutor()));
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
            }
            // The action is cleared only when data was present, so the same intent is not opened
            // again on a later read.
            intent.setAction(null);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the name after the last "/" and accepts it only when it contains ".pdf" in any case.
     * Example: /s/doc/report.pdf gives report.pdf and opens it; /s/doc/scan.djvu shows the
     * wrong-format toast.
     */
    private void handleFilePickResult(Intent data) {
        String filePicked = data.getStringExtra(FilePickerActivity.RESULT_FILE_PATH);
        if (filePicked == null) {
            return;
        }
        String fileName = filePicked.substring(filePicked.lastIndexOf("/") + 1);
        if (!fileName.toLowerCase().contains(".pdf")) {
            Toast.makeText(getApplicationContext(), R.string.error_wrong_format, Toast.LENGTH_LONG).show();
            return;
        }
        this.fileName = fileName;
        filePath = filePicked;
        fileUri = Uri.fromFile(new File(filePicked));
        registerRecentFile();
        openPdfFile(null);
    }

    /**
     * Request code 103 is the update flow, 101 the file picker and 102 the directory picker.
     * Picker results are used only when the result is OK and data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 103:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(getApplicationContext(), R.string.update_is_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.update_is_started, Toast.LENGTH_LONG).show();
                }
                break;
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    handleFilePickResult(data);
                }
                break;
            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    addFilterDirResult(data);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While PREF_SCROLL_VOLUME is on, both volume keys are consumed on every screen, so the system
     * volume never changes; they scroll the viewer only in reader mode and only on ACTION_DOWN, so
     * one press scrolls once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!Prefs.getInstance().getBoolean("PREF_SCROLL_VOLUME", true)) {
            return super.dispatchKeyEvent(event);
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (screenMode == 5) {
                        pdfViewer.previousPage();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (screenMode == 5) {
                        pdfViewer.nextPage();
                    }
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack(true);
    }

    /**
     * -1 switches the bar to indeterminate; any other value is shown as determinate progress,
     * leaving indeterminate mode first if needed.
     */
    @Override
    public void onProgress(int progress) {
        if (progress == -1) {
            progressBar.setIndeterminate(true);
        } else {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            progressBar.setProgress(progress);
        }
    }

    /**
     * Hides all panels and disables search, menu and the site link while a download runs; the back
     * button stays usable. onFileLoaded reverses this.
     */
    @Override
    public void onDownloadStarted() {
        isDownloading = true;
        toolbarTitle.setText(R.string.downloading_file);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        settingLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        aboutLayout.setVisibility(View.GONE);
        pdfViewer.setVisibility(View.GONE);
        supportLayout.setVisibility(View.GONE);
        searchButton.setEnabled(false);
        menuButton.setEnabled(false);
        siteButton.setEnabled(false);
    }

    /**
     * Always returns to the list and re-enables the toolbar, then opens the file only on success
     * with a path. Example: /x/y/doc.pdf gives fileName doc.pdf, and the page comes from its
     * recent entry.
     */
    @Override
    public void onFileLoaded(String filePath, boolean byIntent, boolean byWidget, boolean success, String message) {
        isDownloading = false;
        showFileList();
        progressBar.setVisibility(View.GONE);
        searchButton.setEnabled(true);
        menuButton.setEnabled(true);
        siteButton.setEnabled(true);
        if (success && filePath != null) {
            this.filePath = filePath;
            fileUri = Uri.fromFile(new File(filePath));
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            registerRecentFile();
            openPdfFile(null);
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_open_file, Toast.LENGTH_LONG).show();
        }
    }

    public void privacyView(View v) {
        openUrl(getString(R.string.privacy_url));
    }

    public void blogView(View v) {
        openUrl(getString(R.string.blog_view_url));
    }

    /**
     * The order matters: views before showFileList, the permission check before the launch extras,
     * and billing last. Screen-on is kept for the whole activity so long reads are not
     * interrupted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recentFiles = Prefs.getInstance().getSavedFiles();

        initViews();
        showFileList();
        initStorageAccess();
        handleLaunchExtras();
        initBilling();

        YandexMetrica.reportEvent("Application started");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initAppUpdate();
        }
    }

    /**
     * setIntent makes later getIntent() calls, including those in handleActionIntent and on
     * recreation, see the new intent rather than the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getIntent().getAction() != null && (getIntent().getAction().equals(Intent.ACTION_VIEW)
                || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.OPEN_WIDGET")
                || getIntent().getAction().equals("ru.quavilio.minipdfviewerreader.REFRESH_ACTIVITY"))) {
            handleActionIntent(getIntent());
        }
    }

    /**
     * The FileOpener is released only when the activity is really going away, not during a
     * configuration change, so work in progress survives rotation.
     */
    @Override
    protected void onDestroy() {
        releaseTasks();
        searchInput.removeTextChangedListener(searchTextWatcher);
        if (billingManager != null) {
            billingManager.endConnection();
        }
        if (!isChangingConfigurations()) {
            if (fileOpener != null) {
                fileOpener.release(this);
            }
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(updateListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        releaseTasks();
        super.onPause();
    }

    /**
     * Request 100 is the storage permission from initStorageAccess. When granted it runs the
     * deferred startup and replays any pending intent; when refused it shows the permission-denied
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshWidgets();
                initFirstRunDirFilter();
                loadPdfFiles();
                if (fileOpener != null) {
                    if (pendingIntent != null) {
                        handleActionIntent(pendingIntent);
                        pendingIntent = null;
                    }
                }
            } else {
                DialogHelper.getInstance().showPermissionDialog(MainActivity.this);
            }
        }
    }

    /**
     * Attaches again every listener that releaseTasks removed in onPause, and resumes the viewer.
     * The DialogHelper callback is set on every resume because that singleton outlives activity
     * instances.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DialogHelper.getInstance().setCallback(appDialogListener);
        if (sharer != null) {
            sharer.setListener(shareListener);
        }
        pdfViewer.attach();
        if (billingManager != null) {
            billingManager.setListener(billingListener);
        }
        if (fileOpener != null) {
            fileOpener.setListener(MainActivity.this);
        }
        if (fileScanner != null) {
            fileScanner.setListener(fileScanListener);
        }
    }
}
