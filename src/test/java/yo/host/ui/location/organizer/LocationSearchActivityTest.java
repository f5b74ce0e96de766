/*
 * Opens LocationSearchActivity with search intents shaped as the platform delivers them and checks
 * what it does with the server's answers. A picked result comes back as the activity's result,
 * with its info stored in LocationInfoCollection. No results or a failed request show a message.
 * An intent without text opens the system search dialog, whose suggestions come from the
 * activity's searchable meta-data. setUp prepares the model, and tearDown stops StandInServer
 * after each test.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


import stubs.server.StandInServer;
import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

import static yo.lib.model.ModelTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/**
	 * An ACTION_SEARCH intent with the query under "query", plus the location server url and
	 * language the activity reads from extras; a null query gives no text.
	 */
	private static LocationSearchActivity open(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class);
		intent.setAction("android.intent.action.SEARCH");
		intent.putExtra("query", query);
		intent.putExtra("extraServerUrl", YoServer.geti().locationServerUrl);
		intent.putExtra("extraLanguage", "en");
		return Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
	}

	@Test
	public void searchListsTheServersPlacesAndThePickedOneComesBackWithItsInfo() {
		LocationSearchActivity activity = open("pari");
		ListView list = activity.findViewById(R.id.list);
		// The server answers asynchronously; the list fills only once the reply is in.
		runUntil("condition not met", () -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		// The activity finishes after the pick, and its result intent carries the location id.
		runUntil("condition not met", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String id = shadowOf(activity).getResultIntent().getStringExtra("extraLocationId");
		// The place's info is stored in LocationInfoCollection under the returned id, not only
		// passed back.
		assertNotNull(LocationInfoCollection.geti().get(id));
		assertEquals("Paris", LocationInfoCollection.geti().get(id).getName());
	}

	@Test
	public void withoutTextTheSystemSearchOpens() {
		// The assertion below reads SearchManager's private mSearchDialog field, which stays null
		// until the search UI is first started.
		LocationSearchActivity activity = open(null);
		// its dialog asks LocationSuggestionProvider as the user types (Robolectric knows no searchable: made, not shown)
		assertNotNull(ReflectionHelpers.getField(activity.getSystemService(SearchManager.class), "mSearchDialog"));
	}

	@Test
	public void theSystemSearchSuggestsThePlacesAsTheUserTypesAndAChosenOneComesBack() throws Exception {
		// the searchable the dialog reads from the activity's meta-data (Robolectric registers none)
		Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA makes the activity's meta-data, including its searchable, available to
		// getActivityMetaData.
		ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, LocationSearchActivity.class), PackageManager.GET_META_DATA);
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(context, info, 0);
		SearchManager manager = context.getSystemService(SearchManager.class);
		// getSuggestions queries the suggestion provider named in the searchable, with the typed
		// text as the query.
		Cursor tokyo = manager.getSuggestions(searchable, "Toky");
		assertTrue(tokyo.moveToFirst());
		assertEquals("Tokyo", tokyo.getString(tokyo.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Text that matches no place gives an empty cursor, not null.
		assertEquals(0, manager.getSuggestions(searchable, "qq").getCount());
		Cursor oslo = manager.getSuggestions(searchable, "Osl");
		assertTrue(oslo.moveToFirst());
		// chosen, the dialog hands the row's data to the activity
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(context, LocationSearchActivity.class);
		// This intent has no query extra, so the activity must take the place from the data uri
		// alone.
		intent.setData(Uri.parse(oslo.getString(oslo.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		runUntil("condition not met", activity::isFinishing);
		assertEquals("Oslo", LocationInfoCollection.geti().get(shadowOf(activity).getResultIntent().getStringExtra("extraLocationId")).getName());
	}

	@Test
	public void nothingFoundIsShownAsAMessage() {
		LocationSearchActivity activity = open("qqqxyz");
		TextView message = activity.findViewById(R.id.message);
		runUntil("condition not met", () -> message.getText().length() > 0);
		// The message quotes the query text.
		assertTrue(message.getText().toString().contains("qqqxyz"));
	}

	@Test
	public void serverErrorIsShownAsAMessage() {
		// With one failure set, the search request itself fails.
		StandInServer.failNext(1);
		LocationSearchActivity activity;
		activity = open("pari");
		TextView error = activity.findViewById(R.id.message);
		runUntil("condition not met", () -> error.getText().length() > 0);
		assertTrue(error.getText().toString().startsWith("Network error"));
	}
}
