/*
 * Tests drive the file picker activity under Robolectric over a small tree at storage/pick: a
 * subfolder holding a PDF, a top-level PDF, a dot-named folder holding a PDF, and an empty folder.
 * picker() builds the launch intent from the picker's extras. list() forces a measure and layout
 * so the RecyclerView binds its rows. rows(), tap() and path() then read, click and inspect what
 * the picker shows. Each test checks navigation, the returned path, the empty view, back and up
 * handling, or the directory-only mode.
 */
package ru.quavilio.minipdfviewerreader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.obriza.materialfilepicker.ui.FilePickerActivity;
import io.github.obriza.materialfilepicker.widget.EmptyRecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File picker screen. */
public class FilePickerTest extends AppTestBase {

    /**
     * Root of the tree every test browses; it is reassigned before each test.
     */
    private File root;

    @Before
    public void files() throws Exception {
        root = new File(storage, "pick");
        doc("pick/sub/in.pdf");
        doc("pick/b.pdf");
        // The folder name starts with a dot, so it is listed only when the hidden-files extra is
        // true.
        doc("pick/.hid/x.pdf");
        // Created with mkdirs because it holds no document; opening it brings up the picker's
        // empty view.
        new File(root, "empty").mkdirs();
    }

    /**
     * A choice of true both lists files and lets a tapped file be returned. False gives a
     * directory-only picker, where the select button returns the current folder.
     */
    private FilePickerActivity picker(boolean choice, boolean hidden) {
        Intent intent = new Intent(app, FilePickerActivity.class)
                .putExtra("mfp_root_path", root.getPath())
                .putExtra("mfp_hidden_files", hidden)
                .putExtra("mfp_show_files", choice)
                .putExtra("mfp_file_choice", choice);
        // setup() runs the activity through create, start and resume, so the list is filled before
        // it is returned.
        return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.mfp_list);
        // A 4000-pixel exact square is large enough for every row of these small folders. Without
        // measure and layout the RecyclerView has no bound holders, and
        // findViewHolderForAdapterPosition would return null.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 4000, 4000);
        return rv;
    }

    private static List<String> rows(Activity a) {
        RecyclerView rv = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Relies on each row's item view being a TextView; names come back in display order.
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return names;
    }

    private static void tap(Activity a, int row) {
        list(a).findViewHolderForAdapterPosition(row).itemView.performClick();
        // Flushes the main looper so navigation or finishing has happened before the caller
        // asserts.
        idle();
    }

    private static String path(Activity a) {
        return ((TextView) a.findViewById(R.id.mfp_path)).getText().toString();
    }

    @Test
    public void pickerGoesIntoFolderAndReturnsTappedFile() throws Exception {
        FilePickerActivity a = picker(true, false);
        // Folders come before files, and the dot folder is left out because hidden is false; row 1
        // is therefore "sub".
        assertEquals(Arrays.asList("empty", "sub", "b.pdf"), rows(a));
        tap(a, 1);
        assertEquals(new File(root, "sub").getPath(), path(a));
        assertEquals(Arrays.asList("in.pdf"), rows(a));
        tap(a, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra carries the absolute path of the tapped file.
        assertEquals(new File(root, "sub/in.pdf").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("result_file_path"));
    }

    @Test
    public void emptyFolderAndBackStopAtTheRoot() throws Exception {
        FilePickerActivity a = picker(true, false);
        // Row 0 is the empty folder, so the empty view replaces the list.
        tap(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mfp_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mfp_list).getVisibility());
        // The first back goes up one level to the root. The up button at the root leaves the path
        // unchanged. A second back at the root finishes with RESULT_CANCELED.
        a.onBackPressed();
        assertEquals(root.getPath(), path(a));
        assertEquals(View.GONE, a.findViewById(R.id.mfp_empty).getVisibility());
        a.findViewById(R.id.mfp_up).performClick();
        assertEquals(root.getPath(), path(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void directoryChoiceShowsHiddenFoldersSelectsOrCloses() throws Exception {
        FilePickerActivity a = picker(false, true);
        // Only directories are listed, including the dot folder, so row 2 is "sub"; select then
        // returns that folder.
        assertEquals(Arrays.asList(".hid", "empty", "sub"), rows(a));
        tap(a, 2);
        a.findViewById(R.id.mfp_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(root, "sub").getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("result_file_path"));

        // A second, fresh picker checks that the close button cancels without a result path.
        FilePickerActivity b = picker(false, true);
        b.findViewById(R.id.mfp_close).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void emptyViewSetBeforeTheAdapterFollowsIt() throws Exception {
        FilePickerActivity a = picker(true, false);
        // The empty view is set before any adapter. Attaching the picker's adapter, which holds
        // the root's three entries, must still show the list and hide the empty view.
        EmptyRecyclerView other = new EmptyRecyclerView(a, null);
        View empty = new View(a);
        other.setEmptyView(empty);
        other.setAdapter(list(a).getAdapter());
        assertEquals(View.VISIBLE, other.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
