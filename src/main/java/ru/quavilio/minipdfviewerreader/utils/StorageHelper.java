/*
 * getStorageList first collects candidate root paths: the primary external storage, then each
 * mounted volume's root taken from its app-specific directory. It then turns each root that exists
 * into a StorageBean. Roots that cannot be read are kept but marked disabled.
 */
package ru.quavilio.minipdfviewerreader.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.model.StorageBean;

/**
 * Finds the mounted storage roots: the primary external storage and any other volume that holds
 * an app-specific directory.
 */
public class StorageHelper {

    public static List<StorageBean> getStorageList(Context context) {
        List<StorageBean> storages = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        // App-specific directories lie at <root>/Android/data/<package>/files on each volume
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            // Entries can be null for a volume that is not available, hence the check.
            if (dir != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // Example: /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234. A
                // root already listed is skipped, and index 0 is refused because it would give an
                // empty root.
                if (index > 0 && !paths.contains(path.substring(0, index))) {
                    paths.add(path.substring(0, index));
                }
            }
        }
        for (String path : paths) {
            File root = new File(path);
            if (!root.exists()) {
                continue;
            }
            StorageBean storage = new StorageBean();
            storage.setPath(path);
            // The label is the last path component.
            storage.setLabel(root.getName());
            storage.setEnabled(root.canRead());
            storage.setSize(root.getTotalSpace());
            storage.setTime(root.lastModified());
            storages.add(storage);
        }
        return storages;
    }
}
