/*
 * Static helpers with no shared state: a path check for excluded folders, popup sizing, handing
 * files or links to other apps, saving a copy to Downloads, and showing or hiding the soft
 * keyboard. Most of the helpers that start activities catch ActivityNotFoundException and fall
 * back to a second intent, a toast or an install dialog.
 */
package ru.quavilio.minipdfviewerreader.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import ru.quavilio.minipdfviewerreader.DialogHelper;
import ru.quavilio.minipdfviewerreader.IntentExtras;
import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.model.PdfItem;

public class AppUtils {

    // True when the item lies inside one of the directories
    public static boolean isInExcludedDir(List<String> dirs, PdfItem item) {
        for (String dir : dirs) {
            // A trailing separator is added when missing, so dir /sdcard/Doc matches
            // /sdcard/Doc/a.pdf but not /sdcard/Docs/a.pdf, and the directory path itself does not
            // match.
            if (item.getPath().startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator)) {
                return true;
            }
        }
        return false;
    }

    // Width of the widest item view, so a popup fits its longest label
    public static int measureContentWidth(Context context, ListAdapter adapter) {
        FrameLayout parent = new FrameLayout(context);
        // UNSPECIFIED lets each view report its natural width with no limit, and an empty adapter
        // gives 0.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view each time, and the throwaway
            // FrameLayout serves as the parent it can inflate against.
            View itemView = adapter.getView(i, null, parent);
            itemView.measure(spec, spec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        return maxWidth;
    }

    // Hands the file to the app appId with the given action, or offers to install that app
    public static void openWithApp(Activity activity, PdfItem item, String action, String appId) {
        // This is checked first, so a missing app goes straight to the install dialog.
        if (isAppInstalled(activity, appId)) {
            Intent intent = new Intent(action);
            intent.setPackage(appId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(IntentExtras.extraPath, item.getPath());
            intent.putExtra(IntentExtras.extraFilename, item.getName());
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        DialogHelper.getInstance().showInstallDialog(activity, appId);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Store page of this app, or its web page when no store app is there
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither the store app nor a browser can take the intent.
                Toast.makeText(activity.getApplicationContext(), R.string.error_missing_market, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        // A null chooser title leaves the system's default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void sendFeedback(Activity activity) {
        // SENDTO with a mailto Uri limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_missing_email, Toast.LENGTH_LONG).show();
        }
    }

    // Copies the file into the public Downloads directory
    public static void saveFile(String path, String name, Activity activity) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        root.mkdirs();
        // Copies in 1 KB chunks. The copy keeps the given name, and an existing file of that name
        // in Downloads is overwritten.
        byte[] buffer = new byte[1024];
        int bytesRead;
        InputStream in = null;
        OutputStream out = null;
        // Starts as the success text and switches to the error text on any IOException in the copy
        // or the closes, so one toast reports the outcome.
        int message = R.string.file_saved;
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(new File(root, name));
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            message = R.string.error_file;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                message = R.string.error_file;
            }
        }
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Only the view's window token is used, so the view does not need focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is nothing to show the keyboard for, so nothing happens.
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
