/*
 * Reads the display size, density and device kind once at startup into static fields, applying the
 * Logger width, height and dpi overrides, then picks a UI density bucket. The bucket is an index
 * shared by uiDpiScales and uiDpiNames. It is chosen by comparing the shorter display side against
 * a width threshold for the device kind, multiplied by each scale in turn. initialize must run
 * before the getters and suggestUiDpiId, which read the fields it sets.
 */
package rs.lib;

import static rs.lib.Logger.logDebug;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.android.device.DeviceInfo;
import yo.app.R;

public class DeviceMetrics {
	/**
	 * Parallel arrays: index i in one matches index i in the other, and uiDpiId indexes both.
	 */
	public static final float[] uiDpiScales = new float[]{ 0.75f, 1, 1.5f, 2, 3, 4 };
	public static final String[] uiDpiNames = new String[]{ "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };
	public static float density = Float.NaN;
	public static boolean isPhone = true;
	public static String uiDpiName;
	public static int uiDpiId = 2; // index in uiDpiScales and uiDpiNames
	public static int dpiId = 2; // the id the app chose, see detectDpiId()
	public static final String[] dpiIds = uiDpiNames;
	/**
	 * Watches and televisions run a reduced app: no tutorial, no ads.
	 */
	public static boolean isLimitedMode;

	public static int originalDpi;
	public static boolean isTablet;
	public static boolean isWatch;
	public static boolean isTelevision;
	public static boolean isXiaomi;
	public static int touchSlop;
	private static int displayWidth;
	private static int displayHeight;
	private static Point sizeMin;
	private static Point sizeMax;
	private static boolean tracing = false;

	public DeviceMetrics () {
	}

	public static void initialize (Context context) {
		if (tracing) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 1024 * 1024 * 80);
		}

		Display display = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
		// Case-insensitive substring test on the manufacturer name.
		isXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;

		// obsolete. use getSize().
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		logDebug("DisplayWidth=" + display.getWidth() + ", DisplayHeight=" + display.getHeight());
		if (Logger.overrideWidth != -1) {
			displayWidth = Logger.overrideWidth;
		}

		if (Logger.overrideHeight != -1) {
			displayHeight = Logger.overrideHeight;
		}

		int screenLayoutSize = context.getResources().getConfiguration().screenLayout & 15;
		isWatch = DeviceInfo.isWatch(context);
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService("uimode");
		// Compare against the UI mode type for a television.
		isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		isTablet = context.getResources().getBoolean(R.bool.isTablet);
		if (isWatch) {
			isTablet = false;
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Both corners start as the one known size. The size range is queried only on API 16 and
		// later and only when no width or height override is set, so the overrides are kept.
		sizeMin = new Point(displayWidth, displayHeight);
		sizeMax = new Point(displayWidth, displayHeight);
		if (Build.VERSION.SDK_INT >= 16 && Logger.overrideWidth == -1 && Logger.overrideHeight == -1) {
			getSizeRange(display, sizeMin, sizeMax);
		}

		logDebug("metrics.density=" + metrics.density);
		density = metrics.density;
		String model = Build.MODEL;
		// For one manufacturer and model, the reported density is replaced before originalDpi is
		// derived from it.
		if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && "Mi A1".equalsIgnoreCase(model)) {
			density = 2.51875f;
		}

		// 160 dpi is density 1, so density 2 gives originalDpi 320.
		originalDpi = (int)(160.0F * density);
		logDebug("original dpi=" + originalDpi);
		if (Logger.overrideDpi != -1) {
			originalDpi = Logger.overrideDpi;
		}

		// suggestUiDpiId reads isPhone and isWatch, so these must be set before the call below.
		isPhone = !(isTablet || isWatch);
		isLimitedMode = isWatch || isTelevision;

		uiDpiName = isPhone ? "phone" : "tablet";
		uiDpiId = suggestUiDpiId(context);
		logDebug("suggested uiDpiId=" + uiDpiNames[uiDpiId]);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (tracing) {
			Debug.stopMethodTracing();
		}
	}

	@TargetApi(16)
	private static void getSizeRange (Display display, Point minOut, Point maxOut) {
		display.getCurrentSizeRange(minOut, maxOut);
	}

	public static float getUiDpiScale (int uiDpi) {
		// Indices outside 0 to 5 fall back to scale 1.
		return 0 <= uiDpi && uiDpi <= 5 ? uiDpiScales[uiDpi] : 1.0f;
	}

	public static int detectDpiId (Context context) {
		return suggestUiDpiId(context);
	}

	public static int suggestUiDpiId (Context context) {
		if (isPhone) {
			return suggestUiDpiIdForPortrait(460.0F);
		} else if (!isWatch && !Logger.memoryTracking) {
			// Non-phones under 8 inches use a threshold of 700, or 780 when nearly square; larger
			// screens, watches and memory tracking use the fallback's 950.
			if (DeviceInfo.getScreenSizeInches(context) < 8.0D) {
				// Taking the larger of both ratios makes the value independent of orientation:
				// 800x1280 and 1280x800 both give 1.6, which keeps the 700 threshold.
				double aspectRatio = (double)displayWidth / (double)displayHeight;
				aspectRatio = Math.max(aspectRatio, (double)displayHeight / (double)displayWidth);
				float threshold = 700.0F;
				if (aspectRatio < 1.5D) {
					threshold = 780.0F;
				}

				return suggestUiDpiIdForPortrait(threshold);
			} else {
				return suggestUiDpiIdFallback(context);
			}
		} else {
			return suggestUiDpiIdFallback(context);
		}
	}

	/**
	 * Returns the first bucket whose threshold times scale exceeds the shorter display side, or 5
	 * when none does. A phone with a 1080 shorter side and threshold 460 fails 345, 460, 690 and
	 * 920, then stops at 1380, giving 4 (xxhdpi).
	 */
	private static int suggestUiDpiIdForPortrait (float widthThreshold) {
		Logger.logDebug("suggestUiDpiIdForPortraitOrientation()");
		float w = (float)Math.min(displayWidth, displayHeight);
		int n = uiDpiScales.length;

		for (int i = 0; i < n; ++i) {
			float dpiScale = uiDpiScales[i];
			if (w < widthThreshold * dpiScale) {
				Logger.logDebug("dpi=" + i + ", portraitWidth=" + w + ", widthThreshold=" + widthThreshold + ", dpiScale=" + dpiScale);
				return i;
			}
		}

		return 5;
	}

	/**
	 * Same search with a fixed threshold of 950: a shorter side of 1600 fails 712.5, 950 and 1425,
	 * then stops at 1900, giving 3 (xhdpi).
	 */
	private static int suggestUiDpiIdFallback (Context context) {
		float w = (float)Math.min(displayWidth, displayHeight);
		int n = uiDpiScales.length;

		for (int i = 0; i < n; ++i) {
			float dpiScale = uiDpiScales[i];
			if (w < 950.0F * dpiScale) {
				return i;
			}
		}

		return 5;
	}

	public static int getMaxDisplaySize () {
		return Math.max(displayWidth, displayHeight);
	}

	public static int getDisplayWidth () {
		return displayWidth;
	}

	public static int getDisplayHeight () {
		return displayHeight;
	}

	public static boolean isNonXiaomi () {
		return !isXiaomi;
	}
}
