/*
 * Builds three text styles once at construction, each a base size times a UI density scale: small
 * 14, medium 18 and a bold temperature style at 48.
 */
package yo.host.ui;

import android.graphics.Typeface;

import rs.lib.DeviceMetrics;
import rs.lib.display.text.BaseFontManager;
import rs.lib.display.text.FontStyle;
import rs.lib.gl.core.RenderContext;

/**
 * The scene's text styles, sized for the art density of the render context.
 */
public class FontManager extends BaseFontManager {
	private final FontStyle mySmallFontStyle;
	private final FontStyle myMediumFontStyle;
	private final FontStyle myTemperatureFontStyle;

	public FontManager(RenderContext renderContext) {
		int dpiId = renderContext.getDpiId();
		// A dpi id of -1 falls back to the device's current UI density; with a scale of 2 the
		// sizes are 28, 36 and 96.
		float scale = dpiId != -1 ? DeviceMetrics.getUiDpiScale(dpiId) : DeviceMetrics.uiDpiScales[DeviceMetrics.uiDpiId];
		mySmallFontStyle = new FontStyle("small", 14 * scale);
		myMediumFontStyle = new FontStyle("medium", 18 * scale);
		myTemperatureFontStyle = new FontStyle("temperature", 48 * scale);
		myTemperatureFontStyle.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	}

	public FontStyle getSmallFontStyle() {
		return mySmallFontStyle;
	}

	public FontStyle getMediumFontStyle() {
		return myMediumFontStyle;
	}

	public FontStyle getTemperatureFontStyle() {
		return myTemperatureFontStyle;
	}

	/**
	 * Nothing is released: the styles are plain objects built in the constructor.
	 */
	@Override
	public void dispose() {
	}
}
