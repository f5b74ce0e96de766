/*
 * Wires a TileRepository by hand as the radar screen would and checks it against the server at
 * StandInServer.baseUrl(). The repository takes tiles from the shared TileCache, answers with the
 * LOADING bytes while a tile is fetched, and reports each finished TileData to a listener that
 * appends it to loaded. Tests advance the clock until loaded grows, then compare tile bytes with a
 * direct ForecaWebClient fetch. The last test checks TileCache on its own: how it keeps its start
 * time and when it clears itself.
 */
package yo.radar.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.Tile;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.thread.MainThreadController;
import stubs.server.StandInServer;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.Capabilities;
import yo.radar.tile.repository.TileCache;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileDownloader;
import yo.radar.tile.repository.TileListener;
import yo.radar.tile.repository.TileLoader;
import yo.radar.tile.repository.TileRepository;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.tile.request.TileResponseCache;

import static yo.lib.model.ModelTestSupport.runClockUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarTilePipelineTest {
	/**
	 * One-byte markers that a real tile's bytes cannot equal, so an answer can be told apart as a
	 * placeholder, an empty tile or loaded data.
	 */
	private static final byte[] LOADING = {1};
	private static final byte[] EMPTY = {2};

	/**
	 * Filled by the tile listener in the order tiles finish loading; tests wait on its size.
	 */
	private final List<TileData> loaded = new ArrayList<>();
	private TileRepository repository;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new MainThreadController(new Handler(Looper.getMainLooper()));
		// Initialized only once per JVM; analytics is set again on every run for the current
		// application.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(context);
		RsSystemContext.getInstance().analytics = FirebaseAnalytics.getInstance(context);
		StandInServer.start(0);
		// Points the radar client at the server with a user and password, before any request is
		// made.
		RadarSettings.getInstance().configure(StandInServer.baseUrl() + "radar", "user", "password");

		repository = new TileRepository();
		repository.setCache(TileCache.getInstance());
		repository.setLoader(new TileLoader());
		repository.setLoadingBytes(LOADING);
		repository.setEmptyBytes(EMPTY);
		TileResponseCache responses = new TileResponseCache();
		responses.setEnabled(true);
		// Requests hand their results to a handler on the main looper, so responses arrive only
		// while the tests run the clock.
		TileRequestFactory factory = new TileRequestFactory();
		factory.setHandler(new Handler(Looper.getMainLooper()));
		factory.setResponseCache(responses);
		TileDownloader downloader = new TileDownloader();
		downloader.setCache(responses);
		downloader.setLayerType(ForecaType.FORECA_EU_RADAR);
		downloader.setProvider(factory);
		repository.setDownloader(downloader);
		repository.setTileListener(new TileListener() {
			@Override
			public void onTileRequested(Tile2 tile) {
			}

			@Override
			public void onTileLoaded(TileData tileData) {
				loaded.add(tileData);
			}
		});
	}

	@After
	public void tearDown() {
		TileCache.getInstance().clearAndCancelTimer();
		StandInServer.stop();
	}

	@Test
	public void capabilitiesFromTheServerGiveTheTimeMoments() {
		Capabilities[] caps = new Capabilities[1];
		// This listener must never be called: the second call, made while the first load is still
		// running, replaces it.
		repository.loadCapabilities(c -> fail("replaced by the second listener"));
		// asked again while loading: the one request answers the latest listener
		repository.loadCapabilities(c -> caps[0] = c);
		runClockUntil(10000, "timed out", () -> caps[0] != null);

		List<TimeMoment> moments = TimeMomentPicker.pickMomentsFromCapabilities(ForecaType.FORECA_EU_RADAR, caps[0]);
		// past radar frames at :00/:30 up to now, then forecast hours
		TimeMoment now = moments.stream().filter(m -> m.isNow).findFirst().get();
		// The now moment must carry the date at the series' current index of capabilities entry 1.
		long nowMs = caps[0].getEntry(1).series.getDate(caps[0].getEntry(1).series.currentIndex).getTime();
		assertEquals(nowMs, now.getTimestamp());
		// Index above 0 means past radar frames come before now.
		assertTrue(moments.indexOf(now) > 0);
		assertEquals(ForecaType.FORECA_PRECIP_FORECAST_15MIN, moments.get(moments.size() - 1).type);
		for (int i = 1; i < moments.size(); i++) {
			// Timestamps rise strictly, so the merged radar and forecast moments hold no duplicate
			// or out-of-order time.
			assertTrue(moments.get(i).getTimestamp() > moments.get(i - 1).getTimestamp());
		}
	}

	@Test
	public void aTileOfAMomentComesThroughTheProvider() {
		// Rounds down to a 15-minute step (900000 ms), e.g. 10:07:30 becomes 10:00:00, so the
		// moment matches a step the server serves.
		TimeMoment moment = new TimeMoment(System.currentTimeMillis() / 900000 * 900000);
		RadarTileProvider provider = new RadarTileProvider(repository, moment, ForecaType.FORECA_EU_RADAR);

		// at first the placeholder, while the tile loads
		assertArrayEquals(LOADING, provider.getTile(8, 5, 4).data);
		runClockUntil(10000, "timed out", () -> !loaded.isEmpty());
		assertTrue(loaded.get(0).isAvailable());

		// The second call for the same tile is served from the cache with the loaded bytes, not
		// the placeholder.
		Tile tile = provider.getTile(8, 5, 4);
		byte[] expected = new ForecaWebClient().getTile(8, 5, 4, 1, moment.getStartMillis());
		assertArrayEquals(expected, tile.data);
		assertEquals(TileData.TILE_SIZE, tile.width);
		// another moment is another tile
		TimeMoment next = new TimeMoment(moment.getStartMillis() + 900000);
		// A moment 15 minutes later is a different cache entry, so it starts with the placeholder
		// and triggers its own load.
		assertArrayEquals(LOADING, new RadarTileProvider(repository, next, ForecaType.FORECA_EU_RADAR).getTile(8, 5, 4).data);
		runClockUntil(10000, "timed out", () -> loaded.size() == 2);
	}

	@Test
	public void aDeeperTileIsCutFromItsBaseTile() {
		TimeMoment moment = new TimeMoment(System.currentTimeMillis() / 900000 * 900000);
		RadarTileProvider provider = new RadarTileProvider(repository, moment, ForecaType.FORECA_EU_RADAR);

		// zoom 6 waits for its zoom 4 ancestor (8, 5), then is cut from it
		assertArrayEquals(LOADING, provider.getTile(33, 21, 6).data);
		runClockUntil(10000, "timed out", () -> loaded.size() == 2);
		assertEquals(4, loaded.get(0).tile.getZoom());
		TileData child = loaded.get(1);
		assertTrue(child.isAvailable());
		assertFalse(child.tile.isReady());
		// The cut piece decodes to a full-size bitmap, not a quarter of its ancestor's size.
		Bitmap bitmap = BitmapFactory.decodeByteArray(child.data, 0, child.data.length);
		assertEquals(TileData.TILE_SIZE, bitmap.getWidth());
		assertArrayEquals(child.data, provider.getTile(33, 21, 6).data);
	}

	@Test
	public void aRefusedTokenIsRenewed() {
		ForecaWebClient client = new ForecaWebClient();
		assertNotNull(client.getCapabilities());
		// Makes the server refuse the token the client now holds.
		StandInServer.expireRadarTokens();
		// the refused call gives nothing but renews the token for the next one
		assertNull(client.getCapabilities());
		assertNotNull(client.getCapabilities());
		assertNotNull(client.getTile(8, 5, 4, 1, System.currentTimeMillis()));
	}

	@Test
	public void theTileCacheExpiresAsAWhole() {
		TileCache cache = TileCache.getInstance();
		cache.setKeepTime(1000);
		long t0 = System.currentTimeMillis();
		// The second start comes 2000 ms after the first, beyond the 1000 ms keep time, so t0
		// becomes the start time.
		cache.setInitTime(t0 - 2000);
		cache.setInitTime(t0);
		TimeMoment moment = new TimeMoment(t0);
		cache.putTile(new TileData(new Tile2(1, 1, 4, moment, ForecaType.FORECA_EU_RADAR), 2, EMPTY));
		cache.putTile(new TileData(new Tile2(2, 1, 4, moment, ForecaType.FORECA_EU_RADAR), 2, EMPTY));

		// a new start within the keep time keeps the tiles and the first start
		cache.setInitTime(t0 + 500);
		assertEquals(2, cache.size());
		assertEquals(t0, cache.getInitTime());

		cache.clearWhenExpired();
		// No clear has happened after 500 ms of looper time; after 1500 ms in all, the cache is
		// empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, cache.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, cache.size());
	}
}
