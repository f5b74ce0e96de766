package yo.host.ui.landscape.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import rs.lib.util.Utils;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeListLoader;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.model.state.result.LandscapeOrganizerResult;

/**
 * The organizer's state: its arguments, the categories it lists and the result it closes with.
 * The result and the remove request are observed by the main screen.
 */
public class LandscapeOrganizerViewModel extends ViewModel {
	private final MutableLiveData<LandscapeOrganizerResult> myResult = new MutableLiveData<>();
	private final MutableLiveData<Boolean> myRemoveRequest = new MutableLiveData<>();
	private final MutableLiveData<List<GroupItem>> myGroups = new MutableLiveData<>();
	private LandscapeOrganizerArgs myArgs = new LandscapeOrganizerArgs();
	private boolean myIsVisible;

	public LiveData<LandscapeOrganizerResult> getResult() {
		return myResult;
	}

	public LiveData<Boolean> getRemoveRequest() {
		return myRemoveRequest;
	}

	public LiveData<List<GroupItem>> getGroups() {
		return myGroups;
	}

	public LandscapeOrganizerArgs getArgs() {
		return myArgs;
	}

	public void update(Bundle bundle) {
		myArgs = LandscapeOrganizerArgs.fromBundle(bundle);
	}

	/**
	 * A request to scroll to another landscape can not be applied to the list on screen: the
	 * organizer is built anew.
	 */
	public boolean needsRecreate(LandscapeOrganizerArgs args) {
		return args.scrollToLandscapeId != null && !Utils.equal(args.scrollToLandscapeId, myArgs.scrollToLandscapeId);
	}

	public void onShow() {
		myIsVisible = true;
	}

	public void onHide() {
		myIsVisible = false;
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public void load(Context context) {
		LandscapeListLoader loader = new LandscapeListLoader(context);
		loader.selectedLandscapeId = myArgs.selectedLandscapeId;
		myGroups.setValue(loader.load());
	}

	public void select(LandscapeItem item) {
		LandscapeOrganizerResult r = new LandscapeOrganizerResult(Activity.RESULT_OK);
		r.selectedLandscapeId = item.landscapeId;
		r.landscapeName = item.title;
		r.landscapeChanged = !Utils.equal(item.landscapeId, myArgs.selectedLandscapeId);
		myResult.setValue(r);
	}

	/**
	 * Closes with no pick.
	 */
	public void cancel() {
		myResult.setValue(new LandscapeOrganizerResult(Activity.RESULT_CANCELED));
	}

	public void requestRemove() {
		myRemoveRequest.setValue(true);
	}
}
