/*
 * Reads all stored landscape state rows and inserts rows, replacing any row that has the same
 * landscapeId.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LandscapeDao {
	@Query("SELECT * FROM landscape")
	List<LandscapeInfoEntity> getAll();

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insertAll(LandscapeInfoEntity... entities);
}
