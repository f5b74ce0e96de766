/*
 * Holds a fixed list of three overlay widgets and shows only the active ones as children. refresh
 * updates each widget, subscribes to its change event and adds it if active. Later change events
 * add or remove that widget according to its current isActive. show slides the container through a
 * layout helper bound to the screen, and doDispose unsubscribes and disposes every widget before
 * the base dispose.
 */
package yo.app.b.widgets;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.display.LayoutHelper;
import rs.lib.gl.ui.LayoutSprite;
import rs.lib.gl.ui.layout.LayoutParams;

import yo.app.App;
import yo.app.location.header.ScreenController;

public class WidgetContainer extends LayoutSprite{

	
	private LayoutHelper m_layoutHelper;
	public WidgetContainer(App host) {
		super(createLayout());
		m_host = host;
		m_widgets.add(new HolidayWidget(host));
		m_widgets.add(new EggHuntWidget(host));
		m_widgets.add(new WorldCupCounter(host));
		m_layoutHelper = new LayoutHelper(this);
	}
	
	@Override
	protected void doDispose() {
		int len = m_widgets.size();
		for (int i = 0; i < len; i++) {
			OverlayWidget widget = m_widgets.get(i);
			widget.changeEvent.remove(m_widgetListener);
			widget.dispose();
		}
		
		m_widgets.clear();
		m_widgets = null;
		// Only an animation still in progress needs cancelling.
		if (m_layoutHelper.isRunning()) {
			m_layoutHelper.cancel();
			m_layoutHelper = null;
		}
		
		super.doDispose();
	}
	
	/**
	 * Updates every widget, listens to its changes and adds the active ones.
	 */
	public void refresh() {
		int len = m_widgets.size();
		for (int i = 0; i < len; i++) {
			OverlayWidget widget = m_widgets.get(i);
			widget.update();
			widget.changeEvent.add(m_widgetListener);
			if (widget.isActive()) addChild(widget);
		}
	}
	
	public void show(boolean isOn) {
		ScreenController screenController = m_host.getView().screen;
		setX(0);
		m_layoutHelper.setContainer(screenController);
		// Direction 1 is used when showing and 2 when hiding.
		m_layoutHelper.setDirection(isOn ? 1 : 2);
		m_layoutHelper.start();
	}
	
	private void onWidgetEvent(Event e) {
		BadgeEvent event = (BadgeEvent)e;
		OverlayWidget widget = event.widget;
		// The event carries the widget that changed, and its active flag decides whether it is
		// attached or detached.
		ClipRectUtils.addOrRemoveChild(this, event.widget, widget.isActive());
	}

	private App m_host;

	private ArrayList<OverlayWidget> m_widgets = new ArrayList<OverlayWidget>();
	
	private static LayoutParams createLayout() {
		return new LayoutParams();
	}

	private EventListener m_widgetListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			onWidgetEvent(e);
		}
	};
}
