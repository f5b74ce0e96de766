package yo.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import yo.host.billing.BillingController;
import yo.host.model.HostModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.notification.RainNotificationController;

/**
 * The process's host: the model, the remote config and the settings, and the moment they are
 * ready. HostApp makes it when the process starts; the scene, the workers and the jobs reach it
 * through geti().
 */
public class Host {
	private static Host ourInstance;

	public String debugSeasonId;
	/**
	 * Weather the main screen shows in place of the real one (debug), null for the real weather.
	 */
	public MomentWeather debugWeather;

	private final Context myContext;
	private final Handler myHandler;
	private final RemoteConfig myRemoteConfig;
	private final HostSettings mySettings;
	private final HostModel myModel;
	private RainNotificationController myRainNotificationController;
	private final List<Runnable> myReadyCallbacks = new ArrayList<>();
	private boolean myIsReady = false;
	private boolean myIsShuttingDown = false;

	public static Host geti() {
		if (ourInstance == null) {
			throw new IllegalStateException("Host is not created, HostApp.onCreate() makes it");
		}
		return ourInstance;
	}

	Host(Context context, BillingController billing) {
		ourInstance = this;
		myContext = context;
		myHandler = new Handler(Looper.getMainLooper());
		myRemoteConfig = new RemoteConfig();
		mySettings = new HostSettings(context, myRemoteConfig);
		myModel = new HostModel(context, billing);
	}

	/**
	 * Called on the main thread once the model is loaded: runs what waited for it.
	 */
	void onModelReady() {
		List<Runnable> callbacks;
		synchronized (myReadyCallbacks) {
			myIsReady = true;
			callbacks = new ArrayList<>(myReadyCallbacks);
			myReadyCallbacks.clear();
		}
		for (Runnable callback : callbacks) {
			callback.run();
		}
	}

	public boolean isReady() {
		synchronized (myReadyCallbacks) {
			return myIsReady;
		}
	}

	/**
	 * Runs the callback on the main thread once the model is ready: at once when it is, and
	 * called on the main thread.
	 */
	public void onReady(Runnable callback) {
		synchronized (myReadyCallbacks) {
			if (!myIsReady) {
				myReadyCallbacks.add(callback);
				return;
			}
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.run();
		} else {
			myHandler.post(callback);
		}
	}

	public void post(Runnable runnable) {
		myHandler.post(runnable);
	}

	public void shutdown() {
		myIsShuttingDown = true;
	}

	public boolean isShuttingDown() {
		return myIsShuttingDown;
	}

	public Context getContext() {
		return myContext;
	}

	public HostModel getModel() {
		return myModel;
	}

	public RemoteConfig getRemoteConfig() {
		return myRemoteConfig;
	}

	public HostSettings getRemoteConfigController() {
		return mySettings;
	}

	public HostSettings getSettings() {
		return mySettings;
	}

	/**
	 * The morning rain check, made on first use; HostApp starts it once the model is ready.
	 */
	public RainNotificationController getRainNotificationController() {
		if (myRainNotificationController == null) {
			myRainNotificationController = new RainNotificationController(myContext);
		}
		return myRainNotificationController;
	}
}
