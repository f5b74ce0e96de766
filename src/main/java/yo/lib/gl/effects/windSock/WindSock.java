/*
 * Tilts and animates a wind sock clip from a fluctuating wind value. The constructor puts the
 * supplied clip in place of the parent's child named "sock_mc" and wraps it in a looping
 * MovieClipPlayer. setWindSpeed feeds the target speed to a DynamicWindSpeedGenerator. Each
 * generator change calls reflectWind, which turns the current value into a rotation and a frame
 * rate. The player's play state always follows the generator's, and dispose unhooks the listener
 * before releasing the generator and the player.
 */
package yo.lib.gl.effects.windSock;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.MovieClip;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.MovieClipPlayer;
import rs.lib.util.DecimalFormatter;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
    private DynamicWindSpeedGenerator myWindGenerator;
    private MovieClipPlayer myPlayer;
    private float myWindSpeed = 0;
    private MovieClip mySockMc;

    public WindSock(DisplayObjectContainer parent, MovieClip sockMc) {
        mySockMc = sockMc;

        myWindGenerator = new DynamicWindSpeedGenerator();
        myWindGenerator.setFps(25);
        myWindGenerator.onChange.add(onWindGeneratorChange);

        // The new clip takes the old child's index, so its stacking order among siblings is kept.
        DisplayObject replace = parent.getChildByName("sock_mc");
        if (replace != null) {
            int index = parent.children.indexOf(replace);
            parent.removeChild(replace);
            parent.addChildAt(sockMc, index);
            sockMc.name = "sock_mc";
        }

        if (mySockMc != null) {
            // The clip is stopped so that frame advance comes only from the player.
            mySockMc.stop();
        }

        myPlayer = new MovieClipPlayer(sockMc);
        myPlayer.setLoop(true);
        myPlayer.setFrameRate((int) (20f / rs.lib.Logger.scaleFactor));

        updateWindGenerator();
        reflectWind();
        validateSockPlay();
    }

    private EventListener<Event> onWindGeneratorChange = new EventListener<Event>() {
        public void onEvent(Event event) {
            reflectWind();
        }
    };

    public void dispose() {
        myWindGenerator.onChange.remove(onWindGeneratorChange);
        myWindGenerator.dispose();
        myPlayer.dispose();
    }

    public void setPlay(boolean value) {
        myWindGenerator.setPlay(value);
        validateSockPlay();
    }

    public void setWindSpeed(float value) {
        // A NaN speed is logged and ignored, so the last valid speed stays in effect.
        if (Float.isNaN(value)) {
            rs.lib.Logger.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN");
            return;
        }
        if (myWindSpeed == value) return;
        myWindSpeed = value;

        updateWindGenerator();

        reflectWind();
    }

    private void reflectWind() {
        float value = myWindGenerator.getValue();
        // The tilt grows with the square of the value, is capped at 90 degrees and keeps its sign:
        // 5 gives 42.5 degrees and a rotation of 47.5 degrees, -5 gives 132.5 degrees, and
        // anything from about 7.3 up lies flat at 0.
        float deg = value*value*1.7f;
        deg = Math.min(90, deg);
        if (value < 0) deg = -deg;

        mySockMc.setRotation((float) ((90 - deg)*Math.PI/180));

        // A mapped value of 0 keeps the previous frame rate rather than stalling the player.
        int frame = (int) DecimalFormatter.map(Math.abs(myWindSpeed), 2, 12, 0, 100);
        if (frame != 0) myPlayer.setFrameRate((int) (frame/ rs.lib.Logger.scaleFactor));

        validateSockPlay();
    }

    private void validateSockPlay() {

        boolean isPlay = myWindGenerator.isPlay();

        myPlayer.setPlay(isPlay);

    }

    private void updateWindGenerator() {
        DynamicWindSpeedGenerator wg = myWindGenerator;
        float windSpeed = Math.abs(myWindSpeed);
        wg.setBaseValue(myWindSpeed);
        // The swing radius and interpolation follow the speed: 10 gives radius 2 and f = 1.5, so
        // the functor gets 0.375 and 1.5.
        wg.setRadius(windSpeed / 5);
        float f = Math.abs((windSpeed + 5) / 10);
        wg.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(f / 4, f));
    }
}
