/*
 * Keeps the shared landscape info collection and the landscape database table in step.
 * readFromDatabase registers the built-in landscapes, then applies each stored row to the matching
 * info, creating infos for ids not yet present. After observeInfoCollection is called, collection
 * changes flagged as full updates are copied into entities on the calling thread and written to
 * the database on an I/O task. myEntityMap holds one entity per landscape id and serves both
 * directions.
 */
package yo.lib.model.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.lib.gl.builtin.NativeLandscapes;
import yo.lib.gl.builtin.NativeLandscapes.LandscapeSpec;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeInfoCollectionDelta;
import yo.lib.gl.stage.landscape.LandscapeInfoDelta;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.location.database.IOExecutorTask;

public class LandscapeRepository {
    private static final String LOG_TAG = "LandscapeRepository";
    public static final String DEFAULT_LANDSCAPE_ID = "com.yowindow.village";
    /**
     * One entity per landscape id, filled by readFromDatabase and by updateEntity, so a later
     * write reuses the row object read at startup instead of building a fresh one.
     */
    private HashMap<String, LandscapeInfoEntity> myEntityMap = new HashMap<>();
    /**
     * Only landscape ids with at least one delta whose all flag is set are persisted, and the
     * break stops scanning that id's list at the first such delta. Example: a: [all=false,
     * all=true], b: [all=false] gives changes {a}.
     */
    private final EventListener<Event> onLandscapeCollectionChange = event -> {
        LandscapeInfoCollectionDelta delta = (LandscapeInfoCollectionDelta) ((DataEvent) event).data;
        Map<String, ArrayList<LandscapeInfoDelta>> map = delta.map;
        Set<String> changes = new HashSet<>();
        for (String key : map.keySet()) {
            ArrayList<LandscapeInfoDelta> deltas = map.get(key);
            for (int i = 0; i < deltas.size(); i++) {
                LandscapeInfoDelta delta1 = deltas.get(i);
                if (delta1.all) {
                    changes.add(key);
                    break;
                }
            }
        }
        // No qualifying change, so no database task is started.
        if (changes.isEmpty()) return;
        handleLandscapeChange(changes);
    };

    public void readFromDatabase() {
        // Built-in landscapes go in first, so stored rows for built-in ids find their info already
        // present below and update it.
        addNativeLandscapes();
        long ms = System.currentTimeMillis();
        List<LandscapeInfoEntity> entities = OptionsDatabase.geti().landscapeDao().getAll();
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        for (int i = 0; i < entities.size(); i++) {
            LandscapeInfoEntity entity = entities.get(i);
            myEntityMap.put(entity.landscapeId, entity);
            LandscapeInfo info = infoCollection.get(entity.landscapeId);
            // A stored id with no registered info gets a new info bound to the system dispatcher
            // before its saved state is applied.
            if (info == null) {
                info = new LandscapeInfo(entity.landscapeId, RsSystemContext.getInstance().dispatcher);
                infoCollection.put(info);
            }
            readInfo(info, entity);
        }
        Logger.log(LOG_TAG, "readFromDatabase: %d records in %d ms", entities.size(), System.currentTimeMillis()-ms);
    }

    /**
     * Until this is called, collection changes are not written back to the database.
     */
    public void observeInfoCollection() {
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        infoCollection.onChange.add(onLandscapeCollectionChange);
    }

    private void handleLandscapeChange(Set<String> changes) {
        Logger.log(LOG_TAG, "handleLandscapeChange: count=%d", changes.size());
        // Entities are built here on the calling thread, so the I/O task only receives the
        // finished list; ids whose info is missing are skipped.
        List<LandscapeInfoEntity> entityList = new ArrayList();
        for (String landscapeId : changes) {
            LandscapeInfoEntity entity = updateEntity(landscapeId);
            if (entity == null) continue;
            Logger.debug(LOG_TAG, "handleLandscapeChange: updating %s", landscapeId);
            entityList.add(entity);
        }
        // The write runs on an I/O executor task, and insertAll receives every collected entity in
        // one call, even when none were collected.
        new IOExecutorTask() {
            @Override
            protected void doRun() {
                LandscapeDao dao = OptionsDatabase.geti().landscapeDao();
                LandscapeInfoEntity[] array = new LandscapeInfoEntity[entityList.size()];
                entityList.toArray(array);
                Logger.log(LOG_TAG, "storing %d entities", array.length);
                dao.insertAll(array);
                Logger.log(LOG_TAG, "storing finished");
            }
        }.start();
    }

    /**
     * Copies the info's current state into the cached entity for this id, creating and caching one
     * on first use; after the assertion, returns null when the collection has no info for the id.
     */
    private LandscapeInfoEntity updateEntity(String landscapeId) {
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
        LandscapeInfo info = infoCollection.get(landscapeId);
        Utils.assertNotNull(info, "landscapeInfo null");
        if (info == null) return null;
        LandscapeInfoEntity entity = myEntityMap.get(landscapeId);
        if (entity == null) {
            if (Logger.isDebug) {
                Logger.log(LOG_TAG, "updateEntity: creating entity %s", landscapeId);
            }
            entity = new LandscapeInfoEntity();
            myEntityMap.put(landscapeId, entity);
        }
        entity.landscapeId = info.getId();
        entity.isNew = info.isNew();
        entity.isNotified = info.isNotified();
        entity.isReloadPending = info.isReloadPending();
        entity.timestamp = info.getTimestamp();
        // Orientation 2 goes to the landscape column and 1 to the portrait column; readInfo
        // restores them with the same pairing.
        entity.landscapeOrientationInfo = info.getOrientationInfo(2).copy();
        entity.portraitOrientationInfo = info.getOrientationInfo(1).copy();
        entity.filesExpirationGmt = info.getFilesExpirationGmt();
        return entity;
    }

    private void readInfo(LandscapeInfo info, LandscapeInfoEntity entity) {
        info.setNew(entity.isNew);
        info.setNotified(entity.isNotified);
        info.setReloadPending(entity.isReloadPending);
        info.setTimestamp(entity.timestamp);
        info.setOrientationInfo(2, entity.landscapeOrientationInfo);
        info.setOrientationInfo(1, entity.portraitOrientationInfo);
        info.setFilesExpirationGmt(entity.filesExpirationGmt);
    }

    private void addNativeLandscapes() {
        LandscapeSpec[] specs = NativeLandscapes.specs;
        for (int i = 0; i < specs.length; i++) {
            // create may return null for a spec, and such specs stay out of the collection.
            LandscapeInfo landscapeInfo = NativeLandscapes.create("landscape", specs[i]);
            if (landscapeInfo != null) {
                LandscapeInfoCollection.geti().put(landscapeInfo);
            }
        }
    }

}
