/*
 * Feeds a popup list with rows of a title and an icon, one per PageInfo. The entries are copied
 * into its own list, and getItem, getCount and getView all read that copy rather than the base
 * ArrayAdapter's storage, which the constructor leaves empty.
 */
package ru.quavilio.minipdfviewerreader.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.model.PageInfo;

public class PopupAdapter extends ArrayAdapter<PageInfo> {

    List<PageInfo> items;

    public PopupAdapter(Context context, int resource, List<PageInfo> entries) {
        super(context, resource);
        items = new ArrayList<>(entries);
    }

    @Override
    public PageInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

       // A row is inflated only when no recycled view is given. A reused row gets both its text
       // and its icon replaced, so no old values show.
       if (v == null){
           v = LayoutInflater.from(parent.getContext())
                   .inflate(R.layout.custom_popup_item, parent, false);
       }

       PageInfo info = items.get(position);
       TextView tv = v.findViewById(R.id.tv_popup_text);
       ImageView iv = v.findViewById(R.id.iv_popup_icon);

       tv.setText(info.getTitle());
       iv.setImageDrawable(ResourcesCompat.getDrawable(
               parent.getResources(), info.getIconId(), parent.getContext().getTheme()));

       return v;
    }
}
