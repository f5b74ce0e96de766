/*
 * Checks how LandscapeManifest reads and writes its JSON form, how a LandscapeViewManifest turns,
 * and how OrientationInfo is copied. A manifest parsed from a string gives its top-level fields as
 * the default view and the "views" array entries after it. Written back with toJson and parsed
 * again, it keeps the same views. A truncated string must fail with IOException, and quarter turns
 * must swap the view's width and height.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import rs.lib.display.FloatPoint;
import rs.lib.display.PointD;

public class LandscapeManifestTest {

	/**
	 * Encodes the string as UTF-8 bytes, so loadJson reads it through the same stream path it uses
	 * for any other source.
	 */
	private static LandscapeManifest load(String json) throws IOException {
		return LandscapeManifest.loadJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void photoManifestKeepsTheDefaultViewWithoutIdAndReadsFurtherViews() throws Exception {
		// as the landscape server sends it: the top-level id names the landscape
		LandscapeManifest m = load("{\"name\":\"Hills\",\"type\":\"picture\",\"id\":\"photo\",\"width\":800,"
			+ "\"height\":600,\"horizonLevel\":350,\"wantSky\":true,\"photoAuthor\":\"A\",\"parallax\":{\"speedRps\":0.2},"
			+ "\"views\":[{\"id\":\"night\",\"width\":800,\"height\":600}]}");
		LandscapeViewManifest view = m.getDefaultView();
		// The top-level "id" belongs to the landscape, not to a view, so the default view is left
		// without an id.
		assertNull(view.getId());
		// The JSON has no version field, and the manifest still reports version 1.
		assertEquals(1, m.getVersion());
		assertEquals("picture", m.getType());
		assertEquals(350, view.getHorizonLevel());
		assertTrue(view.wantSky());
		assertEquals(0.2f, view.getParallaxInfo().getSpeedRps(), 1e-6);
		// Only parallax is given, so no depth info is made.
		assertNull(view.getDepthInfo());
		assertEquals("night", m.getViews().get(1).getId());
		// The "night" entry gives no horizonLevel, so this view does not take the default view's
		// 350.
		assertFalse(m.getViews().get(1).isHorizonLevelSet());
		assertNull(m.getOrientationInfo(1));

		// written and read back it stays the same
		LandscapeManifest back = load(m.toJson().toString());
		assertNull(back.getDefaultView().getId());
		// Two views: the unnamed default view and "night".
		assertEquals(2, back.getViews().size());
		assertEquals(350, back.getDefaultView().getHorizonLevel());
	}

	@Test(expected = IOException.class)
	public void brokenJsonIsAnIoError() throws IOException {
		// The input ends after a key. The parse error must reach the caller as an IOException, not
		// as an unchecked exception.
		load("{\"name\":");
	}

	@Test
	public void quarterTurnsSwapTheSizeAndFramingIsCopiedDeep() {
		LandscapeViewManifest view = new LandscapeViewManifest();
		view.setWidth(800);
		view.setHeight(600);
		// Turning by -90 is kept as 270, and this quarter turn swaps the 800 by 600 size, so the
		// width becomes 600.
		view.rotate(-90);
		assertEquals(270, view.getRotation());
		assertEquals(600, view.getWidth());
		// 270 + 180 = 450, which is kept as 90. A half turn swaps nothing more, so the width stays
		// 600.
		view.rotate(180);
		assertEquals(90, view.getRotation());
		assertEquals(600, view.getWidth());

		LandscapeManifest.OrientationInfo info = new LandscapeManifest.OrientationInfo();
		info.setPivot(new PointD(10, 20));
		info.setUndisclosedSize(new FloatPoint(300, 200));
		// The copy must equal the original by value but hold its own FloatPoint. Otherwise
		// changing offsetX on the copy would also change the original, and the two would stay
		// equal.
		LandscapeManifest.OrientationInfo copy = info.copy();
		assertTrue(info.equals(copy));
		assertNotSame(info.getUndisclosedSize(), copy.getUndisclosedSize());
		copy.getUndisclosedSize().offsetX = 1;
		assertFalse(info.equals(copy));
	}
}
