/*
 * Exercises the landscape organizer opened from the main screen. Landscape archives are written
 * into the user's and imported directories before the app starts. The test polls the organizer's
 * visible texts until every group is filled, then checks thumbnails, deletes the user's landscape,
 * and reopens the organizer to check the scene sleeps behind it. It picks a built-in landscape,
 * checks its downloads and attached parts, and picks the village next. Finally it switches to
 * Tokyo and checks the nearby group follows the shown place. Two recursive view walks count loaded
 * thumbnails and collect visible texts while finding the view with a wanted text.
 */
package yo.activity;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.android.device.DeviceInfo;
import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.landscape.StreetLifeLandscape;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationManager;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * The landscape organizer from the main screen (its own JVM: one main screen a process).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/**
	 * The file is named after the landscape, plus .yla, inside the given landscape directory.
	 */
	static void writeLandscape(int dir, String name, boolean photo) throws Exception {
		writeLandscape(new File(new LandscapeFiles(RuntimeEnvironment.getApplication()).getDirPath(dir), name + ".yla"), name, photo);
	}

	/**
	 * The manifest has only a version and a name. A photo landscape also gets a blank 60 by 40
	 * photo as JPEG and a mask as PNG at quality 90; without photo only the manifest is written.
	 */
	static void writeLandscape(File file, String name, boolean photo) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write(("{\"version\":2,\"name\":\"" + name + "\"}").getBytes("UTF-8"));
			for (String entry : photo ? new String[] {"photo.jpg", "mask.png"} : new String[0]) {
				zip.putNextEntry(new ZipEntry(entry));
				Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(entry.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, zip);
			}
		}
	}

	@Test
	public void theOrganizerListsEveryGroupAndAPickChangesTheLocationsLandscape() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// a photo landscape: its thumbnail is made from the file, the only one made
		writeLandscape(LandscapeFiles.DIR_IMPORTED, "Town", true);
		writeLandscape(LandscapeFiles.DIR_MY, "Beach", false);
		MainFragment fragment = RunApp.start();

		fragment.openLandscapeOrganizer(null);
		View list = fragment.getView().findViewById(R.id.landscape_organizer_container);
		List<String> texts = new ArrayList<>();
		// A wall-clock deadline of 30 seconds; each pass idles the main looper and sleeps for
		// background work, then collects the texts afresh because the list keeps changing.
		long deadline = System.currentTimeMillis() + 30000;
		while (!texts.contains("Cities") || !texts.contains("Town") || !texts.contains("Beach")) {
			assertTrue("the organizer filled in: " + texts, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			texts.clear();
			collect(list, texts, null);
		}
		// the photo buttons; native, nearby (the location's server landscapes), "My landscapes", imported, showcase groups
		assertEquals(List.of("Gallery", "Camera", "Live landscapes", "Default (Village)"), texts.subList(0, 4));
		assertTrue(texts.containsAll(List.of("Americana", "Nearby", "Thames Embankment", "My landscapes", "Recent")));
		// thumbnails: the built-in ones from the assets, the server's for Nearby
		runClockUntil(30000, "the thumbnails", () -> thumbnails(list) >= 4);
		// The row holding Town must show exactly one loaded picture, its thumbnail made from the
		// file.
		runClockUntil(30000, "the photo landscape's thumbnail", () -> thumbnails((View) collect(list, new ArrayList<>(), "Town").getParent()) == 1);

		// the user's own landscape can be deleted
		File beach = new File(new LandscapeFiles(app).getDirPath(LandscapeFiles.DIR_MY), "Beach.yla");
		// collect returns the first Delete in depth-first order.
		collect(list, new ArrayList<>(), "Delete").performClick();
		runClockUntil(15000, "Beach deleted", () -> {
			List<String> shown = new ArrayList<>();
			collect(list, shown, null);
			return !shown.contains("Beach");
		});
		assertFalse(beach.exists());

		// back closes it; opened again, it shows with the scene asleep behind it, once counted
		fragment.onBackPressed();
		YoStageModel scene = fragment.getAppController().getAppView().stageView.yoStage.getModel();
		// Closing the organizer must let the scene play again before it is reopened.
		ModelTestSupport.runClockUntil(10000, "the scene plays again", scene::isPlay);
		// the next tap comes after the closed organizer's removal has run, as a user's tap does
		shadowOf(Looper.getMainLooper()).idle();
		fragment.openLandscapeOrganizer(null);
		// All three must hold at once: the scene paused, the organizer fragment present and
		// visible.
		ModelTestSupport.runClockUntil(10000, "the organizer shows with the scene asleep behind it", () -> !scene.isPlay()
				&& fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null
				&& fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container).isVisible());
		assertEquals(1, fragment.getAppController().getNativeWindowCounter());

		View americana = collect(list, new ArrayList<>(), "Americana");
		americana.performClick();
		String locationId = fragment.getAppController().getModel().getLocation().getId();
		deadline = System.currentTimeMillis() + 30000;
		// Polled like the first wait until the stage shows the picked landscape.
		while (!"com.yowindow.americana".equals(fragment.getAppController().getAppView().stageView.yoStage.getLandscape().info.getId())) {
			assertTrue("the stage shows the picked landscape", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertEquals("com.yowindow.americana", HostApp.geti().getModel().getLandscapeId(locationId));
		// its season atlas and the country's flag come from the appdata server
		File season = new File(app.getFilesDir(), "appdata/landscape/americana");
		File flag = new File(DeviceInfo.getStorageDir(app), "appdata/flag/256/gb.png");
		// The season directory must exist and hold at least one entry, and the flag must be a
		// file.
		ModelTestSupport.runClockUntil(20000, "season and flag downloaded", () -> season.isDirectory() && season.list().length > 0 && flag.isFile());
		// A pick closes the organizer, removing its fragment.
		assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) == null);

		// every part of americana attached, and the village picked next replaces it
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		StreetLifeLandscape street = (StreetLifeLandscape) stage.getLandscape();
		// Waits until the street life part is attached, then checks both the second line and the
		// street life are non-empty.
		ModelTestSupport.runClockUntil(20000, "americana attached", () -> street.streetLife.isAttached());
		assertFalse(street.secondLine.isEmpty());
		assertFalse(street.streetLife.isEmpty());
		fragment.openLandscapeOrganizer(null);
		View list2 = fragment.getView().findViewById(R.id.landscape_organizer_container);
		ModelTestSupport.runClockUntil(30000, "the organizer shows the village", () -> collect(list2, new ArrayList<>(), "Village") != null);
		collect(list2, new ArrayList<>(), "Village").performClick();
		ModelTestSupport.runClockUntil(30000, "the stage shows the village", () -> "com.yowindow.village".equals(stage.getLandscape().info.getId()));

		// closed with no pick it is kept; opened again in another place, it lists that place's nearby landscapes
		fragment.openLandscapeOrganizer(null);
		ModelTestSupport.runClockUntil(30000, "the organizer shows", () -> collect(list2, new ArrayList<>(), "Village") != null);
		fragment.onBackPressed();
		LocationManager locations = HostApp.geti().getModel().getLocationManager();
		// Selecting and then applying switches the shown place; the wait checks Tokyo's resolved
		// id.
		locations.selectLocation(ModelTestSupport.putLocation("1850147").getId());
		locations.apply();
		ModelTestSupport.runClockUntil(30000, "Tokyo shown", () -> "gn:1850147".equals(fragment.getAppController().getModel().getLocation().getResolvedId()));
		shadowOf(Looper.getMainLooper()).idle();
		fragment.openLandscapeOrganizer(null);
		ModelTestSupport.runClockUntil(30000, "Tokyo's nearby landscape", () -> {
			List<String> shown = new ArrayList<>();
			collect(list2, shown, null);
			// The row right after the Nearby heading must name Tokyo's nearby landscape, not the
			// earlier place's.
			return shown.contains("Nearby") && "Sumida River".equals(shown.get(shown.indexOf("Nearby") + 1));
		});
	}

	/**
	 * The image views showing a loaded picture.
	 */
	private static int thumbnails(View v) {
		// An image view counts only when its drawable is a bitmap, so a view still showing another
		// kind of drawable counts 0.
		if (v instanceof ImageView) {
			return ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
		}
		int n = 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += thumbnails(((ViewGroup) v).getChildAt(i));
			}
		}
		return n;
	}

	/**
	 * Gathers the shown texts; returns the view showing the wanted one.
	 */
	private static View collect(View v, List<String> texts, String wanted) {
		// Views that are not VISIBLE are skipped with their whole subtree, so their texts are not
		// gathered.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString();
			texts.add(text);
			// Buttons are text views too, so their labels are gathered and can be found.
			return text.equals(wanted) ? v : null;
		}
		View found = null;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = collect(((ViewGroup) v).getChildAt(i), texts, wanted);
				// The first match is kept, but the walk goes on so the list gets every visible
				// text.
				found = found != null ? found : f;
			}
		}
		return found;
	}
}
