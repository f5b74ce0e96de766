/*
 * Shows a star-rating dialog over the host fragment's activity and routes the pick: a rating of 5
 * opens the host's rating page, and any lower rating sends a report through ReportMailer. myDialog
 * both holds the open dialog and blocks a second one; the dismiss listener clears it, and dispose
 * detaches everything.
 */
package yo.host.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.RatingBar;

import rs.lib.RsSystemContext;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.activity.ReportMailer;

/**
 * Asks the user for a rating before the store: five stars open the store page, fewer offer to
 * tell what went wrong by mail.
 */
public class SettingsController {
	private MainFragment myHost;
	private AlertDialog myDialog;

	public SettingsController(MainFragment host) {
		myHost = host;
	}

	public void dispose() {
		if (myDialog != null) {
			// The listener is dropped first so this dismissal does not call back into the
			// controller being disposed.
			myDialog.setOnDismissListener(null);
			myDialog.dismiss();
			myDialog = null;
		}
		myHost = null;
	}

	public void startRating(boolean fromMenu) {
		if (myDialog != null) {
			return;
		}
		Bundle b = new Bundle();
		b.putString("source", fromMenu ? "menu" : "auto");
		RsSystemContext.getInstance().analytics.logEvent("rating_start", b);
		RatingBar ratingBar = new RatingBar(myHost.getActivity());
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		AlertDialog dialog = new AlertDialog.Builder(myHost.getActivity())
			.setTitle(Platform.getString("Rate"))
			.setView(ratingBar)
			.setCancelable(true)
			.create();
		// Fires on each star change, and onRated dismisses the dialog at once.
		ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> onRated(dialog, rating));
		dialog.setOnDismissListener(d -> myDialog = null);
		myDialog = dialog;
		dialog.show();
	}

	private void onRated(AlertDialog dialog, float rating) {
		dialog.dismiss();
		// dispose may have run since the dialog opened.
		if (myHost == null) {
			return;
		}
		if (rating >= 5) {
			myHost.openRatingPage();
			return;
		}
		new ReportMailer(myHost).sendReport();
	}
}
