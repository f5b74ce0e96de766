package yo.lib.model.landscape.cache;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * A stored showcase group: the server's group and the app's own state of it.
 */
@Entity(tableName = "showcase_group")
public class GroupEntity {
	@PrimaryKey
	public long groupId;
	public int showcaseId = ShowcaseEntity.ID;
	@Embedded(prefix = "local_")
	public LocalGroupInfo localInfo = new LocalGroupInfo();
	public ServerGroupInfo serverInfo;

	@Override
	public String toString() {
		return "groupId=" + groupId + ", name=" + (serverInfo == null ? null : serverInfo.name) + ", isNew=" + localInfo.isNew;
	}
}
