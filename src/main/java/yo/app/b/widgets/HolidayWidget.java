/*
 * Shows a holiday icon with a day countdown as an overlay badge. updateCountdown recomputes
 * visibility and the number at construction, on each new day and on full moment updates, and it
 * dispatches a BadgeEvent when visibility flips. alwaysVisible forces the badge on and counts from
 * the moment model's time instead of the current time.
 */
package yo.app.b.widgets;

import java.util.Calendar;

import rs.lib.display.Image;
import rs.lib.display.text.TextField;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.core.DropShadow;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.Theme;
import rs.lib.time.Calendars;
import rs.lib.time.TimeUtils;

import yo.app.App;
import yo.lib.gl.GlThread;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class HolidayWidget extends OverlayWidget {
    private App app;
    private Image holidayIcon;
    private float textWidth;
    private TextField countdownText;
    private EventListener<Event> momentListener = (event) -> onMomentChange(event);
    private EventListener<Event> dayListener = (event) -> onDayChange(event);

    public static boolean alwaysVisible = false;

    public HolidayWidget(App app) {
        this.app = app;

        TextureAtlas atlas = GlThread.getInstance().atlas;
        holidayIcon = new Image(atlas.getTexture("holy"));
        addChild(holidayIcon);

        rs.lib.gl.ui.Theme theme = app.getView().screen.stage.getUiManager().theme;
        countdownText = new TextField(theme.getFont());
        countdownText.setText("?");
        countdownText.color = 0x000000;
        rs.lib.gl.core.DropShadow shadow = new rs.lib.gl.core.DropShadow(0x888888, 0.8f);
        shadow.offsetY = 2;
        shadow.offsetX = 2;
        countdownText.setShadow(shadow);
        addChild(countdownText);
        // The icon is scaled to the font: text height 20 gives textWidth 17.8, and a 64 px icon
        // gives a scale of 17.8 / (64 × 0.8) ≈ 0.35.
        textWidth = countdownText.getTextHeight() * 0.89f;
        float scaleX = textWidth / (holidayIcon.getHeight() * 0.80f);
        holidayIcon.setScaleX(scaleX);
        holidayIcon.setScaleY(scaleX);

        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.onChange.add(momentListener);
        momentModel.day.onChange.add(dayListener);
        updateCountdown();
    }

    @Override
    protected void doDispose() {
        MomentModel momentModel = app.getModel().getMomentModel();
        //noinspection ConstantConditions
        momentModel.day.onChange.remove(dayListener);
        //noinspection ConstantConditions
        momentModel.onChange.remove(momentListener);
    }

    private void onMomentChange(Event event) {
        // Only deltas flagged all trigger a recount.
        if (((MomentModelDelta)((DataEvent)event).data).all) {
            updateCountdown();
        }
    }

    @Override
    protected void doLayout() {
        holidayIcon.setX(0);
        holidayIcon.setY(0);
        float left = 0.45f;
        float top = 0.20f;
        // The number is centred at 45% of the icon width and lifted 20% of the icon height above
        // its top.
        countdownText.setX(holidayIcon.getWidth() * left - countdownText.getTextWidth() / 2);
        countdownText.setY(-holidayIcon.getHeight() * top);
        setSize(holidayIcon.getWidth(), holidayIcon.getHeight());
    }

    private void onDayChange(Event event) {
        updateCountdown();
    }

    /**
     * Badge state returned by isActive; compared on each count to detect flips.
     */
    private boolean visible = false;

    // Counts the days to December 24th, or to December 31st for CIS locations
    private void updateCountdown() {

        MomentModel momentModel = app.getModel().getMomentModel();
        //noinspection ConstantConditions
        long now = TimeUtils.getCurrentTime(momentModel.moment.getTimeZone());
        if (alwaysVisible) {
            now = momentModel.moment.getTimeMillis();
        }
        //noinspection ConstantConditions
        Calendar t = Calendars.create();
        t.set(Calendar.MONTH, Calendar.DECEMBER);
        t.set(Calendar.DAY_OF_MONTH, 24);

        //noinspection ConstantConditions
        if (momentModel.location.getInfo().isCis()) {
            t.set(Calendar.MONTH, Calendar.DECEMBER);
            t.set(Calendar.DAY_OF_MONTH, 31);
        }
        long millis = t.getTimeInMillis();
        long daySpan = TimeUtils.getDaySpan(millis, now);

        // Visible for spans -1 to 7: span 3 shows the icon and "3", span 0 or -1 only the icon,
        // and span 8 hides both.
        boolean visible = daySpan >= -1 && daySpan <= 7;
        if (alwaysVisible) visible = true;
        if (this.visible != visible) {
            this.visible = visible;
            changeEvent.dispatch(new BadgeEvent(this));
        }
        //noinspection ConstantConditions
        holidayIcon.setVisible(visible);
        // && binds tighter than ||, so alwaysVisible alone also shows the number.
        boolean showCount = daySpan > 0 && daySpan <= 7 || alwaysVisible;
        countdownText.setVisible(showCount);
        if (showCount) {
            countdownText.setText("" + daySpan);
        }
        invalidate();
    }

    @Override
    public boolean isActive() {
        return visible;
    }

}
