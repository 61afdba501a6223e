package com.privenex.junkcleaner.model;

import android.graphics.drawable.Drawable;

import com.privenex.junkcleaner.db.AppEntity;

/**
 * One whitelisted app: its ExceptionAppDB row, and the label and icon that its row shows.
 */
public class TargetAppEntry {
    private final AppEntity mEntity;
    private final String mLabel;
    private final Drawable mIcon;

    public TargetAppEntry(AppEntity entity, String label, Drawable icon) {
        mEntity = entity;
        mLabel = label;
        mIcon = icon;
    }

    public AppEntity getEntity() {
        return mEntity;
    }

    public String getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
