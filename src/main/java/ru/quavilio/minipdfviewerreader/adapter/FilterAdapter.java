/*
 * Shows a list of directory paths as rows. Each row has the last path segment as a name, the full
 * path below it and a delete icon. The adapter keeps its own copy of the paths, so addFilter and
 * removeFilter change only that copy and send the matching insert or remove notice. A delete click
 * does not remove the row itself. It hands the path to RemoveListener, so the row goes away only
 * when removeFilter is called.
 */
package ru.quavilio.minipdfviewerreader.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavilio.minipdfviewerreader.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {

    private final List<String> filters;
    private final RemoveListener listener;

    public FilterAdapter(List<String> filters, RemoveListener listener){
        // Because of the copy, later changes to the caller's list are not shown, and this adapter
        // never changes the caller's list.
        this.filters = new ArrayList<>(filters);
        this.listener = listener;
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.filter_item, parent, false);
        return new FilterHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        holder.bind(filters.get(position), listener);
    }

    public void addFilter(String filter){

        filters.add(filter);
        // The new path is appended, so its position is the last index.
        notifyItemInserted(filters.size() - 1);
    }

    public void removeFilter(String filter){

        // Only the first equal path is removed, and any duplicate stays. The loop stops right
        // after the removal, so it never steps on through the changed list.
        for (String f: filters){
            if (f.equals(filter)) {
                int index = filters.indexOf(f);
                if (index != -1) {
                    filters.remove(f);
                    notifyItemRemoved(index);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount(){
        return filters.size();
    }

    static class FilterHolder extends RecyclerView.ViewHolder {

        private final TextView nameView, pathView;
        private final ImageView deleteView;

        FilterHolder(View view){
            super(view);

            nameView = view.findViewById(R.id.tv_filter_name);
            pathView = view.findViewById(R.id.tv_filter_path);
            deleteView = view.findViewById(R.id.iv_filter_delete);
        }

        void bind(final String path, final RemoveListener listener){

            // The name is the text after the last slash: "/sdcard/Download" gives "Download". A
            // path with no slash gives -1 + 1 = 0, and so the whole string.
            int index = path.lastIndexOf("/");

            Context context = nameView.getContext();

            String name = path.substring(index + 1);

            nameView.setText(name);
            pathView.setText(path);

            deleteView.setImageDrawable(ResourcesCompat.getDrawable(
                    context.getResources(), R.drawable.ic_delete, context.getTheme()));
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRemove(path);
                }
            });
        }
    }

    public interface RemoveListener {
        void onRemove(String path);
    }
}
