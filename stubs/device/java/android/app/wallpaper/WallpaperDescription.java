package android.app.wallpaper;

/**
 * Stand-in, for tests only, for the platform's wallpaper description of API 36, which the
 * android-all jar of SDK 35 lacks: Robolectric 4.18.1's wallpaper-manager shadow names it in its
 * method signatures, so without it WallpaperManager cannot load under SDK 35. Only its name is
 * needed; nothing on SDK 35 makes or reads one.
 */
public final class WallpaperDescription {
}
