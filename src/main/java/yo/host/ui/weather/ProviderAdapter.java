package yo.host.ui.weather;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.Signal;

import yo.app.R;
import yo.host.ui.weather.model.ProviderItem;

/**
 * The rows of a weather provider list: a radio button for the selected one, the provider's name
 * and description and, when weather is shown, the provider's current weather (icon and
 * temperature) once it is loaded into the entries map, keyed by provider id. In an embedded list
 * a tap on the radio button selects the row and dispatches onSelectSignal.
 */
public class ProviderAdapter extends BaseAdapter {
	public Signal<Event> onSelectSignal = new Signal<>();

	private final Activity myActivity;
	private final List<ProviderItem> myItems;
	private final Map<String, Item> myEntries;
	private int mySelectedIndex;
	private boolean myShowWeather = false;
	private boolean myIsEmbedded = false;
	private int myItemLayout = R.layout.provider_item_layout;

	public ProviderAdapter(Activity activity, List<ProviderItem> items, int selectedIndex, Map<String, Item> entries) {
		myActivity = activity;
		myItems = items;
		mySelectedIndex = selectedIndex;
		myEntries = entries;
	}

	public void setShowWeather(boolean value) {
		myShowWeather = value;
	}

	public void setEmbedded(boolean value) {
		myIsEmbedded = value;
	}

	public void setItemLayout(int layoutId) {
		myItemLayout = layoutId;
	}

	public int getSelectedIndex() {
		return mySelectedIndex;
	}

	public void setSelectedIndex(int index) {
		if (mySelectedIndex == index) {
			return;
		}
		mySelectedIndex = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return myItems.size();
	}

	@Override
	public ProviderItem getItem(int position) {
		return myItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(myActivity).inflate(myItemLayout, parent, false);
		}
		ProviderItem item = getItem(position);
		((TextView) view.findViewById(R.id.name)).setText(item.name);
		TextView description = view.findViewById(R.id.description);
		description.setText(item.description);
		description.setVisibility(item.description == null ? View.GONE : View.VISIBLE);

		RadioButton radio = view.findViewById(R.id.radio);
		radio.setChecked(position == mySelectedIndex);
		radio.setClickable(myIsEmbedded);
		radio.setOnClickListener(myIsEmbedded ? v -> onRadioClick(position) : null);

		ProgressBar progress = view.findViewById(R.id.progress);
		ImageView icon = view.findViewById(R.id.icon);
		TextView temperature = view.findViewById(R.id.temperature);
		String key = item.providerId == null ? "" : item.providerId;
		Item entry = myEntries == null ? null : myEntries.get(key);
		boolean loaded = entry != null;
		progress.setVisibility(myShowWeather && !loaded ? View.VISIBLE : View.GONE);
		icon.setVisibility(myShowWeather && loaded ? View.VISIBLE : View.GONE);
		temperature.setVisibility(myShowWeather && loaded ? View.VISIBLE : View.GONE);
		if (myShowWeather && loaded) {
			icon.setImageResource(entry.icon);
			temperature.setText(entry.temperature == null ? "" : entry.temperature);
		}
		return view;
	}

	private void onRadioClick(int position) {
		mySelectedIndex = position;
		notifyDataSetChanged();
		onSelectSignal.dispatch(new Event(Event.CHANGE));
	}

	/**
	 * A provider's current weather for its row: a drawable id and the formatted temperature.
	 */
	public static class Item {
		public int icon;
		public String temperature;
	}
}
