/*
 * Tests the weather provider list adapter in embedded mode with weather shown. It builds two rows,
 * a default provider with an empty id and "foreca". The entries map is keyed by provider id and
 * holds the weather each row shows. A row with an entry shows its temperature, and a row without
 * one shows progress. Clicking a row's radio button selects that row and fires onSelectSignal
 * once.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.app.R;
import yo.host.ui.weather.model.ProviderItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderAdapterTest {
	@Test
	public void embeddedRadioSelectsItsRowAndLoadedWeatherShows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<ProviderItem> items = new ArrayList<>();
		for (String id : new String[]{"", "foreca"}) {
			ProviderItem item = new ProviderItem();
			item.providerId = id;
			item.name = id.isEmpty() ? "Default" : id;
			items.add(item);
		}
		// The adapter reads this map when it draws, so an entry put in after the adapter is built
		// still shows.
		Map<String, ProviderAdapter.Item> entries = new HashMap<>();
		ProviderAdapter adapter = new ProviderAdapter(activity, items, 0, entries);
		adapter.setShowWeather(true);
		adapter.setEmbedded(true);
		// A one-element array lets the lambda count selections.
		int[] selects = {0};
		adapter.onSelectSignal.add(e -> selects[0]++);
		FrameLayout parent = new FrameLayout(activity);

		ProviderAdapter.Item entry = new ProviderAdapter.Item();
		entry.icon = R.drawable.ic_autorenew_v;
		entry.temperature = "+5";
		entries.put("foreca", entry);
		View row = adapter.getView(1, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.temperature).getVisibility());
		// The default provider has no entry in the map, so its row shows the progress view
		// instead.
		assertEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.progress).getVisibility());

		row.findViewById(R.id.radio).performClick();
		assertEquals(1, adapter.getSelectedIndex());
		assertEquals(1, selects[0]);
		// A freshly drawn row 1 shows its radio button as checked.
		assertTrue(((RadioButton) adapter.getView(1, null, parent).findViewById(R.id.radio)).isChecked());
	}
}
