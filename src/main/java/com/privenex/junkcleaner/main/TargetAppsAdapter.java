package com.privenex.junkcleaner.main;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.junkcleaner.R;
import com.privenex.junkcleaner.db.ExceptionAppDB;
import com.privenex.junkcleaner.model.TargetAppEntry;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The whitelist. A row's context menu removes its app from ExceptionAppDB, which posts
 * ExceptionListChangedEvent, so both lists reload.
 */
public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.RecyclerViewHolder> {

    private final Activity mActivity;
    private List<TargetAppEntry> mData = new ArrayList<>();

    public TargetAppsAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * A null list leaves the adapter empty.
     */
    public void setData(List<TargetAppEntry> data) {
        mData = data == null ? new ArrayList<TargetAppEntry>() : data;
        notifyDataSetChanged();
    }

    public TargetAppEntry getItem(int position) {
        return mData.get(position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.row_installed_app, parent, false);
        return new RecyclerViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        TargetAppEntry entry = mData.get(position);
        holder.appName.setText(entry.getLabel());
        holder.appIcon.setImageDrawable(entry.getIcon());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        final ImageView appIcon;
        final TextView appName;
        private final TargetAppsAdapter mAdapter;

        RecyclerViewHolder(View view, TargetAppsAdapter adapter) {
            super(view);
            mAdapter = adapter;
            view.setBackgroundResource(ThemeHelper.getResourceId(adapter.mActivity, android.R.attr.selectableItemBackground));
            view.setOnCreateContextMenuListener(this);
            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
            view.findViewById(R.id.size).setVisibility(View.GONE);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            mAdapter.mActivity.getMenuInflater().inflate(R.menu.context_menu_target_apps, menu);
            menu.findItem(R.id.action_remove_exception).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return false;
            ExceptionAppDB.delete(mAdapter.getItem(position).getEntity());
            return true;
        }
    }
}
