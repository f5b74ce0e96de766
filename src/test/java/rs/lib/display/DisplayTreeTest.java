/*
 * Builds a small display tree on a stage from TestRenderer: a panel moved 100 to the right and
 * scaled by 2, holding a 50 by 25 box at (10, 20). The tests check that attaching to the stage
 * sets stage references and world transforms, and that hit testing picks the topmost visible node.
 * They also check that touch events bubble through interactive containers until consumed, and that
 * dispose detaches the subtree.
 */
package rs.lib.display;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rs.lib.event.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {
	/**
	 * These fields are rebuilt in setUp before every test, so each test starts with the panel off
	 * the stage.
	 */
	private Stage stage;
	private DisplayObjectContainer panel;
	private ColoredMesh box;

	@Before
	public void setUp() {
		stage = TestRenderer.createStage(new TestRenderer());
		panel = new DisplayObjectContainer();
		panel.name = "panel";
		panel.setX(100);
		panel.setScaleX(2);
		panel.setScaleY(2);
		box = new ColoredMesh();
		box.name = "box";
		box.setX(10);
		box.setY(20);
		box.setSize(50, 25);
		panel.addChild(box);
	}

	@Test
	public void addAndRemoveCarryStageAndTransform() {
		ArrayList<String> log = new ArrayList<>();
		box.getOnAddedToStage().add(e -> log.add("added"));
		box.getOnRemovedFromStage().add(e -> log.add("removed"));
		assertNull(box.stage);

		stage.addChild(panel);
		assertSame(stage, box.stage);
		// local (0,0) of the box: panel x 100 + scale 2 * box x 10
		assertEquals(120, box.getWorldTransform()[2], 0.001f);
		// y is worked out the same way: panel y 0 + scale 2 * box y 20 = 40.
		assertEquals(40, box.getWorldTransform()[5], 0.001f);

		panel.setX(0);
		// The box's world transform follows its parent at once: 0 + 2 * 10 = 20.
		assertEquals(20, box.getWorldTransform()[2], 0.001f);

		stage.removeChild(panel);
		// Removing the panel from the stage clears stage on the whole subtree and fires
		// removedFromStage on the box.
		assertNull(box.stage);
		assertNull(panel.stage);
		assertEquals("[added, removed]", log.toString());

		panel.removeChild(box);
		assertNull(box.parent);
		assertEquals(0, panel.children.size());
		// Once it is off the panel, the box's x scale is 1, because the panel's scale of 2 no
		// longer applies.
		assertEquals(1, box.getWorldTransform()[0], 0);
	}

	@Test
	public void hitTestFindsTopmostVisibleNode() {
		stage.addChild(panel);
		ColoredMesh cover = new ColoredMesh();
		cover.setSize(10, 10);
		cover.setX(10);
		cover.setY(20);
		// The cover is added after the box, so it lies above it, and the panel's scale turns its
		// 10 by 10 size into 20 by 20.
		panel.addChild(cover);
		MouseDispatcher d = stage.getMouseDispatcher();

		// the box spans x 120..220, y 40..90 on the stage; the cover the first 20x20 of it
		assertSame(cover, d.findTarget(stage, 125, 45));
		assertSame(box, d.findTarget(stage, 200, 80));
		// 119 is one unit left of the box's edge and 91 is one unit below it, so both miss.
		assertNull(d.findTarget(stage, 119, 45));
		assertNull(d.findTarget(stage, 200, 91));

		cover.setVisible(false);
		// A hidden node is skipped, so the box underneath wins.
		assertSame(box, d.findTarget(stage, 125, 45));
		panel.setVisible(false);
		// Hiding the panel hides its whole subtree.
		assertNull(d.findTarget(stage, 125, 45));
	}

	@Test
	public void touchGoesUpToInteractiveContainersUntilConsumed() {
		DisplayObjectContainer outer = new DisplayObjectContainer();
		outer.setInteractive(true);
		outer.addChild(panel);
		stage.addChild(outer);
		ArrayList<String> log = new ArrayList<>();
		outer.onMotion.add(e -> log.add("outer " + ((TouchEvent) e).action));
		panel.onMotion.add(e -> {
			TouchEvent t = (TouchEvent) e;
			log.add("panel " + t.action);
			// The panel consumes only up events, so down and move events go on to outer, and up
			// events stop at the panel.
			t.consumed = t.isUp();
		});

		// the panel is not interactive yet: only the outer container hears the press
		dispatch(MotionEvent.ACTION_DOWN, 150, 50);
		panel.setInteractive(true);
		dispatch(MotionEvent.ACTION_DOWN, 150, 50);
		// a move outside still goes to the node pressed
		dispatch(MotionEvent.ACTION_MOVE, 500, 500);
		dispatch(MotionEvent.ACTION_UP, 500, 500);
		// a press that hits nothing reaches nobody
		dispatch(MotionEvent.ACTION_DOWN, 700, 500);
		// The actions are MotionEvent codes: 0 down, 1 up, 2 move. The first press reaches only
		// outer, and the second goes to panel and then outer. Move and up follow the pressed panel
		// even at (500, 500), and up ends at the panel.
		assertEquals("[outer 0, panel 0, outer 0, panel 2, outer 2, panel 1]", log.toString());
	}

	@Test
	public void disposeDetachesAndDisposesChildren() {
		stage.addChild(panel);
		panel.dispose();
		assertTrue(box.isDisposed());
		// Dispose takes the panel off the stage and disposes its children.
		assertFalse(stage.children.contains(panel));
		assertNull(box.stage);
	}

	private void dispatch(int action, float x, float y) {
		// Uses down time 0 and meta state 0. The event is recycled after dispatch because obtain
		// takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		stage.dispatchMotionEvent(e, SystemClock.uptimeMillis());
		e.recycle();
	}
}
