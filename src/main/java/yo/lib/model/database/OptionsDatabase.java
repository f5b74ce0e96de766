/*
 * Room database holding the location, showcase, showcase group and landscape tables, with
 * DatabaseConverters for the columns. geti builds one instance lazily from the app context held by
 * RsSystemContext. Callers then reach the tables through the DAO getters that Room implements.
 */
package yo.lib.model.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import rs.lib.RsSystemContext;

import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeInfoEntity;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseEntity;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationEntity;

/**
 * The app's database: stored locations, landscape states and the landscape showcase. Callers read it on the main
 * thread as well as on the IOExecutor.
 */
@Database(entities = {LocationEntity.class, ShowcaseEntity.class, GroupEntity.class, LandscapeInfoEntity.class}, version = 1, exportSchema = false)
@TypeConverters(DatabaseConverters.class)
public abstract class OptionsDatabase extends RoomDatabase {
	// Room opens the file by this name, so a different name opens a separate, empty database.
	public static final String NAME = "options.db";
	private static OptionsDatabase ourInstance;

	// Synchronized, so first calls arriving together from the main thread and the IOExecutor still
	// build only one instance.
	public static synchronized OptionsDatabase geti() {
		if (ourInstance == null) {
			// allowMainThreadQueries lets the main-thread reads pass Room's main-thread check,
			// which otherwise throws.
			ourInstance = Room.databaseBuilder(RsSystemContext.getInstance().getContext(), OptionsDatabase.class, NAME)
				.allowMainThreadQueries()
				.build();
		}
		return ourInstance;
	}

	public abstract LocationDao locationDao();

	public abstract ShowcaseDao showcaseDao();

	public abstract LandscapeDao landscapeDao();
}
