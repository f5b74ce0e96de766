/*
 * Room loads the groups as the showcase_group rows whose showcaseId equals the showcase's id,
 * which GroupEntity sets to ShowcaseEntity.ID by default.
 */
package yo.lib.model.landscape.cache;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.ArrayList;
import java.util.List;

/**
 * The showcase row with its groups.
 */
public class ShowcaseWithGroups {
	@Embedded
	public ShowcaseEntity showcase;
	@Relation(parentColumn = "id", entityColumn = "showcaseId")
	public List<GroupEntity> groups = new ArrayList<>();

	@Override
	public String toString() {
		return showcase + ", groups=" + groups.size();
	}
}
