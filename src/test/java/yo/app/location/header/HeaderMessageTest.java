/*
 * Checks the queueing of header messages and tips. A message shown while another is up waits until
 * the first closes, and closing fires closeEvent with the message as owner. A tip shown over
 * another closes the earlier one, whose signal reports the state it was given beforehand. A tapped
 * tip runs its action, reports done and leaves no tip.
 */
package yo.app.location.header;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class HeaderMessageTest {
	@Test
	public void messagesShowInTurnAndTellOfTheirClose() {
		HeaderModel model = new HeaderModel();
		HeaderMessage first = new HeaderMessage(model);
		HeaderMessage second = new HeaderMessage(model);
		List<HeaderMessage> closed = new ArrayList<>();
		// The event is cast to HeaderEvent to reach the message that fired it.
		first.closeEvent.add(e -> closed.add(((HeaderMessage.HeaderEvent) e).owner));
		List<String> actions = new ArrayList<>();
		first.onAction = () -> actions.add("first");
		first.show();
		second.show();
		// The first message shown stays current, and the second waits behind it.
		assertSame(first, model.getMessage());

		first.action();
		first.close();
		assertEquals(List.of("first"), actions);
		assertEquals(List.of(first), closed);
		// Closing the first message lets the waiting one take its place.
		assertSame(second, model.getMessage());
		second.close();
		assertNull(model.getMessage());
	}

	@Test
	public void aTipClosedByAnotherKeepsItsPresetStateAndATappedTipIsDone() {
		HeaderView view = new HeaderView();
		Tip skipped = new Tip(view);
		// This preset state is what the signal later reports when another tip closes this one.
		skipped.state = Tip.STATE_SKIPPED;
		List<Integer> states = new ArrayList<>();
		skipped.signal.add(e -> states.add(((Tip.TipEvent) e).state));
		skipped.show();
		Tip next = new Tip(view);
		List<String> actions = new ArrayList<>();
		next.action = () -> actions.add("open");
		next.signal.add(e -> states.add(((Tip.TipEvent) e).state));
		next.show();
		assertSame(next, view.getTip());
		next.tap();
		// The skipped state comes first, when the new tip replaces the old one; the done state
		// follows from the tap.
		assertEquals(List.of(Tip.STATE_SKIPPED, Tip.STATE_DONE), states);
		assertEquals(List.of("open"), actions);
		assertNull(view.getTip());
	}
}
