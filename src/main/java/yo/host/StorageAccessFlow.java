/*
 * start() stores the purpose and dispatches OK at once when the landscape storage already has
 * access. Otherwise it opens the system folder picker through the ActivityResultHandler and waits
 * for one result. onPickerResult keeps the permission on the picked tree and hands the tree to the
 * storage. It reports OK only if the storage then says access is granted.
 */
package yo.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import rs.lib.event.Signal;
import yo.app.ActivityResultHandler;
import yo.host.ui.landscape.LandscapeStorage;

/**
 * Asks the user for a shared-storage folder for the landscapes (the system folder picker) and
 * keeps the permission. Finishes at once with OK when access is granted already.
 */
public class StorageAccessFlow {
	public enum Purpose {
		SAVE_LANDSCAPE,
		MIGRATION
	}

	public enum Result {
		OK,
		CANCEL
	}

	public Signal<Result> onFinish = new Signal<>();

	private final Fragment myFragment;
	private final ActivityResultHandler myHandler;
	private Purpose myPurpose;

	public StorageAccessFlow(Fragment fragment, ActivityResultHandler handler) {
		myFragment = fragment;
		myHandler = handler;
	}

	public Purpose getPurpose() {
		return myPurpose;
	}

	public void start(Purpose purpose) {
		myPurpose = purpose;
		LandscapeStorage storage = HostApp.getInstance().getModel().getLandscapeStorage();
		if (storage.isAccessGranted()) {
			onFinish.dispatch(Result.OK);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The persistable flag lets takePersistableUriPermission keep access to the tree after the
		// app restarts.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// The listener is registered before launch so the result can't be missed, and it is
		// removed after the first result.
		myHandler.onResult.addOnce(this::onPickerResult);
		myHandler.launch(myFragment, intent);
	}

	private void onPickerResult(ActivityResultHandler.Result result) {
		// A backed-out picker may return no data intent, so the null check comes before getData().
		Uri tree = result.data == null ? null : result.data.getData();
		if (result.resultCode != Activity.RESULT_OK || tree == null) {
			onFinish.dispatch(Result.CANCEL);
			return;
		}
		myFragment.requireContext().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		LandscapeStorage storage = HostApp.getInstance().getModel().getLandscapeStorage();
		storage.setTreeUri(tree);
		// The outcome is decided by asking the storage again, not by assuming OK.
		onFinish.dispatch(storage.isAccessGranted() ? Result.OK : Result.CANCEL);
	}
}
