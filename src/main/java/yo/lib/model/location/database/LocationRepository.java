package yo.lib.model.location.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.RsSystemContext;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoSaveTask;

/**
 * The stored locations: readFromDatabase() puts their infos into LocationInfoCollection and keeps
 * the entities, so a later save reuses them.
 */
public class LocationRepository {
	private final Map<String, LocationEntity> myEntities = new HashMap<>();

	/**
	 * Cities first, so districts find their city when they are put into the collection.
	 */
	public synchronized void readFromDatabase() {
		List<LocationEntity> entities = OptionsDatabase.geti().locationDao().getAll();
		for (LocationEntity entity : entities) {
			myEntities.put(entity.locationId, entity);
		}
		for (int pass = 0; pass < 2; pass++) {
			for (LocationEntity entity : entities) {
				LocationInfo info = entity.locationInfo;
				if (info == null || !info.isComplete()) continue;
				if (info.getServerInfo().isDistrict() != (pass == 1)) continue;
				LocationInfoCollection.geti().put(info);
			}
		}
	}

	/**
	 * From then on the changes of each info put into the collection (its landscape, the chosen
	 * providers), read from the database or downloaded, are saved, several before the save in one.
	 */
	public void observeInfoCollection() {
		LocationInfoCollection.geti().onInfoAdded.add(info -> info.onChange.add(e -> requestSave(info)));
	}

	private void requestSave(LocationInfo info) {
		synchronized (this) {
			LocationEntity entity = myEntities.get(info.getId());
			if (entity == null) {
				entity = new LocationEntity();
				entity.locationId = info.getId();
				myEntities.put(entity.locationId, entity);
			}
			if (entity.savePending) return;
			entity.savePending = true;
		}
		RsSystemContext.geti().mainThread.enqueue(() -> {
			new LocationInfoSaveTask(Collections.singletonList(info)).start();
			return null;
		});
	}

	public synchronized LocationEntity getEntity(String locationId) {
		return myEntities.get(locationId);
	}

	public synchronized void putEntity(LocationEntity entity) {
		myEntities.put(entity.locationId, entity);
	}
}
