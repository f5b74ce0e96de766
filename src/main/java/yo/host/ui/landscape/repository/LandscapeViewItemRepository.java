/*
 * Keeps the ordered list of landscape categories shown to the user as LiveData, filling each
 * category from its own repository. loadItems builds the first list synchronously: native, nearby,
 * author, recent, then showcase categories. It starts background reloads for author and recent
 * through reloadCategory, which fills a category on an IO task and reports a CategoryLoadResult.
 * Showcase categories that arrive later through the observer are appended if they are new and not
 * empty. myCategoriesById holds the same GroupItem instances as the published list, so changing an
 * item's fields changes what the list shows. setSelectedLandscape must be called before loadItems,
 * because loadItems and fillCategory both read the selection.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.android.util.HostPermissionUtil;
import rs.lib.collection.ListUtil;
import rs.lib.locale.Platform;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.data.ObservableValue;
import yo.host.ui.landscape.data.category.result.CategoryLoadResult;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.IOExecutorTask;

public class LandscapeViewItemRepository {
    private Context myContext;
    private LandscapeSelection myLandscapeSelection;
    private ImportedLandscapeRepository myImportedRepository;
    private UserLandscapeRepository myUserRepository;
    private NativeLandscapeRepository myDocumentStore;
    private ShowcaseViewItemRepository myShowcaseRepository;
    private PhotoLandscapeRepository myNearbyRepository;

    /**
     * Every category known by id, shared between the caller's thread and the reload task. Nearby
     * is put here even when it is empty and left out of the shown list, so lookups still search
     * it.
     */
    private Map<String, GroupItem> myCategoriesById = new ConcurrentHashMap<>();
    private MutableLiveData<List<GroupItem>> myCategoryItems = new ObservableValue<>();
    private MutableLiveData<CategoryLoadResult> myReloadResult = new ObservableValue<>();
    private final Observer myCategoryObserver = new Observer() {
        @Override
        public void onChanged(Object v) {
            applyShowcaseResult((Resource<List<GroupItem>>) v);
        }

        public void applyShowcaseResult(Resource<List<GroupItem>> resource) {
            // Loading states are ignored. An error counts as no categories, so the current list is
            // re-published unchanged.
            if (resource.isLoading()) return;
            List<GroupItem> categories = resource.getData();
            if (resource.isError()) {
                categories = Collections.emptyList();
            }
            // Showcase results that arrive before loadItems has published once are dropped here;
            // loadItems reads the current showcase value itself.
            if (myCategoryItems.getValue() == null) return;
            List<GroupItem> newItems = new ArrayList<>(myCategoryItems.getValue());

            for (int i = 0; i < categories.size(); i++) {
                GroupItem categoryItem = categories.get(i);
                // Ids already known are skipped, including showcase ones that loadItems added, and
                // so are empty categories, so repeating a result adds nothing.
                if (!myCategoriesById.containsKey(categoryItem.id) && !categoryItem.items.isEmpty()) {
                    myCategoriesById.put(categoryItem.id, categoryItem);
                    newItems.add(categoryItem);
                }
            }
            myCategoryItems.setValue(newItems);
        }
    };

    public LandscapeViewItemRepository() {

        Utils.flushWorkerQueue();
        myContext = RsSystemContext.getInstance().getContext();
        myImportedRepository = new ImportedLandscapeRepository(myContext);
        myDocumentStore = new NativeLandscapeRepository(myContext);
        myNearbyRepository = new PhotoLandscapeRepository();
        myUserRepository = new UserLandscapeRepository(myContext);
        myShowcaseRepository = new ShowcaseViewItemRepository();
        // observeForever keeps the observer registered, holding this repository, until
        // stopObserving removes it.
        myShowcaseRepository.getResultLiveData().observeForever(myCategoryObserver);
    }

    public void stopObserving() {
        myShowcaseRepository.getResultLiveData().removeObserver(myCategoryObserver);
    }

    public void loadItems() {
        Utils.flushWorkerQueue();
        Logger.logFormatted("LandscapeViewItemRepository", "loadItems: showcaseEnabled=%b", LandscapeShowcaseRepository.sIsEnabled);

        long t = System.currentTimeMillis();
        List<GroupItem> result = new ArrayList<>();

        // Each call creates fresh category objects and overwrites the map entries with the same
        // ids.
        GroupItem nativeCategory = new GroupItem("native", Platform.get("Live landscapes"));
        myCategoriesById.put(nativeCategory.id, nativeCategory);
        List<LandscapeItem> landscapeItems = myDocumentStore.loadItems();
        nativeCategory.items = landscapeItems;

        // native category is always first
        result.add(nativeCategory);

        GroupItem nearbyCategory = new GroupItem("near", Platform.get("Nearby"));
        myCategoriesById.put(nearbyCategory.id, nearbyCategory);
        myNearbyRepository.setLocationInfo(myLandscapeSelection.locationInfo);
        List<LandscapeItem> nearLandscapes = myNearbyRepository.loadItems();
        if (!nearLandscapes.isEmpty()) {
            nearbyCategory.items = nearLandscapes;
            result.add(nearbyCategory);
        }
        // Author starts empty, with its action and hint visible. It is marked loading only when
        // permission is present, because only then is a background reload started.
        GroupItem authorCategoryItem = new GroupItem("author", Platform.get("My landscapes"));
        authorCategoryItem.hasItems = false;
        authorCategoryItem.actionVisible = true;
        authorCategoryItem.hintVisible = true;
        authorCategoryItem.items = Collections.emptyList();
        boolean hasPermission = DeviceInfo.hasPermission(myContext, "android.permission.WRITE_EXTERNAL_STORAGE");
        // In verbose mode, available landscape storage also counts as permission.
        if (Logger.verbose) {
            hasPermission |= HostApp.getInstance().getModel().getLandscapeStorage().isAvailable();
        }
        if (hasPermission) {
            authorCategoryItem.loading = true;
        }
        // Watches show neither the author category nor the recent category, and no reload is
        // started for them.
        if (!DeviceMetrics.isWatch) {
            result.add(authorCategoryItem);
            putCategory(authorCategoryItem);
        }
        if (hasPermission && !DeviceMetrics.isWatch) {
            // This runs before the list is first published, so myCategoryItems may still be null
            // and reloadCategory skips its loading re-publish. findCategory still finds author,
            // since putCategory already ran.
            reloadCategory("author");
        }

        // Recent is always added, and marked loading, off a watch. If its reload comes back empty,
        // doFinish removes it again.
        GroupItem recentCategory = new GroupItem("recent", Platform.get("Recent"));
        recentCategory.items = Collections.emptyList();
        if (!DeviceMetrics.isWatch) {
            recentCategory.loading = true;
        }
        if (!DeviceMetrics.isWatch) {
            myCategoriesById.put(recentCategory.id, recentCategory);
            result.add(recentCategory);
        }
        if (!DeviceMetrics.isWatch) {
            reloadCategory("recent");
        }

        Resource<List<GroupItem>> resultResource = (Resource<List<GroupItem>>) myShowcaseRepository.getResultLiveData().getValue();
        // A successful showcase result is appended as is, including empty categories. No value yet
        // triggers loadMore, and those results arrive through the observer. A loading or error
        // value adds nothing here.
        if (LandscapeShowcaseRepository.sIsEnabled && resultResource != null && resultResource.isSuccess()) {
            List<GroupItem> categories = resultResource.getData();
            if (categories != null) {
                for (int i = 0; i < categories.size(); i++) {
                    GroupItem showcaseCategory = categories.get(i);
                    myCategoriesById.put(showcaseCategory.id, showcaseCategory);
                    result.add(showcaseCategory);
                }
            }
        } else if (LandscapeShowcaseRepository.sIsEnabled && resultResource == null) {
            myShowcaseRepository.loadMore(2);
        }

        Logger.logFormatted("LandscapeViewItemRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - t);
        // Published once at the end, so observers receive the whole first list in a single update.
        myCategoryItems.setValue(result);
    }

    /**
     * Works in three stages: mark loading synchronously, fill the category on an IO task in doRun,
     * then remove an empty category and publish the result in doFinish.
     */
    public void reloadCategory(String category) {
        Logger.logFormatted("LandscapeViewItemRepository", "reloadCategoryItems: %s", category);
        Utils.flushWorkerQueue();
        GroupItem categoryViewItem = findCategory(category);
        // A missing recent category, for example one removed after an earlier empty reload, is
        // re-added by showCategory. The local variable stays null, so the loading re-publish below
        // is skipped for this call.
        if (categoryViewItem == null && "recent".equals(category)) {
            showCategory(category);
        }
        // Re-sets the same list instance so observers redraw the new loading flag. This happens
        // only when the category currently has no items.
        if (categoryViewItem != null && categoryViewItem.items.isEmpty() && myCategoryItems.getValue() != null) {
            categoryViewItem.loading = true;
            List<GroupItem> viewItems = myCategoryItems.getValue();
            myCategoryItems.setValue(viewItems);
        }
        new IOExecutorTask<CategoryLoadResult>() {
            @Override
            protected void doRun() {
                // The category is looked up again because it may have been removed meanwhile.
                // Returning without a result makes doFinish do nothing.
                GroupItem categoryViewItem = findCategory(category);
                if (categoryViewItem == null) return;
                categoryViewItem.loading = false;
                // The selected item is captured before fillCategory replaces the items, so the
                // selection can be carried over by id to the new instance.
                LandscapeItem selectedLandscapeItem = ListUtil.find(categoryViewItem.items, new ListUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return ((LandscapeItem) item).selected;
                    }
                });
                fillCategory(category);
                if (selectedLandscapeItem != null) {
                    // findLandscapeById searches all categories, so the flag goes to whichever
                    // category's item it finds first, not necessarily this category's.
                    LandscapeItem newSelectedLandscapeItem = findLandscapeById(selectedLandscapeItem.id);
                    if (newSelectedLandscapeItem != null) {
                        newSelectedLandscapeItem.selected = true;
                    }
                }

                CategoryLoadResult reloadResult = new CategoryLoadResult(category);

                // For author, empty keeps the value CategoryLoadResult was constructed with, so
                // only other categories set it from their items.
                if (!"author".equals(categoryViewItem.id)) {
                    reloadResult.empty = categoryViewItem.items.isEmpty();
                }
                // loaded is set only when empty is false.
                if (!reloadResult.empty) {
                    reloadResult.loaded = true;
                }
                setResult(reloadResult);
            }

            @Override
            protected void doFinish(TaskEvent event) {
                CategoryLoadResult reloadResult = getResult();
                if (reloadResult == null) return;
                // An empty category is removed from the map and, in place, from the current list.
                // For example, recent with no imported landscapes disappears, and a later
                // reloadCategory("recent") re-adds it.
                if (reloadResult.empty) {
                    GroupItem emptyCategoryItem = myCategoriesById.remove(category);
                    if (emptyCategoryItem != null) {
                        getCategoryItems().getValue().remove(emptyCategoryItem);
                    }
                }
                myReloadResult.setValue(reloadResult);
            }
        }.start();
    }

    /**
     * Adds the recent category to the shown categories if it is not there yet.
     */
    private void showCategory(String category) {
        Logger.logFormatted("LandscapeViewItemRepository", "showCategory: %s", category);
        // Only the recent category can be added this way; other ids are ignored.
        if (!"recent".equals(category)) return;
        // check if there are no category on screen
        Utils.assertTrue(findCategory(category) == null, String.format("%s category already shown ", category));
        if (findCategory(category) != null) return;
        GroupItem categoryViewItem = new GroupItem("recent", Platform.get("Recent"));
        categoryViewItem.items = Collections.emptyList();
        if (!DeviceMetrics.isWatch) {
            categoryViewItem.loading = true;
        }
        if (!DeviceMetrics.isWatch) {
            myCategoriesById.put(categoryViewItem.id, categoryViewItem);
            // The category list must already be published, since it is copied here.
            List<GroupItem> existingCategories = myCategoryItems.getValue();
            List<GroupItem> newItems = new ArrayList<>(existingCategories);
            newItems.add(categoryViewItem);
            // Re-sorting puts recent into its place by getOrder instead of at the end. With orders
            // 1 and 3 the comparison gives -2, so order 1 comes first.
            Collections.sort(newItems, (lhs, rhs) -> compareByOrder(lhs, rhs));
            myCategoryItems.setValue(newItems);
        }
    }

    private static int compareByOrder(GroupItem lhs, GroupItem rhs) {
        return lhs.getOrder() - rhs.getOrder();
    }

    /**
     * Runs inside the reload task and expects the category to be in the map, because the entry is
     * used without a null check.
     */
    private void fillCategory(String category) {
        GroupItem categoryViewItem = myCategoriesById.get(category);
        switch (category) {
            case "author":
                List<LandscapeItem> authorLandscapes = myUserRepository.loadItems();
                categoryViewItem.hasItems = !authorLandscapes.isEmpty();
                categoryViewItem.actionVisible = true;
                categoryViewItem.items = authorLandscapes;
                // Outside verbose mode, the action is hidden once read-storage permission is
                // granted.
                if (!Logger.verbose && HostPermissionUtil.checkPermission(myContext, "android.permission.READ_EXTERNAL_STORAGE")) {
                    categoryViewItem.actionVisible = false;
                }
                // Marks the author item whose id matches the selection, then shows the hint only
                // when this category holds no selected item.
                if (myLandscapeSelection.getId() != null) {
                    LandscapeItem selectedItem = ListUtil.find(authorLandscapes, new ListUtil.Condition<LandscapeItem>() {
                        @Override
                        protected boolean condition() {
                            return ((LandscapeItem) item).id.equals(myLandscapeSelection.getId());
                        }
                    });
                    if (selectedItem != null) {
                        selectedItem.selected = true;
                        categoryViewItem.hasSelectedItem = true;
                    }
                }
                categoryViewItem.hintVisible = !categoryViewItem.hasSelectedItem;
                break;
            case "recent":
                List<LandscapeItem> result = myImportedRepository.loadLandscapes();
                // The loaded list replaces the previous items, so the category is empty when
                // nothing is imported.
                categoryViewItem.items = result;
                break;
            default:
                // Any other id reports an assert and leaves the category as it was.
                String msg = "reloadCategoryItems NOT implemented for " + category;
                Logger.reportAssert(msg);
                Utils.assertTrue(false, msg);
                break;
        }
    }

    public ShowcaseViewItemRepository getShowcaseRepository() {
        return myShowcaseRepository;
    }

    /**
     * Returns the live concurrent map, so changes made by callers affect this repository.
     */
    public Map<String, GroupItem> getCategoriesById() {
        return myCategoriesById;
    }

    public LiveData<List<GroupItem>> getCategoryItems() {
        return myCategoryItems;
    }

    /**
     * Passes the selection on to the native and user repositories; loadItems and fillCategory read
     * it later.
     */
    public void setSelectedLandscape(LandscapeSelection selectedLandscape) {
        myLandscapeSelection = selectedLandscape;
        myDocumentStore.applySettings(myLandscapeSelection);
        myUserRepository.setSelectedLandscape(myLandscapeSelection);
    }

    /**
     * Author lookups use the user repository's id index, which is replaced on the main handler
     * after each author load. Other categories are searched linearly in their current items.
     */
    public LandscapeItem findItem(String category, String id) {
        switch (category) {
            case "author":
                return myUserRepository.getItem(id);
            default:
                GroupItem categoryItem = myCategoriesById.get(category);
                if (categoryItem == null) return null;
                return ListUtil.find(categoryItem.items, new ListUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return ((LandscapeItem) item).id.equals(id);
                    }
                });
        }
    }

    /**
     * Finds landscape with some ID in all categories
     */
    public final LandscapeItem findLandscapeById(final String id) {
        // Copies the map values into a list, finds the first category that holds the id, and then
        // searches that category again for the item. Returns null when no category has it. Map
        // order is not fixed, so when the same id is in several categories, which one wins can
        // vary.
        GroupItem categoryItem = ListUtil.find(new ArrayList<GroupItem>(myCategoriesById.values()), new ListUtil.Condition<GroupItem>() {
            @Override
            protected boolean condition() {
                LandscapeItem landscapeItem = ListUtil.find(((GroupItem) item).items, new ListUtil.Condition<LandscapeItem>() {
                    @Override
                    protected boolean condition() {
                        return ((LandscapeItem) item).id.equals(id);
                    }
                });
                return landscapeItem != null;
            }
        });
        if (categoryItem == null) return null;
        return ListUtil.find(categoryItem.items, new ListUtil.Condition<LandscapeItem>() {
            @Override
            protected boolean condition() {
                return ((LandscapeItem) item).id.equals(id);
            }
        });
    }


    /**
     * Only these two accessors are synchronized. Other reads and writes of the map from loadItems
     * and the task rely on the map itself being a concurrent map.
     */
    public synchronized void putCategory(GroupItem categoryItem) {
        Logger.logFormatted("LandscapeViewItemRepository", "putCategoryViewItem: %s", categoryItem.id);
        myCategoriesById.put(categoryItem.id, categoryItem);
    }

    public synchronized GroupItem findCategory(String category) {
        return myCategoriesById.get(category);
    }

    public LiveData<CategoryLoadResult> getReloadResult() {
        return myReloadResult;
    }
}
