/*
 * The single launch method prepares storage and builds an intent. It starts MainActivity through
 * AppTestBase.start, which waits for the file scan, and then prints a text picture of the screen.
 * print reads either the reader's last loaded URL or the list rows and placeholder, then adds the
 * latest toast and any dialog that is showing.
 */
package ru.quavilio.minipdfviewerreader;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.quavilio.minipdfviewerreader.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would (README: the start command). Not a test: plain `mvn test`
 * does not pick it up. -Ddocs=folder puts that folder's documents on the emulated external
 * storage; -Dopen=name opens one of them through a VIEW intent. Prints what the screen shows.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // Granted before the start, so the app already holds the storage permission when it
        // launches.
        grantStorage();
        String docs = System.getProperty("docs");
        String open = System.getProperty("open");
        File[] files = docs == null ? null : new File(docs).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files at the top of the folder are copied, and subfolders are
                // skipped.
                if (file.isFile()) {
                    copy(file, new File(storage, file.getName()));
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (open != null && !open.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW);
            // Only the name part of -Dopen is used, so -Dopen=x/a.pdf opens a.pdf on the emulated
            // storage, where -Ddocs put the copies.
            intent.setDataAndType(Uri.fromFile(new File(storage, new File(open).getName())), "application/pdf");
        }
        MainActivity activity = start(intent);
        print(activity);
    }

    private static void copy(File from, File to) throws Exception {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    private static void print(MainActivity activity) {
        StringBuilder screen = new StringBuilder("\n==== screen ====\n");
        screen.append("title: ").append(((TextView) activity.findViewById(R.id.tv_toolbar_main_title)).getText()).append('\n');
        // Whichever of the reader or the file list is visible decides what gets printed.
        if (activity.findViewById(R.id.pdf_viewer).getVisibility() == View.VISIBLE) {
            WebView webView = activity.findViewById(R.id.web_view);
            screen.append("reader: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
        } else {
            RecyclerView list = activity.findViewById(R.id.rv_pdf_files);
            // A fixed 1080 by 20000 layout gives the RecyclerView room to lay out rows far past
            // one screen, so they become children that can be read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tv_filename);
                TextView path = list.getChildAt(i).findViewById(R.id.tv_path);
                // A row without a file name view is reported as the rating card.
                screen.append("row: ").append(name != null ? name.getText() + "  " + path.getText() : "(rating card)").append('\n');
            }
            TextView placeholder = activity.findViewById(R.id.tv_placeholder);
            if (placeholder.getVisibility() == View.VISIBLE) {
                screen.append("placeholder: ").append(placeholder.getText()).append('\n');
            }
        }
        // The latest toast of the run is printed even if its display time has passed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without the standard message view is reported simply as shown.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            screen.append("dialog: ").append(message != null ? message.getText() : "shown").append('\n');
        }
        System.out.println(screen);
    }
}
