/*
 * Gives each widget list binding a new PdfRemoteViewsFactory, built on the application context, to
 * supply rows.
 */
package ru.quavilio.minipdfviewerreader.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PdfRemoteViewsFactory(getApplicationContext(), intent);
    }

}
