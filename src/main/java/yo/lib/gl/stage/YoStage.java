/*
 * Root stage container that shows one landscape at a time inside its own child container. It also
 * owns the stage model, the texture controller and, when given a sound manager, a sound pool.
 * Every renderer frame ticks the model clock. setLandscape swaps landscapes, falling back to a
 * shared SkyLandscape stub when given null or when attach throws. It then lays out, may play a
 * short zoom-in, and dispatches onLandscapeChange. Teardown runs in two steps:
 * doBeforeChildrenDispose stops the ticker and disposes the landscape, then doDispose unhooks the
 * frame listener and releases the model, textures and sound pool.
 */
package yo.lib.gl.stage;

import android.content.Context;

import rs.lib.Logger;
import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.PointD;
import rs.lib.display.Renderer;
import rs.lib.display.text.FontStyle;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.moment.MomentModel;

public final class YoStage extends Container {

    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;

    /**
     * Set by YoStageLandscapeSelectTask just before it installs a landscape.
     */
    public boolean landscapePreview;
    public Context activityContext;

    // signals
    public Signal<Event> onLandscapeChange = new Signal<Event>();

    private YoStageModel myModel;
    private Landscape myLandscape;
    private Container myLandscapeContainer;
    private SkyLandscape myStubLandscape;
    private boolean myIsParallaxEnabled = false;
    private PointD myParallaxRotation = new PointD(0, 0);
    public int myHudDisclosureY = 0;
    private SoundPool mySoundPool;
    private Renderer myRenderer;
    private YoStageTextureController myTextureController;

    // Each frame ticks the stage model's clock, also one that draws no change.
    private rs.lib.event.EventListener<Event> onFrame = e -> myModel.ticker.tick(System.currentTimeMillis());

    public YoStage(MomentModel momentModel, Renderer renderer, SoundManager sm) {
        myModel = new YoStageModel(momentModel, sm);
        myRenderer =  renderer;
        myTextureController = new YoStageTextureController(myRenderer);
        myRenderer.frameSignal.add(onFrame);
        myLandscapeContainer = new Container();
        addChild(myLandscapeContainer);
        // Without a sound manager no pool is made, so getSoundPool returns null.
        if (sm != null) {
            mySoundPool = new SoundPool(sm);
        }
    }

    public void init() {
        // Call this only after the texture controller's load task has been requested and has
        // loaded the sky atlas; otherwise it throws.
        if (myTextureController.skyAtlasTask.getAtlas() == null) {
            throw new RuntimeException("skyAtlas is null");
        }
    }

    @Override
    protected void doBeforeChildrenDispose() {
        YoStageModel stageModel = getStageModel();
        stageModel.ticker.setEnabled(false);
        if (myLandscape != null) {
            myLandscape.detach();
            myLandscape.dispose();
            myLandscape = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    public final void doDispose() {
        // The frame listener is removed before the model is disposed and nulled, since onFrame
        // reads myModel.
        myRenderer.frameSignal.remove(onFrame);
        myModel.dispose();
        myModel = null;
        myTextureController.dispose();
        myTextureController = null;

        myRenderer = null;

        if (mySoundPool != null) {
            mySoundPool.dispose();
            mySoundPool = null;
        }
        super.doDispose();
    }

    @Override
    protected void doContentPlay(boolean value) {
        myModel.setPlay(value);
        Landscape landscape = myLandscape;
        if (landscape == null) return;
        // The stage model always follows the play state; the landscape follows it only when one is
        // set.
        myLandscape.setPlay(value);
    }

    @Override
    protected void doContentVisible(boolean value) {
        // doLayout skips work while hidden, so becoming visible forces a fresh layout.
        if (value) invalidate();
    }

    @Override
    protected void doLayout() {
        if (myLandscape == null) {
            rs.lib.Logger.logSevere("LandscapeHost.doLayout(), landscape missing");
            return;
        }

        if (!isContentVisible()) return;

        // The viewport is pushed only once both dimensions are known numbers.
        if (!Float.isNaN(myWidth) && !Float.isNaN(myHeight)) {
            myLandscape.setViewport((int) myWidth, (int) myHeight);
            myLandscape.apply();
        }

        if (myLandscape.getHeight() < myHeight) {
            // A landscape shorter than the stage is centred vertically: with a stage height of 800
            // and a landscape height of 600, y is 100.
            myLandscape.setY(myHeight / 2 - myLandscape.getHeight() / 2);
        } else {
            myLandscape.setY(0);
        }

        reflectScrollAndParallaxToLandscape();
        ClipRect clipRect = new ClipRect(0, 0, myWidth, myHeight);
        // Drawing is clipped to the overlap of the stage bounds and the landscape bounds.
        clipRect = clipRect.intersect(new ClipRect(myLandscape.getX(), myLandscape.getY(), myLandscape.getWidth(), myLandscape.getHeight()));
        setClipRect(clipRect);
    }

    public void closeLandscape() {
        // Like setStubLandscape, this passes null, which installs the stub landscape.
        setLandscape(null);
    }

    public void setStubLandscape() {
        setLandscape(null);
    }

    public void setLandscape(Landscape value) {
        SkyLandscape stubLandscape = requestStubLandscape();

        if (value == null) value = stubLandscape;
        // Setting the current landscape again, including the stub, changes nothing and sends no
        // event.
        if (myLandscape == value) return;

        if (value.info == null) {
            Logger.logAnalyticsEvent("YoStage.setLandscape(), landscape.info is null", "landscape=" + value);
        }

        if (myLandscape != null) {
            // The stub is only detached so it can be reused; any other outgoing landscape is also
            // disposed.
            if (myLandscape == stubLandscape) {
                stubLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
            }
            else {
                myLandscape.detach();
                myLandscapeContainer.removeChild(myLandscape);
                myLandscape.dispose();
            }
        }

        // The viewport is sized before attach, so the landscape starts with the stage dimensions.
        value.setViewport((int) myWidth, (int) myHeight);


        LandscapeChangeEvent e = new LandscapeChangeEvent();
        e.oldLandscape = myLandscape;
        e.newLandscape = value;
        // The event keeps the requested landscape even if attach fails; myLandscape is then
        // switched to the stub that is shown instead.
        myLandscape = value;

        try {
            myLandscapeContainer.addChild(value);
            value.attach(value.info);
        } catch (Exception e2) {
            Logger.reportAssert("YoStage, landscape.attach(), error..." + e2+ ", stack trace...\n" + Utils.stackTraceToString(e2));
            Logger.logSevere("error...\n" + e2 + "\n" + Utils.stackTraceToString(e2));
            myLandscapeContainer.removeChild(value);
            // The failed landscape is disposed unless it was the stub itself, and the stub is
            // attached without info in its place.
            if (value != stubLandscape) value.dispose();
            myLandscapeContainer.addChild(stubLandscape);
            stubLandscape.attach();
            value = stubLandscape;
            myLandscape = stubLandscape;
        }

        // The new landscape takes the stage's current play state.
        value.setPlay(myIsContentPlay);

        if (isContentVisible()) {
            invalidate();
            apply();
        }

        LandscapeView view = myLandscape.getView();

        // The zoom-in starts from a transform 5% larger and animates back to the current one
        // (scale 1.0 goes from 1.05 to 1.0 at step 0.000625). It is skipped on low-performance
        // renderers or when the view is not ready or has no default transform.
        boolean withTransform = !myRenderer.isLowPerformance() && view.isReadyToTransform() && view.getDefaultTransform() != null;
        if (withTransform) {
            LandscapeTransform transform = view.getTransform();
            LandscapeTransform toTransform = new LandscapeTransform(transform);
            LandscapeTransform fromTransform = new LandscapeTransform(toTransform);
            fromTransform.scale *= 1.05f;
            view.assignTransform(fromTransform);
            view.animateTransform(toTransform, 0.0025f / 4);
        }

        // Listeners are notified only after the new landscape is attached, laid out and its
        // animation has started.
        onLandscapeChange.dispatch(e);

    }

    public YoStageModel getStageModel() {
        return myModel;
    }

    public Landscape getLandscape() {
        return myLandscape;
    }

    public void setParallaxEnabled(boolean value) {
        if (myIsParallaxEnabled == value) return;

        myIsParallaxEnabled = value;
        // Toggling parallax only invalidates the landscape, which is re-rendered on its next pass.
        if (myLandscape != null) myLandscape.invalidate();
    }

    public boolean isParallaxEnabled() {
        return myIsParallaxEnabled;
    }

    public void setParallaxRotation(float x, float y) {
        if (myParallaxRotation.x == x && myParallaxRotation.y == y) return;
        myParallaxRotation.x = x;
        myParallaxRotation.y = y;

        reflectScrollAndParallaxToLandscape();
    }

    private void reflectScrollAndParallaxToLandscape() {
        Landscape landscape = myLandscape;
        // Parallax is not applied while there is no landscape or its width is still 0.
        if (landscape == null || landscape.getWidth() == 0) return;

        LandscapeView view = myLandscape.getView();
        // A view running its own parallax animation ignores the stage rotation.
        if (view.isOwnParallaxAnimation()) return;


        view.setParallaxRotation(myParallaxRotation.x, myParallaxRotation.y);
    }

    public SkyLandscape requestStubLandscape() {
        if (myStubLandscape == null) {
            myStubLandscape = new SkyLandscape(this);
        }
        return myStubLandscape;
    }

    public DisplayObject getLandscapeContainer() {
        return myLandscapeContainer;
    }

    public Renderer getRenderer() {
        return myRenderer;
    }

    public YoStageTextureController getTextureController() {
        return myTextureController;
    }

    public YoStageModel getModel() {
        return myModel;
    }

    public void setHudDisclosureY(int y) {
        myHudDisclosureY = y;
    }

    public int getHudDisclosureY() {
        return myHudDisclosureY;
    }

    public SoundPool getSoundPool() {
        return mySoundPool;
    }

}
