/*
 * Shows installed apps with their cache sizes in a RecyclerView and lets the user add an app to
 * the exception database from a long-press context menu. Rows come in through setData, and each
 * bind looks up the label and icon from the package name. Holders keep a weak reference to the
 * adapter, and the adapter keeps a weak reference to the activity. Binding and menu building
 * therefore do nothing once the activity is collected. The context menu hides the add-exception
 * item for packages already stored, and the item listener checks the row's position again when it
 * is clicked.
 */
package com.privenex.junkcleaner.main;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.junkcleaner.IAppController;
import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.db.AppEntity;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.logic.CacheReader;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.RecyclerViewHolder> {
    public static String TAG = InstalledAppsAdapter.class.getSimpleName();
    IAppController mAppController;

    private Context mContext;
    /**
     * Held weakly so the adapter does not keep the activity reachable; callers use get() each time
     * instead of caching the activity.
     */
    private WeakReference<Activity> mActivityPtr;


    private List<CacheReader.CacheInfo> mData;

    public InstalledAppsAdapter(Activity activity) {

        mActivityPtr = new WeakReference<>(activity);
        // The application context outlives the activity, so label, icon and size lookups can use
        // it after the activity is gone.
        mContext = activity.getApplicationContext();

        mData = new ArrayList<>();


    }

    /**
     * Returns null for any out-of-range index, including the negative value getAdapterPosition
     * gives for a row with no position, so callers test for null instead of catching an exception.
     */
    public CacheReader.CacheInfo getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // If the activity has been collected, the holder keeps whatever it showed before.
        Activity activity = mActivityPtr.get();
        if (activity != null) {
            CacheReader.CacheInfo appInfo = mData.get(position);
            holder.appName.setText(PackageHelper.getAppLabel(mContext,appInfo.packagename));
           holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, appInfo.packagename));
            holder.size.setText(Formatter.formatFileSize(mContext, appInfo.size));


           // Holders are reused for other rows, so visibility is set in both branches; otherwise a
           // row hidden for a negative size would stay hidden when later bound to a row with a
           // real size.
           if (appInfo.size < 0) {
               holder.size.setVisibility(View.GONE);
           } else {
               holder.size.setVisibility(View.VISIBLE);
           }

        }
    }

    /**
     * The caller's list is kept by reference, so this clear also empties the list passed in the
     * previous call, unless the same list is passed again. A null argument leaves the adapter empty.
     */
    public void setData(List<CacheReader.CacheInfo> data) {

        if(data != mData)
            mData.clear();
        if(data != null)
            mData = data;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the activity rather than the application context lets the layout resolve
        // the activity's theme attributes.
        View view = LayoutInflater.from(mActivityPtr.get())
                .inflate(R.layout.row_installed_app, parent, false);
        RecyclerViewHolder holder = new RecyclerViewHolder(view, this);
        return holder;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {


        public static String TAG = RecyclerViewHolder.class.getSimpleName();
        public ImageView appIcon;
        public TextView appName;
        public TextView size;

        private WeakReference<InstalledAppsAdapter> mAdapterPtr;
        private Context mContext;

        public RecyclerViewHolder(View view, InstalledAppsAdapter adapter) {
            super(view);
            mAdapterPtr = new WeakReference<>(adapter);
            mContext = adapter.mContext.getApplicationContext();

            // The selectable background is resolved against the activity theme, so the row gives
            // touch feedback for clicks and long presses.
            view.setBackgroundResource(ThemeHelper.getResourceId(mAdapterPtr.get().mActivityPtr.get(), android.R.attr.selectableItemBackground));
            view.setClickable(true);

            // A long press on the row builds the menu below.
            view.setOnCreateContextMenuListener(this);

            view.setOnClickListener(this);


            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
            size = view.findViewById(R.id.size);
        }


        @Override
        public void onClick(View view) {

        }




        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            InstalledAppsAdapter adapter = mAdapterPtr.get();
            if (adapter == null)
                return;

            int position =  getAdapterPosition();

            // Without a position, e.g. while the list changes, there is no app to offer.
            if (adapter.mActivityPtr.get() == null || adapter.getItem(position) == null)
               return;
            MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
            inflater.inflate(R.menu.context_menu_installed_apps, menu);


            // assign a listener to each menu item that can be used to handle them
            for (int i= 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
            }

            MenuItem exceptionMenuItem = menu.findItem(R.id.action_add_exception);
            // A package already in the exception database gets no add-exception option, so it is
            // not offered twice.
            if (ExceptionAppDB.exists(adapter.getItem(position).packagename)) {
                exceptionMenuItem.setVisible(false);
            }

        }


        /**
         * One listener per holder, shared by all items of that holder's menu; it reads the
         * position at click time, because the list may have changed since the menu opened.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                InstalledAppsAdapter adapter = mAdapterPtr.get();
                if (adapter == null)
                    return false;
                 int position = getAdapterPosition();
                if (adapter.getItem(position) == null)
                    return false;

                boolean result = false;

                switch (item.getItemId()) {
                    case R.id.action_add_exception:
                        // Any earlier record for the package is removed first, so the add below
                        // runs against no prior entry for it.
                        ExceptionAppDB.delete(adapter.getItem(position).packagename);
                        ExceptionAppDB.add(new AppEntity (
                                adapter.getItem(position).packagename));
                        result = true;
                        break;
                    default:
                        break;
                }

                // True tells the menu the click was handled; false lets Android pass the item on
                // to other handlers.
                return result;
            }
        };

    }
}
