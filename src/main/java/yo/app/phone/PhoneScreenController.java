/*
 * Builds and lays out the phone HUD. init places the screen, a sliding HUD panel and a landscape
 * preview panel on the controller, creates the helper objects for each HUD section, and subscribes
 * to option changes. doLayout then stacks every visible section from the top down, keeping a
 * running bottom edge in panelBottom, and creates several views only when they are first needed:
 * the inspector folder, more button, spacer, location widget, live button, social bar and widget
 * container. It then sizes the HUD and the stage. An option change posts a deferred invalidate so
 * that layout runs again, and doBeforeChildrenDispose releases the helpers and listeners before
 * the children are disposed.
 */
package yo.app.phone;

import kotlin.Unit;

import rs.lib.display.text.Font;
import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.gl.ui.MoreButton;
import rs.lib.gl.ui.UiMetrics;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.app.App;
import yo.app.model.AppModel;
import yo.app.display.TemperatureIndicatorPanel;
import yo.app.location.header.AlarmPromptModel;
import yo.app.location.header.AlertPanel;
import yo.app.location.header.ForecastPanel;
import yo.app.location.header.HeaderPanel;
import yo.app.location.header.InfoFlowController;
import yo.app.location.header.InspectorPanel;
import yo.app.location.header.LandscapePreviewPanel;
import yo.app.location.header.LiveButtonHelper;
import yo.app.location.header.LocationWidget;
import yo.app.location.header.PrecipitationChanceWidget;
import yo.app.location.header.ScreenController;
import yo.app.location.header.SlidingPanel;
import yo.app.location.header.SpacerPanel;
import yo.app.location.header.TimeBarPanel;
import yo.app.location.header.TimeIndicatorPanel;
import yo.app.b.social.SocialBar;
import yo.app.b.widgets.WidgetContainer;
import yo.app.view.AppView;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.DebugOptions;
import yo.host.config.local.FeatureFlags;
import yo.lib.gl.GlThread;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.model.repository.Options;

/**
 * Phone variant of ScreenController; most panel fields are inherited and are filled in by init or
 * created lazily during doLayout.
 */
public class PhoneScreenController extends ScreenController {
    /**
     * Created on first layout, only when the stage is hidden, the app role is not 2 and
     * orientationMode is 0; its press listener is removed on dispose.
     */
    private MoreButton moreButton;
    /**
     * Created in init and repositioned at the end of every doLayout, below the lowest HUD element.
     */
    private LandscapePreviewPanel previewPanel;

    public PhoneScreenController(App app) {
        super(app);
    }

    @Override
    protected void init() {
        // The screen is added first, then the hud, then the preview panel; doLayout adds later
        // views either to the hud or to this controller.
        addChild(screen);
        this.hud = new SlidingPanel(this);
        ((SlidingPanel) this.hud).name = "hud";

        this.addChild(this.hud);

        this.headerPanel = new HeaderPanel(this.app);
        this.forecastPanel = new ForecastPanel(this.app);
        this.timeBarPanel = new TimeBarPanel(this.app);
        this.timeIndicatorPanel = new TimeIndicatorPanel(this);
        this.temperatureIndicatorPanel = new TemperatureIndicatorPanel(this);
        this.clockPanel = new InfoFlowController(this);
        this.sunPanel = new LiveButtonHelper(this);
        this.moonPanel = new PrecipitationChanceWidget(this);
        this.alertPanel = new AlertPanel(this);
        this.inspectorPanel = new InspectorPanel(this);
        this.statusPanel = new AlarmPromptModel(this);

        // hudBackground goes into the hud before the section panels; doLayout later inserts the
        // inspector folder at its child index, ahead of it.
        this.hudBackground = new DisplayObjectContainer();
        this.hud.addChild(this.hudBackground);
        this.hud.addChild(this.headerPanel.getPanel());
        this.hud.addChild(this.forecastPanel.getPanel());
        this.hud.addChild(this.timeBarPanel.getPanel());
        this.hud.addChild(this.timeIndicatorPanel.getPanel());
        // Select / Cancel over the stage; the panel shows itself only while a landscape is previewed.
        this.previewPanel = new LandscapePreviewPanel(this);
        this.addChild(this.previewPanel);

        // Slider mode is 1 when split layout is off and 0 when it is on.
        int mode = !FeatureFlags.isSplitLayout() ? 1 : 0;
        this.hud.getSlider().setMode(mode);
        // Removed again in doBeforeChildrenDispose, so both must keep using the same
        // optionsListener instance.
        Options.getRead().onChange.add(this.optionsListener);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // Every helper is nulled inside this block, so timeBarPanel acts as a once-only guard: a
        // second call skips the disposals and the listener removal.
        if (this.timeBarPanel != null) {
            this.headerPanel.dispose();
            this.headerPanel = null;
            this.forecastPanel.dispose();
            this.forecastPanel = null;
            this.timeBarPanel.dispose();
            this.timeBarPanel = null;
            this.timeIndicatorPanel.dispose();
            this.timeIndicatorPanel = null;
            this.temperatureIndicatorPanel.dispose();
            this.temperatureIndicatorPanel = null;
            this.clockPanel.dispose();
            this.clockPanel = null;
            this.sunPanel.dispose();
            this.sunPanel = null;
            this.moonPanel.dispose();
            this.moonPanel = null;
            this.alertPanel.dispose();
            this.alertPanel = null;
            // sunButton exists only if a layout pass needed it, so its action listener is detached
            // only in that case.
            if (this.sunButton != null) {
                this.sunButton.actionSignal.remove(this.actionListener);
                this.sunButton = null;
            }

            Options.getRead().onChange.remove(this.optionsListener);
        }

        // Checked separately because the more button may never have been created.
        if (this.moreButton != null) {
            this.moreButton.pressSignal.remove(this.moreButtonListener);
            this.moreButton = null;
        }

        // The superclass step runs last, after the helpers held here are released.
        super.doBeforeChildrenDispose();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
    }

    @Override
    protected void doLayout() {
        // Lays out the whole phone UI in one pass; vertical positions are floored or cast to int
        // as they accumulate, so panels sit on whole pixels.
        boolean isRtl = Platform.isRtl;
        AppModel model = this.app.getModel();
        AppView view = this.app.getView();
        boolean splitLayout = FeatureFlags.isSplitLayout();
        UiMetrics uiMetrics = view.getLayout().getUiMetrics();
        float scale = uiMetrics.scale;
        float width = this.getWidth();
        float height = this.getHeight();
        // With a zero dimension nothing is positioned and no lazy view is created; the pass only
        // logs and waits for a later layout.
        if (width == 0.0F || height == 0.0F) {
            Logger.logSevere("AppPhoneScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height);
            return;
        }

        // Spacing scales with UI density; at scale 2.0 the gap is 8 and the margin 4. Both are
        // also stored in fields for use outside this method.
        float gap = 4.0F * scale;
        float margin = 2.0F * scale;
        this.gapSize = gap;
        this.marginSize = margin;

        if (this.backgroundView.parent != null) {
            this.backgroundView.setWidth(this.getWidth());
            this.backgroundView.setHeight(this.getHeight());
        }

        LayoutPanel headerView = this.headerPanel.getPanel();
        // The header needs the stage visible, the "header" feature enabled and orientationMode
        // other than 2; at scale 1.5 its height is floor(84) = 84.
        boolean headerVisible = this.stage.isStageVisible() && FeatureFlags.isFeatureEnabled("header") && this.orientationMode != 2;
        if (headerView != null) {
            headerView.setVisible(headerVisible);
        }

        // layoutY accumulates the heights of the header, forecast and time bar, so each visible
        // bar starts where the previous one ended.
        float layoutY = 0.0F;
        if (headerVisible) {
            headerView.setX(0.0F);
            headerView.setY((float) Math.floor(layoutY));
            headerView.setSize(width, (float) Math.floor(56.0F * scale));
            layoutY += headerView.getHeight();
        }

        boolean forecastVisible = FeatureFlags.isFeatureEnabled("forecastPanel") && this.orientationMode != 2;
        LayoutPanel forecastView = this.forecastPanel.getPanel();
        if (forecastView != null) {
            forecastView.setVisible(forecastVisible);
        }

        if (forecastVisible) {
            // Top corners are rounded only when the stage is visible. validate runs before
            // getHeight because the height follows from the width just set.
            this.forecastPanel.getBackground().setRoundTop(this.stage.isStageVisible());
            forecastView.setWidth(width);
            forecastView.validate();
            forecastView.setX(0.0F);
            forecastView.setY((float) Math.floor(layoutY));
            layoutY += forecastView.getHeight();
        }

        boolean timeBarVisible = FeatureFlags.isFeatureEnabled("timeBar") && this.stage.isStageVisible() && this.orientationMode != 2;
        LayoutPanel timeBarView = this.timeBarPanel.getPanel();
        if (timeBarView != null) {
            timeBarView.setVisible(timeBarVisible);
        }


        if (timeBarVisible) {
            timeBarView.setWidth(width);
            timeBarView.validate();
            timeBarView.setX(0.0F);
            timeBarView.setY((float) Math.floor(layoutY));
            layoutY += timeBarView.getHeight();
        }

        // In orientationMode 2 the folder starts at height minus width, for example 1920 - 1080 =
        // 840; otherwise it starts below the stacked bars.
        float folderTopY = this.orientationMode == 2 ? (height - width) : layoutY;
        float folderY = folderTopY;
        float backgroundHeight = (int) folderTopY;

        InspectorFolder folder = this.temperatureIndicatorPanel.getFolder();
        // The folder and its inspector and indicator are built once; inserting at hudBackground's
        // index places the folder before the background in the hud's child list.
        if (folder == null) {
            PhoneInspector inspector = new PhoneInspector(model.getLocationModel());
            TemperatureIndicator indicator = new TemperatureIndicator(model.getLocationModel());
            folder = this.temperatureIndicatorPanel.createFolder(inspector, indicator);
            int i = this.hud.children.indexOf(this.hudBackground);
            this.hud.addChildAt(folder, i);
        }

        // A resize since the last pass is forwarded to the folder as a rotation.
        if (this.myWasResized) {
            folder.wasRotated();
        }

        if (folder != null) {
            folder.setVisible(true);
        }

        // The folder takes input unless split layout is on with the stage hidden, and never in
        // orientationMode 2.
        folder.setInteractive((!splitLayout || this.stage.isStageVisible()) && this.orientationMode != 2);

        Inspector fullView = folder.getFullView();
        fullView.setCrumbBarVisible(this.orientationMode != 2);
        fullView.apply();
        // The temperature indicator expands only with the stage visible, split layout on and
        // orientationMode 0.
        boolean clickable = this.stage.isStageVisible() && splitLayout && this.orientationMode == 0;
        TemperatureIndicator indicator = this.temperatureIndicatorPanel.getIndicator();
        indicator.setExpandable(clickable);
        indicator.validate();

        folder.setWidth(width);
        folder.setStageHorizontalMargin((int) margin);
        folder.validate();
        folder.setX(0.0F);
        folder.setY(folderY + gap);
        // folderHeight is the open folder's bottom edge or, when closed, its top; the inspector
        // panel is anchored at this value below.
        float folderBottom = folder.getY() + folder.getHeight();
        float folderHeight = folder.isOpen() ? folderBottom : folderTopY;
        // On small screens the slide range gains 70 * scale, for example 210 at scale 3, on top of
        // the folder's top offset.
        if (Logger.isSmallScreen) {
            backgroundHeight += 70.0F * scale;
        }

        this.hud.setSlideRange((int) backgroundHeight);

        // Two columns are stacked below the folder: y for the right one, leftY for the left one
        int indicatorBottom = (int) folderBottom;
        // panelBottom tracks the lowest edge placed so far and ends up as the HUD height.
        float panelBottom = indicatorBottom;
        int y = (int) (folderBottom + gap);
        float indicatorY = folderY + gap;
        LayoutPanel indicatorView = this.timeIndicatorPanel.getPanel();
        indicatorView.setVisible(true);
        indicatorView.validate();
        // A closed folder leaves the time indicator at folderY + gap; with folderY 100, gap 8 and
        // indicator height 60, indicatorBottom becomes 168, which raises panelBottom if larger.
        if (!folder.isOpen()) {
            indicatorBottom = (int) (indicatorY + indicatorView.getHeight());
            if (indicatorBottom > panelBottom) {
                panelBottom = indicatorBottom;
            }
        }

        float indicatorX;
        int leftY;
        // With split layout and an open folder, the time indicator moves off-screen to the left by
        // its width plus 30 * scale, and the left column starts at y.
        if (splitLayout && folder.isOpen()) {
            indicatorX = -indicatorView.getWidth() - 30.0F * scale;
            leftY = y;
        } else {
            // In RTL the left column starts at whichever is lower, y or the indicator bottom plus
            // gap; in LTR it always follows the indicator.
            if (isRtl) {
                leftY = Math.max(y, (int) (indicatorBottom + gap));
            } else {
                leftY = (int) (indicatorBottom + gap);
            }

            indicatorX = margin;
        }

        indicatorView.setX((int) indicatorX);
        indicatorView.setY((int) indicatorY);
        // The more button shows only with the stage hidden, the app role not 2 and orientationMode
        // 0.
        boolean visible = !this.stage.isStageVisible() && this.app.getRole() != 2 && this.orientationMode == 0;
        LayoutPanel moreButtonView = this.moreButton;
        if (visible) {
            if (moreButtonView == null) {
                moreButtonView = this.moreButton = new MoreButton();
                TextureAtlas atlas = GlThread.getInstance().atlas;
                this.moreButton.pressSignal.add(this.moreButtonListener);
                this.hud.addChild(this.moreButton);
                this.moreButton.setIcon(new Image(atlas.getTexture("ic_more_vert_white_24dp")));
                // The icon is sized to the gap value, 4 * scale.
                this.moreButton.setIconWidth(gap);
                this.moreButton.setIconHeight(gap);
            }

            moreButtonView.validate();
            // The button heads the right column at y + gap, and y moves past its height plus
            // another gap.
            float moreButtonY = y + gap;
            panelBottom = Math.max((int) Math.max(moreButtonY, indicatorBottom), panelBottom);
            y = (int) (moreButtonY + moreButtonView.getHeight() + gap);
            moreButtonView.setX((int) (width - margin - moreButtonView.getWidth()));
            moreButtonView.setY((int) moreButtonY);
        }

        // When the conditions fail, an existing button is only hidden and stays in the hud.
        if (moreButtonView != null) {
            moreButtonView.setVisible(visible);
        }

        // The inspector view joins the hud on the first pass and is then anchored at the
        // horizontal centre and folderHeight.
        LayoutPanel inspectorView = this.inspectorPanel.getPanel();
        if (inspectorView.parent == null) {
            this.hud.addChild(inspectorView);
        }

        this.inspectorPanel.setPosition((int) (width / 2.0F), (int) folderHeight);
        // The spacer appears only in orientationMode 2 while the location model's moment is not
        // set; once created it is kept and toggled.
        boolean spacerVisible = this.orientationMode == 2 && !model.getLocationModel().moment.isSet();
        if (spacerVisible && this.spacerPanel == null) {
            this.spacerPanel = new SpacerPanel();
            this.hud.addChild(this.spacerPanel);
        }

        LayoutPanel spacerView = this.spacerPanel;
        if (spacerView != null) {
            spacerView.setVisible(spacerVisible);
            if (spacerVisible) {
                indicatorX = (float) Math.floor(margin);
                indicatorY = (float) Math.floor(panelBottom + gap);
                spacerView.validate();
                spacerView.setX((float) Math.floor(indicatorX));
                spacerView.setY(indicatorY);
                // The spacer's bottom edge becomes the new panelBottom.
                panelBottom = indicatorY + spacerView.getHeight();
                spacerView.apply();
            }
        }

        // The location widget shows in orientationMode 2 or while the stage is hidden; its
        // interactive flag is fixed at creation from the orientationMode of that pass.
        boolean sunButtonVisible = this.orientationMode == 2 || !this.stage.isStageVisible();
        if (sunButtonVisible && this.sunButton == null) {
            this.sunButton = new LocationWidget(this.app);
            this.sunButton.setMinWidth(20.0F * scale);
            this.sunButton.setHeight(32.0F * scale);
            this.sunButton.setInteractive(this.orientationMode == 0);
            this.sunButton.actionSignal.add(this.actionListener);
            this.hud.addChild(this.sunButton);
        }

        LocationWidget sunButtonView = this.sunButton;
        if (sunButtonView != null) {
            sunButtonView.setVisible(sunButtonVisible);
            if (sunButtonVisible) {
                this.sunButton.getLabel().setMaxWidth(uiMetrics.layout.getBounds().width);
                indicatorX = (float) Math.floor(margin);
                indicatorY = (float) Math.floor(panelBottom + gap);
                // With the stage hidden, the widget sits to the right of the time indicator at the
                // same Y instead of below panelBottom.
                if (!this.stage.isStageVisible()) {
                    TimeIndicator timeIndicator = this.timeIndicatorPanel.getPanel();
                    indicatorX = timeIndicator.getX() + timeIndicator.getWidth() + margin;
                    indicatorY = timeIndicator.getY();
                }

                sunButtonView.validate();
                sunButtonView.setX((float) Math.floor(indicatorX));
                sunButtonView.setY(indicatorY);
                // setY places the widget immediately and animateY is also called with the same
                // target.
                this.sunButton.animateY(indicatorY);
                // With the stage visible, the left column continues below the widget, so the live
                // button is placed under it.
                if (this.stage.isStageVisible()) {
                    leftY = (int) (indicatorY + sunButtonView.getHeight());
                }

                sunButtonView.apply();
            }
        }

        // indicatorX is reset to the floored margin because the live button, moon and alert
        // placements reuse it as the left edge.
        indicatorX = (float) Math.floor(margin);
        LayoutPanel liveButton = this.sunPanel.getLiveButton();
        if (liveButton == null) {
            liveButton = this.sunPanel.createLiveButton();
            this.hud.addChild(liveButton);
        }

        liveButton.validate();
        // LTR shows the button at the margin and hides it left of the screen at minus its width;
        // RTL with width 1080, button 200 and margin 4 shows it at 876 and hides it at 1080.
        this.sunPanel.setVisibleX(isRtl ? (int) (this.getWidth() - liveButton.getWidth() - margin) : (int) indicatorX);
        this.sunPanel.setHiddenX(isRtl ? (int) this.getWidth() : -((int) liveButton.getWidth()));
        this.sunPanel.updateVisibility();
        liveButton.setY(leftY);
        // The live button's bottom plus gap raises panelBottom, but leftY is not advanced past it.
        indicatorY = (int) (leftY + liveButton.getHeight() + gap);
        if (indicatorY > panelBottom) {
            panelBottom = indicatorY;
        }

        LayoutPanel moonView = this.moonPanel.getContainer();
        // The moon container is laid out only if it is already visible; it joins the right column,
        // at the right edge in LTR and at the margin in RTL.
        if (moonView.isVisible()) {
            if (moonView.parent == null) {
                this.hud.addChild(moonView);
            }

            moonView.validate();
            moonView.setX(isRtl ? (int) indicatorX : (int) (this.getWidth() - moonView.getWidth() - margin));
            moonView.setY(y);
            y = (int) (y + moonView.getHeight() + gap);
            if (y > panelBottom) {
                panelBottom = y;
            }
        }

        LayoutPanel alertView = this.alertPanel.getPanel();
        // The alert panel stacks below the moon container, and its hidden X lies off the screen
        // edge it is aligned to.
        if (this.alertPanel.isShown()) {
            if (alertView.parent == null) {
                this.hud.addChild(alertView);
            }

            alertView.validate();
            this.alertPanel.setPanelX((int) (!isRtl ? this.getWidth() - alertView.getWidth() - margin : indicatorX));
            this.alertPanel.setPanelHiddenX(isRtl ? -((int) alertView.getWidth()) : (int) this.getWidth());
            alertView.setY(y);
            y = (int) (y + alertView.getHeight() + gap);
            if (y > panelBottom) {
                panelBottom = y;
            }
        }

        LayoutPanel topBarView = this.topBar.getPanel();
        if (topBarView != null && topBarView.isVisible()) {
            topBarView.setX(0.0F);
            topBarView.setY(y);
            topBarView.setWidth(this.myWidth);
            y = (int) (y + (topBarView.getHeight() + gap));
            if (y > panelBottom) {
                panelBottom = y;
            }
        }

        // hudHeight is captured before the info flow and footer, so the hud's size excludes them
        // while panelBottom still grows to place the later items.
        float hudHeight = panelBottom;
        rs.lib.gl.display.Container infoFlowView = this.clockPanel.infoFlowLayer;
        if (infoFlowView != null) {
            if (infoFlowView.parent == null) {
                this.hud.addChild(infoFlowView);
            }

            // The info flow lays out its children starting at panelBottom, and its layer height
            // extends panelBottom.
            this.clockPanel.layoutChildren(panelBottom);
            panelBottom += this.clockPanel.infoFlowLayer.getHeight();
        }

        LayoutPanel footerView = this.footer.getPanel();
        if (footerView != null && footerView.isVisible()) {
            footerView.setX(0.0F);
            footerView.setWidth(this.myWidth);
            // The footer sits 12 * scale below panelBottom.
            footerView.setY(12.0F * scale + panelBottom);
            panelBottom += footerView.getHeight() + gap;
        }

        this.hud.setSize(this.getWidth(), hudHeight);
        // The social bar needs the stage visible and not offline, options not disabled, not test
        // mode and not recording; it is added to this controller, not the hud.
        boolean notificationVisible = this.stage.isStageVisible() && !AppPreferences.isOffline() && !DebugOptions.isOptionsDisabled() && !Logger.isTestMode && !Logger.isRecording;
        LayoutPanel bar = this.notificationPanel;
        if (notificationVisible && bar == null) {
            this.notificationPanel = new SocialBar(this);
            // its two links in a small font
            ((SocialBar) this.notificationPanel).graphics = new Font("small", 12.0F * scale);
            bar = this.notificationPanel;
            bar.setHeight(22.0F * scale);
            this.addChild(bar);
        }

        if (bar != null) {
            // Shown only in orientationMode 0, but whenever notificationVisible holds it is still
            // positioned and its height reserved in screenBottom.
            bar.setVisible(notificationVisible && this.orientationMode == 0);
        }

        float screenBottom = 0.0F;
        if (notificationVisible) {
            bar.setWidth(width);
            bar.validate();
            bar.setX(0.0F);
            // Bottom-aligned; screenBottom becomes the bar height, for example 44 at scale 2.
            bar.setY((float) Math.floor(height - bar.getHeight()));
            screenBottom += bar.getHeight();
        }

        LayoutPanel strip = this.statusPanel.getPanel();
        // A visible status strip is centred and placed a quarter of the free space below
        // panelBottom; with height 1920, screenBottom 44, panelBottom 1000 and strip 100, the
        // quarter is 194, so Y = 1194, never less than panelBottom + gap.
        if (strip != null) {
            if (strip.isVisible()) {
                if (strip.parent == null) {
                    this.addChild(strip);
                }

                if (strip.isVisible()) {
                    strip.validate();
                    float stripX = (int) (width / 2.0F - strip.getWidth() / 2.0F);
                    float totalPadding = (height - screenBottom - panelBottom - strip.getHeight()) * 1.0F / 4.0F;
                    float targetY = panelBottom + totalPadding;
                    indicatorY = panelBottom + gap;
                    if (targetY <= indicatorY) {
                        targetY = indicatorY;
                    }

                    strip.setX(stripX);
                    strip.setY((int) targetY);
                    strip.getY();
                    strip.getHeight();
                }
            } else if (strip.parent != null) {
                strip.parent.removeChild(strip);
            }
        }

        // Widgets show only when enabled and not on a phone with the stage hidden; the container
        // is created once and refreshed on creation.
        boolean warningVisible = DeviceMetrics.isPhone && !this.stage.isStageVisible();
        boolean visibility = !warningVisible && AppPreferences.isWidgetsEnabled();
        WidgetContainer container = this.weatherWarningPanel;
        if (visibility && container == null) {
            this.weatherWarningPanel = container = new WidgetContainer(this.app);
            this.weatherWarningPanel.refresh();
            this.addChild(container);
        }

        if (container != null) {
            container.setVisible(visibility);
        }

        if (visibility) {
            container.validate();
            // The widget container sits directly above the reserved bottom bar area.
            container.setY(height + 0.0F - screenBottom - container.getHeight());
        }

        // The preview panel is centred horizontally just below the lowest HUD element.
        this.previewPanel.validate();
        this.previewPanel.setX((int) (width / 2.0F - this.previewPanel.getWidth() / 2.0F));
        this.previewPanel.setY((int) (panelBottom + gap));

        YoStage stageView = view.stageView.yoStage;
        // The stage model's top is 200 * scale with the stage visible and 0 otherwise; the HUD
        // disclosure point is fixed at 273 * scale.
        float stageTopY = this.stage.isStageVisible() ? 200.0F * scale : 0.0F;
        stageView.getStageModel().setScreenTopY(stageTopY);
        this.screen.setHudDisclosureY((int) (273.0F * scale));
        // The stage height excludes the bottom bar, for example 1920 - 44 = 1876; only when
        // orientationMode is not 0 is the stage shifted down by screenBottom.
        int sh = (int) (height - 0.0F - screenBottom);
        float sy = 0.0F;
        if (this.orientationMode != 0) {
            sy = screenBottom + 0.0F;
        }

        float sx = 0.0F;
        stageView.setBounds(0.0F + sx, sy + sx, this.getWidth() - 0, sh - 0);
        stageView.apply();
        if (this.background != null) {
            this.background.setBounds(0.0F, 0.0F, width, height);
        }
    }

    @Override
    public HeaderPanel getHeaderPanel() {
        return this.headerPanel;
    }

    /**
     * Invalidation is posted through the thread controller, so layout reruns after the options
     * event handler returns.
     */
    private void onOptionsChanged(Event e) {
        this.getThreadController().post(()-> this.invalidateLater());
    }

    private Unit invalidateLater() {
        this.invalidate();
        return null;
    }

    /**
     * Kept in a field so the same instance can be removed from Options in doBeforeChildrenDispose.
     */
    private EventListener<Event> optionsListener = e -> {
        this.onOptionsChanged(e);
    };

    /**
     * Kept in a field so doBeforeChildrenDispose can detach it from the more button's press
     * signal.
     */
    private EventListener<Event> moreButtonListener = e -> {
        this.onMoreButtonClick(e);
    };

    private void onMoreButtonClick(Event event) {
        // Posted through the system dispatcher so the menu opens outside the press
        // handler.
        RsSystemContext.getInstance().dispatcher.post(() -> this.openActivityMenu());
    }

    /**
     * The cast throws ClassCastException if the app's fragment is not a MainFragment.
     */
    private Unit openActivityMenu() {
        ((MainFragment) this.app.getFragment()).getDialogController().showMenu();
        return null;
    }
}
