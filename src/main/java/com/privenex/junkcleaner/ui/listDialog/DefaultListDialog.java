package com.privenex.junkcleaner.ui.listDialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists the entries of an EntryFactory with their icons; headers are not
 * selectable. In single mode a tapped item is handed to onItemSelected; in multiple mode items
 * are checked, and the OK button hands the checked ones to onItemsSelected.
 */
public class DefaultListDialog extends DialogFragment {
    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

    public interface EntryFactory {
        Drawable buildIcon(Entry entry);

        Drawable buildEndIcon(Entry entry);

        List<Entry> buildEntries();
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry entry);

        void onItemsSelected(List<Entry> entries);
    }

    private final String mTitle;
    private final EntryFactory mFactory;
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setTheme(int theme) {
        mTheme = theme;
    }

    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    /**
     * A listener already added is not added again.
     */
    public void addItemSelectionListener(ItemSelectionListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Entry> built = mFactory.buildEntries();
        final List<Entry> entries = built == null ? new ArrayList<Entry>() : built;
        final boolean multiple = mSelectionMode == SELECTION_MODE_MULTIPLE;
        final ListView list = new ListView(getActivity());
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        list.setAdapter(new EntryAdapter(entries, multiple));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme)
                .setTitle(mTitle)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null);
        if (multiple) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<Entry> checked = new ArrayList<>();
                    SparseBooleanArray positions = list.getCheckedItemPositions();
                    for (int i = 0; i < entries.size(); i++) {
                        if (positions.get(i)) {
                            checked.add(entries.get(i));
                        }
                    }
                    for (ItemSelectionListener l : mListeners) {
                        l.onItemsSelected(checked);
                    }
                }
            });
        } else {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    for (ItemSelectionListener l : mListeners) {
                        l.onItemSelected(entries.get(position));
                    }
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    private class EntryAdapter extends BaseAdapter {
        private final List<Entry> mEntries;
        private final int mItemLayout;
        private final int mIconSize;

        EntryAdapter(List<Entry> entries, boolean multiple) {
            mEntries = entries;
            mItemLayout = multiple ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1;
            mIconSize = (int) (32 * getResources().getDisplayMetrics().density);
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isEnabled(position) ? 1 : 0;
        }

        /**
         * Headers, the entries without an id, can't be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).getId() != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entry entry = getItem(position);
            boolean item = isEnabled(position);
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(
                    item ? mItemLayout : android.R.layout.simple_list_item_1, parent, false));
            view.setText(entry.getTitle());
            if (item) {
                view.setCompoundDrawablesRelative(sized(mFactory.buildIcon(entry)), null,
                        sized(mFactory.buildEndIcon(entry)), null);
                view.setCompoundDrawablePadding(mIconSize / 4);
            } else {
                view.setAlpha(0.6f);
            }
            return view;
        }

        private Drawable sized(Drawable icon) {
            if (icon != null) {
                icon.setBounds(0, 0, mIconSize, mIconSize);
            }
            return icon;
        }
    }
}
