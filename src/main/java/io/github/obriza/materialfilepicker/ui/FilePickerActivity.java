/*
 * The adapter draws its rows from the entries list, and showDirectory is the one method that
 * refills that list, moves current, updates the path label and up button, and notifies the
 * adapter. Row taps, the up button and the back key all lead back into showDirectory. finishWith
 * and cancel end the activity with a result. onCreate reads the options from the intent extras and
 * binds the views before it shows the root, because showDirectory writes to those views.
 */
package io.github.obriza.materialfilepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.github.obriza.materialfilepicker.widget.EmptyRecyclerView;
import ru.quavilio.minipdfviewerreader.R;

/**
 * Lists one directory at a time, starting at the root path and never going above it. Directories
 * come first, then files, each sorted by name ignoring case. With file choice a tapped file is
 * returned; without it the Select button returns the directory shown. Back at the root, the back
 * key cancels, as does the close button.
 */
public class FilePickerActivity extends AppCompatActivity {

    /**
     * onCreate reads these extra keys, and the builder that launches this activity writes the same
     * keys.
     */
    public static final String EXTRA_ROOT_PATH = "mfp_root_path";
    public static final String EXTRA_HIDDEN_FILES = "mfp_hidden_files";
    public static final String EXTRA_SHOW_FILES = "mfp_show_files";
    public static final String EXTRA_CLOSE_MENU = "mfp_close_menu";
    public static final String EXTRA_FILE_CHOICE = "mfp_file_choice";
    /**
     * finishWith stores the absolute path of the chosen file or directory under this key.
     */
    public static final String RESULT_FILE_PATH = "result_file_path";

    /**
     * Holds the children of current after filtering and sorting, and is cleared and refilled on
     * each showDirectory call.
     */
    private final List<File> entries = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public int getItemCount() {
                    return entries.size();
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View row = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.mfp_file_item, parent, false);
                    return new RecyclerView.ViewHolder(row) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    // The entry is captured on each bind, so a recycled row reports the file it
                    // now shows, not one it showed before.
                    final File entry = entries.get(position);
                    ((TextView) holder.itemView.findViewById(R.id.mfp_name)).setText(entry.getName());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEntryClicked(entry);
                        }
                    });
                }
            };

    private File root;
    private File current;
    private boolean hiddenFiles;
    private boolean showFiles;
    private boolean fileChoice;
    private TextView pathView;
    private View upButton;
    private EmptyRecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mfp_activity_file_picker);

        Intent intent = getIntent();
        String rootPath = intent.getStringExtra(EXTRA_ROOT_PATH);
        if (rootPath == null) {
            // Without a root extra, the picker opens at the primary external storage.
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // The root is made absolute so that the path label and the parents reached by goUp are
        // absolute paths that can compare equal to root.
        root = new File(rootPath).getAbsoluteFile();
        hiddenFiles = intent.getBooleanExtra(EXTRA_HIDDEN_FILES, false);
        showFiles = intent.getBooleanExtra(EXTRA_SHOW_FILES, true);
        fileChoice = intent.getBooleanExtra(EXTRA_FILE_CHOICE, true);
        boolean closeMenu = intent.getBooleanExtra(EXTRA_CLOSE_MENU, true);

        pathView = findViewById(R.id.mfp_path);
        upButton = findViewById(R.id.mfp_up);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        View select = findViewById(R.id.mfp_select);
        // The Select button is shown only when choosing a directory; with file choice, a tap on a
        // file ends the picker instead.
        select.setVisibility(fileChoice ? View.GONE : View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(current);
            }
        });
        View close = findViewById(R.id.mfp_close);
        close.setVisibility(closeMenu ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        list = findViewById(R.id.mfp_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.mfp_empty));
        // This call must come after the views are bound, because showDirectory writes to pathView,
        // upButton and list.
        showDirectory(root);
    }

    @Override
    public void onBackPressed() {
        // Back first climbs one level, and cancels the picker only when it is already at the root.
        if (!goUp()) {
            cancel();
        }
    }

    private void showDirectory(File dir) {
        current = dir;
        entries.clear();
        // listFiles returns null for an unreadable path or a non-directory, which leaves the list
        // empty so the empty view shows.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // With showFiles off, only directories pass, and names starting with a dot pass
                // only when hiddenFiles is set.
                if ((showFiles || child.isDirectory())
                        && (hiddenFiles || !child.getName().startsWith("."))) {
                    entries.add(child);
                }
            }
        }
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Directories sort before files, and within each group names compare ignoring
                // case, so "apple", "Banana" and "cherry" keep that order.
                return a.isDirectory() != b.isDirectory()
                        ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        pathView.setText(dir.getPath());
        // The up button is disabled at the root, matching goUp, which refuses to go above it.
        upButton.setEnabled(!dir.equals(root));
        adapter.notifyDataSetChanged();
        // A new directory starts at its top instead of keeping the previous scroll offset.
        list.scrollToPosition(0);
    }

    /**
     * A directory opens in place; a file is returned only in file-choice mode, and otherwise the
     * tap does nothing.
     */
    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            showDirectory(entry);
        } else if (fileChoice) {
            finishWith(entry);
        }
    }

    /** Shows the parent directory; returns false, doing nothing, when already at the root. */
    private boolean goUp() {
        File parent = current.getParentFile();
        // parent is null at the filesystem root, which also stops the climb. Example: with root
        // /sdcard and current /sdcard/Docs, /sdcard is shown and the next call returns false.
        if (current.equals(root) || parent == null) {
            return false;
        }
        showDirectory(parent);
        return true;
    }

    private void finishWith(File file) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
        finish();
    }

    private void cancel() {
        // No result intent is attached, so the caller sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
