/*
 * Checks that ActivityResultHandler starts an activity for a result from a fragment and hands the
 * result to its onResult listener. A result with another request code is refused. The matching
 * code is handled, passing the result code and the extra argument on. A second result with the
 * same code is refused.
 */
package yo.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultHandlerTest {
	@Test
	public void aResultGoesOnceToTheListenerOfItsLaunchAndOtherCodesPassThrough() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = new Fragment();
		// The fragment is attached to a running activity before launch; the activity's shadow then
		// records the started intent.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		ActivityResultHandler handler = new ActivityResultHandler();
		List<ActivityResultHandler.Result> results = new ArrayList<>();
		handler.onResult.addOnce(results::add);

		handler.launch(fragment, new Intent("test.CHILD"));
		assertEquals("test.CHILD", shadowOf(activity).getNextStartedActivity().getAction());

		// A request code other than REQUEST_CODE is not handled and reaches no listener.
		assertFalse(handler.handleResult(18, Activity.RESULT_OK, null, true));
		Intent data = new Intent();
		assertTrue(handler.handleResult(ActivityResultHandler.REQUEST_CODE, 5, data, true));
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).resultCode);
		// The trailing boolean given to handleResult reaches the listener as args[0].
		assertEquals(Boolean.TRUE, results.get(0).args[0]);
		// no launch is waiting any more
		assertFalse(handler.handleResult(ActivityResultHandler.REQUEST_CODE, 5, data, true));
	}
}
