package rs.lib.device;

import android.app.ActivityManager;
import android.content.Context;

import rs.lib.RsSystemContext;

public class Device {
	/**
	 * True when the system reports low memory, or the Java heap is more than 90% used.
	 */
	public static boolean isLowMemory() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		if (used > rt.maxMemory() * 0.9) return true;
		Context context = RsSystemContext.getInstance().getContext();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return false;
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.lowMemory;
	}
}
