/*
 * Loads the landscape categories for the selected location and its landscape from a
 * LandscapeViewItemRepository, and turns each loaded list into display groups. The groups are a
 * leading group of the items marked new, then each non-empty loaded category, numbered by
 * position. A new category list and a reload result both cause a rebuild. While the view model is
 * paused only the latest rebuild is held, and resume() publishes it. onCleared() removes the
 * repository observers.
 */
package yo.activity.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.data.category.result.CategoryLoadResult;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The landscapes the new-landscapes dialog offers: the organizer's categories (the landscape
 * repository's, for the selected location), led by a "newww" group of the landscapes the user has
 * not seen yet. The list is rebuilt as categories fill in; one that arrives while the dialog is
 * paused waits for resume().
 */
public class NewLandscapesViewModel extends AndroidViewModel {
	/**
	 * Id of the leading group of new landscapes; buildGroups also sets isNew on that group.
	 */
	public static final String GROUP_NEW = "newww";

	private final MutableLiveData<List<GroupItem>> myGroups = new MutableLiveData<>();
	private final MutableLiveData<LandscapeItem> mySelected = new MutableLiveData<>();
	/**
	 * load() registers this observer with observeForever, so it has no lifecycle owner and stays
	 * attached until onCleared() removes it.
	 */
	private final Observer<List<GroupItem>> myCategoryObserver = categories -> onLoaded(buildGroups(categories));
	/**
	 * A reload result carries no list, so the repository's current category items are rebuilt
	 * instead.
	 */
	private final Observer<CategoryLoadResult> myReloadObserver = r -> onLoaded(buildGroups(this.myRepository.getCategoryItems().getValue()));
	private LandscapeViewItemRepository myRepository;
	private boolean myIsPaused;
	private List<GroupItem> myPendingGroups;

	public NewLandscapesViewModel(@NonNull Application application) {
		super(application);
	}

	public LiveData<List<GroupItem>> getCategories() {
		return myGroups;
	}

	public LiveData<List<GroupItem>> landscapeGroups() {
		return myGroups;
	}

	public LiveData<LandscapeItem> selectedLandscape() {
		return mySelected;
	}

	public void load() {
		if (myRepository != null) {
			// load() runs only once; later calls return because the repository already exists.
			return;
		}
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		LandscapeSelection selection = new LandscapeSelection();
		// The location info is looked up by the id the manager resolves from the selected id. The
		// landscape id is read using the unresolved selected id.
		selection.locationInfo = LocationInfoCollection.geti().get(manager.resolveId(manager.getSelectedId()));
		selection.landscapeId = HostApp.geti().getModel().getLandscapeId(manager.getSelectedId());
		myRepository = new LandscapeViewItemRepository();
		myRepository.setSelectedLandscape(selection);
		myRepository.getCategoryItems().observeForever(myCategoryObserver);
		myRepository.getReloadResult().observeForever(myReloadObserver);
		myRepository.loadItems();
	}

	private void onLoaded(List<GroupItem> groups) {
		if (myIsPaused) {
			// Only the newest list waits: a second rebuild while paused replaces the first.
			myPendingGroups = groups;
			return;
		}
		myGroups.setValue(groups);
	}

	public void pause() {
		myIsPaused = true;
	}

	public void resume() {
		myIsPaused = false;
		if (myPendingGroups != null) {
			List<GroupItem> groups = myPendingGroups;
			myPendingGroups = null;
			myGroups.setValue(groups);
		}
	}

	public void selectLandscape(LandscapeItem item) {
		mySelected.setValue(item);
	}

	/**
	 * The chosen landscape, else the first one offered (the newest), null while nothing is loaded.
	 */
	public String getSelectedId() {
		LandscapeItem item = mySelected.getValue();
		if (item != null) {
			return item.id;
		}
		List<GroupItem> groups = myGroups.getValue();
		if (groups == null || groups.isEmpty()) {
			return null;
		}
		// Groups are added only when they have landscapes, so the first group always has at least
		// one.
		return groups.get(0).landscapes.get(0).id;
	}

	/**
	 * Non-empty groups only; their items become the rows' landscapes.
	 */
	static List<GroupItem> buildGroups(List<GroupItem> loaded) {
		List<GroupItem> groups = new ArrayList<>();
		GroupItem newGroup = new GroupItem(GROUP_NEW, Platform.get("New"));
		// An item without its own info is looked up by its landscape id. Items with no info in
		// either place stay out of the new group but still appear in their own category.
		for (GroupItem group : loaded) {
			for (LandscapeItem item : group.items) {
				LandscapeInfo info = item.info != null ? item.info : LandscapeInfoCollection.geti().get(item.landscapeId);
				if (info != null && info.isNew()) {
					newGroup.landscapes.add(item);
				}
			}
		}
		newGroup.isNew = true;
		if (!newGroup.landscapes.isEmpty()) {
			groups.add(newGroup);
		}
		for (GroupItem group : loaded) {
			group.landscapes = group.items;
			if (!group.landscapes.isEmpty()) {
				groups.add(group);
			}
		}
		// For example, category A with x (new) and y, and category B with z (new), give: new [x,
		// z] at index 0, A at 1, B at 2. So x and z are listed twice.
		for (int i = 0; i < groups.size(); i++) {
			groups.get(i).index = i;
		}
		return groups;
	}

	@Override
	protected void onCleared() {
		if (myRepository != null) {
			myRepository.getCategoryItems().removeObserver(myCategoryObserver);
			myRepository.getReloadResult().removeObserver(myReloadObserver);
			myRepository.stopObserving();
		}
		super.onCleared();
	}
}
