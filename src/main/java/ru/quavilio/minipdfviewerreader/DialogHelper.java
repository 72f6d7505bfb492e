/*
 * Builds and shows the app's AlertDialogs and reports the user's choices through one
 * DialogCallback held by a singleton. An activity registers itself with setCallback, calls a show
 * method, and gets back a chosen action for a PdfItem, a confirmed install path, a permission
 * answer, a zero-based page index or an error message id. Every handler that reaches the callback
 * checks it for null first, so after clearCallback, taps only close dialogs. Each dialog tints its
 * positive and negative buttons with the accent colour after it is shown.
 */
package ru.quavilio.minipdfviewerreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import ru.quavilio.minipdfviewerreader.model.PdfItem;

public class DialogHelper {

    /**
     * initInstance always replaces this object and so drops any callback registered on the
     * previous one.
     */
    private static DialogHelper instance;

    /**
     * One receiver for all dialogs: a second setCallback replaces the first, and null turns every
     * choice into a plain dismiss.
     */
    private DialogCallback callback = null;

    private DialogHelper() {
    }

    public static DialogHelper getInstance() {
        // Creates the instance on first use when App.onCreate has not, so the result is never
        // null.
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    public static void initInstance() {
        // Replaces any existing instance rather than keeping it; App.onCreate calls this once at
        // startup.
        instance = new DialogHelper();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    /**
     * Shows a dialog with file processing options based on its format
     *
     * @param activity Activity
     * @param pdfItem PdfItem to process
     */
    public void showPdfOptionsDialog(Activity activity, final PdfItem pdfItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The convert options appear only on Lollipop and later and only for paths ending in
        // ".pdf" in any case; other items get share and delete only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                pdfItem.getPath().toLowerCase().endsWith(".pdf")) {
            // The four labels are listed in the same order as the switch cases below: image,
            // video, share, delete.
            builder.setItems(new String[]{activity.getString(R.string.convert_pdf_to_image),
                            activity.getString(R.string.convert_pdf_to_video),
                            activity.getString(R.string.share_pdf),
                            activity.getString(R.string.delete_pdf)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index into the label array, so reordering
                            // the labels means reordering these cases.
                            switch (which) {
                                case 0:
                                    if (callback != null) {
                                        callback.onConvertToImage(pdfItem);
                                    }
                                    break;
                                case 1:
                                    if (callback != null) {
                                        callback.onConvertToVideo(pdfItem);
                                    }
                                    break;
                                case 2:
                                    if (callback != null) {
                                        callback.onShare(pdfItem);
                                    }
                                    break;
                                case 3:
                                    if (callback != null) {
                                        callback.onDelete(pdfItem);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        } else {
            builder.setItems(new String[]{activity.getString(R.string.share_pdf), activity.getString(R.string.delete_pdf)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The indices are shifted compared with the list above: here 0 is
                            // share and 1 is delete, matching the two-item array.
                            switch (which) {
                                case 0:
                                    if (callback != null) {
                                        callback.onShare(pdfItem);
                                    }
                                    break;
                                case 1:
                                    if (callback != null) {
                                        callback.onDelete(pdfItem);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    /**
     * Show dialog for confirming an installation
     *
     * @param activity   Activity
     * @param path Path passed to the callback on confirmation
     */
    public void showInstallDialog(Activity activity, final String path) {
        // Nothing is shown while the activity is finishing, since its window is on its way out.
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_install);
        builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    // The path passed to showInstallDialog is captured by this listener and handed
                    // back unchanged on confirm.
                    callback.onInstallConfirmed(path);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; the callback hears nothing.
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    /**
     * Show request for granting or denying permission
     *
     * @param activity Activity
     */
    public void showPermissionDialog(Activity activity) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.permission_msg);
        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    // Both buttons close the dialog after their listener runs, so when a callback
                    // is set, exactly one of the two permission callbacks fires per dialog.
                    callback.onPermissionGranted();
                }
            }
        });
        builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPermissionRefused();
                }
            }
        });
        // Back presses and taps outside cannot close this dialog, so the user must choose allow or
        // refuse.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    /**
     * Shows dialog about restoring purchases
     *
     * @param activity Activity
     */
    public void showRestorePurchasesDialog(Activity activity) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // All content comes from the layout; this dialog has only a close button and never reaches
        // the callback.
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_restore_purchases, null, false);
        builder.setView(dialogView);
        builder.setNegativeButton(activity.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    /**
     * Shows dialog for entering the page number that the user wants to open
     *
     * @param activity Activity
     */
    public void showSelectPageDialog(Activity activity) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_page, null, false);
        builder.setView(dialogView);
        builder.setTitle(activity.getString(R.string.select_page));
        // Looked up in the inflated layout and read later by the select button's listener.
        final EditText editText = dialogView.findViewById(R.id.et_select_page);
        // Declaring the button here makes the dialog create it; the handler it actually runs is
        // installed after show.
        builder.setPositiveButton(R.string.select,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We'll set click listener later to intercept button click
                    }
                });
        // A null listener means cancel just dismisses without notifying the callback.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        // Setting the button's View listener after show bypasses AlertDialog's automatic dismiss.
        // Invalid input therefore leaves the dialog open for another try, and only the explicit
        // dismiss calls below close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText != null && editText.getText() != null) {
                    final String pageText = editText.getText().toString();
                    // Each rejection reports an error string id and returns early, keeping the
                    // typed text in place.
                    if (TextUtils.isEmpty(pageText)) {
                        if (callback != null) {
                            callback.showErrorMessage(R.string.error_empty_field);
                        }
                        return;
                    } else if (!TextUtils.isDigitsOnly(pageText)) {
                        if (callback != null) {
                            callback.showErrorMessage(R.string.error_digits_only);
                        }
                        return;
                    }
                    int pageNumber;
                    // Digit-only text can still exceed int: "99999999999" passes the check above
                    // but throws here and is reported as a number-format error.
                    try {
                        pageNumber = Integer.parseInt(pageText);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.showErrorMessage(R.string.error_number_format);
                        }
                        return;
                    }
                    // Catches "0" and strings like "000" that parse to zero, since pages are
                    // numbered from 1 for the user.
                    if (pageNumber <= 0) {
                        if (callback != null) {
                            callback.showErrorMessage(R.string.error_number_format);
                        }
                        return;
                    }
                    if (callback != null) {
                        // The callback receives a zero-based index: typing 5 delivers 4.
                        callback.onPageSelected(pageNumber - 1);
                    }
                    dialog.dismiss();
                } else {
                    // If the field or its text is missing, the dialog just closes and no page is
                    // reported.
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Interface used to communicate via dialogs with its parent activity and let him know the
     * user's selection.
     *
     * onShare, onDelete, onConvertToImage and onConvertToVideo are triggered when user picks
     * one of the options in the "Pdf options" dialog.
     *
     * onInstallConfirmed, onPermissionGranted and onPermissionRefused are triggered when user
     * performs corresponding actions in their dialog windows, respectively confirming or denying actions.
     *
     * onPageSelected is triggered when user chooses corresponding page in the dialog.
     *
     * showErrorMessage is triggered by DialogHelper when the given in dialog page number is
     * incorrect, activity should show the provided error string and let user retry the input.
     */
    public interface DialogCallback {
        void onShare(PdfItem pdfItem);
        void onDelete(PdfItem pdfItem);
        void onConvertToImage(PdfItem pdfItem);
        void onConvertToVideo(PdfItem pdfItem);
        void onInstallConfirmed(String path);
        void onPermissionGranted();
        void onPermissionRefused();
        void onPageSelected(int position);
        void showErrorMessage(int messageResId);
    }
}
