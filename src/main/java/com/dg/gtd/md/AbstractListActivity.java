package com.dg.gtd.md;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Themed activity around a ListView, as ListActivity is for framework activities. The content
 * view set by the subclass must hold a ListView with the id android.R.id.list; clicks and long
 * clicks on its rows come to onListItemClick and onListItemLongClick.
 */
public abstract class AbstractListActivity extends AbstractFragmentActivity {

	private ListView mList;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mList = (ListView) findViewById(android.R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(mList, view, position, id);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return onListItemLongClick(mList, view, position, id);
			}
		});
	}

	public ListView getListView() {
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return mList.getAdapter();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Returns true when the long click was consumed.
	 */
	protected boolean onListItemLongClick(ListView l, View v, int position, long id) {
		return false;
	}
}
