/*
 * Hosts the app's root fragment and relays lifecycle, focus, back and activity-result calls to it
 * through ActivityHandler; pause, resume and configuration changes are also sent out as signals. A
 * static flag tracks whether a live instance exists, and a launch that finds one is finished
 * before creation unless an alarm started it. Alarm launches take a wake lock and window flags
 * that turn the screen on over the lock screen. onResume and resumeApp share the paused flag, so
 * the resume signal fires once per pause.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;
import yo.tv.TvRootFragment;

public class MainActivity extends BaseActivity {
	/**
	 * True when no instance is live: set when the class loads and when a normally created instance
	 * is destroyed, cleared when an instance passes doBeforeCreate.
	 */
	private static boolean finishedFlag;
	public Signal configurationEvent = new Signal();
	public Signal pauseEvent = new Signal();
	public Signal resumeEvent = new Signal();
	public Signal onLocationSearchClose = new Signal();
	/**
	 * Starts true, so the first onResume sends resumeEvent.
	 */
	private boolean paused = true;
	private PowerManager.WakeLock alarmWakeLock;
	private boolean isDestroyed;
	/**
	 * Marks an instance turned away in doBeforeCreate, whose destroy must leave the static flag
	 * alone.
	 */
	private boolean wasFinishedEarly;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		
	    finishedFlag = true;
	}
	
	

	public MainActivity() {
		super(HostApp.getInstance().hostContext, R.id.dock);
	}

	@Override
	protected void doBeforeCreate(Bundle savedInstanceState) {
		boolean isTaskRoot = isTaskRoot();
		boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
		// For example, a second launch while the first instance is alive finds the flag false and
		// is turned away.
		boolean isCreating = !finishedFlag || (!isTaskRoot && isBroughtToFront);
		
		String diagnostic = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", isTaskRoot, isBroughtToFront, finishedFlag);
		
		if (debugEnabled) {
			Logger.logDebug("MainActivity.doBeforeCreate() " + diagnostic);
		}
		
		boolean alarmTriggered = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(getIntent().getAction());
		// an alarm launch wakes the device, also as a duplicate
		if (alarmTriggered) {
			acquireAlarmWakeLock();
		}
		if (isCreating) {
			wasFinishedEarly = true;
			// A turned-away alarm launch is left running rather than finished.
			if (!alarmTriggered) {
				finish();
			}
			return;
		}
		finishedFlag = false;
	}

	@Override protected void doCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main_activity);
	}

	@Override protected Fragment createRootFragment(Bundle savedInstanceState) {
		ActivityHandler f = null;
		// Watches get the TV root fragment and theme; other devices get the main fragment.
		if (DeviceMetrics.isWatch) {
			f = new TvRootFragment();
			setTheme(R.style.YoTvTheme);
		}
		else f = new MainFragment();

		return f;
	}

	@Override protected void doDestroy() {
		Logger.logDebug("MainActivity.doDestroy()");
		isDestroyed = true;
		// Only an instance that claimed the flag gives it back, so destroying a turned-away
		// instance doesn't mark the live one as gone.
		if (!wasFinishedEarly) finishedFlag = true;
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents that arrive before the fragment is attached are dropped.
		boolean icreated = getRootFragment() != null && getRootFragment().getActivity() != null;
		if (icreated) getRootFragment().onNewIntent(intent);
	}

	@Override public void onPause() {
		super.onPause();
		paused = true;
		pauseEvent.dispatch(null);
	}

	@Override protected void onResume() {
		super.onResume();
		// Skips a second resume signal when resumeApp already resumed the app during the pause.
		if (!paused) return;
		paused = false;
		resumeEvent.dispatch(null);
	}

	@Override protected void onRestart() {
		super.onRestart();
		Logger.logDebug("MainActivity.onRestart()");
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug("MainActivity.onActivityResult(), requestCode=" + requestCode);
		// The activity's own launches (16-bit codes, as the store's update flow) go to the main
		// fragment; a fragment's launches carry higher bits and reach it through super.
		if ((requestCode >> 16) == 0 && getRootFragment() != null) getRootFragment().onActivityResult(requestCode, resultCode, data);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (getRootFragment() != null) getRootFragment().onWindowFocusChanged2(hasFocus);
	}

	@Override public void onPostResume() {
		super.onPostResume();
		if (getRootFragment() != null) getRootFragment().onPostResume();
	}

	@Override public void onBackPressed() {
		if (getRootFragment() == null) return;
		if (getRootFragment().onBackPressed()) return;
		// A back press that the fragment doesn't handle while the activity is paused finishes the
		// activity instead of taking the default path.
		if (paused) {
			finish();
			return;
		}
		super.onBackPressed();
	}

	private ActivityHandler getRootFragment() {
		// After destroy, no fragment calls are made, so late callbacks do nothing.
		if (isDestroyed) return null;
		return (ActivityHandler)getFragment();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configurationEvent.dispatch(new ConfigurationChangeEvent(newConfig));
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isAppResumed() {
		return !paused;
	}

	/**
	 * Resumes the app while the activity is still paused, e.g. for an alarm over the lock screen.
	 */
	public void resumeApp() {
		if (!paused) return;
		paused = false;
		resumeEvent.dispatch(null);
	}

	public void acquireAlarmWakeLock() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		
		Logger.logDebug("MainActivity.acquireWakeLock(): creating wake lock ...");
		// Acquiring a second time without a release trips this assertion.
		Utils.assertNull(alarmWakeLock, "Ouch!");
		// A full wake lock keeps the screen bright, and ACQUIRE_CAUSES_WAKEUP turns the screen on
		// when the lock is taken.
		alarmWakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK 
					| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				getClass().getSimpleName());
		
		if (!alarmWakeLock.isHeld()) alarmWakeLock.acquire();
	}
	
	public void releaseAlarmWakeLock() {
		Logger.logDebug("MainActivity.releaseAlarmWakeLock()");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		if (!alarmWakeLock.isHeld()) return;
		alarmWakeLock.release();
		alarmWakeLock = null;
	}
	
	public boolean isAlarmWakeLockHeld() {
		// Reports whether a lock object exists; AlarmController uses this to decide whether a
		// timer or a release applies.
		return alarmWakeLock != null;
	}
	
	
}
