/*
 * Drives a Deferrer through a controller that only records what is posted, so the test decides
 * when anything runs. Two enqueued calls and a next-frame call are queued, then a single drain
 * runs them, and the test checks their order and a cancellation.
 */
package rs.lib.core.deferred;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.Action2;
import rs.lib.core.event.Signal;

import static org.junit.Assert.assertEquals;

public class DeferrerTest {

	/**
	 * Holds posted lambdas until run() is called.
	 */
	private static class QueueController implements Controller {
		/**
		 * Lambdas handed to the controller, kept in post order; run() takes them from the front.
		 */
		final List<Function0<Unit>> posted = new ArrayList<>();
		final Deferrer deferrer = new Deferrer(this);

		/**
		 * Loops until the list is empty, so lambdas posted while draining run in the same call.
		 */
		void run() {
			while (!posted.isEmpty()) posted.remove(0).invoke();
		}

		public Signal<?> getSignal() { return null; }
		public void callLater(Function0<Unit> lambda) { posted.add(lambda); }
		public Deferrer getDeferrer() { return deferrer; }
		public void callLaterAction(Action2 action) { action.run(); }
		public void assertThread() { }
		public void cancelCallLater(Function0<Unit> lambda) { posted.remove(lambda); }
		public boolean isStopped() { return true; }
		public boolean isPaused() { return false; }
		public void callLaterAfter(Function0<Unit> lambda, long timeout) { posted.add(lambda); }
		public void callOnNextFrame(Function0<Unit> lambda) { posted.add(lambda); }
	}

	@Test
	public void queuedCallsRunTogetherInOneControllerCallAndCancelSkipsThem() {
		QueueController c = new QueueController();
		List<String> calls = new ArrayList<>();
		Function0<Unit> cancelled = () -> { calls.add("cancelled"); return Unit.INSTANCE; };
		c.deferrer.enqueue(() -> {
			calls.add("a");
			// queued while the batch runs: it runs in a further pass of the same drain
			c.deferrer.post(() -> { calls.add("c"); return Unit.INSTANCE; });
			return Unit.INSTANCE;
		}, "a");
		c.deferrer.enqueue(() -> {
			calls.add("b");
			c.deferrer.cancel(cancelled);
			return Unit.INSTANCE;
		}, "b");
		c.deferrer.callOnNextFrame(cancelled);

		// Three calls were queued but the controller received a single lambda, so the deferrer
		// batches them into one post.
		assertEquals(1, c.posted.size());
		c.run();
		// The next-frame call was queued before b ran, and b cancelled it, so it never appears. c
		// was posted from inside a, so it runs last.
		assertEquals(List.of("a", "b", "c"), calls);
	}
}
