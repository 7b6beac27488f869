/*
 * Lets one list view feed several scroll listeners, since AbsListView accepts a single
 * OnScrollListener. Each callback is passed to every registered listener in the order they were
 * added.
 */
package com.synonia.tab;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class ScrollForwarder implements OnScrollListener {

	private List<OnScrollListener> listeners;
	
	public ScrollForwarder() {
		listeners = new ArrayList<OnScrollListener>();
	}
	
	/**
	 * No duplicate check is made, so a listener added twice gets each callback twice. No way to
	 * remove a listener is provided.
	 */
	public void addListener(OnScrollListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		for (OnScrollListener listener : listeners)	{
			listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		for (OnScrollListener listener : listeners)	{
			listener.onScrollStateChanged(view, scrollState);
		}
	}
	
}
