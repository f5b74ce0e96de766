/*
 * Holds the landscape showcase, its groups and an id-to-landscape lookup in memory, backed by the
 * showcase tables. The showcase is loaded lazily from the database or replaced through save, and
 * each load or save rebuilds the lookup from the groups' server landscape lists. requestUpdateTask
 * hands out one update task at a time and clears the field when that task finishes.
 */
package yo.lib.model.landscape;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.api.model.ServerLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;

public class LandscapeShowcaseRepository {
    private static final String LOG_TAG = "LandscapeShowcaseRepository";

    public static boolean sIsEnabled = true;

    private ShowcaseWithGroups myShowcase;
    private Task myUpdateTask;
    /**
     * Clearing the field on finish lets the next requestUpdateTask create a new task.
     */
    private Task.FinishCallback onUpdateTaskFinished = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            myUpdateTask = null;
        }
    };
    private Map<String, ServerLandscapeInfo> myLandscapeMap = new HashMap<>();

    /**
     * Synchronized so concurrent first callers do not each read the database; when the database
     * holds no showcase, every call reads it again.
     */
    public synchronized ShowcaseWithGroups retrieveShowcase() {
        if (getShowcase() != null) return getShowcase();
        readFromDatabase();
        return getShowcase();
    }

    public void readFromDatabase() {
        long ms = System.currentTimeMillis();
        myShowcase = OptionsDatabase.geti().showcaseDao().getShowcaseWithGroups();
        updateLandscapeMap();
        Logger.debug(LOG_TAG, "readFromDatabase: finished in %d ms", System.currentTimeMillis() - ms);
    }

    public Task requestUpdateTask() {
        Utils.flushWorkerQueue();
        Logger.log(LOG_TAG, "requestUpdateTask");
        // A running task is shared with the caller instead of starting a second one.
        if (myUpdateTask != null) {
            if (myUpdateTask.isRunning()) {
                return myUpdateTask;
            } else {
                throw new IllegalStateException("UpdateTask is running unexpectedly");
            }
        }
        myUpdateTask = new CheckShowcaseVersionTask(this);
        myUpdateTask.onFinishCallback = onUpdateTaskFinished;
        return myUpdateTask;
    }

    /**
     * Returns null for unknown ids and before any showcase is loaded or saved; keys are decimal
     * strings of the numeric server id.
     */
    public ServerLandscapeInfo getLandscapeInfo(String landscapeId) {
        return myLandscapeMap.get(landscapeId);
    }

    public ShowcaseWithGroups getShowcase() {
        return myShowcase;
    }

    public void save(ShowcaseWithGroups showcase) {
        Utils.assertNotWorkerThread();
        Logger.log(LOG_TAG, "saveShowcase: %s", showcase);
        // Memory and lookup are updated before the database write, so readers see the new showcase
        // while the transaction runs.
        myShowcase = showcase;
        updateLandscapeMap();
        OptionsDatabase database = OptionsDatabase.geti();
        ShowcaseDao showcaseDao = database.showcaseDao();
        // One transaction, so the old rows are removed and the showcase row and all group rows
        // inserted together.
        database.runInTransaction(() -> {
            showcaseDao.deleteAll();
            showcaseDao.insertAll(myShowcase.showcase);
            GroupEntity[] groups = new GroupEntity[myShowcase.groups.size()];
            myShowcase.groups.toArray(groups);
            showcaseDao.insertAll(groups);
        });
    }

    private void updateLandscapeMap() {
        myLandscapeMap.clear();
        if (myShowcase == null) return;
        for (int i = 0; i < myShowcase.groups.size(); i++) {
            GroupEntity groupEntity = myShowcase.groups.get(i);
            for (int j = 0; j < groupEntity.serverInfo.landscapes.size(); j++) {
                ServerLandscapeInfo landscapeInfo = groupEntity.serverInfo.landscapes.get(j);
                // Example: server id 42 is stored under "42"; if two groups list the same id, the
                // later group's entry wins.
                myLandscapeMap.put(Long.toString(landscapeInfo.id), landscapeInfo);
            }
        }
        Logger.debug(LOG_TAG, "updateLandscapeMap: size %d", myLandscapeMap.size());
    }

    /**
     * Writes a single row only; the in-memory showcase and lookup are not changed.
     */
    public void update(ShowcaseEntity showcase) {
        Logger.log(LOG_TAG, "update: %s", showcase);
        Utils.assertNotWorkerThread();
        ShowcaseDao dao = OptionsDatabase.geti().showcaseDao();
        dao.update(showcase);
    }

    public void update(GroupEntity group) {
        Logger.log(LOG_TAG, "update: %s", group);
        Utils.assertNotWorkerThread();
        ShowcaseDao dao = OptionsDatabase.geti().showcaseDao();
        dao.update(group);
    }
}
