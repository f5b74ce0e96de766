/*
 * Room access to the location table. REPLACE makes inserting an existing locationId overwrite that
 * row, and get() looks up one row by its id.
 */
package yo.lib.model.location.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LocationEntity... entities);

	@Query("SELECT * FROM location")
	List<LocationEntity> getAll();

	@Query("SELECT * FROM location WHERE locationId = :locationId")
	LocationEntity get(String locationId);
}
