/*
 * Shows scanned documents as cards in a RecyclerView, with at most one rating prompt card mixed
 * in. Two lists are kept. pdfFiles holds the full set passed to setItems. items holds what is on
 * screen: that set after the excluded-directory and extension filters, or the results of a
 * background search, plus the rating entry. View type 0 is a PdfItem card and type 1 is the rating
 * card, told apart only by whether the entry is a PdfItem. Clicks, rating closes and search start
 * and finish are all passed on to PdfListCallback.
 */
package ru.quavilio.minipdfviewerreader.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import ru.quavilio.minipdfviewerreader.App;
import ru.quavilio.minipdfviewerreader.R;
import ru.quavilio.minipdfviewerreader.Prefs;
import ru.quavilio.minipdfviewerreader.tasks.DocumentFilter;
import ru.quavilio.minipdfviewerreader.model.PdfItem;
import ru.quavilio.minipdfviewerreader.utils.AppUtils;

public class PdfListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DocumentFilter.FilterListener {

    /**
     * Holds PdfItem entries and at most one String entry, "rating", which stands for the rating
     * card. Adapter positions are indexes into this list.
     */
    private List<Object> items;
    private final PdfListCallback callback;
    private Activity activity;
    /**
     * Path of the document shown as open; the card with an equal path is drawn highlighted, and
     * null highlights none.
     */
    private String openedFile = null;
    /**
     * The unfiltered set from setItems; filterItems and search always start from this, never from
     * items.
     */
    private List<PdfItem> pdfFiles;
    /**
     * The search started most recently, if any; it is replaced on each search and dropped by
     * setItems.
     */
    private DocumentFilter documentFilter = null;

    public PdfListAdapter(Activity activity, PdfListCallback callback) {

        items = new ArrayList<>();
        this.activity = activity;
        pdfFiles = new ArrayList<>();
        this.callback = callback;
    }

    /**
     * Sends a partial "UPDATE_STATUS" change for the first card whose path equals openedFile, so
     * only its background is redrawn. With openedFile null no path matches and nothing is sent.
     */
    private void notifyStatusChanged(){

        for (Object item: items){
            if (item instanceof PdfItem) {
                if (((PdfItem) item).getPath()
                        .equals(openedFile)) {
                    notifyItemChanged(items.indexOf(item), "UPDATE_STATUS");
                    break;
                }
            }
        }
    }

    public void clear() {

        // Both lists are replaced, so a later filterItems or search has nothing to work from until
        // setItems is called again.
        items = new ArrayList<>();
        pdfFiles = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void filterItems(boolean allowAnyDoc) {

        // The excluded directories are stored as one string joined by ";". An empty string would
        // split into one empty entry, so it becomes an empty list instead: "" gives no filters,
        // "/a;/b" gives two.
        String filterData = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] filter = filterData.split(";");
        ArrayList<String> filters = new ArrayList<>(TextUtils.isEmpty(filterData) ?
                new ArrayList<String>() : Arrays.asList(filter));

        items = new ArrayList<>();

        // allowAnyDoc keeps every file outside the excluded directories. Otherwise the path must
        // also end in ".pdf" in any letter case, so "/x/Book.PDF" stays and "/x/book.epub" is
        // dropped.
        if (allowAnyDoc){

            for (PdfItem item: pdfFiles){

                if (!AppUtils.isInExcludedDir(filters, item))
                    items.add(item);
            }
        }
        else {
            for (PdfItem item: pdfFiles){

                if (!AppUtils.isInExcludedDir(filters, item)
                        && item.getPath().toLowerCase().endsWith(".pdf"))
                    items.add(item);
            }
        }

        // items was just rebuilt without the rating entry, so insertRating may add it again at a
        // new random place.
        insertRating();
        notifyDataSetChanged();
    }

    public void removeItem(PdfItem pdfItem) {

        // Matches by equals, removes the first match from both the shown list and pdfFiles, and
        // stops.
        for (int i = 0; i < items.size(); i++){
            Object o = items.get(i);
            if (o instanceof PdfItem && o.equals(pdfItem)){
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, getItemCount());
                items.remove(o);
                pdfFiles.remove(o);
                break;
            }
        }
    }

    static class PdfHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView pathView;
        private final LinearLayout cardLayout;
        private final ImageView moreView;

        PdfHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.tv_filename);
            pathView = view.findViewById(R.id.tv_path);
            cardLayout = view.findViewById(R.id.card_layout);
            moreView = view.findViewById(R.id.iv_card_more);
        }

        /**
         * Colors the card of the opened file and makes all others white. Every bind calls this,
         * because a recycled card may still carry the color of its previous item.
         */
        private void highlight(Context context, String openedFile, PdfItem item){

            if (openedFile != null && openedFile.equals(item.getPath())) {
                cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_item));
            } else {
                cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }

        void bind(final PdfItem item, String openedFile, List<Object> payloads, final PdfListCallback callback) {

            Context context = cardLayout.getContext();

            // A non-empty payload means only the opened status changed, as sent by
            // notifyStatusChanged. The text and listeners from the earlier full bind are kept and
            // only the color is redone. A null or empty payload list gives a full bind.
            if (payloads != null && payloads.size() > 0){
                highlight(context, openedFile, item);
            }
            else {

                highlight(context, openedFile, item);

                moreView.setImageDrawable(ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.ic_more_vert_black, context.getTheme()));

                nameView.setText(item.getName());
                pathView.setText(item.getPath());

                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onItemClick(item);
                    }
                });

                cardLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        callback.onItemLongClick(item);
                        return true;
                    }
                });

                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onMoreClick(item, moreView);
                    }
                });
            }
        }
    }

    /**
     * The rating card holds four panels, of which bind and each panel-switching click leave
     * exactly one visible: a question, a rate prompt, an install prompt for another app, and a
     * feedback prompt. Yes on the question leads to the rate panel. No leads to the install
     * prompt, and No there leads to feedback. The rate and feedback buttons and Yes on the install
     * prompt end the card through onRatingClosed with this holder's adapter position.
     */
    static class RatingHolder extends RecyclerView.ViewHolder {

        private final LinearLayout questionPanel, ratePanel, feedbackPanel, simplePdfPanel;
        private final Button btnQuestionNo, btnQuestionYes;
        private final Button btnRateNo, btnRateYes;
        private final Button btnFeedbackNo, btnFeedbackYes;
        private final Button btnSimplePdfYes, btnSimplePdfNo;

        public RatingHolder(View itemView) {
            super(itemView);

            questionPanel = itemView.findViewById(R.id.rating_question);
            ratePanel = itemView.findViewById(R.id.rating_rate);
            feedbackPanel = itemView.findViewById(R.id.rating_feedback);
            simplePdfPanel = itemView.findViewById(R.id.rating_simplepdf);

            btnQuestionNo = itemView.findViewById(R.id.btn_rating_question_no);
            btnQuestionYes = itemView.findViewById(R.id.btn_rating_question_yes);

            btnRateNo = itemView.findViewById(R.id.btn_rating_rate_no);
            btnRateYes = itemView.findViewById(R.id.btn_rating_rate_yes);

            btnFeedbackNo = itemView.findViewById(R.id.btn_rating_feedback_no);
            btnFeedbackYes = itemView.findViewById(R.id.btn_rating_feedback_yes);

            btnSimplePdfYes = itemView.findViewById(R.id.btn_rating_simplepdf_yes);
            btnSimplePdfNo = itemView.findViewById(R.id.btn_rating_simplepdf_no);
        }

        /**
         * Sends one analytics event with the given action text, the stored read count and build
         * and device details, so each way of closing the card can be told apart.
         */
        private void reportRating(String desc){

            HashMap<String,Object> map = new HashMap<>();
            map.put("File read count", Prefs.getInstance().getInt("RATING_READ_COUNT", 0));
            map.put("User action", desc);
            map.put("Version name", "1.23.51");
            map.put("Version code", 53);
            map.put("Device name", Build.DEVICE);
            map.put("Device model", Build.MODEL);
            YandexMetrica.reportEvent("User rating", map);
        }

        void bind(final Activity activity, final PdfListCallback callback) {

            // Each bind starts over at the question panel, since a recycled card may have been
            // left on another panel.
            questionPanel.setVisibility(View.VISIBLE);
            feedbackPanel.setVisibility(View.GONE);
            ratePanel.setVisibility(View.GONE);
            simplePdfPanel.setVisibility(View.GONE);

            btnSimplePdfNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    questionPanel.setVisibility(View.GONE);
                    feedbackPanel.setVisibility(View.VISIBLE);
                    ratePanel.setVisibility(View.GONE);
                    simplePdfPanel.setVisibility(View.GONE);
                }
            });

            btnSimplePdfYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.quavilio.simplepdfreader"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    // Opening the store link fails with ActivityNotFoundException when no app
                    // handles that scheme. The catch then opens the same listing as a web page.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.quavilio.simplepdfreader")));
                    }

                    reportRating("Install Simple PDF Reader");

                    if (callback != null) {
                        callback.onRatingClosed(getAdapterPosition());
                    }
                }
            });

            btnQuestionYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    questionPanel.setVisibility(View.GONE);
                    feedbackPanel.setVisibility(View.GONE);
                    simplePdfPanel.setVisibility(View.GONE);
                    ratePanel.setVisibility(View.VISIBLE);
                }
            });

            btnQuestionNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    questionPanel.setVisibility(View.GONE);
                    feedbackPanel.setVisibility(View.GONE);
                    ratePanel.setVisibility(View.GONE);
                    simplePdfPanel.setVisibility(View.VISIBLE);
                }
            });

            btnRateNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (callback != null){
                        // The position is read at click time, not bind time, so it follows inserts
                        // and removals above the card.
                        callback.onRatingClosed(getAdapterPosition());
                    }

                    reportRating("Cancel rating");
                }
            });

            btnRateYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (callback != null){
                        callback.onRatingClosed(getAdapterPosition());
                    }

                    AppUtils.rateApp(activity);

                    reportRating("Rate app");
                }
            });

            btnFeedbackNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (callback != null){
                        callback.onRatingClosed(getAdapterPosition());
                    }

                    reportRating("Cancel rating");
                }
            });

            btnFeedbackYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (callback != null){
                        callback.onRatingClosed(getAdapterPosition());
                    }

                    AppUtils.sendFeedback(activity);

                    reportRating("Send email");
                }
            });
        }
    }

    /**
     * Called by DocumentFilter when a search begins; it only informs the callback.
     */
    @Override
    public void onStart() {
        this.callback.onScanStarted();
    }

    @Override
    public void onResults(List<PdfItem> items) {
        // The search results replace the shown list. pdfFiles is left as it was, so the next
        // search again starts from the full set. The rating entry may be added back before the
        // redraw.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        insertRating();
        notifyDataSetChanged();
        this.callback.onScanFinished();
    }

    public void search(String query, boolean allowAnyDoc) {

        // The earlier filter's listener is cleared before a new one starts, so results for an
        // outdated query are not meant to reach onResults.
        if (documentFilter != null) {
            documentFilter.clearListener();
            documentFilter = null;
        }

        documentFilter = new DocumentFilter(App.getBackgroundExecutor(), App.getMainThreadExecutor());
        documentFilter.setListener(this);
        // The search runs over pdfFiles, the set from setItems, and reports back through onStart
        // and onResults.
        documentFilter.setDocuments(pdfFiles, query, allowAnyDoc);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Counts only document cards and leaves out the rating entry: 8 entries with a rating give 7.
     */
    public int getFilesCount() {
        int count = 0;
        for (Object item: items){
            if (item instanceof PdfItem)
                count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {

        // Any entry that is not a PdfItem, here the "rating" string, is type 1.
        Object item = items.get(position);

        if (item instanceof PdfItem){
            return 0;
        }

        return 1;
    }

    /**
     * notifyStatusChanged is called before and after the change, so the old card loses its
     * highlight and the new one gains it. With only the second call, the old card would stay
     * highlighted.
     */
    public void setOpenedFile(String openedFile) {
        notifyStatusChanged();
        this.openedFile = openedFile;
        notifyStatusChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 0) {
            PdfItem item = (PdfItem) items.get(position);
            ((PdfHolder) holder).bind(item, openedFile, null, this.callback);
        }
        else {
            ((RatingHolder) holder).bind(this.activity, this.callback);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {

        if (holder.getItemViewType() == 0) {
            PdfItem item = (PdfItem) items.get(position);
            ((PdfHolder) holder).bind(item, openedFile, payloads, this.callback);
        }
        else {
            ((RatingHolder) holder).bind(this.activity, this.callback);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.pdf_card, parent, false);
            return new PdfHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.rating_card, parent, false);
        return new RatingHolder(itemView);
    }

    public void setItems(List<PdfItem> items) {

        // A filter still running works on the previous list; its result must not replace these.
        if (documentFilter != null) {
            documentFilter.clearListener();
            documentFilter = null;
        }

        String filterData = Prefs.getInstance().getString("DIR_FILTER_LIST", "");
        String[] filter = filterData.split(";");
        ArrayList<String> filters = new ArrayList<>(TextUtils.isEmpty(filterData) ?
                new ArrayList<String>() : Arrays.asList(filter));

        // The adapter keeps its own copy of the given list.
        this.pdfFiles = new ArrayList<>(items);
        // When this preference is unset, any document type is shown.
        boolean allowAnyDoc = Prefs.getInstance().getBoolean("FILTER_EXTENSIONS", true);
        this.items = new ArrayList<>();

        if (allowAnyDoc){

            for (PdfItem item: pdfFiles){

                if (!AppUtils.isInExcludedDir(filters, item))
                    this.items.add(item);
            }
        }
        else {
            for (PdfItem item: pdfFiles){

                if (!AppUtils.isInExcludedDir(filters, item)
                        && item.getPath().toLowerCase().endsWith(".pdf"))
                    this.items.add(item);
            }
        }

        insertRating();

        notifyDataSetChanged();
    }

    /**
     * Scans for an existing rating entry first, so there is never more than one.
     */
    public void insertRating() {

        boolean hasRating = false;

        for (int i = 0; i < items.size(); i++){

            if (getItemViewType(i)==1){
                hasRating = true;
                break;
            }
        }

        if (hasRating)
            return;

        // The card appears only with more than five entries, at least five files read, and the
        // prompt not turned off.
        if (items.size() > 5 && Prefs.getInstance().getInt("RATING_READ_COUNT", 0) >= 5 &&
                Prefs.getInstance().getBoolean("SHOW_RATING_APP", true)) {
            // The position falls in 1..size-2, so the card is never first and the old last entry
            // stays last. With 7 entries, nextInt(5) gives 0..4, and the card lands at 1..5.
            int position = new Random().nextInt(items.size()-2) + 1;
            items.add(position, "rating");
            notifyItemInserted(position);

			YandexMetrica.reportEvent("Rating is showed");
        }
    }

    public void removeRating(int pos) {

        // Only a String entry is removed, so a position pointing at a document card does nothing.
        Object object = items.get(pos);

        if (object instanceof String){

            try {
                // Removal by value takes the first equal String. Since insertRating keeps at most
                // one, that is the entry at pos.
                items.remove(object);
            }
            catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            notifyItemRemoved(pos);

            YandexMetrica.reportEvent("Rating was removed");
        }
    }

    /**
     * Receives every user action and scan event from the adapter. onRatingClosed gets the rating
     * card's current position.
     */
    public interface PdfListCallback{
        void onItemClick(PdfItem item);
        void onItemLongClick(PdfItem item);
        void onMoreClick(PdfItem item, View anchor);
        void onRatingClosed(int pos);
        void onScanStarted();
        void onScanFinished();
    }
}
