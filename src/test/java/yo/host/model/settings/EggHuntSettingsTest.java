/*
 * Checks that egg hunt progress saved by EggHuntPrefs from one EggHuntModel is restored by
 * EggHuntSettings into a new model, with the found flag and the welcome flag kept.
 */
package yo.host.model.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.model.prefs.EggHuntPrefs;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EggHuntSettingsTest {
	@Test
	public void foundEggsOutliveTheModelAndComeBackBeforeTheirLandscapes() {
		EggHuntModel model = new EggHuntModel();
		Egg found = new Egg("village", "egg1");
		model.addEgg(found);
		model.addEgg(new Egg("village", "egg2"));
		model.markFound(found);
		model.welcomeSeen = true;
		EggHuntPrefs.save(model);

		EggHuntModel loaded = new EggHuntModel();
		Egg met = new Egg("village", "egg2");
		loaded.addEgg(met);
		// The new model holds only egg2 before loading, so egg1 can only come from the saved data.
		// Loading keeps the existing egg2 instance and adds egg1 as found, leaving one egg
		// missing.
		EggHuntSettings.load(loaded);
		assertTrue(loaded.welcomeSeen);
		assertEquals(2, loaded.getEggs().size());
		assertSame(met, loaded.findEgg("village", "egg2"));
		assertTrue(loaded.findEgg("village", "egg1").found);
		assertEquals(1, loaded.findMissingEggsCount());
	}
}
