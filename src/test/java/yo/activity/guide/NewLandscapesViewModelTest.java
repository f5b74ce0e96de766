/*
 * Checks how buildGroups arranges landscape groups. A landscape marked new in the shared
 * LandscapeInfoCollection leads a separate new group. A group with no items is dropped. The source
 * group keeps all its items and takes index 1, behind the new group.
 */
package yo.activity.guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NewLandscapesViewModelTest {
	@Test
	public void unseenLandscapesLeadInTheirOwnGroupAndEmptyGroupsAreLeftOut() {
		LandscapeInfo fresh = new LandscapeInfo("com.test.fresh");
		fresh.setNew(true);
		// Putting the info in the shared collection lets buildGroups see the new flag for the item
		// with the same id.
		LandscapeInfoCollection.geti().put(fresh);
		GroupItem nativeGroup = new GroupItem("native", "Live landscapes");
		nativeGroup.items = Arrays.asList(new LandscapeItem("native", "com.test.old"), new LandscapeItem("native", "com.test.fresh"));
		// This group gets no items, so it is expected to be left out, which gives a result of 2
		// groups.
		GroupItem author = new GroupItem("author", "My landscapes");

		List<GroupItem> groups = NewLandscapesViewModel.buildGroups(Arrays.asList(nativeGroup, author));

		assertEquals(2, groups.size());
		assertEquals(NewLandscapesViewModel.GROUP_NEW, groups.get(0).id);
		assertEquals("com.test.fresh", groups.get(0).landscapes.get(0).id);
		assertEquals(1, groups.get(0).landscapes.size());
		assertEquals("native", groups.get(1).id);
		// The source group still holds both items, including the one copied to the new group.
		assertEquals(2, groups.get(1).landscapes.size());
		assertEquals(1, groups.get(1).index);
	}
}
