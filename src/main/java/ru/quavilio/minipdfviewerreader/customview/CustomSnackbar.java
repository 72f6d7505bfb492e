/*
 * A bar built from a layout with a message text and an action text. setMessage fills both, and the
 * listener given to setOnClickListener fires only on taps of the action text.
 */
package ru.quavilio.minipdfviewerreader.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.quavilio.minipdfviewerreader.R;

public class CustomSnackbar extends RelativeLayout {

    private TextView textView;
    private TextView actionView;

    public CustomSnackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);

    }

    private void inflateLayout(Context context) {
        // With this view as the parent, the layout is attached to it, so root is this view and the
        // lookups search its new children.
        View root = inflate(context, R.layout.custom_snackbar, this);

        textView = root.findViewById(R.id.snack_text);
        actionView = root.findViewById(R.id.snack_action);
    }

    public void setMessage(String text, String action) {
        textView.setText(text);
        actionView.setText(action);
    }

    /**
     * This overloads View.setOnClickListener with a ClickListener argument and leaves the bar's
     * own click handling alone. The listener must be non-null when the action is tapped.
     */
    public void setOnClickListener(ClickListener listener) {

        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction();
            }
        });
    }

    public interface ClickListener {
        void onAction();
    }
}
