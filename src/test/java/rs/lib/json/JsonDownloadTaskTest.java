/*
 * Runs JsonDownloadTask against a local HTTP server that maps each path to a fixed body. It checks
 * that a failure result, an error object and broken JSON each fail the task, and that object and
 * array answers parse.
 */
package rs.lib.json;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import rs.lib.task.Task;
import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonDownloadTaskTest {
	/**
	 * Response bodies keyed by request path; load() puts the answer name after a slash.
	 */
	private static final Map<String, String> ANSWERS = Map.of(
		"/failure", "{\"result\":\"failure\",\"code\":7}",
		"/error", "{\"error\":{\"$t\":\"Unknown location\"}}",
		"/broken", "{\"a\":",
		"/object", "{\"result\":\"ok\",\"a\":1}",
		"/array", " [{\"a\":1},{\"a\":2}]");
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		new MainThreadController(new Handler(Looper.getMainLooper()));
		// The server is bound to loopback on a free port picked by the system, and a new one is
		// started for each test.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = ANSWERS.get(exchange.getRequestURI().getPath());
			// Each body is sent as UTF-8 with its exact byte length.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private JsonDownloadTask load(String answer) throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + answer;
		JsonDownloadTask task = new JsonDownloadTask(url);
		task.start();
		runUntilFinished(task);
		return task;
	}

	/**
	 * Shared with other tests. It idles the main looper about every 5 ms so posted task callbacks
	 * run, and fails if the task has not finished within 5 s.
	 */
	public static void runUntilFinished(Task task) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertTrue("task finished", task.isFinished());
	}

	@Test
	public void serverSideErrorsFailTheTask() throws Exception {
		JsonDownloadTask failure = load("failure");
		assertNotNull(failure.getError());
		// A result of failure makes the task fail, and the internal message holds the raw answer,
		// including code 7.
		assertTrue(failure.getError().getInternalMessage().contains("\"code\":7"));

		JsonDownloadTask error = load("error");
		assertNotNull(error.getError());
		// The text under error/$t becomes the internal message.
		assertEquals("Unknown location", error.getError().getInternalMessage());

		JsonDownloadTask broken = load("broken");
		// The body is cut off in the middle of an object, so parsing fails.
		assertNotNull(broken.getError());
	}

	@Test
	public void goodAnswersParseAsObjectOrArray() throws Exception {
		JsonDownloadTask object = load("object");
		assertNull(object.getError());
		assertEquals(1, object.getJson().getInt("a"));

		JsonDownloadTask array = load("array");
		assertNull(array.getError());
		// The leading space does not stop the answer from parsing as an array of two.
		assertEquals(2, array.getJsonArray().length());
	}
}
