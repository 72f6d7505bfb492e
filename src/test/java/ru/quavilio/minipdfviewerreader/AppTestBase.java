/*
 * Each test first runs setUpHost, which resets process-wide statics and makes sure the emulated
 * external storage directory exists. Tests then create documents with doc, start MainActivity with
 * start and drive it with click. start and waitScan rely on waitUntil, which runs queued
 * main-looper work between short sleeps so background threads can post their results. getField and
 * setStatic reach private fields by reflection for the resets and the scan check.
 */
package ru.quavilio.minipdfviewerreader;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Callable;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side shared by the tests and the launcher: a fresh Prefs for each run, the storage
 * permission, documents on the emulated external storage, and waiting for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected File storage;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive one Robolectric test: App's Prefs and DialogHelper, FileProvider's roots,
        // and AppCompat's activities, which a night mode change would recreate here
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        setStatic(Prefs.class, "instance", null);
        Prefs.initInstance(app);
        DialogHelper.initInstance();
        // Fixed to day mode so that a night mode setting cannot change the theme during a test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        storage = Environment.getExternalStorageDirectory();
        // doc and the launcher write into this directory, so it has to exist.
        storage.mkdirs();
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected File doc(String path) throws IOException {
        File file = new File(storage, path);
        // Parent directories are created, so nested paths such as "a/b/x.pdf" work.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The content is a PDF header followed by the relative path, so the bytes differ between
        // documents.
        out.write(("%PDF-1.4 " + path).getBytes());
        out.close();
        return file;
    }

    protected MainActivity start(Intent intent) throws Exception {
        // setup drives the activity through create, start, resume and visible before the scan is
        // awaited.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitScan(activity);
        return activity;
    }

    protected MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected void waitScan(final MainActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A null fileScanner field is taken to mean the scan has finished, which ties this
                // check to that private field name.
                return getField(activity, "fileScanner") == null;
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads do the rest. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Sets a ten-second deadline and polls the condition every 20 ms, idling the looper before
        // each check so posted callbacks have run.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    protected static RecyclerView.Adapter<?> listAdapter(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_pdf_files);
        return list.getAdapter();
    }

    protected static void click(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // idle runs whatever the click posted to the main looper before the test inspects the
        // result.
        view.performClick();
        idle();
    }

    protected static Object getField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, not at its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
