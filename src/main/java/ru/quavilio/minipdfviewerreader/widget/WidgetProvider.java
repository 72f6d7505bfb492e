/*
 * Drives a home-screen widget that lists PDF files found on device storage. onUpdate and the
 * refresh button's ACTION_REFRESH broadcast both lead to updateWidget, which clears the stored
 * list, wires the click template, refresh button and list adapter, then, with storage permission,
 * starts LoadPdfsTask. The task shows a progress view, scans each storage root in the background,
 * saves unique PdfItems through Prefs, then pushes the views and signals a data change so
 * PdfRemoteViewsFactory rebuilds its rows. Row clicks return here as ACTION_ON_ITEM_CLICK
 * broadcasts and open the file in MainActivity.
 */
package ru.quavilio.minipdfviewerreader.widget;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.activity.MainActivity;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.model.StorageBean;
import ru.quavilio.minipdfviewerreader.utils.StorageHelper;

/**
 * Виджет со списком pdf файлов из хранилищ
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Обработчики событий, полученный по Broadcast
     */
    private void handleClick(Context context, Bundle extras) {
        // смотрим команду, которая пришла в отложенном intent'e
        if (extras != null) {
            // COMMAND and ITEM come from the row's fill-in intent built by PdfRemoteViewsFactory;
            // any command other than CLICK falls through the switch and is ignored.
            String command = extras.getString("COMMAND");
            if (!TextUtils.isEmpty(command)) {
                switch (command) {
                    case "CLICK":
                        // нажатие на элемент
                        // получаем данные из bundle
                        PdfItem item = (PdfItem) extras.getSerializable("ITEM");
                        if (item != null) {
                            // открываем файл по нажатию
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setAction("ru.quavilio.minipdfviewerreader.OPEN_WIDGET");
                            // The receiver's context is not an Activity, so starting an activity
                            // from it needs FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The stored absolute path is passed as a file URI together with the
                            // OPEN_WIDGET action for MainActivity to act on.
                            intent.setData(Uri.fromFile(new File(item.getPath())));
                            context.startActivity(intent);
                        }
                        break;

                }
            }
        }
    }

    /**
     * Загрузка изображения и отображение его на виджете
     *
     * @param drawable Ресурс рисунка
     */
    private void setImageFromDrawable(RemoteViews widget, int resId, Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, which must be positive; createBitmap
        // throws IllegalArgumentException for zero or negative sizes, such as the -1 a drawable
        // without intrinsic size reports.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawable bounds start empty, so setting them to the whole canvas is what makes the
        // drawable fill the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        widget.setImageViewBitmap(resId, bitmap);
    }

    /**
     * Установка адаптера. Адаптер нужен, чтобы наполнить виджет данными
     */
    private void bindRemoteAdapter(RemoteViews widget, Context context, int widgetId) {
        // WidgetRemoteViewsService answers this intent with a PdfRemoteViewsFactory, which
        // supplies the list rows.
        Intent adapterIntent = new Intent(context, WidgetRemoteViewsService.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // адаптер для списка
        widget.setRemoteAdapter(R.id.list_widget, adapterIntent);
    }

    /**
     * Входная точка обработки событий, отправленных по Broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                // обработка нажатий на элементы списка
                case "ACTION_ON_ITEM_CLICK":
                    Bundle extras = intent.getExtras();
                    handleClick(context, extras);
                    break;
                // обработка нажатия на кнопку обновления
                case "ACTION_REFRESH":
                    Bundle refreshExtras = intent.getExtras();
                    // The id stays 0 when the intent has no extras and becomes
                    // INVALID_APPWIDGET_ID when extras lack the key; refresh intents built in
                    // updateWidget always carry it.
                    int widgetId = 0;
                    if (refreshExtras != null) {
                        widgetId = refreshExtras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    }
                    // запускаем обновление
                    updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
                    break;
            }
        }

        // super.onReceive runs for every broadcast, the custom ones included, and dispatches
        // standard widget actions such as updates to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Обновление всех экземпляров виджета
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // запускаем обновление
        for (int widgetId : appWidgetIds) {
            // Each instance gets its own RemoteViews and its own LoadPdfsTask scan.
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * Обновление определенного экземпляра виджета
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // RemoteViews является оберткой для представлений из файла разметки
        final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // удаляем список
        Prefs.getInstance().remove("WIDGET_LIST");

        // установка обработчика нажатий на список
        Intent intent = new Intent(context, WidgetProvider.class);
        // One template serves all rows of all instances: request code 0 and a fixed action make
        // them reuse the same PendingIntent, while each row's fill-in intent supplies COMMAND and
        // ITEM.
        intent.setAction("ACTION_ON_ITEM_CLICK");
        // The data is set to the intent's own intent: URI form; data takes part in
        // Intent.filterEquals, which decides whether two PendingIntents are the same one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // отложенный Intent (сработает, когда произойдет нажатие на элемент)
        final PendingIntent template = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setPendingIntentTemplate(R.id.list_widget, template);

        // установка обработчика нажатия на кнопку обновления
        Intent refreshIntent = new Intent(context, WidgetProvider.class);
        refreshIntent.setAction("ACTION_REFRESH");
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // widgetId serves as the request code because PendingIntent matching ignores extras; if
        // widgets 5 and 7 shared one code, FLAG_UPDATE_CURRENT would overwrite the extra and both
        // buttons would refresh whichever was built last.
        widget.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getBroadcast(context, widgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // кнопка обновления
        Drawable refreshDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_refresh, context.getTheme());
        // getDrawable can return null; the image view then keeps whatever the layout defines.
        if (refreshDrawable != null) {
            setImageFromDrawable(widget, R.id.iv_refresh, refreshDrawable);
        }

        // The adapter is bound before any updateAppWidget call below, so every pushed RemoteViews
        // carries the list binding.
        bindRemoteAdapter(widget, context, widgetId);

        // если есть разрешение на работу с картой памяти, всё загружаем
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // список директорий
            List<StorageBean> storages = StorageHelper.getStorageList(context);
            List<String> storagePaths = new ArrayList<>();
            // A null storage list falls back to the primary external storage directory; an empty
            // list leaves no roots, so the scan finds nothing.
            if (storages != null) {
                // добавляем директории
                for (StorageBean storage : storages) {
                    storagePaths.add(storage.getPath());
                }
            } else {
                // вдруг произошла ошибка, то ищем pdf в стандартной директории
                storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            // поиск pdf файлов в хранилищах
            new LoadPdfsTask(storagePaths, new LoadPdfsTask.LoadCallback() {
                // Called from onPostExecute on the main thread after the list is saved; pushing
                // the views restores the refresh button, and the data-changed call makes
                // PdfRemoteViewsFactory reload the stored list.
                @Override
                public void onFinished() {
                    widget.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                    widget.setViewVisibility(R.id.widget_progress, View.GONE);
                    appWidgetManager.updateAppWidget(widgetId, widget);
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.list_widget);
                }

                // Called from onPreExecute before the scan starts; both callbacks mutate the same
                // captured RemoteViews, and each updateAppWidget pushes its full current state.
                @Override
                public void onStarted() {
                    widget.setViewVisibility(R.id.iv_refresh, View.GONE);
                    widget.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                    appWidgetManager.updateAppWidget(widgetId, widget);
                }
            }).execute();

        } else {
            // если разрешения не дали, выдаем сообщение и обновляем виджет
            Toast.makeText(context, R.string.widget_permission_error, Toast.LENGTH_LONG).show();
            // Without the permission no scan runs and the views are pushed once, with the stored
            // list already removed above.
            appWidgetManager.updateAppWidget(widgetId, widget);
        }
    }

    /**
     * Рекурсивный поиск pdf файлов в директориях хранилищ
     */
    static class LoadPdfsTask extends AsyncTask<Void, Void, List<File>> {

        private final List<String> paths;
        private final LoadCallback callback;

        public LoadPdfsTask(List<String> mPaths, LoadCallback mCallback) {
            // The paths are copied, so later changes to the caller's list do not reach the
            // background scan.
            paths = new ArrayList<>(mPaths);
            callback = mCallback;
        }

        @Override
        protected void onPreExecute() {
            // запуск
            if (callback != null) {
                callback.onStarted();
            }
        }

        @Override
        protected List<File> doInBackground(Void... voids) {
            // небольшая задержка перед поиском
            try {
                // An interrupt during this pause is only logged; the scan still runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            List<File> pdfsFiles = new ArrayList<>();
            for (String path : paths) {
                File pathFile = new File(path);
                // Roots are scanned in order, so results come grouped by root; if one root lies
                // inside another, such as a storage root and its Download folder, those files are
                // found twice and dropped later as duplicates.
                collectPdfs(pdfsFiles, pathFile);
            }

            return pdfsFiles;
        }

        /**
         * Depth-first walk: listFiles returns null for an unreadable path or a non-directory, and
         * that branch is skipped. The suffix test ignores case, so Report.PDF matches while
         * notes.pdf.txt does not.
         */
        private void collectPdfs(List<File> pdfsFiles, File mDir) {
            // рекурсивно собираем pdf файлы из директории
            File[] files = mDir.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        collectPdfs(pdfsFiles, child);
                    } else if (child.getName().toLowerCase().endsWith(".pdf")) {
                        pdfsFiles.add(child);
                    }
                }
            }
        }

        /**
         * With no files found nothing is saved, and since updateWidget already removed the list,
         * the widget then shows no rows.
         */
        @Override
        protected void onPostExecute(List<File> files) {
            // сохраняем в prefs
            if (files.size() > 0) {
                List<PdfItem> items = new ArrayList<>();
                for (File file : files) {
                    // упаковываем в простые объекты
                    PdfItem item = new PdfItem(file.getName(), file.getAbsolutePath());
                    // contains relies on PdfItem.equals, so an entry with the same name and
                    // absolute path is kept once.
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
                // PdfRemoteViewsFactory rebuilds its rows from the stored WIDGET_LIST preference
                // via Prefs.getWidgetList once onFinished signals a data change.
                Prefs.getInstance().saveWidgetList(items);
            }

            if (callback != null) {
                callback.onFinished();
            }
        }

        /**
         * onStarted runs before the background scan and onFinished after the result is saved, both
         * on the main thread.
         */
        interface LoadCallback {
            void onFinished();

            void onStarted();
        }

    }

}
