/*
 * Wraps Item objects in an ArrayAdapter. The row's text view shows toString(), which is the title,
 * while command stays on the item for whoever handles the click.
 */
package yo.host.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of named commands: each row shows the item's title, a click reads its command.
 */
public class CommandListAdapter extends ArrayAdapter<CommandListAdapter.Item> {

	public static class Item {
		public final String title;
		public final String command;

		public Item(String title, String command) {
			this.title = title;
			this.command = command;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	public CommandListAdapter(Context context, int resource, int textViewResourceId, List<Item> items) {
		super(context, resource, textViewResourceId, items);
	}

	public CommandListAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
		// Arrays.asList has a fixed size. Copying it into an ArrayList keeps the adapter's add and
		// remove from throwing UnsupportedOperationException.
		this(context, resource, textViewResourceId, new ArrayList<>(Arrays.asList(items)));
	}
}
