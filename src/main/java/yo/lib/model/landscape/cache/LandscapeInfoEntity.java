package yo.lib.model.landscape.cache;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * The stored state of a landscape (LandscapeInfo): new/notified flags, reload, view transforms per
 * orientation and file expiry times.
 */
@Entity(tableName = "landscape")
public class LandscapeInfoEntity {
	@PrimaryKey
	@NonNull
	public String landscapeId = "";
	public boolean isNew;
	public boolean isNotified;
	public boolean isReloadPending;
	public long timestamp;
	public LandscapeViewInfo.OrientationInfo landscapeOrientationInfo;
	public LandscapeViewInfo.OrientationInfo portraitOrientationInfo;
	public long filesExpirationGmt;
}
