/*
 * Builds a bar with two text buttons. The left one shows a link chosen at random when the bar is
 * built, or the photo author when the current landscape is a picture. The right one names the
 * forecast provider for the location. The constructor subscribes to location, stage and landscape
 * signals whose handlers only invalidate, so doLayout re-derives both labels, the link URL and the
 * optional shade on each pass. doInit creates the buttons and has to run before doLayout. Taps
 * count on release, and the URL is opened by a task posted to mainThread.
 */
package yo.app.b.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.intent.IntentUtil;
import rs.lib.display.ColoredMesh;
import rs.lib.display.MotionEvent;
import rs.lib.display.text.Font;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.Widget;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.app.location.header.ScreenController;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.WeatherLink;

public class SocialBar extends Widget {
	/**
	 * Font for both labels; doInit reads it, so it has to be assigned before initialisation.
	 */
	public Font graphics;
    private ScreenController host;
	private Location location;
	/**
	 * Margin in pixels, 2 dp at the current dpiScale: 4 at density 2.
	 */
	private int padding;
	private Button socialButton;
	private Button forecastButton;
	/**
	 * URL the left button opens; reset in every doLayout, and null when a picture landscape has a
	 * null photo URL, in which case taps are ignored.
	 */
	private String linkUrl;
	/**
	 * Picked once in the constructor; doLayout falls back to these whenever no photo author
	 * applies.
	 */
	private String socialName;
	private String defaultUrl;
	/**
	 * Landscape subscribed for view changes; landscapeChangeListener moves the subscription so one
	 * landscape at a time is followed.
	 */
	private Landscape landscape;

	public SocialBar(ScreenController c) {
		host = c;
		location = host.getApp().getModel().getLocation();
		//noinspection ConstantConditions
		location.onChange.add(myOnWeatherChange);
		YoStage stage = host.yoStage;
		stage.onLandscapeChange.add(landscapeChangeListener);
		landscape = stage.getLandscape();
		// The stage may have no landscape yet; landscapeChangeListener subscribes once one
		// arrives.
		if (landscape != null) {
			landscape.onViewChange.add(viewChangeListener);
		}
        // One draw picks among five links, each over a 0.2 wide range: r = 0.5 fails the 0.2 and
        // 0.4 tests and takes the 0.6 branch.
        double r = Math.random();
		// Pick a social link at random; Russian speaking users may get the VK link
		String social = "Instagram/Sky";
		String socialUrl;
		boolean ru = Utils.equal(Platform.getLanguage(Platform.getLocale()), "ru");
		// The language branch uses its own draw, so half of those users take it and the rest fall
		// through to the ranges on r.
		if (ru && Math.random()<0.5) {
			social = "ВКонтакте/Sky";
			socialUrl = "http://vk.com/skyapp";
		}
		else
		if (r < 0.2) {
			social = "Reddit/Sky";
			socialUrl = "https://www.reddit.com/r/SkyApp";
		}
		else
		if (r < 0.4) {
			socialUrl = ru ? "http://instagram.com/skyapp.ru" : "http://instagram.com/skyapp";
		}
		else
		if (r < 0.6) {
			social = "facebook/Sky";
			socialUrl = "http://facebook.com/skyapp";
		}
		else
		if (r < 0.8) {
			social = "Twitter/@Sky";
			socialUrl = "http://twitter.com/skyapp";
		}
		else {
			social = "SkyApp.example";
			socialUrl = "http://skyapp.example?ref=android";
		}
		socialName = social;
		defaultUrl = socialUrl;
	}
	
	@Override
	protected void doInit() {
		float density = stage.getUiManager().dpiScale;
		// One colour, from the licence and dim state at init time, is used as text colour for both
		// labels.
		int color = getBackgroundColor();
		padding = (int)(density * 2);
		
		TextField field = new TextField(graphics);
		field.setColor(color);
		socialButton = new Button(null, field);
        addChild(socialButton);
        socialButton.setInteractive(true);
        socialButton.name = "socialLink";
        socialButton.buttonMode = true;
		// The touch area is at least 44 dp tall even for shorter text: 88 pixels at density 2.
		socialButton.minTouchHeight = 44 * density;
		socialButton.onMotion.add(socialClickListener);
		
		field = new TextField(graphics);
		field.setColor(color);
		// The forecast button starts interactive with its listener attached; updateWeatherLink
		// drops both when the forecast has no link URL.
		forecastButton = new Button(null, field);
		addChild(forecastButton);
		forecastButton.setInteractive(true);
		forecastButton.buttonMode = true;
		forecastButton.minTouchHeight = 44 * density;
        forecastButton.onMotion.add(weatherClickListener);
	}
	
	@Override
	protected void doDispose() {
        host.yoStage.onLandscapeChange.remove(landscapeChangeListener);
        socialButton.onMotion.remove(socialClickListener);
        socialButton = null;
        //noinspection ConstantConditions
        location.onChange.remove(myOnWeatherChange);
        location = null;
		if (landscape != null) {
			landscape.onViewChange.remove(viewChangeListener);
            landscape = null;
		}
		host = null;
	}
	
	private final EventListener<Event> landscapeChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			handleLandscapeChange(event);
		}

		public void handleLandscapeChange(Event e) {
			Landscape landscape = host.yoStage.getLandscape();
			// Unsubscribe from the old landscape first so its view changes stop invalidating this
			// bar.
			if (SocialBar.this.landscape != null) {
				SocialBar.this.landscape.onViewChange.remove(viewChangeListener);
			}
			landscape.onViewChange.add(viewChangeListener);
			SocialBar.this.landscape = landscape;
            invalidate();
		}
	};

	/**
	 * View changes can change the photo author, so they only invalidate and doLayout re-reads it.
	 */
	private EventListener<Event> viewChangeListener = (event) -> onLandscapeChange(event);
	
	private void onLandscapeChange(Event e) {
		invalidate();
	}
	
	/**
	 * Location changes can change the forecast provider and link, which doLayout recomputes.
	 */
	private EventListener<Event> myOnWeatherChange = (event) -> onWeatherChange(event);
	
	private void onWeatherChange(Event event) {
		invalidate();
	}
	

	@Override
	protected void doLayout() {
		super.doLayout();
		// When dimmed, the shade covers the whole bar at child index 0, behind the buttons; it is
		// added only once and then reused.
		if (dimmed) {
			ColoredMesh mesh = getShade();
			if (mesh.parent == null) addChildAt(mesh, 0);
			mesh.setX(0);
			mesh.setY(0);
			mesh.setSize(getWidth(), getHeight());
		}
		else  {
			// Undimming detaches the shade but keeps the instance for the next dim.
			if (shade != null && shade.parent != null) {
			shade.parent.removeChild(shade);
		}
	}

		float density = stage.getUiManager().dpiScale;
		
		Button socialButton = this.socialButton;
		// Non-phone devices place the labels 2 dp below centre; phones stay centred.
		float verticalOffset = DeviceMetrics.isPhone ? 0 * density : 2 * density;
		
		String name = socialName;
		// Start from the random link on each pass, so leaving a picture landscape restores it.
		linkUrl = defaultUrl;
		Landscape landscape = host.yoStage.getLandscape();
		if (landscape != null) {
			LandscapeInfo info = landscape.info;
			if (info == null) throw new RuntimeException("lanscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
			// Only picture landscapes with a non-null author replace the label and link with the
			// author's name and photo URL.
			if (Utils.equal(info.getManifest().getType(), "picture")) {
				LandscapeViewManifest lvm = landscape.getView().getInfo().getManifest(); 
				String photoAuthor = lvm.getPhotoAuthor();
				if (photoAuthor != null) {
					name = photoAuthor;
					linkUrl = lvm.getPhotoUrl();
				}
			}
		}
		
		socialButton.setText(name);
		socialButton.apply();
		
		socialButton.setX((float)Math.floor(padding));
		// Centring: a 40 px bar, a 20 px button and offset 0 give y = floor(20 + 0 - 10) = 10.
		socialButton.setY((float)Math.floor(getHeight() / 2 + verticalOffset - socialButton.getHeight() / 2));
		// This 10 dp local shadows the field and only feeds the space measure below; the right
		// margin still uses this.padding.
		float padding = 10 * density;

		Button forecastButton = this.forecastButton;
		int x = (int)(socialButton.getX() + socialButton.getWidth()); 
		// Space right of the social button: bar width 400, button end 124 and density 2 give 400 -
		// (124 + 20) = 256.
		int len = (int)(getWidth() - (x + padding));
		updateWeatherLink(len);
		forecastButton.apply();
		forecastButton.setX((float)Math.floor(actualWidth - forecastButton.getWidth() - this.padding));
		forecastButton.setY((float)Math.floor(verticalOffset + getHeight() / 2 - forecastButton.getHeight() / 2));
	}
	
	private EventListener<Event> socialClickListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			handleMotion(event);
		}

		public void handleMotion(Event e) {
			//noinspection ConstantConditions
			if (!((MotionEvent)e).isUp()) return;
			if (!socialButton.isHit()) return;
			if (linkUrl == null) return;
			RsSystemContext.getInstance().mainThread.post(this::openSocialUrl);
		}

		private Unit openSocialUrl() {
            // linkUrl is read when the task runs, so a layout between tap and run decides which
            // URL opens.
            IntentUtil.openUrl(linkUrl);
            return null;
        }
	};

    private EventListener<Event> weatherClickListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
		handleMotion(event);
	}

		public void handleMotion(Event e) {
			//noinspection ConstantConditions
			if (!((MotionEvent)e).isUp()) return;
			if (!forecastButton.isHit()) return;
			// The link is looked up at tap time; no link ends the tap quietly, while a link
			// without URL is logged.
			WeatherLink link = location.weather.forecast.getWeatherLink();
			if (link == null) return;
            String url = link.getUrl();
			if(url == null) {
                Logger.logSevere("url missing");
                return;
			}
            // The URL is captured now, so later forecast changes cannot alter what this tap opens.
            RsSystemContext.getInstance().mainThread.post(() -> openUrl(url));
		}

        private static Unit openUrl(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK allows starting the activity from a context that need not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                RsSystemContext.getInstance().getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logException(e);
            } catch (SecurityException e) {
                Logger.logException(e);
            }
            return null;
        }
	};

	private void updateWeatherLink(int width) {
		float density = stage.getUiManager().dpiScale;
		
		String id = location.getId();

		// The label is the formatted id of the forecast provider the location manager resolves for
		// this location.
		String key = WeatherUtil.formatForecastProvider(location.getManager().resolveProviderId(id, "forecast"));
		forecastButton.setText(key);

		boolean hasLink = false;

		WeatherLink link = location.weather.forecast.getWeatherLink();
		String url = link != null ? link.getUrl() : null;

		if (url != null) hasLink = true;

		// Acting only on a change keeps one registration per state: gaining a link adds
		// weatherClickListener, losing it removes it.
		if (forecastButton.isInteractive() != hasLink) {
			if (hasLink) forecastButton.onMotion.add(weatherClickListener);
			else forecastButton.onMotion.remove(weatherClickListener);
			forecastButton.setInteractive(hasLink);
			forecastButton.buttonMode = hasLink;
			forecastButton.minTouchHeight = 44 * density;

			int color = getBackgroundColor();
			//noinspection ConstantConditions
			forecastButton.getLabel().setColor(color);
		}
	}

	private boolean dimmed = false;

	/**
	 * 0xa0a0a0 for free licences, 0x505050 otherwise, and 0xaaaaaa whenever dimmed.
	 */
	private int getBackgroundColor() {
		int color = HostApp.getInstance().getModel().getLicenseManager().isFree() ? 0xa0a0a0 : 0x505050;
		if (dimmed) color = 0xaaaaaa;
		return color;
	}

	public void setDimmed(boolean value) {
		// Equal values return early, so repeated calls trigger no relayout.
		if (dimmed == value) return;
		dimmed = value;
		invalidate();
	}
	
	private ColoredMesh shade;

	/**
	 * Created on the first dimmed layout; vertices 0 and 1 get 0 and vertices 2 and 3 get
	 * 0xcc000000, so the mesh shades between the two.
	 */
	private ColoredMesh getShade() {
		if (shade == null) {
			shade = new ColoredMesh();
			shade.setVertexColor24(0, 0);
			shade.setVertexColor24(1, 0);
			shade.setVertexColor24(2, 0xcc000000);
			shade.setVertexColor24(3, 0xcc000000);
		}
		return shade;
	}

}
