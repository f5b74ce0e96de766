/*
 * Tests EggHuntModel with three eggs spread over two landscapes. It covers duplicate finds, the
 * search for the next missing egg and restart.
 */
package yo.lib.gl.effects.eggHunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EggHuntModelTest {

	@Test
	public void nextMissingEggPrefersTheShownLandscapeAndRestartHidesAllAgain() {
		EggHuntModel model = new EggHuntModel();
		Egg a1 = new Egg("a", "e1");
		Egg b1 = new Egg("b", "e1");
		Egg a2 = new Egg("a", "e2");
		model.addEgg(a1);
		model.addEgg(b1);
		model.addEgg(a2);
		int[] changes = new int[1];
		model.onChange.add(e -> changes[0]++);

		model.markFound(a1);
		model.markFound(a1);
		// Marking the same egg found twice fires onChange only once.
		assertEquals(1, changes[0]);
		assertEquals(2, model.findMissingEggsCount());
		assertSame(a2, model.findNextMissingEgg("a"));
		// Landscape "c" has no eggs, so the next missing egg comes from another landscape, here
		// b1.
		assertSame(b1, model.findNextMissingEgg("c"));

		model.markFound(a2);
		model.markFound(b1);
		assertNull(model.findNextMissingEgg("a"));

		model.welcomeSeen = true;
		model.restart();
		assertEquals(3, model.findMissingEggsCount());
		assertFalse(model.welcomeSeen);
		// restart keeps the same egg objects: findEgg returns b1 itself.
		assertSame(b1, model.findEgg("b", "e1"));
	}
}
