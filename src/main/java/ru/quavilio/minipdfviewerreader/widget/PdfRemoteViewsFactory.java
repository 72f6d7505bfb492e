/*
 * Supplies the rows of the widget's PDF list. It rebuilds its items from the WIDGET_LIST
 * preference whenever the data set changes, and builds one card per item whose click fill-in
 * intent carries that item back to WidgetProvider. Items are replaced only in onCreate and
 * onDataSetChanged; getCount and getViewAt read the list as it then stands.
 */
package ru.quavilio.minipdfviewerreader.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.model.PdfItem;

public class PdfRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private List<PdfItem> items = new ArrayList<>();

    public PdfRemoteViewsFactory(Context mContext, Intent mIntent) {
        context = mContext;
        mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * These extras are merged into the pending-intent template WidgetProvider sets on the list;
     * handleClick there reads COMMAND and ITEM, and ITEM travels in PdfItem's Serializable form.
     */
    private Intent createClickIntent(String command, PdfItem item) {
        Intent fillIntent = new Intent();
        fillIntent.setAction("ACTION_ON_ITEM_CLICK");
        Bundle extras = new Bundle();
        extras.putString("COMMAND", command);
        extras.putSerializable("ITEM", item);
        fillIntent.putExtras(extras);

        return fillIntent;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_pdf_card);
        // If position falls outside the list, for example when it shrank after getCount, the catch
        // leaves the card blank instead of failing.
        try {
            if (items.size() > 0) {
                PdfItem item = items.get(position);
                remoteView.setTextViewText(R.id.tv_widget_filename, item.getName());
                remoteView.setTextViewText(R.id.tv_widget_path, item.getPath());
                remoteView.setOnClickFillInIntent(R.id.widget_card_layout, createClickIntent("CLICK", item));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // стандартный вид загрузки
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // количество типов view новых элементов
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // id элемента - его позиция
        return position;
    }

    @Override
    public void onCreate() {
        items = new ArrayList<>();
    }

    @Override
    public void onDataSetChanged() {
        // удаляем старые данные из списка
        items.clear();

        // загружаем данные
        String encodedList = Prefs.getInstance().getString("WIDGET_LIST", null);
        // Runs after WidgetProvider calls notifyAppWidgetViewDataChanged; with no stored list,
        // items stays empty after the clear, so the widget shows no rows.
        if (encodedList != null) {
            items = new ArrayList<>(Prefs.getInstance().getWidgetList(encodedList));
        }
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
