/*
 * Reads landscape infos from a local directory, registers them in the shared
 * LandscapeInfoCollection, and wraps each one in a LandscapeItem tagged with the category given at
 * construction. loadFromFile drives the steps in order: read, register, build items. Registration
 * runs on the main thread, directly or posted.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystemContext;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.thumb.LandscapeDirectoryReader;

public class FileLandscapeLoader {
    private LandscapeFiles myLandscapeFiles;
    private final String myCategory;

    public FileLandscapeLoader(String category, Context context) {
        myCategory = category;
        myLandscapeFiles = new LandscapeFiles(context);
    }

    /**
     * The item id is the info id and the title is the manifest name. Flags such as shown, editable
     * and deletable are not set here, so callers set them. The returned list is an ArrayList, so
     * callers may append to it.
     */
    public List<LandscapeItem> createItems(List<LandscapeInfo> infos) {
        List<LandscapeItem> items = new ArrayList<>(infos.size() + 1);
        for (int i = 0; i < infos.size(); i++) {
            LandscapeInfo info = infos.get(i);
            LandscapeItem item = new LandscapeItem(myCategory, info.getId());
            item.info = info;
            item.url = "file://" + myLandscapeFiles.getLandscapeFile(info).getAbsolutePath();
            item.title = info.getManifest().getName();
            items.add(item);
        }
        return items;
    }

    public List<LandscapeItem> loadFromFile(File file) {
        LandscapeDirectoryReader reader = new LandscapeDirectoryReader();
        List<LandscapeInfo> infos = reader.read(file);
        registerLandscapes(infos);
        return createItems(infos);
    }

    /**
     * Runs the registration at once on the main thread; otherwise it is posted, and may finish
     * after loadFromFile returns.
     */
    public void registerLandscapes(List<LandscapeInfo> infos) {
        Runnable r = () -> addToCollection(infos);
        // store landscape info into a collection on the main thread
        if (RsSystemContext.getInstance().isOnMainThread()) {
            r.run();
        } else {
            RsSystemContext.getInstance().getMainHandler().post(r);
        }
    }

    private static void addToCollection(List infos) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        for (int i = 0, l = infos.size(); i < l; i++) {
            LandscapeInfo info = (LandscapeInfo) infos.get(i);
            // The first info put for an id wins; later infos with the same id are dropped.
            if (collection.get(info.getId()) == null) {
                collection.put(info);
            }
        }
    }

}
