/*
 * Loads showcase groups as GroupItem lists and publishes them through LiveData wrapped in
 * Resource. loadMore marks the result as loading and starts the showcase update task, or joins it
 * if it is already running, inside a CompositeTask. When that task finishes,
 * handleUpdateTaskFinished either posts an error (no fresh result and no stored showcase) or adds
 * an IO task that rebuilds the items in prepareResults and posts success. runningTasks is non-null
 * while a load is in flight. items and groupCount are shared with hasMore. setGroupNew saves a
 * group's new flag on a background task.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.ResultTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;
import yo.host.model.LicenseManager;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.data.ObservableValue;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

/**
 * Responsible for loading showcase list view data.
 *
 * <p>Provides a 'loadMore' method to load more data</p>
 */
public class ShowcaseViewItemRepository
{
    /**
     * Replaced as a whole by prepareResults, never appended to.
     */
    private List<GroupItem> items = new ArrayList<>();
    private MutableLiveData<Resource<List<GroupItem>>> resultLiveData = new ObservableValue<>();
    private EventListener<Event> updateFinishListener;
    private CompositeTask runningTasks;
    private int groupCount;

    public ShowcaseViewItemRepository()
    {
        // Kept in a field so that each loadMore adds the same listener instance.
        updateFinishListener = event -> onUpdateTaskResult(event);
    }

    public boolean hasMore()
    {
        // True before any load, after an error, or while fewer items exist than the server's group
        // count, e.g. 5 items against groupCount 8.
        return resultLiveData.getValue() == null || resultLiveData.getValue().isError() || items.size() < this.groupCount;
    }

    /**
     * Load and prepare the data.
     * Only one task may run concurrently.
     *
     * @param startIndex not used
     */
    public void loadMore(int startIndex) {
        Logger.logWithTag("ShowcaseViewItemRepository", "loadMore:");
        Utils.flushWorkerQueue();
        if (resultLiveData.getValue() != null)
        {
            // Two guards: a LOADING value fails the assertion, and a non-null runningTasks throws.
            // runningTasks is cleared in both the error path and doFinish.
            Utils.assertTrue(!resultLiveData.getValue().isLoading(), "Already loading");
        }
        if (runningTasks != null)
        {
            throw new IllegalStateException("Task already running");
        }

        // Uses setValue rather than postValue, so loadMore must run on the main thread, as
        // LiveData requires.
        resultLiveData.setValue(Resource.loading());

        Task updateTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        // The listener is attached before any start call, so the finish signal cannot be missed.
        updateTask.onFinishSignal.add(updateFinishListener);

        runningTasks = new CompositeTask();
        // a failed check still shows the stored showcase
        runningTasks.add(updateTask, true);
        // The update task may already be running for another caller; it is started only if idle.
        if (!updateTask.isRunning())
        {
            updateTask.start();
        }

        runningTasks.start();
    }

    private void onUpdateTaskResult(Event e)
    {
        TaskEvent event = (TaskEvent) e;
        ResultTask t = (ResultTask) event.getTask();
        // A null result means the update produced no fresh showcase.
        ShowcaseWithGroups result = (ShowcaseWithGroups) t.getResult();
        handleUpdateTaskFinished(result);
    }

    private void handleUpdateTaskFinished(ShowcaseWithGroups result)
    {
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        // The load counts as successful if fresh data arrived or a stored showcase exists to fall
        // back on.
        boolean ok = result != null || showcase != null;
        Logger.logFormatted("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=%b", ok);

        if (result != null)
        {
            // Fresh data arrived. Reset collection
            items = new ArrayList<>();
            // Without fresh data the old items stay until prepareResults rebuilds them from the
            // stored showcase.
            groupCount = 0;
        }

        if (!ok)
        {
            // Error
            runningTasks = null;
            // Uses postValue because this callback may arrive off the main thread.
            resultLiveData.postValue(Resource.error(null));
            return;
        }

        IOExecutorTask successiveTask = new IOExecutorTask()
        {
            @Override
            protected void doRun()
            {
                prepareResults();
            }

            @Override
            protected void doFinish(TaskEvent e)
            {
                runningTasks = null;
                resultLiveData.postValue(Resource.success(items));
            }
        };
        // Added to the composite that is still running, so the composite's work includes this
        // step.
        runningTasks.add(successiveTask, false, "successive");
    }

    /**
     * Load view items from database.
     * Build the result.
     */
    private void prepareResults()
    {
        long start = System.currentTimeMillis();
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();

        // Re-reads the stored showcase instead of using the task result, so both the fresh and the
        // stored paths build from the same source.
        List<GroupItem> list = new ArrayList<>(showcase.groups.size());
        for (int i = 0; i < showcase.groups.size(); i++)
        {
            GroupEntity group = showcase.groups.get(i);
            GroupItem item = createGroupItem(group);
            // Records the server order before sorting; compareItems uses it to break ties.
            item.index = i;
            list.add(item);
        }

        // Example: A(old, 0), B(new, 1), C(new, 2) sorts to B, C, A.
        Collections.sort(list, (o1, o2) -> compareItems(o1, o2));

        this.items = list;
        // groupCount comes from the showcase record, not from list.size(), so hasMore can report
        // groups not yet present.
        this.groupCount = showcase.showcase.groupCount;

        Logger.logFormattedIfDebug("ShowcaseViewItemRepository", "prepareResults: finished in %d ms", System.currentTimeMillis() - start);
    }

    /**
     * Puts new items first, otherwise keeps the original order.
     * @param a first
     * @param b second
     * @return negative, zero or positive
     */
    private static int compareItems(GroupItem a, GroupItem b)
    {
        if (a.isNew && !b.isNew) return -1;
        if (!a.isNew && b.isNew) return 1;

        return a.index - b.index;
    }

    private GroupItem createGroupItem(GroupEntity group)
    {
        String id = Long.toString(group.groupId);
        ServerGroupInfo serverGroup = group.serverInfo;
        LocalGroupInfo localInfo = group.localInfo;
        String name = Platform.translate(serverGroup.name);

        GroupItem item = new GroupItem(id, name);
        item.isPremium = serverGroup.isPremium;
        // A 14-day window decides newness for both groups and landscapes.
        long newCallDuration = TimeUnit.DAYS.toMillis(14);
        long dt = System.currentTimeMillis() - localInfo.timestamp;
        // Both conditions must hold, e.g. stored 3 days ago with the local flag set gives new,
        // with age of about 3 days in milliseconds; at 15 days it is not new.
        item.isNew = dt < newCallDuration && localInfo.isNew;

        if (item.isNew)
        {
            item.age = dt;
        }

        List<LandscapeItem> landscapeItems = new ArrayList<LandscapeItem>();
        LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
        DebugOptions debugOptions = HostApp.geti().getModel().getDebugOptions();
        boolean isPremiumEnabled = LicenseManager.isPremium();

        for (int i = 0; i < serverGroup.landscapes.size(); i++)
        {
            ServerLandscapeInfo serverLandscapeInfo = serverGroup.landscapes.get(i);
            LandscapeItem landscapeItem = createLandscapeItem(id, serverLandscapeInfo);
            // A null landscape flag inherits the group's premium flag, and an explicit flag
            // overrides it, e.g. premium group with false gives free.
            landscapeItem.isPremium = (serverLandscapeInfo.isPremium == null && item.isPremium) || (serverLandscapeInfo.isPremium != null && serverLandscapeInfo.isPremium);
            // Premium is also cleared for every landscape when the license is premium or debug
            // options unlock premium.
            if (i == 0 || isPremiumEnabled || debugOptions.isPremiumUnlocked())
            {
                // the first landscape of a group is always free
                landscapeItem.isPremium = false;
            }
            LandscapeInfo landscapeInfo = landscapeCollection.get(landscapeItem.landscapeId);
            // A landscape is new only inside a group that is not new, when it exists locally and
            // its timestamp is within the window; its own isNew flag then decides.
            landscapeItem.isNew = !item.isNew && landscapeInfo != null && System.currentTimeMillis() - landscapeInfo.getTimestamp() < newCallDuration;
            if (landscapeItem.isNew && landscapeInfo != null)
            {
                landscapeItem.isNew = landscapeInfo.isNew();
            }

            landscapeItems.add(landscapeItem);
        }

        item.items = landscapeItems;
        return item;
    }

    public static LandscapeItem createLandscapeItem(String groupId, ServerLandscapeInfo serverLandscapeInfo)
    {
        String sid = Integer.toString(serverLandscapeInfo.id);
        // Uses the same URL scheme as photo landscapes, so the collection lookup above matches by
        // this id.
        String id = LandscapeServer.resolvePhotoLandscapeUrl(sid);
        LandscapeItem landscapeItem = new LandscapeItem(groupId, id);
        landscapeItem.title = serverLandscapeInfo.name;
        landscapeItem.isSelected = false;
        String thumbUrl = LandscapeServer.resolvePhotoThumbnailUrl(sid);
        landscapeItem.thumbnailUrl = thumbUrl;
        landscapeItem.downloads = serverLandscapeInfo.downloads;
        landscapeItem.isSpecialGroup = "13".equalsIgnoreCase(groupId);
        return landscapeItem;
    }
    
    public void setGroupNew(GroupItem item)
    {
        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().getShowcase();
        GroupEntity toUpdate;
        int groupId;
        try
        {
            // The id comes from Long.toString in createGroupItem; an unparsable id ends in the
            // catch below, and nothing is changed.
            groupId = Integer.parseInt(item.id);
            toUpdate = CollectionUtil.find(showcase.groups, new CollectionUtil.Condition<GroupEntity>() {
                @Override
                protected boolean condition() {
                    // item is the condition's own field (the element under test), which hides
                    // the method's parameter of the same name.
                    return ((GroupEntity) item).groupId == groupId;
                }
            });

            // No matching group means nothing is changed or saved.
            if (toUpdate == null) return;

            // The in-memory entity is changed on the calling thread and then saved on an IO task;
            // isNotified is set to true on every call.
            toUpdate.localInfo.isNew = item.isNew;
            toUpdate.localInfo.isNotified = true;
            new IOExecutorTask()
            {
                @Override
                protected void doRun()
                {
                    YoRepository.geti().getShowcaseRepository().update(toUpdate);
                }
            }.start();
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Exposed as read-only LiveData, so only this class sets values.
     */
    public LiveData<Resource<List<GroupItem>>> getResultLiveData()
    {
        return resultLiveData;
    }
}
