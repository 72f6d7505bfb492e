package ru.quavilio.minipdfviewerreader.tasks;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.utils.AppUtils;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import core.thread.executor.BackgroundExecutor;
import core.thread.executor.MainExecutor;

/**
 * Document files filter.
 */
public class DocumentFilter
{
    private final BackgroundExecutor backgroundExecutor;
    private final MainExecutor mainExecutor;
    private FilterListener listener;

    /**
     * Constructs a new DocumentFilter with supplied executors.
     *
     * @param backgroundExecutor Executor for the background actions.
     * @param mainExecutor       Executor for actions on the main thread.
     */
    public DocumentFilter(BackgroundExecutor backgroundExecutor, MainExecutor mainExecutor)
    {
        this.backgroundExecutor = backgroundExecutor;
        this.mainExecutor = mainExecutor;
    }

    /**
     * Filters documents by excluded directories, type and search query, as one setDocuments call
     * gave them.
     */
    private void filter(List<PdfItem> documents, String query, boolean allTypes)
    {
        mainExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onStart();
            }
        });
        String dirs = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] split = dirs.split(";");
        List<String> excludeDirs = new ArrayList<>(TextUtils.isEmpty(dirs) ? new ArrayList<String>() : Arrays.asList(split));

        final List<PdfItem> filtered = new ArrayList<>();
        // With no query, only the excluded-directory and PDF checks apply. The PDF check ignores
        // case, so ".PDF" is matched too.
        if (TextUtils.isEmpty(query))
        {
            if (allTypes)
            {
                for (PdfItem document : documents)
                {
                    if (!AppUtils.isInExcludedDir(excludeDirs, document))
                        filtered.add(document);
                }
            }
            else
            {
                for (PdfItem document : documents)
                {
                    if (!AppUtils.isInExcludedDir(excludeDirs, document) && document.getPath().toLowerCase().endsWith(".pdf"))
                        filtered.add(document);
                }
            }
        }
        else
        {
            if (allTypes)
            {
                for (PdfItem document : documents)
                {
                    // Name matching is a case-insensitive substring match on the display name, not
                    // on the path.
                    if (!AppUtils.isInExcludedDir(excludeDirs, document) && document.getName().toLowerCase().contains(query.toLowerCase()))
                        filtered.add(document);
                }
            }
            else
            {
                for (PdfItem document : documents)
                {
                    if (!AppUtils.isInExcludedDir(excludeDirs, document) && document.getPath().toLowerCase().endsWith(".pdf") && document.getName().toLowerCase().contains(query.toLowerCase()))
                        filtered.add(document);
                }
            }
        }

        // Each run posts its own list, so an overlapping run can't change it.
        mainExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onResults(filtered);
            }
        });
    }

    /**
     * Sets the listener for the filter actions.
     *
     * @param listener {@link FilterListener listener} to set.
     */
    public void setListener(FilterListener listener)
    {
        this.listener = listener;
    }

    /**
     * Clears existing filter listener.
     */
    public void clearListener()
    {
        listener = null;
    }

    public void setDocuments(List<PdfItem> documents, final String query, final boolean allTypes)
    {
        // The documents are copied so the background filter never iterates a list the caller may
        // modify.
        final List<PdfItem> copy = new ArrayList<>(documents);

        backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                filter(copy, query, allTypes);
            }
        });
    }

    /**
     * Interface for the filter results listener.
     */
    public interface FilterListener
    {
        /**
         * Called once the filtering starts to be executed.
         */
        void onStart();

        /**
         * Called when the filtered results are available.
         *
         * @param items {@link List} of items filtered out by the action.
         */
        void onResults(List<PdfItem> items);
    }
}
