/*
 * One-row table: every new entity starts with id ID, so REPLACE inserts overwrite that row instead
 * of adding rows.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The stored showcase (one row).
 */
@Entity(tableName = "showcase")
public class ShowcaseEntity {
	public static final int ID = 1;

	@PrimaryKey
	public int id = ID;
	public int version;
	public int groupCount;
	public long timestamp;

	@Override
	public String toString() {
		return "version=" + version + ", groupCount=" + groupCount + ", timestamp=" + timestamp;
	}
}
