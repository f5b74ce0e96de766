/*
 * Guides the user to add a photo landscape in three stages: a dialog with a Remind Me Later box,
 * then a header tip pointing at the landscape button, then the landscape organizer opened for
 * gallery and camera discovery. step records progress as 0, 1 or 2. Cancelling the dialog or
 * skipping the tip leads to onSkipped, which, unless guides are suppressed, schedules the next
 * showing when remindMeLater is set and stops the guide.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.app.App;
import yo.app.R;
import yo.app.location.header.HeaderView;
import yo.app.location.header.Tip;
import yo.host.model.options.AppPreferences;
import yo.host.model.prefs.GuidePrefs;

public class PhotoLandscapeGuide extends Guide {
	/**
	 * Removes itself from the tip at the first event, so one tip is handled at most once. The
	 * skipped flag is read now and acted on later from the dispatcher, where a guide that already
	 * finished ignores it.
	 */
	private EventListener listener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onTipEvent((Event)event);
		}

		public void onTipEvent(Event e) {
			Tip.TipEvent te = (Tip.TipEvent)e;
			te.tip.signal.remove(this);

			boolean skipped = te.state == Tip.STATE_SKIPPED;
			RsSystemContext.getInstance().dispatcher.post(() -> onTipDismissed(skipped));
		}

		private Unit onTipDismissed(boolean skipped) {
			if (finished) return null;
			if (skipped) {
				onSkipped();
			}
			return null;
		}
	};
	private int step = 0;
	private boolean remindMeLater = false;

	public PhotoLandscapeGuide(GuideHost host) {
		super(host);
	}


	@Override
	protected void doStart() {
		Bundle bundle = new Bundle();
		RsSystemContext.getInstance().analytics.logEvent("photo_landscape_guide_launch", bundle);
		// Sets KEY_NEXT_SHOW to -1 as soon as the guide starts. onSkipped schedules a reminder
		// from the period kept beside this key.
		GuidePrefs.setLong(GuidePrefs.KEY_NEXT_SHOW, -1);
		showDialog();
	}

	private void showDialog() {
		LayoutInflater inflater = LayoutInflater.from(getMainActivity());
		View layout = inflater.inflate(R.layout.create_photo_landscape_dialog_layout, null);

		// Checked by default, so remindMeLater ends up true unless the user clears the box before
		// the dialog closes.
		final  CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setChecked(true);
		checkBox.setText(Platform.getString("Remind Me Later"));

		String title = Platform.getString("Add your photo to YoWindow");
		AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getContext());
		builder
				.setView(layout)
				.setTitle(title)
				.setCancelable(true);

		final Dialog dialog = builder.create();

		final Button addButton = (Button) layout.findViewById(R.id.add_button);
		addButton.setText(Platform.getString("Add"));
		addButton.setOnClickListener(view -> onAddClicked(dialog, view));

		final ImageView imageView = (ImageView) layout.findViewById(R.id.image);
		imageView.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.paris_welcome_640, null));
		imageView.setOnClickListener(view -> onImageClicked(checkBox, dialog, view));

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(dialog2 -> onCancelled(checkBox, dialog2));
		dialog.setOnDismissListener(dialog2 -> onDismissedDialog(checkBox, dialog2));

		dialog.show();
	}

	/**
	 * The checkbox is not read here; the dismiss listener records it once the dialog closes.
	 */
	private void onAddClicked(Dialog dialog, View v) {
		onDialogConfirmed();
		dialog.dismiss();
	}

	private void onImageClicked(CheckBox checkBox, Dialog dialog, View v) {
		remindMeLater = checkBox.isChecked();
		onDialogConfirmed();
		dialog.dismiss();
	}

	/**
	 * Back or an outside touch cancels; remindMeLater is read here because onSkipped needs it
	 * before the dismiss listener runs.
	 */
	private void onCancelled(CheckBox checkBox, DialogInterface dialog) {
		remindMeLater = checkBox.isChecked();
		onSkipped();
	}

	private void onDismissedDialog(CheckBox checkBox, DialogInterface dialog) {
		remindMeLater = checkBox.isChecked();
	}

	private void onDialogConfirmed() {
		onButtonDiscovered();
	}

	public void onButtonDiscovered() {
		step = 1;
		Bundle bundle = new Bundle();
		RsSystemContext.getInstance().analytics.logEvent("photo_landscape_button_discovery", bundle);
		MainFragment mainFragment = getHost();
		App app = mainFragment.getAppController();
		// The tip is built from the app's thread controller; showButtonTip shows nothing if the
		// host is busy at that moment.
		app.getThreadController().post(() -> showButtonTip(app, mainFragment));
	}

	private Unit showButtonTip(App app, MainFragment mainFragment) {
		if (this.isHostBusy()) return null;
		HeaderView headerView = app.getView().screen.getHeaderView();
		Tip tip = new Tip(headerView);
		tip.setText(Platform.getString("Tap \"Landscape\" button to open landscapes drawer"));
		// The tip starts as skipped; the listener treats any event whose state is still skipped as
		// a skip.
		tip.state = Tip.STATE_SKIPPED;
		tip.action = () -> openGallery(mainFragment);
		tip.signal.add(listener);
		tip.show();
		return null;
	}

	private void openGallery(MainFragment mainFragment) {
		RsSystemContext.getInstance().dispatcher.post(() -> showGalleryHint(mainFragment));
		// Both the gallery hint and the stop from runOnGlThread are posted to the same dispatcher,
		// in that order, so the organizer opens before the guide stops.
		this.runOnGlThread();
	}

	private Unit showGalleryHint(MainFragment mainFragment) {
		if (this.isHostBusy()) return null;
		Bundle args = new Bundle();
		args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		mainFragment.openLandscapeOrganizer(args);
		step = 2;
        return null;
    }

	private void onSkipped() {
		Logger.logDebug("skipped, remindMe=" + remindMeLater);
		if (AppPreferences.isGuideSuppressed()) return;

		if (remindMeLater) {
			// schedule the next reminder and double the interval for the one after it
			long baseTime = AppPreferences.getBaseTime();
			long period = GuidePrefs.getPeriod(GuidePrefs.KEY_NEXT_SHOW);
			// Example: with a stored period of 3, the next showing is set to baseTime + 3 and the
			// stored period becomes 6 for the following skip.
			GuidePrefs.setPeriod(GuidePrefs.KEY_NEXT_SHOW, period * 2);
			GuidePrefs.setLong(GuidePrefs.KEY_NEXT_SHOW, baseTime + period);
		}

		stop();
	}

	public void onDismissed(boolean pressedDone) {
		step = 0;

		// A dismissal without pressing done counts as a skip only when a reminder was requested,
		// so a reminder is scheduled only through onSkipped.
		if (remindMeLater && !pressedDone) {
			onSkipped();
		}
		else {
			stop();
		}
	}
}
