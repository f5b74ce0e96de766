/*
 * Tests BaseActivity's create sequence through a small subclass, Screen. Screen's doCreate sets a
 * FrameLayout with id 42 as the content, and its createFragment returns a plain Fragment. Normally
 * the fragment ends up in the container with id 42 and the screen is ready. When doBeforeCreate
 * finishes the activity, doCreate is skipped and no fragment is made.
 */
package yo.lib.android;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.host.HostApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	public static class Screen extends BaseActivity {
		/**
		 * The flag is static so the test can set the behaviour before Robolectric builds the
		 * instance.
		 */
		static boolean finishEarly;
		boolean created;

		public Screen() {
			// 42 matches the id given to the dock in doCreate, and the fragment is later found
			// under that id.
			super(HostApp.getInstance().config, 42);
		}

		@Override
		protected void doBeforeCreate(Bundle savedInstanceState) {
			if (finishEarly) finish();
		}

		@Override
		protected void doCreate(Bundle savedInstanceState) {
			created = true;
			FrameLayout dock = new FrameLayout(this);
			dock.setId(42);
			setContentView(dock);
		}

		@Override
		protected Fragment createFragment(Bundle savedInstanceState) {
			return new Fragment();
		}
	}

	@Test
	public void theDockGetsTheFragmentUnlessTheLaunchFinishedItselfFirst() {
		Screen.finishEarly = false;
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue(screen.created && screen.isReady());
		assertSame(screen.getFragment(), screen.getSupportFragmentManager().findFragmentById(42));

		Screen.finishEarly = true;
		// Only create() is driven here, since the launch finishes itself during it.
		Screen duplicate = Robolectric.buildActivity(Screen.class).create().get();
		assertTrue(duplicate.isFinishing());
		assertFalse(duplicate.created || duplicate.isReady());
		assertNull(duplicate.getFragment());
	}
}
