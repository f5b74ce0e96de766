/*
 * Turns a notification's launch intent into a guide on the main fragment. It logs the id to
 * analytics, then opens the update guide if the intent's versionCode is newer than the installed
 * one. Otherwise it opens a landscape guide if a landscape extra is present, or else a guide
 * chosen by id. Only the first matching case runs.
 */
package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.util.Utils;

import yo.activity.guide.EggHuntGuide;
import yo.activity.guide.GuideHost;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;

public class NotificationHandler {
	private static String photoLandscapeId = "photoLandscape";
	private static String easterEggHuntId = "easterEggHunt";
	private static String saleId = "sale";

	private MainFragment host;
	
	public NotificationHandler(MainFragment host) {
		this.host = host;
	}
	
	public void release() {
		host = null;
	}
	
	public void handleNotification(Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String id = intent.getStringExtra("id");
		
		Bundle b = new Bundle();
		b.putString("id", id);
	    RsSystemContext.getInstance().analytics.logEvent("notifications", b);

		int versionCode = -1;
		try {
			// A missing or non-numeric versionCode is logged and leaves -1, which turns off the
			// update check; for example, "512" with 500 installed opens the update guide.
			versionCode = Integer.parseInt(intent.getStringExtra("versionCode"));
		} catch (NumberFormatException e) {
			Logger.logException(e);
		}
		boolean isUpdateNeeded = versionCode != -1 && DeviceInfo.getVersionCode(host.getActivity()) < versionCode;

		GuideHost guideHost = host.getGuideController();
	    if (isUpdateNeeded) {
			guideHost.openUpdateGuide(title);
			return;
		}

		String landscape = intent.getStringExtra("landscape");
		if (landscape != null) {
			guideHost.openLandscapeGuide(title, message, landscape);
			return;
		}


		// Guides started here are flagged as coming from a notification, and an unknown id opens
		// nothing.
		if (id != null) {
			if (Utils.equal(id, photoLandscapeId)) {
				PhotoLandscapeGuide guide = new PhotoLandscapeGuide(guideHost);
				guide.fromNotification = true;
				guide.start();
				return;
			} else if (Utils.equal(id, saleId)) {
				SaleGuide guide = new SaleGuide(guideHost);
				guide.fromNotification = true;
				guide.start();
				return;
			} else if (Utils.equal(id, easterEggHuntId)) {
				EggHuntGuide guide = new EggHuntGuide(guideHost);
				guide.fromNotification = true;
				guide.start();
				return;
			}
		}
		
	}
	

}
