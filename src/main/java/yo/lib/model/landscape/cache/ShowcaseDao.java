/*
 * Room DAO for the showcase row and its groups. Reads load the row with its groups in one
 * transaction, and deleteAll empties both tables in one transaction.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public abstract class ShowcaseDao {
	/**
	 * LIMIT 1 takes the one showcase row; with an empty table Room returns null.
	 */
	@Transaction
	@Query("SELECT * FROM showcase LIMIT 1")
	public abstract ShowcaseWithGroups getShowcaseWithGroups();

	@Query("DELETE FROM showcase")
	protected abstract void deleteShowcase();

	@Query("DELETE FROM showcase_group")
	protected abstract void deleteGroups();

	@Transaction
	public void deleteAll() {
		deleteShowcase();
		deleteGroups();
	}

	/**
	 * REPLACE with the fixed showcase id overwrites the one row instead of adding another.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	public abstract void insertAll(ShowcaseEntity... showcases);

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	public abstract void insertAll(GroupEntity... groups);

	@Update
	public abstract void update(ShowcaseEntity showcase);

	@Update
	public abstract void update(GroupEntity group);
}
