/*
 * Sets up the header's more button from the layout: padding, width, icon and alpha fading, and
 * hides it when the app role is 2. The first time the button joins a stage, it turns on the
 * highlight if preferences are enabled and ready, the app is in trial, settings are enabled and
 * the current landscape is not flagged. A press turns the highlight off and posts work that opens
 * the menu and flags the landscape. detach sets disposed so posted work is skipped, and turns off
 * any highlight still shown.
 */
package yo.app.location.header;

import kotlin.Unit;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.HighlightSkin;
import rs.lib.gl.spritetree.Atlas;
import rs.lib.util.Utils;
import yo.activity.MainFragment;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.model.HostModel;
import yo.host.model.options.AppPreferences;
import yo.host.model.prefs.HostUtils;
import yo.lib.gl.GlThread;

public class MoreButtonController {
	private Button button;
	private HeaderPanel host;
	private boolean disposed;

	public MoreButtonController(HeaderPanel host) {
		this.host = host;
	}

	public void attach() {
		float scale = host.getApp().getView().screen.stage.getStyle().scale;
		Atlas atlas = GlThread.get().atlas;
		button = host.getLayout().moreButton;
		if (host.getApp().getRole() == 2) {
			button.setVisible(false);
		}
		button.setHorizontalPadding(host.padding * scale);
		button.setVerticalPadding(host.padding * scale);

		button.setWidth(host.getLayout().buttonWidth);
		button.setIcon(new Image(atlas.getTexture("ic_more_vert_white_24dp")));
		button.setFadeProperty("alpha");
		button.signal.add(pressListener);
		button.getOnAddedToStage().add(addedListener);
	}

	public void detach() {
		// Read by the posted applyPreview, which may run after detach.
		disposed = true;
		if (button.stage != null) {
			HighlightSkin skin = (HighlightSkin)button.getSkin();
			if (skin.isHighlighted()) {
				// Depending on Logger.throwOnCrash, a failure here is rethrown as a
				// RuntimeException or only logged.
				try {
					skin.disable();
				} catch (Exception cause) {
					String msg = "Unexpected crash, cause...\n" + Utils.stackTraceToString(cause);
					if (Logger.throwOnCrash) throw new RuntimeException(msg);
					else Logger.logSevere(msg);
				}
			}
		}
		button = null;
	}

	/**
	 * Initialized as a field, so it exists before attach registers it.
	 */
	private EventListener addedListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onAddedToStage((Event) e);
		}

		public void onAddedToStage(Event e) {
			// Removing itself makes the highlight check run only once.
			button.getOnAddedToStage().remove(addedListener);
			HostSettings settings = HostApp.getInstance().getSettings();
			// The flag is consulted only when settings are enabled; otherwise it counts as not
			// flagged.
			boolean isCurrentFlagged = settings.isEnabled() ? HostUtils.isFlagSet(settings.getLandscapeId()) : false;
			if (HostApp.getInstance().getHostModel().getPreferences().isEnabled() && AppPreferences.isReady() && AppPreferences.isTrial() && settings.isEnabled() && !isCurrentFlagged) {
				((HighlightSkin) button.getSkin()).enable();
			}
		}
	};

	private EventListener pressListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onPress((Event) e);
		}

		public void onPress(Event e) {
			HighlightSkin skin = (HighlightSkin)button.getSkin();
			if (skin.isHighlighted()) {
				skin.disable();
			}

			RsSystemContext.getInstance().threadController.post(()->applyPreview());
		}

		private Unit applyPreview() {
			if (disposed) return null;

			MainFragment f = (MainFragment) host.getApp().getFragment();
			// Opening the menu needs the fragment; the message records whether the app was
			// disposing.
			if (f == null) throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
			f.getDialogController().showMenu();
			HostSettings settings = HostApp.getInstance().getSettings();
			String landscapeId = settings.getLandscapeId();
			HostApp.getInstance().getHostModel();

			// Once a landscape is flagged here, the check in onAddedToStage no longer highlights
			// the button for it.
			boolean needAnimation = HostModel.isReady() && settings.isEnabled() && !HostUtils.isFlagSet(landscapeId);
			if (needAnimation) {
				HostUtils.setFlag(landscapeId);
			}

			return null;
		}
	};
}
