/*
 * Shows the Easter egg hunt welcome dialog as a guide and stops the guide once the dialog is
 * dismissed. showWelcome logs an analytics event, then marks the welcome as seen in the egg hunt
 * model and saves it, all before the dialog appears. The welcome therefore counts as seen even if
 * the user never taps anything. Both the Start button and the preview image only dismiss the
 * dialog, and the dismiss listener runs the callback passed to showWelcome.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import rs.lib.RsSystemContext;
import rs.lib.locale.Platform;

import yo.app.App;
import yo.app.R;
import yo.host.model.prefs.EggHuntPrefs;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends Guide {
	public EggHuntGuide(GuideHost host) {
		super(host);
	}

	private void onWelcomeDone() {
		stop();
	}

	@Override
	protected void doStart() {
		showWelcome(() -> onWelcomeDone());
	}

	public void showWelcome(Runnable onDismissed) {
		Bundle bundle = new Bundle();
		bundle.putString("action", "welcome");
		RsSystemContext.getInstance().analytics.logEvent("eggHunt", bundle);

		App app = getHost().getAppController();
		EggHuntModel model = app.getView().stageHost.stage.getModel().eggHuntModel;
		model.welcomeSeen = true;
		EggHuntPrefs.save(model);

		String title = Platform.getString("Easter egg hunt");
		// The egg count is passed as the string "10" into the {0} placeholder of the localized
		// text.
		String message = Platform.formatString("Try to find {0} eggs we have hidden in YoWindow", "10");

		LayoutInflater inflater = LayoutInflater.from(getHost().getMainActivity());
		int layoutId = R.layout.new_feature_dialog_layout;
		View layout = inflater.inflate(layoutId, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());
		builder
				.setView(layout)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true);

		final Dialog dialog = builder.create();

		Button startButton = (Button) layout.findViewById(R.id.ok_button);
		startButton.setText(Platform.getString("Start"));
		startButton.setOnClickListener(v -> onStartClicked(dialog, v));

		ImageView imageView = (ImageView) layout.findViewById(R.id.image);
		imageView.setImageDrawable(ResourcesCompat.getDrawable(getHost().getResources(), R.drawable.easter_egg_preview_640, null));
		imageView.setOnClickListener(v -> onImageClicked(dialog, v));
		// Outside touches are ignored, but the builder made the dialog cancelable, so back still
		// closes it; a cancel also dismisses, so the callback still runs.
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnDismissListener(dialog2 -> onDismissed(onDismissed, dialog2));
		dialog.show();
	}

	private static void onStartClicked(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void onImageClicked(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * A null callback is allowed, in which case showing the welcome ends nothing.
	 */
	private static void onDismissed(Runnable onDismissed, DialogInterface dialog) {
		if (null != onDismissed) {
			onDismissed.run();
		}
	}
}
