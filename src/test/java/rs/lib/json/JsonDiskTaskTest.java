/*
 * Saves JSON to a temporary folder and loads it back, checking overwriting, leftover files and a
 * missing file. It then checks JsonUtils path lookup, object creation, and null and default
 * handling.
 */
package rs.lib.json;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rs.lib.json.JsonDownloadTaskTest.runUntilFinished;

@RunWith(RobolectricTestRunner.class)
public class JsonDiskTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs a save to the end and fails the test if the save reported an error.
	 */
	private void save(File file, JSONObject json) throws Exception {
		JsonDiskSaveTask task = new JsonDiskSaveTask(file.getPath(), json);
		task.start();
		runUntilFinished(task);
		assertNull(task.getError());
	}

	/**
	 * Unlike save, this returns the task whatever the outcome, so callers must check its error.
	 */
	private JsonDiskLoadTask load(File file) throws Exception {
		JsonDiskLoadTask task = new JsonDiskLoadTask(file);
		task.start();
		runUntilFinished(task);
		return task;
	}

	@Test
	public void savedJsonLoadsBackAndASecondSaveReplacesIt() throws Exception {
		// Sets up a main thread controller on Robolectric's main looper, which runUntilFinished
		// idles while the tasks run.
		new MainThreadController(new Handler(Looper.getMainLooper()));
		File file = new File(folder.getRoot(), "options.json");

		save(file, new JSONObject("{\"unit\":\"metric\",\"n\":1}"));
		save(file, new JSONObject("{\"unit\":\"us\",\"n\":2}"));

		JsonDiskLoadTask task = load(file);
		assertNull(task.getError());
		assertEquals("us", JsonUtils.getString(task.getJson(), "unit"));
		// The second save replaced the first one: unit is us and n is 2.
		assertEquals(2, JsonUtils.getInt(task.getJson(), "n"));
		// the temporary and backup files are gone after the swap
		assertEquals(1, folder.getRoot().list().length);

		JsonDiskLoadTask missing = load(new File(folder.getRoot(), "missing.json"));
		assertNotNull(missing.getError());
		// A missing file gives an error and no JSON.
		assertNull(missing.getJson());
	}

	@Test
	public void jsonUtilsPathsAndArrays() throws Exception {
		JSONObject json = new JSONObject("{\"sky\":{\"clouds\":{\"value\":\"fair\"}},\"l\":{\"id\":\"5\"}}");
		// A slash-separated path walks nested objects, first sky and then clouds.
		assertEquals("fair", JsonUtils.getAttribute(JsonUtils.getJsonObject(json, "sky/clouds"), "value"));
		assertNull(JsonUtils.getJsonObject(json, "sky/precipitation"));
		JsonUtils.getJsonObject(json, "sky/precipitation", true);
		// With the extra true argument, the missing object is created on its parent.
		assertTrue(json.getJSONObject("sky").has("precipitation"));
		// A null object gives null instead of throwing.
		assertNull(JsonUtils.getString(null, "$t"));
		// a lone object stands for an array of one
		assertEquals(1, JsonUtils.toJsonArray(json.get("l")).length());
		// An absent key gives back the default that was passed in.
		assertFalse(JsonUtils.getBoolean(json, "auto", false));
	}
}
