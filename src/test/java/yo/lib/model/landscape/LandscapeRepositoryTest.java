/*
 * Checks that LandscapeRepository stores changed LandscapeInfo entries in the options database and
 * reads them back. A built-in landscape info already in LandscapeInfoCollection is marked new and
 * applied, and its row appears asynchronously. A row inserted directly for an unknown id is then
 * read into the collection together with the built-in entries.
 */
package yo.lib.model.landscape;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


import yo.lib.gl.builtin.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryTest {

	@Test
	public void changedInfosAreStoredAndReadBackIntoTheBuiltInOnes() throws Exception {
		// the host read the repository and observes the collection since its start
		String id = NativeLandscapes.specs[0].getId();
		// The first native landscape's id looks up an info that the host's start put into the
		// collection.
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		assertNotNull("built-in landscapes are put in first", info);

		info.setNew(true);
		// The row is written off the test thread. The loop idles the main looper and polls up to
		// 400 times, 5 ms apart, about 2 s in all.
		info.apply();
		List<LandscapeInfoEntity> rows = null;
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			rows = OptionsDatabase.geti().landscapeDao().getAll();
			if (!rows.isEmpty()) break;
			Thread.sleep(5);
		}
		// Only the changed info gets a row.
		assertEquals(1, rows.size());
		assertEquals(id, rows.get(0).landscapeId);
		assertTrue(rows.get(0).isNew);

		// a stored row for an unknown id brings its own info
		LandscapeInfoEntity other = new LandscapeInfoEntity();
		other.landscapeId = "/photos/hills";
		OptionsDatabase.geti().landscapeDao().insertAll(other);
		// No apply follows, so the database row still says new, and reading it back restores isNew
		// to true.
		info.setNew(false);
		new LandscapeRepository().readFromDatabase();
		assertTrue(LandscapeInfoCollection.geti().get(id).isNew());
		// The unknown id gets its own info, with isNew false as the default row gave it.
		assertFalse(LandscapeInfoCollection.geti().get("/photos/hills").isNew());
	}
}
