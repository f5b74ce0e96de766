package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.lib.model.ModelTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionProviderTest {
	/**
	 * JUnit makes a new test object for each test method, so each test gets its own provider.
	 */
	private final LocationSuggestionProvider myProvider = new LocationSuggestionProvider();

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private Cursor query(String authority, String input) {
		// Uri.encode keeps spaces or slashes in the input inside one path segment. The four nulls
		// pass no projection, selection, selection arguments or sort order.
		return myProvider.query(Uri.parse("content://" + authority + "/search_suggest_query/" + Uri.encode(input)), null, null, null, null);
	}

	private static String text(Cursor c, String column) {
		// getColumnIndexOrThrow makes a missing column fail the test with an exception instead of
		// reading index -1.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	@Test
	public void rowsComeFromTheServersFullSearch() throws Exception {
		// "londo" has five characters, so unlike the two-character "lo" in the next test it
		// reaches the server.
		Cursor c = query("yo.app.location.suggestions", "londo");
		assertTrue(c.moveToFirst());
		assertEquals("London", text(c, SearchManager.SUGGEST_COLUMN_TEXT_1));
		JSONObject data = new JSONObject(text(c, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		// The row's _id is the geoname_id carried in the JSON of its intent data.
		assertEquals(data.getString("geoname_id"), text(c, "_id"));
		// text2 is the server's label after the place's own name
		assertEquals(data.getString("value").substring("London, ".length()), text(c, SearchManager.SUGGEST_COLUMN_TEXT_2));
		// A non-zero request count shows that the row came from a server request.
		assertTrue(StandInServer.requestCount() > 0);
	}

	@Test
	public void shortInputAsksNothingAndEmptyOrFailedSearchGivesOneErrorRowExceptOnTv() {
		// Comparing request counts before and after shows that two characters of input give an
		// empty cursor without any request.
		int before = StandInServer.requestCount();
		assertEquals(0, query("yo.app.location.suggestions", "lo").getCount());
		assertEquals(before, StandInServer.requestCount());

		// An input that matches nothing gives a single error row whose intent data is "error" and
		// whose text contains the input.
		Cursor c = query("yo.app.location.suggestions", "qqqxyz");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("error", text(c, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertTrue(text(c, SearchManager.SUGGEST_COLUMN_TEXT_1).contains("qqqxyz"));
		// The same input under the TV authority gives no rows at all.
		assertEquals(0, query("yo.app.tv.location.suggestions", "qqqxyz").getCount());

		// failNext(1) makes the next server request fail, so "londo" now gives one row reading
		// "Network error".
		StandInServer.failNext(1);
		c = query("yo.app.location.suggestions", "londo");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Network error", text(c, SearchManager.SUGGEST_COLUMN_TEXT_1));
	}
}
