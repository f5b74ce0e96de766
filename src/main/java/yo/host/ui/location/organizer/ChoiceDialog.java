/*
 * Shows a list of choices in an AlertDialog, each row a name with an optional icon, and reports
 * the chosen row's index through the public selection signal. show builds an adapter over the two
 * parallel arrays, inflates the list layout and wires the item-click and cancel handlers. Picking
 * a row dismisses the dialog, dispatches the index and then clears the listeners that heard it.
 * Cancelling the dialog or calling cancel only clears listeners, so nothing is dispatched.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rs.lib.event.Signal;
import rs.lib.util.Utils;

import yo.app.R;

public class ChoiceDialog {
	public Signal<Integer> selection = new Signal<>();

	/**
	 * names and iconResIds are parallel: getView reads iconResIds at each row position, so it must
	 * be at least as long as names, and listeners should be added to selection before the user can
	 * pick.
	 */
	public void show(Activity activity, CharSequence[] names, int[] iconResIds) {
		Utils.assertNotNull(activity, "activity null");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View root = LayoutInflater.from(activity).inflate(R.layout.dialog_with_list, null);

		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return names.length;
			}

			@Override
			public Object getItem(int i) {
				return names[i];
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				if (view == null) {
					view = LayoutInflater.from(activity).inflate(R.layout.dialog_with_list_item, viewGroup, false);
				}

				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setText(names[i]);

				int iconResId = iconResIds[i];
				// A zero or negative id means no icon; INVISIBLE rather than GONE keeps the icon's
				// space, so titles line up across rows.
				boolean hasIcon = iconResId > 0;

				ImageView iconView = (ImageView) view.findViewById(R.id.icon);
				iconView.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
				iconView.setImageResource(iconResId);
				return view;
			}
		};

		ListView listView = (ListView)root.findViewById(R.id.list);
		listView.setAdapter(adapter);

		builder.setView(root);
		AlertDialog alert = builder.create();
		// The click handler is attached after create because it needs the built dialog to dismiss
		// it.
		listView.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> ChoiceDialog.this.onItemSelected(alert, parent, v, position, id));
		alert.setOnCancelListener((DialogInterface dialog) -> ChoiceDialog.this.onCancelled(dialog));
		alert.show();
	}

	private void onItemSelected(AlertDialog dialog, AdapterView p, View v, int i, long id) {
		dialog.dismiss();
		// Listeners are detached before the dispatch, so each one hears exactly one selection and
		// listeners added during the dispatch are kept for the next dialog.
		Signal<Integer> current = selection;
		selection = new Signal<>();
		current.dispatch(i);
		current.removeAll();
	}

	private void onCancelled(DialogInterface i) {
		// Cancelling drops every listener without a dispatch, so none of them fires on a later
		// show.
		selection.removeAll();
	}

	public void cancel() {
		selection.removeAll();
	}

}
