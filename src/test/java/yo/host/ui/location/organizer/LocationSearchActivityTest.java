package yo.host.ui.location.organizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

	private static void runUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > deadline) fail("condition not met");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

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
		runUntil(() -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		runUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String id = shadowOf(activity).getResultIntent().getStringExtra("extraLocationId");
		assertNotNull(LocationInfoCollection.geti().get(id));
		assertEquals("Paris", LocationInfoCollection.geti().get(id).getName());
	}

	@Test
	public void nothingFoundIsShownAsAMessage() {
		LocationSearchActivity activity = open("qqqxyz");
		TextView message = activity.findViewById(R.id.message);
		runUntil(() -> message.getText().length() > 0);
		assertTrue(message.getText().toString().contains("qqqxyz"));
	}

	@Test
	public void serverErrorIsShownAsAMessage() {
		StandInServer.failNext(1);
		LocationSearchActivity activity;
		activity = open("pari");
		TextView error = activity.findViewById(R.id.message);
		runUntil(() -> error.getText().length() > 0);
		assertTrue(error.getText().toString().startsWith("Network error"));
	}
}
