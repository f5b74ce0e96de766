/*
 * Process-wide singleton that owns the application context, a Handler on the main looper, the
 * main-thread helpers built on that Handler, and the time provider. initialize must run once,
 * before getInstance, and it also runs DeviceMetrics.initialize. The static block loads the native
 * library first and records a failure instead of throwing.
 */
package rs.lib;

import static rs.lib.Logger.logSevere;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.event.Signal;
import rs.lib.thread.MainThreadController;
import rs.lib.time.TimeProvider;
import rs.lib.time.TimeProviderFactory;

public class RsSystemContext {
	static {
		try {
			System.loadLibrary("rslib");
		} catch (UnsatisfiedLinkError e) {
			// Catching the error lets the class load without the native library; callers can test
			// nativeLoadFailed.
			nativeLoadFailed = true;
		}
	}

	/**
	 * Declared after the static block yet still valid: static initialisation runs in textual
	 * order, and this field has no initializer that would overwrite the value the block set.
	 */
	public static boolean nativeLoadFailed;
	public static String version;
	private static RsSystemContext instance;
	public Signal onChanged = new Signal();
	public FirebaseAnalytics analytics;
	public MainThreadController dispatcher;
	/**
	 * The main thread's controller, the same object as dispatcher.
	 */
	public MainThreadController mainThread;
	public MainThreadController threadController;
	/**
	 * Runs submitted jobs on the main thread, later, in order.
	 */
	public ExecutorService mainExecutor;
	private Context appContext;
	private Handler mainHandler;
	private TimeProvider timeProvider;
	private TimeProvider defaultTimeProvider;

	private RsSystemContext (Context context) {
		if (context == null) {
			throw new RuntimeException("context is null");
		}

		this.appContext = context;
		// Bound to the main looper, so work posted through it runs on the main thread, whatever
		// thread built this object.
		this.mainHandler = new Handler(context.getMainLooper());
		try {
			DeviceMetrics.initialize(context);
		} catch (Resources.NotFoundException e) {
			// a required resource is missing (a broken install): the main screen does not start
			version = "Resource NOT found: " + e.getMessage();
		}
		// One controller serves all three fields, so code may use whichever name it holds.
		this.dispatcher = new MainThreadController(this.getMainHandler());
		this.mainThread = this.dispatcher;
		this.threadController = this.dispatcher;
		this.mainExecutor = new HandlerExecutor(this.mainHandler);
	}

	public static void initialize (Context context) {
		// A second call logs a severe message and keeps the first instance, ignoring the new
		// context.
		if (instance != null) {
			logSevere("RsSystemContext() called for the second time");
			return;
		}

		instance = new RsSystemContext(context);
	}

	/**
	 * Listeners get a null payload and must call getTimeProvider again; setting null falls back to
	 * the default provider.
	 */
	public void setTimeProvider (TimeProvider value) {
		this.timeProvider = value;
		this.onChanged.dispatch(null);
	}

	public TimeProvider getTimeProvider() {
		if (this.timeProvider != null) {
			return this.timeProvider;
		} else {
			// The default provider is created on first use and cached.
			if (this.defaultTimeProvider == null) {
				this.defaultTimeProvider = TimeProviderFactory.create(this.appContext);
			}

			return this.defaultTimeProvider;
		}
	}

	public static RsSystemContext getInstance () {
		if (instance == null) {
			throw new RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
		} else {
			return instance;
		}
	}

	public static RsSystemContext geti () {
		return getInstance();
	}

	public Handler getMainHandler () {
		return this.mainHandler;
	}

	public AssetManager getAssets () {
		return this.appContext.getAssets();
	}

	public Context getContext () {
		return this.appContext;
	}

	public boolean isNetworkConnected () {
		// "connectivity" is Context.CONNECTIVITY_SERVICE; having no active network counts as
		// offline.
		ConnectivityManager cm = (ConnectivityManager)getInstance().getContext().getSystemService("connectivity");
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}

	public boolean isOnline () {
		return isNetworkConnected();
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this.getContext());
	}

	public boolean isOnMainThread() {
		return this.dispatcher.isMainThread();
	}

	public void checkMainThread() {
		if (!this.dispatcher.isMainThread()) {
			throw new IllegalThreadStateException();
		}
	}

	/**
	 * Adapts the main Handler to ExecutorService. execute posts to the Handler's queue, and submit
	 * and invokeAll from AbstractExecutorService route through execute. Shutdown only rejects
	 * later submissions: jobs already posted still run, and the status methods return the flag
	 * without waiting.
	 */
	private static final class HandlerExecutor extends AbstractExecutorService {
		private final Handler handler;
		/**
		 * Volatile, so a shutdown on one thread is seen by execute on another.
		 */
		private volatile boolean shutdown;

		HandlerExecutor(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void execute(Runnable command) {
			if (shutdown) {
				throw new java.util.concurrent.RejectedExecutionException("executor is shut down");
			}
			handler.post(command);
		}

		@Override
		public void shutdown() {
			shutdown = true;
		}

		@Override
		public List<Runnable> shutdownNow() {
			shutdown = true;
			return new java.util.ArrayList<>();
		}

		@Override
		public boolean isShutdown() {
			return shutdown;
		}

		@Override
		public boolean isTerminated() {
			return shutdown;
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) {
			return shutdown;
		}
	}
}
