package yo.lib.model.location.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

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

	public synchronized LocationEntity getEntity(String locationId) {
		return myEntities.get(locationId);
	}

	public synchronized void putEntity(LocationEntity entity) {
		myEntities.put(entity.locationId, entity);
	}
}
