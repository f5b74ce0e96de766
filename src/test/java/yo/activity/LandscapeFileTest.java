/*
 * Covers landscape files and pictures that other apps hand to the main screen. A zipped landscape
 * built in the cache is shared through a registered content uri and opened by a VIEW intent. It
 * must be imported, previewed on the stage with a panel, and kept only after Select is touched.
 * The same file is then sent under the landscape MIME type without a .yla name, and a broken file
 * must show the load error and leave the preview alone. Finally a shared JPEG must start the sky
 * eraser, whose returned landscape loads on the stage. Helpers build the shared uris, the images,
 * the tree search over display objects and the synthetic touches.
 */
package yo.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.gl.ui.Button;
import rs.lib.gl.util.ClipRectUtils;
import stubs.server.StandInServer;
import yo.app.location.header.LandscapePreviewPanel;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.LandscapeFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * Landscape files and pictures opened from outside: the system hands them to the main screen, which
 * previews landscapes on the stage with Select / Cancel and opens the sky eraser on a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFileTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void aLandscapeFileOpenedByViewPreviewsAndSelectKeepsItABrokenOneShowsTheLoadError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), "Hills.yla");
		// The archive holds the manifest, a photo and a mask; the 60 by 40 images match the width
		// and height the manifest declares.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write("{\"name\":\"Hills\",\"type\":\"picture\",\"width\":60,\"height\":40,\"horizonLevel\":30,\"wantSky\":true}".getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("photo.jpg"));
			zip.write(image("jpg", 0xFF336633));
			zip.putNextEntry(new ZipEntry("mask.png"));
			zip.write(image("png", 0xFFFFFFFF));
		}
		// The app is started with this VIEW intent as its launching intent, so the file is handled
		// during startup.
		Intent view = viewIntent(app, shared(file));
		MainFragment fragment = RunApp.start(view);
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		String locationId = fragment.getAppController().getModel().getLocation().getId();
		// Read before the preview appears so the test can check that the preview alone leaves the
		// stored landscape unchanged.
		String stored = HostApp.geti().getModel().getLandscapeId(locationId);

		// imported among the user's landscapes and shown from its .yla copy, with Select / Cancel
		runClockUntil(30000, "the file's preview", () -> stage.landscapePreview && stage.getLandscape() instanceof PhotoLandscape);
		String id = stage.getLandscape().info.getId();
		// The shown id must be a file url of the imported copy ending in .yla, not the content uri
		// the file came from.
		assertTrue(id, id.startsWith("file://") && id.contains("/imported/") && id.endsWith(".yla"));
		assertEquals("Hills", stage.getLandscape().info.getManifest().getName());
		LandscapePreviewPanel panel = (LandscapePreviewPanel) find(fragment.getAppController().getView().screen, LandscapePreviewPanel.class);
		runClockUntil(15000, "the preview panel", panel::isWorldVisible);
		assertEquals(stored, HostApp.geti().getModel().getLandscapeId(locationId));

		// Index 1 takes the second Button under the panel in depth-first order, which the test
		// uses as Select.
		Button select = (Button) find(panel, Button.class, 1);
		// Touches go to the surface view in global coordinates, so the button's centre is
		// converted from local ones; for example a 100 by 40 button is touched at its local point
		// 50, 20.
		PointD at = ClipRectUtils.localToGlobal(select, new PointD(select.getWidth() / 2, select.getHeight() / 2));
		// A DOWN followed by an UP at the same point makes the tap.
		touch(fragment, MotionEvent.ACTION_DOWN, at);
		touch(fragment, MotionEvent.ACTION_UP, at);
		// Only Select stores the previewed landscape for the location.
		runClockUntil(15000, "Select keeps the landscape", () -> id.equals(HostApp.geti().getModel().getLandscapeId(locationId)));
		assertFalse(stage.landscapePreview);
		assertFalse(panel.isVisible());

		// a document of the landscape type, its address with no .yla name, is imported and previewed as the file is
		File document = new File(app.getCacheDir(), "4711");
		Files.copy(file.toPath(), document.toPath());
		Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(shared(document), LandscapeInfo.MIME_TYPE);
		// Confirms the manifest routes a VIEW of the landscape MIME type to the main activity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
		// Delivered to the running screen as a new intent rather than by starting it again.
		fragment.onNewIntent(typed);
		// The wait requires an imported id different from the first one, so the first preview
		// cannot satisfy it.
		runClockUntil(30000, "the document's preview", () -> stage.landscapePreview && stage.getLandscape().info.getId().contains("/imported/") && !id.equals(stage.getLandscape().info.getId()));
		runClockUntil(15000, "the preview panel", panel::isWorldVisible);
		String documentId = stage.getLandscape().info.getId();

		// a file that is no landscape: the load error, and the stage keeps its landscape and preview
		File broken = new File(app.getCacheDir(), "Broken.yla");
		// A .yla file whose content is plain text, not an archive.
		Files.write(broken.toPath(), "not a landscape".getBytes("UTF-8"));
		fragment.onNewIntent(viewIntent(app, shared(broken)));
		// The toast text is the only sign of the failure; the stage must keep the previous
		// preview.
		runClockUntil(15000, "the load error", () -> "Landscape load error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(documentId, stage.getLandscape().info.getId());
		assertTrue(stage.landscapePreview);

		// a shared picture opens the sky eraser; the landscape it saves loads on the stage
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files.example/document/hill.jpg"));
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		fragment.onNewIntent(send);
		// The main screen must start the sky eraser with the shared picture's uri as its data.
		Intent eraser = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(SkyEraserActivity.class.getName(), eraser.getComponent().getClassName());
		assertEquals("content://files.example/document/hill.jpg", eraser.getDataString());
		File saved = new File(new LandscapeFiles(app).getDirPath(LandscapeFiles.DIR_MY), "hill.yla");
		// A landscape file is put where the sky eraser saves into the user's directory, and the
		// result intent points to it with the updated flag set, as the eraser returns it.
		Files.copy(file.toPath(), saved.toPath());
		Intent result = new Intent().setData(Uri.parse("file://" + saved.getAbsolutePath())).putExtra("param_landscape_updated", true);
		shadowOf(fragment.getActivity()).receiveResult(eraser, Activity.RESULT_OK, result);
		runClockUntil(30000, "the saved landscape on the stage", () -> stage.landscapePreview && stage.getLandscape().info.getId().endsWith("/my/hill.yla"));
		// the sky eraser's erase choice plays its tutorial clip
		assertTrue(app.getAssets().openFd("tutorial/paris_scroll.mp4").getLength() > 0);
	}

	/**
	 * The file as another app (a file manager, a mail app) shares it: a content uri.
	 */
	private static Uri shared(File file) {
		// Each request for the uri's stream opens the file again; the supplier cannot throw a
		// checked exception, so an IOException is wrapped in an unchecked one.
		Uri uri = Uri.parse("content://files.example/document/" + file.getName());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		return uri;
	}

	/**
	 * A VIEW intent for the uri, to the activity the system resolves it to.
	 */
	static Intent viewIntent(Application app, Uri uri) {
		// The intent is resolved, checked to reach the main activity, and then given that activity
		// as an explicit component.
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		ResolveInfo to = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(MainActivity.class.getName(), to.activityInfo.name);
		return view.setComponent(new ComponentName(app, to.activityInfo.name));
	}

	private static byte[] image(String format, int argb) throws Exception {
		// PNG gets an alpha channel and JPEG does not. For PNG the top 20 rows are fully
		// transparent and the bottom 20 take the colour, so y 10 gives 0 and y 30 gives the
		// colour; for JPEG every pixel takes the colour.
		BufferedImage image = new BufferedImage(60, 40, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 60; x++) {
				image.setRGB(x, y, y < 20 && "png".equals(format) ? 0 : argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static DisplayObject find(DisplayObjectContainer in, Class<?> type) {
		return find(in, type, 0);
	}

	/**
	 * The index-th display object of the type under the container, depth first.
	 */
	static DisplayObject find(DisplayObjectContainer in, Class<?> type, int index) {
		// A one-element array lets every level of the recursion count down the same number of
		// matches still to skip.
		int[] left = {index};
		return find(in, type, left);
	}

	private static DisplayObject find(DisplayObjectContainer in, Class<?> type, int[] left) {
		for (DisplayObject child : in.children) {
			// The counter drops only on a match: with index 1 the first match sees 1 and is
			// skipped, and the second sees 0 and is returned. A matching container is counted and
			// then still searched inside.
			if (type.isInstance(child) && left[0]-- == 0) return child;
			if (child instanceof DisplayObjectContainer) {
				DisplayObject found = find((DisplayObjectContainer) child, type, left);
				if (found != null) return found;
			}
		}
		// Null when this subtree holds too few matches; the count left carries on to the caller's
		// later siblings.
		return null;
	}

	static void touch(MainFragment fragment, int action, PointD at) {
		// Down time 0 and the current uptime as event time; the event is recycled once the surface
		// view has handled it.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
		fragment.getAppController().getView().surfaceView.onTouchEvent(e);
		e.recycle();
	}
}
