package com.dg.gtd.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Shows the given icons, one per item, in a Gallery.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {

	private final Context mContext;
	private final Bitmap[] mIcons;

	public ImageAdapter(Context context, Bitmap[] icons) {
		mContext = context;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return mIcons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		view.setImageBitmap(mIcons[position]);
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}
}
