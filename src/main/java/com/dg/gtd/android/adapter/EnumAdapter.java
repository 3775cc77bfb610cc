/*
 * Shows an enum's constants as a single-choice list, optionally leaving some out, with the
 * constant equal to the given selection shown checked. Each label is a string resource whose name
 * equals the constant's name.
 */
package com.dg.gtd.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Arrays;

public class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

    private final LayoutInflater mInflater;
    private Enum<E> mValue;

    private static final int RESOURCE = android.R.layout.simple_list_item_single_choice;

    public EnumAdapter(Context context, Enum<E> selection, Class<E> enumClass, E[] exclude) {
        // The constants are copied into an ArrayList because remove on a fixed-size Arrays.asList
        // list would throw UnsupportedOperationException.
        super(context, RESOURCE, new ArrayList<E>(Arrays.asList(enumClass.getEnumConstants())));

        mInflater = LayoutInflater.from(context);
        if (exclude != null) {
            for (Enum<E> item : enumClass.getEnumConstants()) {
                // Each excluded constant is removed from the adapter's list by identity.
                for (Enum<E> ex : exclude) if (item == ex) remove((E) ex);
            }
        }
        this.mValue = selection;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(RESOURCE, parent, false);
        }
        // The tag holds the constant's name so callers can identify the row.
        convertView.setTag(getItem(position).name());

        CheckedTextView tv = (CheckedTextView) convertView;
        // If no string resource matches the constant's name, getIdentifier returns 0 and getString
        // throws Resources.NotFoundException.
        tv.setText(getContext().getString(getContext().getResources().getIdentifier(getItem(position).name(), "string", getContext().getPackageName())));
        // Identity comparison is enough because enum constants are singletons.
        tv.setChecked(getItem(position) == mValue);

        return convertView;
    }
}
