/*
 * Builds a non-interactive container holding two transparent buttons: a precipitation label and a
 * percentage value. updateText reads the location's precipitation and shows the container only
 * when a probability exists, test mode is off, content is not blocked and the controller mode is
 * 0. The label is chosen from the precipitation mode. The controller is invalidated only when
 * visibility flips. The location info listener stays registered until dispose.
 */
package yo.app.location.header;

import rs.lib.Logger;
import rs.lib.display.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.Group;
import rs.lib.gl.ui.Sprite;
import rs.lib.gl.ui.Style;
import rs.lib.gl.ui.Widget;
import rs.lib.gl.ui.skin.PaddingSkin;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;
import yo.app.App;
import yo.lib.model.weather.model.part.Precipitation;

public class PrecipitationChanceWidget {
	private ScreenController controller;
	private Button rainLabel;
	private Widget container;
	private Button valueLabel;
	private final EventListener weatherListener;

	public PrecipitationChanceWidget(ScreenController controller) {
		weatherListener = (EventListener<Event>) (e)->{onWeatherChanged(e);};
		this.controller = controller;
		Style style = controller.stage.getStyle();
		
		PaddingSkin skin = new PaddingSkin();
		skin.transparent = true;
		Group buttonBar = new Group(skin);
		
		rainLabel = new Button();
		rainLabel.name = "yo-transparent-button";
		rainLabel.supportsRtl = true;
		rainLabel.init();
		rainLabel.setBackgroundAlpha(0);
		
		TextFormat format = style.textFormat.getFormat();
		rainLabel.getTextField().setFormat(format);
		buttonBar.addChild(rainLabel);
		
		valueLabel = new Button();
		valueLabel.supportsRtl = true;
		valueLabel.name = "yo-transparent-button";
		valueLabel.init();
		
		valueLabel.setTextAlpha(0);
		valueLabel.getTextField().setFormat(style.textFormat.getFormat());
		buttonBar.addChild(valueLabel);
		
		container = new Widget(buttonBar);
		container.name = "precipitationChance";
		container.supportsRtl = true;
		container.setInteractive(false);
		container.setVisible(false);
		
		App app = controller.getApp();
		app.getModel().getLocationInfo().onChange.add(weatherListener);
		container.setVisible(false);
		updateText();
	}
	
	public void dispose() {
		App app = controller.getApp();
		app.getModel().getLocationInfo().onChange.remove(weatherListener);
	}
	
	public void refresh() {
		updateText();
	}
	
	private void onWeatherChanged(Event e) {
		updateText();
	}
	
	private void updateText() {
		App app = controller.getApp();
		Precipitation p = app.getModel().getLocationInfo().weather.sky.precipitation;
		
		// NaN marks missing data and forces the widget hidden.
		float value = p.have() ? p.probability : Float.NaN;
		boolean visible = !Float.isNaN(value) && !Logger.isTestMode && !app.getContentController().isBlocked() && controller.getMode() == 0;
		
		// Invalidating only on a real flip avoids a relayout on every weather update.
		if (container.isVisible() != visible) {
			container.setVisible(visible);
			controller.invalidate();
		}
		
		if (!visible) {
			return;
		}
		
		String format;
		if (Utils.equal(p.mode, "rain")) {
			format = Platform.translate("Rain chance");
		} else if (Utils.equal(p.mode, "snow")) {
			format = Platform.translate("Snow chance");
		} else {
			format = Platform.translate("Precipitation chance");
		}
		

		{
			// The trailing space separates the label from the value.
			format += " ";
			rainLabel.setCaption(format);
			// E.g. a probability of 0.37 becomes "37%"; 0.375 rounds to "38%".
			String s = Math.round(value * 100) + "%";
			valueLabel.setCaption(s);
		}
	}
	
	public Sprite getContainer() {
		return container;
	}
}
