package ru.quavilio.minipdfviewerreader.model;

/**
 * Immutable description of one page: its index, the total page count and a title.
 */
public class PageInfo {

    private final int pageCount;
    private final int index;
    private final String title;

    public PageInfo(int mIndex, int mPageCount, String mTitle) {
        pageCount = mPageCount;
        index = mIndex;
        title = mTitle;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

}
