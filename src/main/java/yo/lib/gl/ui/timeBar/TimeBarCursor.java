/*
 * Draws the time bar cursor from body, dot and glow display objects passed in through setters,
 * stacking them in an inner container. updateView rebuilds that stack and sizes the control to the
 * body, updateColor tints the pieces from the UI manager's minorColor, and doLayout centers the
 * pivot on the body. myBody and myDot must be set before the cursor reaches the stage, because
 * doStageAdded calls updateView, which uses them without a null check; on watches myGlow is needed
 * too.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.DeviceMetrics;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Control;
import rs.lib.gl.ui.UiManager;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;

public class TimeBarCursor extends Control {

    private DisplayObject myBody;
    private DisplayObject myShadow;
    private DisplayObject myDot;
    private DisplayObject myGlow;
    /**
     * Re-tints the cursor whenever the UI manager reports a change; it is registered on stage and
     * removed off stage.
     */
    private EventListener<Event> onSchemeChange = event -> updateColor();

    private Boolean myIsLive = false;
    /**
     * Overall alpha applied in updateColor; a value of zero also hides the cursor.
     */
    private float myAlphaPhase = 1;
    private TimeBar myHost;

    private DisplayObjectContainer myContainer;

    public TimeBarCursor(TimeBar host) {
        myHost = host;
        name = "cursor";

        myContainer = new DisplayObjectContainer();
        addChild(myContainer);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateView();
        stage.getUiManager().onChange.add(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        stage.getUiManager().onChange.remove(onSchemeChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        // Puts the pivot at the body's center so the cursor's x and y place its middle.
        if (stage == null || myBody == null) return;

        setPivotX(ClipRectUtils.getWidth(myBody) / 2);
        setPivotY(ClipRectUtils.getHeight(myBody) / 2);
    }

    public void setLive(boolean value) {
        if (myIsLive == value) return;
        myIsLive = value;
        updateView();
    }

    private void updateView() {
        float vectorScale = stage.getUiManager().vectorScale;

        DisplayObject displayable = myBody;
        // Clears and refills the container on every call, so pieces never stack twice.
        myContainer.removeChildren();
        myDot.setScaleX(myBody.getScaleX() * 0.6f);
        myDot.setScaleY(myBody.getScaleY() * 0.6f);
        float wd = ClipRectUtils.getWidth(myBody);
        float ht = ClipRectUtils.getHeight(myBody);
        myDot.setX(wd / 2 - ClipRectUtils.getWidth(myDot) / 2);
        myDot.setY(wd / 2 - ClipRectUtils.getHeight(myDot) / 2);

        // Watches show the glow under the body; other devices show the body with the dot, scaled
        // to 60% of the body, on top.
        if (DeviceMetrics.isWatch) {
            if (myIsLive) {
                myContainer.addChild(myGlow);
                myContainer.addChild(myBody);
            } else {
                myContainer.addChild(myGlow);
                myContainer.addChild(myBody);
            }
        } else {
            myContainer.addChild(myBody);
            myContainer.addChild(myDot);
        }
        updateColor();

        // The control's size comes from the body alone.
        setSizeInternal(ClipRectUtils.getWidth(displayable), ClipRectUtils.getHeight(displayable), false);
        invalidateAll();
    }

    private void updateColor() {
        UiManager uiManager = stage.getUiManager();
        int shadowColor = uiManager.getColor("minorColor");
        float alpha = uiManager.getFloat("alpha");
        setColorLight(shadowColor);
        setAlpha(myAlphaPhase);

        // A live cursor gets a fixed light blue dot; otherwise the dot and body share minorColor.
        if (myIsLive) {
            myDot.setColor(0x70a7c3);
            myBody.setColor(shadowColor);
        }
        else{
            myDot.setColor(shadowColor);
            myBody.setColor(shadowColor);
        }

        // On watches the body and glow are light blue while focused and white otherwise,
        // overriding the colors set above.
        if (DeviceMetrics.isWatch) {
        	int color = 0xa9e6ff;
        	if (myIsFocused == false) color = 0xffffff;
            myBody.setColor(color);
            myGlow.setColor(color);
        }
    }

    public void setBody(Image value) {
        myBody = value;
        invalidateAll();
    }

    public void setShadow(DisplayObjectContainer value) {
        myShadow = value;
        invalidateAll();
    }

    public void setDot(DisplayObjectContainer dot) {
        myDot = dot;
        invalidateAll();
    }

    public void setGlow(Image value) {
        myGlow = value;
        invalidateAll();
    }

    @Override
    public void setFocused(boolean value) {
        super.setFocused(value);
        // Tells the host first, then rebuilds the view so the watch colors follow focus.
        myHost.afterCursorFocused(value);
        updateView();
    }

    public void setAlphaPhase(float value) {

        // An unchanged value returns early; zero hides the cursor and any other value shows it.
        if (myAlphaPhase == value) return;
        myAlphaPhase = value;
        updateColor();

        if (value == 0) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

}
