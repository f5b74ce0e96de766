package yo.host;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import rs.lib.event.Signal;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.app.ActivityResultHandler;

/**
 * Asks the user to move the landscapes to a shared-storage folder: a dialog, then the system
 * folder picker (StorageAccessFlow). Its result goes out through events once: OK when a folder
 * was granted, CANCEL when the user said later or backed out.
 */
public class MigrationWizard {
	public enum Mode {
		MIGRATION
	}

	public enum Result {
		OK,
		CANCEL
	}

	public Signal<Result> events = new Signal<>();

	private final MainFragment myHost;
	private final ActivityResultHandler myResultHandler;
	private Mode myMode;
	private AlertDialog myDialog;
	private StorageAccessFlow myFlow;
	private Result myResult;
	private boolean myIsCancelled;

	public MigrationWizard(MainFragment host, ActivityResultHandler resultHandler) {
		myHost = host;
		myResultHandler = resultHandler;
	}

	/**
	 * Opens the wizard in the given mode.
	 */
	public void setMode(Mode mode) {
		myMode = mode;
		AlertDialog.Builder builder = new AlertDialog.Builder(myHost.requireActivity());
		builder.setTitle(Platform.translate("Landscapes"));
		builder.setMessage(Platform.translate("Your landscapes will be kept in a folder of your choice, where other apps and backups can reach them."));
		builder.setPositiveButton(Platform.translate("OK"), (dialog, which) -> onAccept());
		builder.setNegativeButton(Platform.translate("Later"), (dialog, which) -> finish(Result.CANCEL));
		builder.setOnCancelListener(dialog -> finish(Result.CANCEL));
		myDialog = builder.create();
		myDialog.show();
	}

	public Mode getMode() {
		return myMode;
	}

	private void onAccept() {
		myDialog = null;
		myFlow = new StorageAccessFlow(myHost, myResultHandler);
		myFlow.onFinish.addOnce(result -> finish(result == StorageAccessFlow.Result.OK ? Result.OK : Result.CANCEL));
		myFlow.start(StorageAccessFlow.Purpose.MIGRATION);
	}

	private void finish(Result result) {
		if (myIsCancelled || myResult != null) {
			return;
		}
		myResult = result;
		myDialog = null;
		myFlow = null;
		events.dispatch(result);
	}

	/**
	 * Closes the wizard without a result.
	 */
	public void cancel() {
		myIsCancelled = true;
		if (myDialog != null) {
			myDialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
			myDialog.dismiss();
			myDialog = null;
		}
		myFlow = null;
	}

	public Result getResult() {
		return myResult;
	}
}
