/*
 * Lists landscape documents in a storage subdirectory chosen by category id, turns each readable
 * one into a LandscapeItem, and returns them newest first. It also registers their LandscapeInfo
 * in the shared LandscapeInfoCollection. The constructor maps the category id to a directory name
 * and to edit and delete flags. loadLandscapes then reads, builds, sorts and registers, in that
 * order. Registration always happens on the main thread, either run directly or posted to the main
 * handler.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.RsSystemContext;

import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.stream.StreamOpener;
import yo.skyeraser.thumb.LandscapeInfoLoader;

public class CategoryLandscapeLoader {
    private String myCategory;
    private final Context myContext;

    private boolean editable;
    private boolean deletable;
    private String myCategoryId;

    public CategoryLandscapeLoader(Context context, String category) {
        myContext = context;
        myCategoryId = category;
        configure();
    }

    /**
     * "author" maps to directory "my" with editable and deletable items. "recent" maps to
     * "imported" with both flags left false. Any other id throws Error out of the constructor, so
     * no loader exists for other categories.
     */
    private void configure() {
        if (myCategoryId.equals("author")) {
            editable = true;
            myCategory = "my";
            deletable = true;
        } else if (myCategoryId.equals("recent")) {
            myCategory = "imported";
        } else {
            throw new Error("NOT supported " + myCategoryId);
        }
    }


    /**
     * Returns an empty list, and registers nothing, when storage is unavailable or the category
     * directory is missing.
     */
    public List<LandscapeItem> loadLandscapes() {
        List<LandscapeItem> resultItems = new ArrayList<>();
        LandscapeStorage landscapeStorage = HostApp.getInstance().getModel().getLandscapeStorage();
        if (landscapeStorage.isAvailable()) {
            DocumentFile dire = landscapeStorage.getDirectory(myCategory);
            if (dire == null) return resultItems;
            DocumentFile[] landscapeDocuments = dire.listFiles();
            LandscapeInfoLoader l = new LandscapeInfoLoader();
            StreamOpener opener = new StreamOpener(myContext);
            LandscapeFiles files = new LandscapeFiles(myContext);

            List<LandscapeInfo> lastLoadedInfos = new ArrayList<LandscapeInfo>();
            List<SortableLandscape> items = new ArrayList<>();
            for (int i = 0; i < landscapeDocuments.length; i++) {
                DocumentFile landscapeDocument = landscapeDocuments[i];
                // A document whose info loads as null is skipped, so it gets neither an item nor a
                // registration.
                LandscapeInfo info = l.loadFromUri(opener, landscapeDocument.getUri());
                if (info == null) {
                    continue;
                }
                lastLoadedInfos.add(info);
                Uri uri = landscapeDocument.getUri();

                // The item id is the document URI string, not the info id, so items from here are
                // looked up by URI.
                LandscapeItem viewItem = new LandscapeItem(myCategoryId, uri.toString());
                viewItem.info = info;
                // The url points at the local landscape file that LandscapeFiles derives from the
                // info, not at the document URI.
                viewItem.url = "file://" + files.getLandscapeFile(info).getAbsolutePath();
                viewItem.title = landscapeDocument.getName();
                // Only a trailing ".yla" is cut: "Beach.yla" becomes "Beach", while "Beach.zip"
                // stays as it is.
                if (viewItem.title.endsWith(".yla")) {
                    viewItem.title = viewItem.title.substring(0, viewItem.title.length() - 4);
                }
                viewItem.deletable = deletable;
                viewItem.editable = editable;
                viewItem.shown = true;
                items.add(new SortableLandscape(viewItem, landscapeDocument.lastModified()));
            }
            Collections.sort(items, (lhs, rhs) -> compareByDate(lhs, rhs));

            for (int i = 0; i < items.size(); i++) {
                resultItems.add(items.get(i).item);
            }

            // Registration comes after the items are built and covers only documents whose info
            // loaded.
            registerLandscapes(lastLoadedInfos);
        }
        return resultItems;
    }

    // newest first
    private static int compareByDate(SortableLandscape lhs, SortableLandscape rhs) {
        // Reversed comparison: with modified times 200 and 100 this returns -1, so 200 sorts
        // first. Equal times return 0, and Collections.sort is stable, so those keep directory
        // listing order.
        return lhs.modified < rhs.modified ? 1 : lhs.modified == rhs.modified ? 0 : -1;
    }

    /**
     * If the caller is off the main thread, the infos are only posted, so the collection may not
     * hold them yet when loadLandscapes returns.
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
            // An id already in the collection is left alone, so the first registered info for an
            // id is kept and later duplicates are ignored.
            if (collection.get(info.getId()) == null) {
                collection.put(info);
            }
        }
    }


    /**
     * Holds an item together with its document's last-modified time, used only for sorting; the
     * time is not carried into the returned items.
     */
    private class SortableLandscape {
        public SortableLandscape(LandscapeItem item, long modified) {
            this.item = item;
            this.modified = modified;
        }

        LandscapeItem item;
        long modified;

    }

}
