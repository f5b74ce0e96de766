/*
 * Reads and writes the wallpaper's four options in OptionsStorage, each under its own key with a
 * default for when it was never set. Every setter stores the value and then applies the Options
 * write, so each change is applied on its own.
 */
package yo.wallpaper.model.settings;

import yo.host.model.options.OptionsStorage;
import yo.lib.model.repository.Options;

/**
 * The live wallpaper's own options. A change is applied through Options, so a running wallpaper
 * re-reads them.
 */
public class WallpaperSettings {
    /**
     * These keys are also the fragment's preference keys, but values are stored only through this
     * class.
     */
    private static final String LANDSCAPE = "wallpaper_landscape";
    private static final String SOUND_VOLUME = "wallpaper_sound_volume";
    private static final String ANIMATION = "wallpaper_animation";
    private static final String ORIENTATION_TRACKING = "wallpaper_orientation_tracking";

    /**
     * The landscape pinned for the wallpaper, null to show the location's own landscape.
     */
    public static String getLandscapeId() {
        return OptionsStorage.getString(LANDSCAPE, null);
    }

    public static void setLandscapeId(String id) {
        OptionsStorage.setString(LANDSCAPE, id);
        // The write is applied after every set, so each option change takes effect singly.
        Options.getWrite().apply();
    }

    public static float getSoundVolume() {
        // A volume never set is 0, so the wallpaper is silent by default.
        return OptionsStorage.getFloat(SOUND_VOLUME, 0);
    }

    public static void setSoundVolume(float value) {
        OptionsStorage.setFloat(SOUND_VOLUME, value);
        Options.getWrite().apply();
    }

    public static boolean isAnimationEnabled() {
        // Animation and, below, orientation tracking default to on when never set.
        return OptionsStorage.getBoolean(ANIMATION, true);
    }

    public static void setAnimationEnabled(boolean value) {
        OptionsStorage.setBoolean(ANIMATION, value);
        Options.getWrite().apply();
    }

    public static boolean isOrientationTrackingEnabled() {
        return OptionsStorage.getBoolean(ORIENTATION_TRACKING, true);
    }

    public static void setOrientationTrackingEnabled(boolean value) {
        OptionsStorage.setBoolean(ORIENTATION_TRACKING, value);
        Options.getWrite().apply();
    }
}
