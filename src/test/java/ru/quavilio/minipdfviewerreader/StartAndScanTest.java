package ru.quavilio.minipdfviewerreader;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;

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
