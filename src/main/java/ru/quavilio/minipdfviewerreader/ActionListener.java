package ru.quavilio.minipdfviewerreader;

public interface ActionListener {
    /**
     * Callback for index changes and dismissal.
     */
    void onIndexChanged(int newIndex);
    void onDismissed();
}
