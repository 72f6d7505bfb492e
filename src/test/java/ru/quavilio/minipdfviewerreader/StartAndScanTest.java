package ru.quavilio.minipdfviewerreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1 start and J3 document scan. */
public class StartAndScanTest extends AppTestBase {

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_toolbar_main_title)).getText().toString();
    }

    @Test
    public void startRunsAppAndShowsTheList() throws Exception {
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
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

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

    @Test
    public void scanShowsOnlyPdfsUnlessAllTypesAreOn() throws Exception {
        grantStorage();
        Prefs.getInstance().putBoolean("FILTER_EXTENSIONS", false);
        doc("a.pdf");
        doc("b.epub");
        assertEquals("1 files found", title(start()));
    }

    @Test
    public void scanWithNothingFoundShowsThePlaceholder() throws Exception {
        grantStorage();
        MainActivity activity = start();
        assertEquals("0 files found", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_pdf_files).getVisibility());
    }
}
