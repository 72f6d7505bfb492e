package ru.quavilio.minipdfviewerreader;

public interface ActionListener {
    /**
     * Callback for page index changes and taps on the document.
     */
    void onIndexChanged(int newIndex);
    void onTap();
}
