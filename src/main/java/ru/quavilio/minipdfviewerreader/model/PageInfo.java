package ru.quavilio.minipdfviewerreader.model;

/**
 * Immutable entry of a popup menu: its id, its icon's drawable id and a title.
 */
public class PageInfo {

    private final int iconId;
    private final int index;
    private final String title;

    public PageInfo(int mIndex, int mIconId, String mTitle) {
        iconId = mIconId;
        index = mIndex;
        title = mTitle;
    }

    public int getIconId() {
        return iconId;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

}
