/*
 * Builds the item list for the "recent" category. Items read from a local LandscapeFiles directory
 * come first, followed by items from the "imported" storage directory, which are sorted newest
 * first. Every item is then marked shown.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.List;

import rs.lib.Logger;
import rs.lib.collection.ListUtil;

import yo.host.ui.landscape.LandscapeItem;
import yo.skyeraser.core.LandscapeFiles;

public class ImportedLandscapeRepository {
    private LandscapeFiles myLandscapeFiles;
    private FileLandscapeLoader myFileLoader;
    private final CategoryLandscapeLoader myRecentLoader;

    public ImportedLandscapeRepository(Context context) {
        myLandscapeFiles = new LandscapeFiles(context);
        myFileLoader = new FileLandscapeLoader("recent", context);
        myRecentLoader = new CategoryLandscapeLoader(context, "recent");
    }


    public List<LandscapeItem> loadLandscapes() {
        long t = System.currentTimeMillis();
        File landscapeFile = new File(myLandscapeFiles.getDirectoryPath(4));
        List<LandscapeItem> items = myFileLoader.loadFromFile(landscapeFile);

        // addAll works because loadFromFile returns the mutable ArrayList built by createItems.
        items.addAll(myRecentLoader.loadLandscapes());

        // Storage items are already shown; this pass matters for the directory items, which
        // createItems leaves unset.
        ListUtil.forEach(items, new ListUtil.Action<LandscapeItem>() {
            @Override
            public void run() {
                ((LandscapeItem) getItem()).shown = true;
            }
        });

        Logger.logFormatted("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items.size(), System.currentTimeMillis() - t);
        return items;
    }
}
