package com.privenex.junkcleaner.main;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.privenex.junkcleaner.db.AppEntity;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.model.TargetAppEntry;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the whitelist from ExceptionAppDB with each app's label and icon.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {

    public TargetAppsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<TargetAppEntry> entries = new ArrayList<>();
        for (AppEntity entity : ExceptionAppDB.getAll()) {
            String pkg = entity.getPackage();
            String label = PackageHelper.getAppLabel(getContext(), pkg);
            // An app that is gone, or has no label, is listed under its package name.
            entries.add(new TargetAppEntry(entity, label.isEmpty() ? pkg : label,
                    PackageHelper.getAppIcon(getContext(), pkg)));
        }
        return entries;
    }
}
