/*
 * Loads the items for the "author" category: storage items from the "my" directory in verbose mode
 * only, followed by items from a local LandscapeFiles directory. Every item is marked editable,
 * deletable and shown, and selected when its id equals the current selection. A pending
 * LandscapeLoadResult is loaded first, and its infos are handed to the ViewItemSink on the main
 * handler. An id index of each load is swapped in on the main handler, and getItem reads from it.
 * setSelectedLandscape must run before loadItems.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.collection.ListUtil;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.model.ViewItemSink;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeLoadResult;
import yo.host.ui.landscape.LandscapeSelection;
import yo.skyeraser.core.LandscapeFiles;

public class UserLandscapeRepository {
    private LandscapeFiles myLandscapeFiles;
    private Context myContext;
    private FileLandscapeLoader myFileLoader;
    private final CategoryLandscapeLoader myAuthorLoader;
    private Map<String, LandscapeItem> myViewItemsById = new HashMap<>();
    private LandscapeSelection myLandscapeSelection;
    private Handler myHandler;

    public UserLandscapeRepository(Context context) {
        myContext = RsSystemContext.getInstance().getContext();
        myHandler = RsSystemContext.getInstance().getMainHandler();
        myLandscapeFiles = new LandscapeFiles(context);
        myFileLoader = new FileLandscapeLoader("author", context);
        myAuthorLoader = new CategoryLandscapeLoader(context, "author");
    }

    public List<LandscapeItem> loadItems() {
        long t = System.currentTimeMillis();
        LandscapeLoadResult result = new LandscapeLoadResult();
        if (result.isPending()) {
            // result.load runs inside the log call, so the load happens and its success flag is
            // logged in the same step.
            Logger.logFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", result.load(myContext));
            ViewItemSink itemSink = HostApp.getInstance().getModel().getViewItemSink();
            Map externalInfos = result.getInfos();
            // Infos go to the sink only when the load produced some; the hand-off is posted to the
            // main handler.
            if (!externalInfos.isEmpty()) {
                myHandler.post(() -> storeLandscapes(itemSink, externalInfos));
            }
        }

        List<LandscapeItem> items = new ArrayList<>();
        if (Logger.verbose) {
            items.addAll(myAuthorLoader.loadLandscapes());
        }

        File landscapeFile = new File(myLandscapeFiles.getDirectoryPath(1));
        items.addAll(myFileLoader.loadFromFile(landscapeFile));

        // When an id appears twice, the later item wins, so a directory item replaces a storage
        // item with the same id.
        Map<String, LandscapeItem> itemsById = new HashMap<>();
        ListUtil.forEach(items, new ListUtil.Action<LandscapeItem>() {
            @Override
            public void run() {
                ((LandscapeItem) item).editable = true;
                ((LandscapeItem) item).shown = true;
                ((LandscapeItem) item).deletable = true;
                ((LandscapeItem) item).selected = ((LandscapeItem) item).id.equals(myLandscapeSelection.getId());
                itemsById.put(((LandscapeItem) item).id, (LandscapeItem) item);
            }
        });

        // The finished map is swapped in with a single assignment on the main handler; until then,
        // getItem still sees the previous load's items.
        myHandler.post(() -> setItemsById(itemsById));


        Logger.logFormatted("UserLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms", items.size(), System.currentTimeMillis() - t);
        return items;
    }

    private static void storeLandscapes(ViewItemSink itemSink, Map externalInfos) {
        itemSink.putLandscapes(externalInfos);
    }

    private void setItemsById(Map<String, LandscapeItem> itemsById) {
        myViewItemsById = itemsById;
    }

    public LandscapeItem getItem(String id) {
        Utils.flushWorkerQueue();
        return myViewItemsById.get(id);
    }

    public void setSelectedLandscape(LandscapeSelection selectedLandscape) {
        myLandscapeSelection = selectedLandscape;
    }
}
