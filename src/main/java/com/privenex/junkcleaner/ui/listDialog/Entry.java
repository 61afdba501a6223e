package com.privenex.junkcleaner.ui.listDialog;

/**
 * One line of a DefaultListDialog: an item with an id, or a category header without one.
 */
public class Entry {
    private final String mId;
    private final String mTitle;

    /**
     * A category header.
     */
    public Entry(String title) {
        this(null, title);
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
