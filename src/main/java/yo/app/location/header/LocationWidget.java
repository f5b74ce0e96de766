/*
 * Header widget that shows the selected location's name with an optional geolocation arrow and
 * search icon, and fires actionSignal on tap release or key action. On stage add it subscribes to
 * style changes, its own touch motion and the host location manager; on stage removal it
 * unsubscribes from all three. refresh resolves the name from the city info, falls back to the
 * info for the resolved id, and reports to Crashlytics when the city info is missing. When no
 * fixed home id exists and the widget is interactive, it shows a search prompt instead. Colors are
 * white at full alpha while focused, otherwise from the style. animateY slides the widget
 * vertically.
 */
package yo.app.location.header;

import com.crashlytics.android.Crashlytics;
import kotlin.Unit;
import rs.lib.Logger;
import rs.lib.animation.Tween;
import rs.lib.display.Image;
import rs.lib.display.KeyEvent;
import rs.lib.display.TouchEvent;
import rs.lib.display.text.TextField;
import rs.lib.display.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.ui.Group;
import rs.lib.gl.ui.HighlightSkin;
import rs.lib.gl.ui.Style;
import rs.lib.gl.ui.Widget;
import rs.lib.gl.ui.skin.PaddingSkin;
import rs.lib.gl.spritetree.Atlas;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;
import yo.app.App;
import yo.host.HostApp;
import yo.lib.gl.GlThread;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class LocationWidget extends Widget {
	private App controller;
	
	private EventListener stageListener;
	private EventListener motionListener;
	private EventListener locationListener;
	private Image arrowIcon;
    private Image searchIcon;
	
	public Signal actionSignal;
	
	private Tween visibilityTween;

	private String captionText;
	private String subCaptionText;

	private float currentY = Float.NaN;
	private boolean highlighted = false;
	private TextField label;
	public LocationWidget (App controller) {
		// The content is a Group with a PaddingSkin; the constructor casts it back to set padding
		// and minimum size.
		super(createContent());
		this.stageListener = (e)->{onStageMotionChanged((Event)e);};
		this.motionListener = (e)->{onMotion((Event)e);};
		this.locationListener = (e)->{onLocationChanged((Event)e);};
		this.actionSignal = new Signal();
		this.controller = controller;
		
		setInteractive(true);
		setFocusable(true);

		Atlas atlas = GlThread.get().atlas;
		Style style = controller.getView().getStage().getStyle();
		float scale = style.scale;
		PaddingSkin skin = (PaddingSkin)((Group)this.getContent()).getSkin();
		skin.setPadding(8 * scale);
		// Minimum width and height of 16 scaled units, e.g. 32 at scale 2.
		float a = 16 * scale;
		skin.setMinWidth(a);
		skin.setMinHeight(a);
		
		
		arrowIcon = new Image(atlas.getTexture("geo-location-arrow"));
		this.getContent().addChild(arrowIcon);
		
		TextFormat format = style.textFormat.getFormat();
		label = new TextField(format);
		label.setText("?");
		label.setWidth(325 * scale);
		invalidateAll();
		this.getContent().addChild(label);

		// The search icon exists only when the role is not 2; later code null-checks it.
		if (controller.getRole() != 2) {
			searchIcon = new Image(atlas.getTexture("search"));
			this.getContent().addChild(searchIcon);
		}
		
	}
	
	@Override
	protected void doStageAdded ()
	{
		super.doStageAdded();
		stage.getStyle().onChange.add(stageListener);
		this.onMotion.add(motionListener);
		HostApp.getInstance().getHostModel().getLocationManager().onChange.add(locationListener);
	}
	
	@Override
	protected void doAfterChildrenAdded ()
	{
		// refresh reads the stage style in updateColors, so the stage must already be set.
		if (stage == null) throw new IllegalStateException("stage is null");

		refresh();
	}
	
	@Override
	protected void doStageRemoved ()
	{
		super.doStageRemoved();
		stage.getStyle().onChange.remove(stageListener);
		this.onMotion.remove(motionListener);
		HostApp.getInstance().getHostModel().getLocationManager().onChange.remove(locationListener);
	}
	
	private void onStageMotionChanged (Event e)
	{
		updateColors();
	}
	
	public TextField getLabel ()
	{
		return label;
	}
	
	
	private static Group createContent()
	{
		PaddingSkin s = new PaddingSkin();
		s.setAlign(2);
		return new Group(s);
	}

	@Override
	protected void doKeyAction(KeyEvent event) {
		performAction();
		event.consumed = true;
	}
	
	@Override
	protected void doKeyEvent(KeyEvent event) {
		// D-pad left releases the focus
		if (	event.getNativeEvent().getAction() == android.view.KeyEvent.ACTION_DOWN && 
				event.getNativeEvent().getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
				event.getNativeEvent().getRepeatCount() == 0) {
			stage.getStyle().getFocusManager().clearFocus();
			event.consumed = true;
		} 
	}
		
	private void onMotion (Event e)
	{
		TouchEvent touch = (TouchEvent)e;
		// A non-interactive widget ignores touches, so it neither shows a pressed state nor fires.
		if (!isInteractive()) return;
		
		if (touch.isDown())
		{
			onPress(touch);
		}
		else
		if (touch.isMove())
		{
			onMove(touch);
		}
		else
		if (touch.isUp())
		{
			onRelease(touch);
		}
	}
	
	private void onPress (TouchEvent e)
	{
		setPressed(true);
	}
	
	private void onMove (TouchEvent e)
	{
		// The pressed look follows whether the pointer is still over the widget.
		setPressed(isHit());
	}
	
	private void onRelease (TouchEvent e)
	{
		setPressed(false);
		// Releasing outside the widget cancels the tap.
		if (!isHit()) return;
		performAction();
	}
	
	private void refresh ()
	{
		LocationManager lm = HostApp.getInstance().getHostModel().getLocationManager();
		String id = lm.getSelectedId();
		String actualId = lm.resolveId(id);
		String cityId = lm.resolveCityId(id);
		// The city info is tried first; if it is missing, the info for the resolved id is used.
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		String locationName;
		if (info == null)
		{
			Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()));
            info = LocationInfoCollection.geti().get(actualId);
		}
		if (info != null) {
			locationName = info.getName();
		}
		else {
			Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getRead().toString()));
            locationName = "?";
		}

		// The prompt replaces the name, so an interactive widget without a fixed home invites a
		// search.
		if (lm.getFixedHomeId() == null && isInteractive()) {
		    locationName = Platform.translate("Tap to search for a location");
        }
		label.setText(locationName);
		// The arrow shows only for the home id with geolocation enabled.
		arrowIcon.setVisible(lm.isGeoLocationEnabled() && Location.ID_HOME.equals(id));
		if (searchIcon != null) {
            searchIcon.setVisible(isInteractive());
        }

		updateColors();
		this.getContent().invalidate();
		invalidateAll();
		apply();
	}

	private void updateColors ()
	{
		Style style = stage.getStyle();
		// When not focused, color and alpha come from the style, keyed by the stored sub-caption
		// and caption strings.
		int color = myIsFocused ? 0xffffff : style.getColor(subCaptionText);
		float alpha = myIsFocused ? 1 : style.getAlpha(captionText);

		label.setColor(color);
		label.setAlpha(alpha);
		
		arrowIcon.setColor(color);
		arrowIcon.setAlpha(alpha);

		if (searchIcon != null) {
            searchIcon.setColor(color);
            searchIcon.setAlpha(alpha);
        }
	}
	
	private void onLocationChanged (Event e)
	{
		// The refresh is posted through the thread controller instead of running inside the
		// location manager's event.
		getThreadController().post(()->refreshLater());
	}
	
	private Unit refreshLater ()
	{
		refresh();
		return null;
	}
	
	private void performAction ()
	{
		// The highlight is dropped before the action, so leaveHighlight never sees a
		// non-highlighted state from here.
		if (highlighted)
			leaveHighlight();
		actionSignal.fire();
	}
	
	public void animateY (float value)
	{
		// NaN never matches, so the first call always places the widget.
		if (currentY == value) return;
		currentY = value;

		if (visibilityTween == null)
		{
			// The first call only places the widget; later calls animate it
			setY(value);
			visibilityTween = Tween.to(this, "y");
			visibilityTween.setDuration(250);
			return;
		}
		else
		{
			visibilityTween.setTargets(value);
			if (visibilityTween.isRunning()) visibilityTween.cancel();
		}
		
		visibilityTween.start();
	}
	
	public void setCaption (String value)
	{
		if (Utils.equal(captionText, value)) return;
		captionText = value;
	}
	
	public void setSubCaption (String value)
	{
		if (Utils.equal(subCaptionText, value)) return;
		subCaptionText = value;
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
        updateColors();
	}
	
	public void highlight ()
	{
		highlighted = true;
		HighlightSkin skin = (HighlightSkin)this.getDefaultSkin();

		skin.enable();
		refresh();
	}

	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		// Before the widget is on a stage, refresh would fail on the missing style;
		// doAfterChildrenAdded refreshes it later.
		if (stage == null) return;
		refresh();
	}

	private void leaveHighlight ()
	{
		if (!highlighted)
		{
			Logger.logSevere("Not in highlight state");
			return;
		}
		highlighted = false;
		HighlightSkin skin = (HighlightSkin)this.getDefaultSkin();
		skin.disable();

		refresh();
	}
}
