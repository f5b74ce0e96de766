package yo.host.ui.landscape;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.locale.Platform;
import rs.lib.util.Utils;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFiles;

/**
 * The categories of the organizer: the landscapes built into the app (their folders in the
 * assets), the user's own ("My landscapes") and the imported ones ("Recent").
 */
public class LandscapeListLoader {
	private final Context myContext;
	private final LandscapeFiles myFiles;
	public String selectedLandscapeId;
	/**
	 * The ids of the built-in landscapes; by default the folders under "landscape" in the assets.
	 */
	public String[] nativeIds;

	public LandscapeListLoader(Context context) {
		myContext = context;
		myFiles = new LandscapeFiles(context);
	}

	public List<GroupItem> load() {
		List<GroupItem> groups = new ArrayList<>();
		groups.add(buildGroup("native", Platform.get("Live landscapes"), loadNative()));
		groups.add(buildGroup("author", Platform.get("My landscapes"), loadFiles("author", LandscapeFiles.DIR_MY)));
		GroupItem recent = buildGroup("recent", Platform.get("Recent"), loadFiles("recent", LandscapeFiles.DIR_IMPORTED));
		if (recent.hasItems) {
			groups.add(recent);
		}
		for (int i = 0; i < groups.size(); i++) {
			groups.get(i).index = i;
		}
		return groups;
	}

	private GroupItem buildGroup(String id, String title, List<LandscapeItem> items) {
		GroupItem group = new GroupItem(id, title);
		group.items = items;
		group.hasItems = !items.isEmpty();
		for (LandscapeItem item : items) {
			item.selected = Utils.equal(item.landscapeId, selectedLandscapeId);
			item.isSelected = item.selected;
			group.hasSelectedItem |= item.selected;
		}
		return group;
	}

	private List<LandscapeItem> loadNative() {
		List<LandscapeItem> items = new ArrayList<>();
		String[] ids = nativeIds != null ? nativeIds : listNativeIds();
		for (String id : ids) {
			String shortId = id.substring(LandscapeInfo.NATIVE_ID_PREFIX.length());
			LandscapeItem item = new LandscapeItem("native", id);
			item.title = Platform.get(Character.toUpperCase(shortId.charAt(0)) + shortId.substring(1));
			item.thumbnailUrl = "file:///android_asset/landscape/thumb/" + shortId + ".jpg";
			items.add(item);
		}
		return items;
	}

	private String[] listNativeIds() {
		List<String> ids = new ArrayList<>();
		try {
			String[] names = myContext.getAssets().list("landscape");
			for (String name : names == null ? new String[0] : names) {
				if (!"thumb".equals(name) && !name.contains(".")) {
					ids.add(LandscapeInfo.NATIVE_ID_PREFIX + name);
				}
			}
		} catch (IOException e) {
			ids.clear();
		}
		return ids.toArray(new String[0]);
	}

	private List<LandscapeItem> loadFiles(String groupId, int dirType) {
		List<File> files = LandscapeFiles.listFiles(new File(myFiles.getPath(dirType)));
		Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		List<LandscapeItem> items = new ArrayList<>();
		for (File f : files) {
			String url = LandscapeInfo.FILE_SCHEME_PREFIX + f.getAbsolutePath();
			LandscapeItem item = new LandscapeItem(groupId, url);
			String name = f.getName();
			item.title = name.substring(0, name.length() - LandscapeInfo.FILE_NAME_SUFFIX.length());
			item.editable = dirType == LandscapeFiles.DIR_MY;
			item.deletable = true;
			items.add(item);
		}
		return items;
	}
}
