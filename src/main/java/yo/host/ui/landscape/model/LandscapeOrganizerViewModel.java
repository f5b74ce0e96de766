package yo.host.ui.landscape.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.util.Utils;
import yo.host.HostApp;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.SkyEraserOptions;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.data.category.result.CategoryLoadResult;
import yo.host.ui.landscape.model.state.result.LandscapeOrganizerResult;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.skyeraser.core.LandscapeFiles;

/**
 * The organizer's state: its arguments, the categories the landscape repository lists for the
 * selected location and the result it closes with. The result and the remove request are
 * observed by the main screen.
 */
public class LandscapeOrganizerViewModel extends ViewModel {
	/**
	 * The result code that asks the main screen for the purchase flow (a locked landscape picked).
	 */
	public static final int RESULT_BILLING = 11;

	/**
	 * Each result is handed out once: an observer that comes later (the organizer opened again)
	 * does not get the result the last opening closed with.
	 */
	private final MutableLiveData<LandscapeOrganizerResult> myResult = new MutableLiveData<LandscapeOrganizerResult>() {
		@Override
		public void observe(LifecycleOwner owner, Observer<? super LandscapeOrganizerResult> observer) {
			LandscapeOrganizerResult given = getValue();
			removeObservers(owner);
			super.observe(owner, r -> {
				if (r != given) {
					observer.onChanged(r);
				}
			});
		}
	};
	private final MutableLiveData<Boolean> myRemoveRequest = new MutableLiveData<>();
	private LandscapeViewItemRepository myRepository;
	private LandscapeSelection mySelection;
	private LandscapeOrganizerArgs myArgs = new LandscapeOrganizerArgs();
	private boolean myIsVisible;
	private boolean myIsLandscapeDeleted;
	private boolean myIsSelectedDeleted;

	public LiveData<LandscapeOrganizerResult> getResult() {
		return myResult;
	}

	public LiveData<Boolean> getRemoveRequest() {
		return myRemoveRequest;
	}

	public LiveData<List<GroupItem>> getGroups() {
		return getRepository().getCategoryItems();
	}

	/**
	 * A category refilled in the background (its items changed in place).
	 */
	public LiveData<CategoryLoadResult> getReloadResult() {
		return getRepository().getReloadResult();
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

	/**
	 * Lists the categories for the selected location; the "My landscapes", "Recent" and showcase
	 * categories fill in later.
	 */
	public void load() {
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		mySelection = new LandscapeSelection();
		mySelection.locationInfo = LocationInfoCollection.geti().get(manager.resolveId(manager.getSelectedId()));
		mySelection.landscapeId = myArgs.selectedLandscapeId;
		// a built-in landscape in force for the location: the native category heads with it as
		// "Default (name)"
		String id = mySelection.getId();
		mySelection.landscapeCode = LandscapeInfo.isNative(id) ? id : null;
		getRepository().setSelectedLandscape(mySelection);
		getRepository().loadItems();
	}

	public boolean isSelected(LandscapeItem item) {
		return item.selected || mySelection != null && Utils.equal(item.id, mySelection.getId());
	}

	/**
	 * A locked landscape asks for the purchase instead of being picked.
	 */
	public void select(LandscapeItem item) {
		if (item.isPremium) {
			myResult.setValue(new LandscapeOrganizerResult(RESULT_BILLING));
			return;
		}
		LandscapeOrganizerResult r = new LandscapeOrganizerResult(Activity.RESULT_OK);
		r.selectedLandscapeId = item.id;
		r.landscapeName = item.title;
		r.landscapeChanged = mySelection == null || !Utils.equal(item.id, mySelection.getId());
		// the geo home keeps "#global" and the pick goes to the geo location's landscape
		r.selectToGeoLocation = mySelection != null && mySelection.locationInfo != null && "#global".equals(mySelection.locationInfo.getLandscapeId());
		myResult.setValue(r);
	}

	/**
	 * A landscape saved by the sky eraser (a new one, or an edited one under its own id) is
	 * picked; the organizer is built anew for its thumbnail. The editor's parameters are kept for
	 * the next session.
	 */
	public void onPhotoLandscapeSaved(Intent data, boolean modified) {
		AppPreferences.markPhotoLandscapeMade();
		if (data.hasExtra("extra_params")) {
			new SkyEraserOptions().save(data.getBundleExtra("extra_params"));
		}
		LandscapeOrganizerResult r = new LandscapeOrganizerResult(Activity.RESULT_OK);
		r.selectedLandscapeId = data.getDataString();
		r.landscapeChanged = true;
		r.landscapeModified = modified;
		// a landscape made through the gallery or camera button completes the photo guide
		r.galleryAndCameraButtonsDiscovery = modified;
		r.selectToGeoLocation = mySelection != null && mySelection.locationInfo != null && "#global".equals(mySelection.locationInfo.getLandscapeId());
		myResult.setValue(r);
	}

	/**
	 * Deletes one of the user's own landscapes, gives the places that show it the default one and lists its
	 * category anew.
	 */
	public void delete(LandscapeItem item) {
		Context context = RsSystemContext.geti().getContext();
		// a landscape of the storage folder is a document, the others files of the app
		boolean deleted = LandscapeInfo.isContentUrl(item.id)
			? DocumentFile.fromSingleUri(context, Uri.parse(item.id)).delete()
			: new LandscapeFiles(context).getLandscapeFile(item.info).delete();
		if (!deleted) {
			return;
		}
		myIsLandscapeDeleted = true;
		myIsSelectedDeleted |= isSelected(item);
		// the places that show it take the default landscape
		for (LocationInfo info : new ArrayList<>(LocationInfoCollection.geti().getMap().values())) {
			if (item.id.equals(info.getLandscapeId())) {
				info.setLandscapeId(null);
				info.apply();
			}
		}
		// its thumbnail goes too, from the image cache as well, so a new landscape of that name shows its own
		File thumbnail = new LandscapeFiles(context).getThumbnailFile(item.info);
		thumbnail.delete();
		Picasso.get().invalidate(thumbnail);
		getRepository().reloadCategory(item.groupId);
	}

	/**
	 * Lists a category anew (the user's own landscapes once the storage permission is granted).
	 */
	public void reloadCategory(String id) {
		getRepository().reloadCategory(id);
	}

	/**
	 * Closes with no pick.
	 */
	public void cancel() {
		LandscapeOrganizerResult r = new LandscapeOrganizerResult(Activity.RESULT_CANCELED);
		r.landscapeDeleted = myIsLandscapeDeleted;
		// the landscape in force was deleted: the location takes the default one
		if (myIsSelectedDeleted) {
			r.selectedLandscapeId = LandscapeRepository.DEFAULT_LANDSCAPE_ID;
			r.landscapeChanged = true;
		}
		myResult.setValue(r);
	}

	public void requestRemove() {
		myRemoveRequest.setValue(true);
	}

	private LandscapeViewItemRepository getRepository() {
		if (myRepository == null) {
			myRepository = new LandscapeViewItemRepository();
		}
		return myRepository;
	}

	@Override
	protected void onCleared() {
		if (myRepository != null) {
			myRepository.stopObserving();
		}
	}
}
