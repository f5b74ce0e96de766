package yo.lib.android;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import rs.lib.Logger;
import yo.host.Host;
import yo.host.HostApp;

/**
 * The base of the app's activities. The host is ready before doCreate runs (unless the app's start
 * failed, which may have left no host: then doCreate runs at once, for the screen to show the error);
 * a subclass lays out its view in doCreate and gives the fragment that fills the dock
 * (createRootFragment or createFragment).
 * doBeforeCreate may finish the activity, then nothing else is created.
 */
public abstract class BaseActivity extends AppCompatActivity {
	public boolean debugEnabled = Logger.debugEnabled;

	protected final HostApp myHostApp;
	private final int myDockId;
	private Fragment myFragment;
	private boolean myIsCreated;
	private boolean myIsDestroyed;

	public BaseActivity(HostApp hostApp) {
		this(hostApp, 0);
	}

	public BaseActivity(HostApp hostApp, int dockId) {
		myHostApp = hostApp;
		myDockId = dockId;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doBeforeCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		if (myHostApp.launchError != null) {
			create(savedInstanceState);
			return;
		}
		Host.geti().onReady(() -> {
			if (myIsDestroyed || isFinishing()) {
				return;
			}
			create(savedInstanceState);
		});
	}

	private void create(Bundle savedInstanceState) {
		doCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		int dockId = myDockId != 0 ? myDockId : android.R.id.content;
		myFragment = fm.findFragmentById(dockId);
		if (myFragment == null) {
			myFragment = createRootFragment(savedInstanceState);
			if (myFragment != null) {
				fm.beginTransaction().add(dockId, myFragment).commitNow();
			}
		}
		myIsCreated = true;
	}

	@Override
	protected final void onDestroy() {
		myIsDestroyed = true;
		if (myIsCreated) {
			doDestroy();
		}
		myFragment = null;
		super.onDestroy();
	}

	protected void doBeforeCreate(Bundle savedInstanceState) {
	}

	protected void doCreate(Bundle savedInstanceState) {
	}

	protected void doDestroy() {
	}

	/**
	 * The fragment docked into the activity, createFragment unless a subclass builds its own root.
	 */
	protected Fragment createRootFragment(Bundle savedInstanceState) {
		return createFragment(savedInstanceState);
	}

	protected Fragment createFragment(Bundle savedInstanceState) {
		return null;
	}

	public Fragment getFragment() {
		return myFragment;
	}

	/**
	 * True once the host is ready and the activity has made its view and fragment.
	 */
	public boolean isReady() {
		return myIsCreated && !myIsDestroyed;
	}

	public ActionBar getActionBarHelper() {
		return getSupportActionBar();
	}
}
