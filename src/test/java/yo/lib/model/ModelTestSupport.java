package yo.lib.model;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.json.JsonDownloadTask;
import rs.lib.task.Task;
import stubs.server.StandInServer;
import yo.host.HostApp;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app context, and the stand-in server on an ephemeral port of 127.0.0.1 as the app's servers.
 */
public final class ModelTestSupport {
	public static void setUp() throws IOException {
		RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		StandInServer.start(0);
		StandInServer.failNext(0);
		HostApp.applyServerUrl(StandInServer.baseUrl());
	}

	/**
	 * The "l" node of the server's location info, asked for as the location info download does.
	 */
	public static JSONObject downloadLocationNode(String id) {
		JsonDownloadTask task = new JsonDownloadTask(YoServer.geti().formatBaseUrlForWorldRequest().append("&id=").append(id).append("&output=json&format=2").toString());
		task.start();
		runUntilFinished(task);
		assertTrue("" + task.getError(), task.isSuccess());
		return task.getJson().optJSONObject("l");
	}

	/**
	 * The location's info as the server gives it, put into LocationInfoCollection.
	 */
	public static LocationInfo putLocation(String id) {
		LocationInfo info = new LocationInfo(new ServerLocationInfo(downloadLocationNode(id)));
		LocationInfoCollection.geti().put(info);
		return info;
	}

	/**
	 * Runs the main looper until the task is finished (downloads answer on other threads).
	 */
	public static void runUntilFinished(Task task) {
		runUntil("task not finished: " + task, task::isFinished);
	}

	/**
	 * Runs the main looper until the condition holds (work of other threads posts back to it);
	 * fails with the message after 20 s.
	 */
	public static void runUntil(String message, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) break;
			if (System.currentTimeMillis() > deadline) fail(message);
			sleep(5);
		}
	}

	/**
	 * The same with the clock moving on as on a device, so timers, fades and the GL thread's frames
	 * come due; fails with the message after timeoutMs.
	 */
	public static void runClockUntil(long timeoutMs, String message, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > deadline) fail(message);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(10);
		}
	}

	/** The condition, read again when the GL thread changed what it walks meanwhile. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
