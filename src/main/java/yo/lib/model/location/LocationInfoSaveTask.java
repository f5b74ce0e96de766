/*
 * Persists location infos to the options database as LocationEntity rows. During start each info
 * is mapped to its existing repository entity, or to a new one carrying the info's id; the
 * IOExecutorTask run phase then inserts all of them.
 */
package yo.lib.model.location;

import java.util.List;

import rs.lib.Logger;

import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.YoRepository;

public class LocationInfoSaveTask extends IOExecutorTask {

	private static final String LOG_TAG = "LocationInfoSaveTask";
	private final List<LocationInfo> myInfos;
	private LocationEntity[] myEntities;

	public LocationInfoSaveTask(List<LocationInfo> infos) {
		myInfos = infos;
	}

	@Override
	protected void doStart() {
		prepareEntitiesToSave();
		// Entities are prepared before the parent starts the task, so myEntities is filled before
		// doRun reads it.
		super.doStart();
	}

	private void prepareEntitiesToSave() {
		LocationEntity[] entities = new LocationEntity[myInfos.size()];
		LocationRepository repository = YoRepository.geti().getLocationRepository();
		for (int i = 0; i < myInfos.size(); i++) {
			LocationInfo locationInfo = myInfos.get(i);
			// Reusing the repository's entity keeps its stored fields; only the info and
			// savePending are overwritten.
			LocationEntity entity = repository.getEntity(locationInfo.getId());
			if (entity == null) {
				entity = new LocationEntity();
				entity.locationId = locationInfo.getId();
			}
			entity.locationInfo = locationInfo;
			// Cleared because this task itself performs the pending save.
			entity.savePending = false;
			entities[i] = entity;
		}
		myEntities = entities;
	}

	@Override
	protected void doRun() {
		Logger.logFormatted(LOG_TAG, "run: entities count %d", myInfos.size());
		OptionsDatabase.geti().locationDao().insertAll(myEntities);
		Logger.logWithTag(LOG_TAG, "run: finished");
	}
}
