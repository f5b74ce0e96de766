/*
 * Sums the measured heights of all adapter rows, the dividers between them and the vertical
 * padding, and sets the total as the list's layout height. setup() does this once and registers an
 * observer so each data change repeats it.
 */
package rs.lib.android.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * For a list embedded in a scrolling layout: the list is made as tall as all its rows, and is
 * resized when the adapter's data changes.
 */
public class ListViewUtil {
	public static void setup(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// With no adapter there is nothing to measure or observe, so the adapter must be set
		// before setup() is called.
		if (adapter == null) return;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				fitHeight(listView);
			}
		});
		fitHeight(listView);
	}

	private static void fitHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int width = listView.getWidth();
		// Before layout the width is 0, so rows are then measured with no width bound.
		int widthSpec = width > 0
			? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
			: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		int n = adapter.getCount();
		for (int i = 0; i < n; i++) {
			// e.g. 3 rows of 40 px, 1 px dividers and 8 px padding in total give 120 + 2 + 8 = 130
			// px.
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		if (n > 1) height += listView.getDividerHeight() * (n - 1);
		height += listView.getPaddingTop() + listView.getPaddingBottom();
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// A list with no layout params yet is measured but keeps its height.
		if (lp == null) return;
		lp.height = height;
		listView.setLayoutParams(lp);
	}
}
