/*
 * Draws the hour labels of a time bar, a marker at the real current time when the bar shows today
 * but not live, and an optional highlight stripe behind them. Location, date and minute-timer
 * events, plus time-format events under debug logging, only request invalidation. The real work
 * happens in doLayout, which re-lays the labels when everything or the size is invalid, moves the
 * live mark and recolors the stripe. Labels come from a pool: each pass resets a counter, requests
 * fields by index through requestTxt, then hides whatever it did not reuse. Stripe sizing and
 * coloring are skipped until setStripe supplies a stripe.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.ColoredMesh;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.ColorRect;
import rs.lib.gl.ui.Control;
import rs.lib.gl.ui.UiManager;
import rs.lib.locale.Platform;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.TimeProvider;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends Control {
    public FontStyle fontStyle;
    /**
     * Unscaled pixel sizes, and every use multiplies them by the UI manager's dpiScale.
     * MIN_TIME_GAP is the spacing between neighbouring labels on phones, and MAX_TIME_WIDTH is the
     * width reserved for each label.
     */
    public static final int MIN_TIME_GAP = 12;
    public static final int MAX_TIME_WIDTH = 30;
    private TimeBar myHost;
    private EventListener<Event> onTimeFormatChange = (event) -> {
        invalidateAll();
    };

    private EventListener<Event> onSchemeChange = (event) -> {
        updateColor();
    };

    private EventListener<Event> onLocationChange = (event) -> {
        // The cast assumes location change events are DeltaEvents carrying a LocationDelta; only a
        // full change forces a relayout.
        LocationDelta delta = (LocationDelta) ((DeltaEvent)event).delta;
        if (delta.all) {
            invalidateAll();
        }
    };

    private EventListener<Event> onMinuteTick = (event) -> {
        invalidateLiveMark();
    };

    private EventListener<Event> onDateChange = (event) -> {
        invalidateAll();
    };
    private ColoredMesh myLiveMark;
    private boolean myIsLiveMarkInvalid = false;
    private ColorRect myStripe;
    /**
     * Set to -1 under right-to-left layout; it flips the half-width offset used to center labels
     * before host.rtl mirrors the x.
     */
    private int myDirectionSign = 1;
    private DisplayObjectContainer myTxtContainer;
    private DisplayObjectContainer myTickContainer;
    private DateChangeMonitor myDateChangeMonitor;
    private Timer myMinuteTimer;

    /**
     * Child order sets drawing order: live mark, then labels, then ticks. A stripe added later
     * through setStripe goes beneath all three.
     */
    public TimeLayer(TimeBar host) {
        myHost = host;
        name = "timeLayer";

        myLiveMark = new ColoredMesh();
        addChild(myLiveMark);


        myTxtContainer = new DisplayObjectContainer();
        addChild(myTxtContainer);

        myTickContainer = new DisplayObjectContainer();
        addChild(myTickContainer);

        myHost.getLocation().onChange.add(onLocationChange);
        myDateChangeMonitor = new DateChangeMonitor(host.getMoment());
        myDateChangeMonitor.onChange.add(onDateChange);

        // Registered only under debug logging; doDispose removes it under the same condition, so
        // both checks must stay in step.
        if (Logger.debugLogging) RsSystemContext.getInstance().onChanged.add(onTimeFormatChange);

        // With a 60000 ms period the live mark is invalidated once a minute while the timer runs;
        // validateMinuteTimer starts it only if the moment is live at construction.
        myMinuteTimer = new Timer(60000L);
        myMinuteTimer.tickEvent.add(onMinuteTick);
        validateMinuteTimer();
        invalidateLiveMark();
    }

    @Override
    protected void doDispose() {
        // Unhooks the listeners added in the constructor. The scheme listener is handled in
        // doStageRemoved instead, because it belongs to the stage's UI manager.
        myHost.getLocation().onChange.remove(onLocationChange);

        myDateChangeMonitor.onChange.remove(onDateChange);
        myDateChangeMonitor.dispose();

        if (Logger.debugLogging) RsSystemContext.getInstance().onChanged.remove(onTimeFormatChange);
        myMinuteTimer.tickEvent.remove(onMinuteTick);
        myMinuteTimer.stop();
        myMinuteTimer = null;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The UI manager is reached through the stage, so the scheme listener can only be attached
        // once the control is on a stage.
        stage.getUiManager().onChange.add(onSchemeChange);
    }

    @Override
    protected void doStageRemoved() {
        stage.getUiManager().onChange.remove(onSchemeChange);
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        // Recomputed on each pass, so a change of text direction is picked up at the next layout.
        myDirectionSign = Platform.isRtl ? -1 : 1;

        if (myIsAllInvalid || myIsSizeInvalid) {
            layoutMarks();
        }

        if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
            updateLiveMark();
        }

        // Without a stripe, updateColor has nothing to color, so it is skipped.
        if (myStripe == null) return;
        updateColor();
    }

    private void layoutMarks() {
        boolean isToday = myHost.getMoment().isToday();
        // Resetting the pool counters makes the request calls below reuse fields from index 0;
        // hideExtraMarks then hides any fields left over from an earlier pass that had more
        // labels.
        myTxtCount = 0;
        myTickCount = 0;
        if (isToday) {
            layoutTodayMarks();
            if (myHost.isTomorrowVisible()) {
                layoutTomorrowMarks();
            }
        } else {
            layoutDayMarks();
        }
        hideExtraMarks();
    }

    private void layoutTodayMarks() {
        float scale = stage.getUiManager().dpiScale;
        TimeProvider provider = RsSystemContext.getInstance().getTimeProvider();
        long now = TimeUtils.getNow(myHost.getMoment().getTimeZone());
        long dayStart = TimeUtils.getDayStart(now);
        // The stripe reaches 40 scaled pixels past the host's side margins on each side and stops
        // half a scaled pixel short of the layer height.
        float stripeSideExtent = 40 * scale;

        if (myStripe != null) {
            myStripe.setX(myHost.sideMargin - stripeSideExtent);
        	myStripe.setY(0);
            myStripe.resize(getWidth() - myHost.sideMargin * 2 + stripeSideExtent * 2, getHeight() - 0.5f * scale);
        }

        float minGap = MIN_TIME_GAP * scale;
        float maxWidth = MAX_TIME_WIDTH * scale;

        // On non-phone devices labels are spaced much wider: 100 scaled pixels instead of 12.
        if (!DeviceMetrics.isPhone) {
            minGap = 100 * scale;
        }
        float minLeft = minGap / 2;

        float timeX = myHost.getXForTime(now);

        // The first label is the end-of-day label. It is placed one second before midnight so it
        // falls inside today's range, and it is hidden when the current-time position is within
        // maxWidth of it.
        TextField txt = requestTxt();
        long tomorrowMark = dayStart + 86400000L;
        float lastMarkRight = myHost.getXForTime(tomorrowMark - 1000L);
        boolean isRemoteVisible = Math.abs(timeX - lastMarkRight) > maxWidth;
        txt.setVisible(isRemoteVisible);
        if (isRemoteVisible) {
            txt.setText(provider.is24Hour() ? "24:00" : "12 am");
            txt.setX(myHost.rtl(lastMarkRight - myDirectionSign * maxWidth / 2));
        }    

        float lastLeft = lastMarkRight - maxWidth / 2;

        float markHeight = 18 * scale;

        // Walks the hours backward from 23:00 (i = 1) to 00:00 (i = 24), checking each label
        // against lastLeft, the left edge of the last accepted slot to its right. Example with
        // dpiScale 2 on a phone: maxWidth is 60 and minGap is 24. A mark at x 300 spans 270..330
        // and is skipped if lastLeft is 354 or less, and the loop stops once a left edge drops
        // below minLeft 12.
        for(int i = 1; i < 25; i++) {
            long mark = dayStart + 3600000L * (24 - i);
            float markX = myHost.getXForTime(mark);
            float left = markX - maxWidth / 2;
            if (left < minLeft) break;
            float right = markX + maxWidth / 2;
            if (right + minGap >= lastLeft) continue;

            txt = requestTxt();

            String text = provider.format(mark);
            if (mark == tomorrowMark && provider.is24Hour()) text = "24:00";
            txt.setText(text);


            // A label must clear the current-time position by half its text width plus half the
            // mark height. Otherwise the next hour is tried, and that hour must also stay left of
            // lastLeft. lastLeft still advances to this slot's left edge either way, and the text
            // field stays reserved even when it is hidden.
            boolean isMarkVisible = Math.abs(timeX - markX) > txt.getTextWidth() / 2 + markHeight / 2;
            if (!isMarkVisible) {
                // too close to the current time, try the next hour
                mark += 3600000L;
                txt.setText(provider.format(mark));
                markX = myHost.getXForTime(mark);
    
                isMarkVisible = Math.abs(timeX - markX) > txt.getTextWidth() / 2 + markHeight / 2 && markX + maxWidth / 2 < lastLeft;
            }
            txt.setVisible(isMarkVisible);
            if (isMarkVisible) {
                txt.setX(myHost.rtl(markX - myDirectionSign * txt.getTextWidth() / 2));
    
                txt.setY(0);
            }
            lastLeft = left;
        }
    }

    private void layoutTomorrowMarks() {
        float scale = stage.getUiManager().dpiScale;
        TimeProvider provider = RsSystemContext.getInstance().getTimeProvider();
        long now = TimeUtils.getNow(myHost.getMoment().getTimeZone());
        float hours = TimeUtils.getHours(now);
        long dayStart = TimeUtils.getDayStart(now);
        float minGap = MIN_TIME_GAP * scale;
        float maxWidth = MAX_TIME_WIDTH * scale;

        // Tomorrow's labels appear only late in the day: if getMinimalHoursToFillScreen returns 6,
        // nothing is drawn before 18:00.
        if (hours < 24 - myHost.getMinimalHoursToFillScreen()) return;

        long tomorrowMark = dayStart + 86400000L;
        float tomorrowMarkX = myHost.getXForTime(tomorrowMark);
        float left = myHost.sideMargin;
        // The Tomorrow caption starts a quarter gap past the midnight position, shifted left by
        // the side margin; unlike the hour labels, its x is set without host.rtl.
        float right = myHost.getXForTime(tomorrowMark) - myHost.sideMargin + minGap / 4;

        TextField txt = requestTxt();
        txt.setText(Platform.translate("Tomorrow"));
        txt.setX(right);
        float width = getWidth();
        float lastRight = txt.getX() + txt.getTextWidth();
        // Places hourly labels from tomorrow's midnight onward until a mark's center lies past the
        // layer width. A label is skipped if its reserved left edge overlaps the previous one. An
        // accepted label moves lastRight to its text-centered left edge plus maxWidth plus minGap.
        for(int i = 0; i < 24; i++) {
            long timeX = tomorrowMark + 3600000L * i;
            float markX = myHost.getXForTime(timeX);
            if (markX > width) break;
            float markLeft = markX - maxWidth / 2;
            if (markLeft <= lastRight) continue;
            txt = requestTxt();
            String text = provider.format(timeX);
            txt.setText(text);
            txt.setX(myHost.rtl(markX - myDirectionSign * txt.getTextWidth() / 2));

            markLeft = markX - txt.getTextWidth() / 2;

            txt.setY(0);
            lastRight = markLeft + maxWidth + minGap;
        }
    }

    private void layoutDayMarks() {
        float scale = stage.getUiManager().dpiScale;
        TimeProvider provider = RsSystemContext.getInstance().getTimeProvider();
        long dayStart = myHost.getMoment().getLocalDayStart();
        // Five labels split the day evenly: 3600000 * i * 24 / 4 gives 0, 6, 12, 18 and 24 hours
        // after the local day start.
        int markCount = 5;
        for (int i = 0; i < markCount; i++) {
            long mark = dayStart + 3600000L * i * 24 / (markCount - 1);
            String text = provider.format(mark);
            // The final mark is pulled back one second so its x stays within the day. Its text was
            // formatted before that shift, and in 24-hour mode it is replaced with 24:00.
            if (i == markCount - 1) {
                mark -= 1000L;
                if (provider.is24Hour())
                	text = "24:00";
            }
            float markX = myHost.getXForTime(mark);
            TextField txt = requestTxt();
            txt.setText(text);
            txt.setX(myHost.rtl(markX - myDirectionSign * txt.getTextWidth() / 2));
            txt.setY(0);
        }
    }

    /**
     * These count the pooled text fields and ticks handed out in the current layout pass, and they
     * also form the child names txt_N and tick_N.
     */
    private int myTxtCount = 0;
    private int myTickCount = 0;
    /**
     * Hides pooled children at the pass count and beyond. It indexes by position while requestTxt
     * looks up by name, so the containers must hold only pooled children added in request order.
     */
    private void hideExtraMarks() {
        int n = myTxtCount;
        int max = myTxtContainer.children.size();
        while(n < max) {
            DisplayObject txt = myTxtContainer.getChildAt(n);
            if (txt.isVisible()) txt.setVisible(false);
            n++;
        }

        n = myTickCount;
        max = myTickContainer.children.size();
        while(n < max) {
            DisplayObject tick = myTickContainer.getChildAt(n);
            if (tick.isVisible()) tick.setVisible(false);
            n++;
        }

    }

    /**
     * Returns the field named after the current counter, creating and adding it on first use. It
     * then resets alpha and visibility, because an earlier pass may have hidden it.
     */
    private TextField requestTxt() {
        String name = "txt_" + myTxtCount;
        TextField txt = (TextField) myTxtContainer.getChildByName(name);
        if (txt == null) {
            txt = new TextField(fontStyle);
            txt.name = name;
            myTxtContainer.addChild(txt);
        }
        txt.setAlpha(0.9f);
        txt.setVisible(true);
        myTxtCount++;
        return txt;
    }

    private ColoredMesh requestTick() {
        String name = "tick_" + myTickCount;
        ColoredMesh tick = (ColoredMesh) myTickContainer.getChildByName(name);
        if (tick == null) {
            tick = new ColoredMesh();
            tick.name = name;
            // New ticks are square, two scaled pixels per side.
            float s = stage.getUiManager().dpiScale * 2;
            tick.setSize(s, s);
            myTickContainer.addChild(tick);
        }
        tick.setAlpha(0.5f);
        tick.setVisible(true);
        myTickCount++;
        return tick;
    }

    /**
     * The stripe is fully transparent white unless focus lies within the host, in which case it
     * takes the scheme's focusColor at full opacity.
     */
    private void updateColor() {
        int color = 0xffffff;
        float alpha = 0.0f;
        if (myHost.isFocusPartOfMe()) {
            color = stage.getUiManager().getColor("focusColor");
            alpha = 1;
        }
        myStripe.setColor(color);
        myStripe.setAlpha(alpha);
    }

    /**
     * Shows a marker at the real current time only when the host's moment is on today's date but
     * is not live.
     */
    private void updateLiveMark() {
        long date = myHost.getMoment().getLocalTime();
        long now = TimeUtils.getNow(myHost.getMoment().getTimeZone());
        boolean isToday = TimeUtils.getDayDelta(now, date) == 0;
        boolean isVisible = isToday && !myHost.getMoment().isLive();
        myLiveMark.setVisible(isVisible);

        if (isVisible) {
            UiManager r = stage.getUiManager();
            float scale = r.dpiScale;
            int color = r.getColor("minorColor");
            float alpha = r.getFloat("alpha");

            myLiveMark.setColor(color);
            myLiveMark.setAlpha(alpha);

            // Centered on the current-time x and mirrored through host.rtl. Its height follows the
            // stripe's real height minus one scaled pixel, and stays unchanged when no stripe is
            // set.
            float timeX = myHost.getXForTime(now);
            myLiveMark.setX(myHost.rtl(timeX - myDirectionSign * myLiveMark.getWidth() / 2));
            myLiveMark.setY(0);

            myLiveMark.setWidth(6 * scale);

            if (myStripe != null) {
                float realHeight = myStripe.getRealHeight();
                myLiveMark.setHeight(realHeight - 1 * scale);
            }
        }
    }

    /**
     * Accepts only the first stripe; later calls are logged and ignored. Index 0 places it under
     * every other child.
     */
    public void setStripe(ColorRect stripe) {

        if (myStripe != null) {
            Logger.logSevere("stripe already set");
            return;
        }

        addChildAt(stripe, 0);

        myStripe = stripe;

        invalidateAll();
    }

    /**
     * Runs the minute timer only while the moment is live.
     */
    private void validateMinuteTimer() {
        if (myHost.getMoment().isLive()) {
            myMinuteTimer.start();
        } else {
            myMinuteTimer.stop();
        }
    }

    /**
     * Sets the flag doLayout checks, so updateLiveMark runs even when sizes are unchanged, then
     * requests a layout.
     */
    public void invalidateLiveMark() {
        myIsLiveMarkInvalid = true;
        invalidate();
    }

    public DisplayObjectContainer getTxtContainer() {
        return myTxtContainer;
    }
}
