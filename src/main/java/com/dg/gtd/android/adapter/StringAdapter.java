/*
 * Shows strings as list rows. When the row layout is a CheckedTextView, the row at the selection
 * index is shown checked. One constructor starts with an empty growable list and a caller-chosen
 * layout. The other uses fixed labels in the platform single-choice layout.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

public class StringAdapter extends ArrayAdapter<String> {

    private int mResource;
    private final LayoutInflater mInflater;
    private int mSelection;

    private static final int RESOURCE = android.R.layout.simple_list_item_single_choice;

    public StringAdapter(Context context, int textViewResourceId) {
        // The layout passed in must itself be a TextView, since getView casts the inflated view.
        // mSelection stays 0 here, so position 0 is checked if that layout is a CheckedTextView.
        super(context, textViewResourceId, 0, new ArrayList<String>());
        mInflater = LayoutInflater.from(context);

        mResource = textViewResourceId;
    }

    public StringAdapter(Context context, int selection, String[] labels) {
        // ArrayAdapter wraps the array in a fixed-size list, so add and remove throw on this
        // adapter.
        super(context, RESOURCE, labels);
        mInflater = LayoutInflater.from(context);

        mSelection = selection;
        mResource = RESOURCE;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = mInflater.inflate(mResource, parent, false);

        // Plain text views show only the label, with no check state.
        if (convertView instanceof CheckedTextView) {
            CheckedTextView tv = (CheckedTextView) convertView;
            tv.setText(getItem(position));
            tv.setChecked(mSelection == position);

        } else {
            TextView tv = (TextView) convertView;
            tv.setText(getItem(position));

        }

        return convertView;
    }

    /**
     * Returns the index given to the constructor; nothing here changes it.
     */
    public int getSelection() {
        return mSelection;
    }
}
