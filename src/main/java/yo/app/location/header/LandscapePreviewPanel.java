/*
 * Shows a framed panel with a title and Select and Cancel buttons, visible only while the stage's
 * landscapePreview flag is true. Select compares the landscape now on the stage with the one the
 * host model stores for the current location. If they differ, it writes the stage landscape into
 * the location's city info and reapplies the location manager through the system thread
 * controller. Cancel puts the stored landscape back on the stage. Both buttons clear the preview
 * flag and refresh, which hides the panel. A stage landscape-change listener keeps visibility in
 * step and is removed in doDispose.
 */
package yo.app.location.header;

import kotlin.Unit;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.Group;
import rs.lib.gl.ui.skin.FrameSkin;
import rs.lib.gl.ui.skin.PaddingSkin;
import rs.lib.gl.ui.skin.Skin;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;
import yo.app.App;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

public class LandscapePreviewPanel extends Group
{
	private ScreenController controller;
	private EventListener landscapeListener;
	private EventListener selectListener;
	private EventListener cancelListener;

	public LandscapePreviewPanel(ScreenController controller)
	{

		super(createPreviewSkin(controller));
		// The listeners below read controller only when they fire, so building them before
		// controller is assigned is harmless.
		landscapeListener = (EventListener<Event>) (e)->{onLandscapeChanged(e);};
		selectListener = new EventListener() {
			@Override
			public void onEvent(Object e) {
				onSelect((Event)e);
			}


			public void onSelect(Event e) {
				Location location = LandscapePreviewPanel.this.controller.getApp().getModel().getLocation();
				final LocationInfo info = location.resolveCityInfo();
				String id = location.getId();
				String currentId = HostApp.getInstance().getHostModel().findLandscapeId(id);
				YoStage stage = LandscapePreviewPanel.this.controller.yoStage;
				final LocationManager manager = location.getManager();
				final String landscapeId = stage.getLandscape().info.getId();
				// The stage already shows the landscape stored for this location, so there is
				// nothing to persist; the panel only leaves preview mode.
				if (Utils.equal(currentId, landscapeId)) {
					stage.landscapePreview = false;
					refresh();
					return;
				}
				
				// The info and manager updates run through the thread controller, while the flag
				// is cleared and the panel hidden at once, without waiting for that work to
				// finish.
				RsSystemContext.getInstance().threadController.execute(()->applySelection(info, landscapeId, manager));
				stage.landscapePreview = false;
				refresh();
			}
			
			private Unit applySelection(LocationInfo info, String landscapeId, LocationManager manager) {
				info.setLandscapeId(landscapeId);
				info.apply();
				manager.invalidate();
				manager.apply();
				return null;
			}
		};
		
		cancelListener = new EventListener() {
			@Override
			public void onEvent(Object e) {
				onCancel((Event)e);
			}


			public void onCancel(Event e) {
				YoStage yostage = LandscapePreviewPanel.this.controller.yoStage;
				App app = LandscapePreviewPanel.this.controller.getApp();
				Location location = app.getModel().getLocation();
				LocationInfo info = location.getInfo();
				String id = location.getId();
				String landscapeId = HostApp.getInstance().getHostModel().findLandscapeId(id);
				// Restores the landscape the host model maps to this location id, ending the
				// preview.
				app.selectStageLandscape(landscapeId, false);
				yostage.landscapePreview = false;
				refresh();
			}
		};
		
		// Must be set before the first refresh, which reads controller.yoStage.
		this.controller = controller;
		YoStage yostage = controller.yoStage;
		
		Button title = new Button();
		title.setInteractive(false);
		title.init();
		title.setCaption(Platform.translate("Landscape") + " - " + Platform.translate("Preview"));
		title.apply();
		addChild(title);
		float scale = controller.stage.getStyle().scale;
		PaddingSkin buttonBarSkin = new PaddingSkin();
		buttonBarSkin.setPadding(scale * 20);
		buttonBarSkin.setSpacing(2);
		Group buttonsContainer = new Group(buttonBarSkin);
		addChild(buttonsContainer);
		Button button = new Button();
		button.init();
		button.setCaption(Platform.translate("Select"));
		buttonsContainer.addChild(button);
		button.signal.add(selectListener);
		
		button = new Button();
		button.init();
		button.setCaption(Platform.translate("Cancel"));
		buttonsContainer.addChild(button);
		button.signal.add(cancelListener);
		buttonsContainer.apply();
	
		
		// Paired with the removal in doDispose; without it the stage would keep calling refresh on
		// a disposed panel.
		yostage.onLandscapeChange.add(landscapeListener);
	}
	
	@Override
	public void doDispose()
	{
		controller.yoStage.onLandscapeChange.remove(landscapeListener);
		super.doDispose();
	}
	
	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		// Syncs visibility with the preview flag as it stands when the panel joins the stage.
		refresh();
	}
	
	private static Skin createPreviewSkin(ScreenController controller)
	{
		float scale = controller.stage.getStyle().scale;
		FrameSkin frameSkin = new FrameSkin();
		frameSkin.setRadius(20 * scale);
		frameSkin.setBorderWidth(5);
		return frameSkin;
	}
	
	private void onLandscapeChanged(Event e)
	{
		refresh();
	}
	
	private void refresh()
	{
		YoStage yostage = controller.yoStage;
		yostage.getLandscape();
		float scale = controller.stage.getStyle().scale;
		// Visibility depends only on the preview flag.
		setVisible(yostage.landscapePreview);
		invalidate();
		apply();
	}
}
