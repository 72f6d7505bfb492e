package io.github.obriza.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import io.github.obriza.materialfilepicker.ui.FilePickerActivity;

/**
 * Builder that starts {@link FilePickerActivity} for a result. The chosen path comes back in the
 * result intent's {@link FilePickerActivity#RESULT_FILE_PATH} extra.
 */
public class MaterialFilePicker {

    private Activity activity;
    private int requestCode;
    private String rootPath;
    private boolean hiddenFiles;
    private boolean showFiles = true;
    private boolean closeMenu = true;
    private boolean fileChoice = true;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** The directory the picker opens in; the user cannot go above it. */
    public MaterialFilePicker withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    /** Whether entries whose name starts with "." are listed. */
    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    /** Whether files are listed, or only directories. */
    public MaterialFilePicker withShowFiles(boolean showFiles) {
        this.showFiles = showFiles;
        return this;
    }

    /** Whether the header shows a close button that cancels the picker. */
    public MaterialFilePicker withCloseMenu(boolean closeMenu) {
        this.closeMenu = closeMenu;
        return this;
    }

    /** True: tapping a file returns it. False: the Select button returns the shown directory. */
    public MaterialFilePicker withFileChoice(boolean fileChoice) {
        this.fileChoice = fileChoice;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_ROOT_PATH, rootPath)
                .putExtra(FilePickerActivity.EXTRA_HIDDEN_FILES, hiddenFiles)
                .putExtra(FilePickerActivity.EXTRA_SHOW_FILES, showFiles)
                .putExtra(FilePickerActivity.EXTRA_CLOSE_MENU, closeMenu)
                .putExtra(FilePickerActivity.EXTRA_FILE_CHOICE, fileChoice);
        activity.startActivityForResult(intent, requestCode);
    }
}
