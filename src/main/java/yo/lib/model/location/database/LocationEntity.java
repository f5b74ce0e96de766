package yo.lib.model.location.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.model.location.LocationInfo;

/**
 * A stored LocationInfo; the info is kept as its JSON (DatabaseConverters).
 */
@Entity(tableName = "location")
public class LocationEntity {
	@PrimaryKey
	@NonNull
	public String locationId = "";
	public LocationInfo locationInfo;
	public boolean savePending;
}
