package yo.app.location.header;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.text.FontStyle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.LayoutPanel;

import yo.app.App;
import yo.host.model.options.DebugOptions;
import yo.host.ui.FontManager;
import yo.lib.gl.GlThread;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

/**
 * The HUD's time bar for the screen's location: the panel takes the width it is given and is as
 * high as the bar (40 units).
 */
public class TimeBarPanel {
	private static final float HEIGHT = 40;

	private final TimeBar myTimeBar;
	private final LayoutPanel myPanel;
	private final EventListener<Event> myOnOptionsChange = this::onOptionsChange;

	public TimeBarPanel(App app) {
		myTimeBar = new TimeBar(app.getModel().getLocationModel());
		// the hours' and temperatures' labels in the app's small font
		FontStyle small = ((FontManager) app.getView().getStage().getRenderContext().fontManager).getSmallFontStyle();
		myTimeBar.getTimeLayer().fontStyle = small;
		myTimeBar.getTemperatureLayer().fontStyle = small;
		// the cursor's art from the UI atlas
		TextureAtlas atlas = GlThread.get().atlas;
		myTimeBar.getCursor().setBody(new Image(atlas.getTexture("timebar-cursor")));
		DisplayObjectContainer dot = new DisplayObjectContainer();
		dot.addChild(new Image(atlas.getTexture("timebar-cursor-dot")));
		myTimeBar.getCursor().setDot(dot);
		myPanel = new LayoutPanel() {
			@Override
			protected void doLayout() {
				float scale = stage == null ? 1 : stage.getUiManager().dpiScale;
				float height = (float) Math.floor(HEIGHT * scale);
				if (getHeight() != height) {
					setSizeInternal(getWidth(), height, false);
				}
				myTimeBar.setSize(getWidth(), height);
				myTimeBar.validate();
			}
		};
		myPanel.name = "timeBarPanel";
		myPanel.addChild(myTimeBar);
		applyDebugOptions();
		Options.getRead().onChange.add(myOnOptionsChange);
	}

	private void onOptionsChange(Event e) {
		myPanel.getThreadController().post(() -> applyDebugOptions());
	}

	/**
	 * The debug settings' minimal hours to fill the screen (0 when not chosen) replace the bar's own.
	 */
	private void applyDebugOptions() {
		int hours = DebugOptions.getMinimalHours();
		if (hours > 0) {
			myTimeBar.setMinimalHoursToFillScreen(hours);
		}
	}

	public LayoutPanel getPanel() {
		return myPanel;
	}

	public void dispose() {
		Options.getRead().onChange.remove(myOnOptionsChange);
		if (myPanel.parent != null) {
			myPanel.parent.removeChild(myPanel);
		}
		myPanel.dispose();
	}
}
