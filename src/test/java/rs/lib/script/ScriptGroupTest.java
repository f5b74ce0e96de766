/*
 * Tests that a ScriptGroup runs its child scripts one after another, and that cancelling it ends
 * the running child and then the group. Each child writes its start, tick and finish, with its
 * cancelled flag, to one shared log, and the assertions compare that log in order.
 */
package rs.lib.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScriptGroupTest {
	private final List<String> log = new ArrayList<>();

	/**
	 * Builds a script that finishes on its first tick, so each group tick moves through one child.
	 */
	private Script step(String name) {
		Script s = new Script() {
			@Override
			protected void doTick(long deltaMs) {
				log.add(name + " tick");
				finish();
			}
		};
		s.onStartSignal.add(e -> log.add(name + " start"));
		s.onFinishSignal.add(e -> log.add(name + " finish " + ((Script.ScriptEvent) e).script.isCancelled()));
		return s;
	}

	@Test
	public void childrenRunInTurnAndCancelStopsTheGroup() {
		ScriptGroup g = new ScriptGroup();
		g.add(step("a"));
		g.add(step("b"));
		g.onFinishCallback = s -> log.add("group " + s.isCancelled());
		g.start();
		g.tick(16);
		g.tick(16);
		assertEquals(List.of("a start", "a tick", "a finish false", "b start", "b tick", "b finish false", "group false"), log);
		assertFalse(g.isRunning());

		log.clear();
		g.start();
		// Cancelled right after start, child a finishes with cancelled true and b never starts, so
		// the later tick adds nothing.
		g.cancel();
		g.tick(16);
		assertEquals(List.of("a start", "a finish true", "group true"), log);
		assertTrue(g.isCancelled());
	}
}
