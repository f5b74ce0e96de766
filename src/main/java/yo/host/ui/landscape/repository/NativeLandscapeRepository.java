/*
 * Builds the list of built-in landscape items for the landscape picker. Call applySettings before
 * loadItems, because loadItems reads the stored selection fields. loadItems may first add a
 * "Default" entry for the resolved selected landscape, then adds one item per id in
 * NativeLandscapes.ids. resolveThumbnail gives each item a thumbnail URL: an asset path for native
 * ids, a local file URL for other ids, or a URL next to the landscape for ids starting with
 * "http".
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Logger;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.lib.gl.builtin.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFiles;

public class NativeLandscapeRepository {
    private String landscapeCode;
    private String landscapeId;
    private boolean isEnabled;
    private LandscapeFiles skyEraser;

    public NativeLandscapeRepository(Context androidContext) {
        skyEraser = new LandscapeFiles(androidContext);
    }

    /**
     * Copies the selection into fields; loadItems uses these values until this method is called
     * again.
     */
    public void applySettings(LandscapeSelection selection) {
        isEnabled = selection.enabled;
        landscapeId = selection.landscapeId;
        landscapeCode = selection.landscapeCode;
    }


    public List<LandscapeItem> loadItems() {
        Logger.logWithTag("NativeLandscapeRepository", "loadItems: started");
        long start = System.currentTimeMillis();
        List<LandscapeItem> landscapeItems;

        String[] nativeLandscapeIds = NativeLandscapes.ids;
        List<String> nativeLandscapeIdList = Arrays.asList(nativeLandscapeIds);
        // The extra slot leaves room for the optional Default entry, which is added before the
        // native ids.
        landscapeItems = new ArrayList<LandscapeItem>(nativeLandscapeIdList.size() + 1);

        // The Default entry is added only when the selection is enabled and carries a code;
        // otherwise the list holds only the native ids.
        boolean isNativeLandscapeSelected = landscapeCode != null && isEnabled;
        if (isNativeLandscapeSelected) {
            String defaultLandscapeId = HostApp.geti().getModel().resolveLandscapeId(landscapeId);
            // If the model cannot resolve the stored id, a fixed fallback id is used, so the
            // Default entry always has an id.
            if (defaultLandscapeId == null) defaultLandscapeId = "com.yowindow.village";

            Utils.assertNotNull(defaultLandscapeId, "landscapeId can NOT be null");
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(defaultLandscapeId);


            String name;
            // Example: if the manifest name translates to "Beach", the title is "Default (Beach)";
            // if the info or its manifest is missing, the title is just the translated "Default".
            if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
                name = Platform.translate("Default") + " (" + Platform.translate(landscapeInfo.getManifest().getName()) + ")";
            } else {
                name = Platform.translate("Default");
            }
            LandscapeItem landscapeItem = new LandscapeItem("native", defaultLandscapeId);
            landscapeItem.info = landscapeInfo;
            landscapeItem.title = name;
            landscapeItem.isDefault = true;
            // With no info, the Default item has no thumbnail URL, but it is still added.
            if (landscapeInfo != null) {
                landscapeItem.thumbnailUrl = resolveThumbnail(landscapeInfo);
            }

            landscapeItems.add(landscapeItem);
        }

        if (nativeLandscapeIdList != null) {
            for (String nativeLandscapeId : nativeLandscapeIdList) {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(nativeLandscapeId);

                // There is no null check here, so each native id must be registered in the
                // collection with a manifest.
                String title = Platform.translate(landscapeInfo.getManifest().getName());
                LandscapeItem landscapeItem = new LandscapeItem("native", landscapeInfo.getId());
                landscapeItem.info = landscapeInfo;
                landscapeItem.title = title;

                landscapeItem.thumbnailUrl = resolveThumbnail(landscapeInfo);
                landscapeItems.add(landscapeItem);
            }
        }

        Logger.logFormatted("NativeLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - start);

        return landscapeItems;
    }

    /**
     * Native ids return as soon as the asset URL is built. For other ids a file URL is built
     * first, and ids starting with "http" then replace it with a remote URL.
     */
    private String resolveThumbnail(LandscapeInfo landscapeInfo) {
        String thumbUrl;
        String id = landscapeInfo.getId();
        if (LandscapeInfo.isNative(id)) {
            return assetThumbnailUrl(id);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("file://");
        String dir = skyEraser.getDirPath(3);
        String landingDirName = Uri.parse(id).getLastPathSegment();
        sb.append(new File(dir + File.separator + landingDirName + ".thumb_new2").getAbsolutePath());
        thumbUrl = sb.toString();

        if (id.startsWith("http") || id.startsWith("https")) {
            // Remote landscapes keep their thumbnail next to the landscape
            thumbUrl = id + "/thumb.jpg";
        }
        return thumbUrl;
    }

    private static String assetThumbnailUrl(String aNativeLandscapeId) {
        // Takes the text after the last dot, e.g. "a.b.c" gives ".../thumb/c.jpg"; an id with no
        // dot yields index 0, so the whole id is used.
        String extension = aNativeLandscapeId.substring(aNativeLandscapeId.lastIndexOf(".") + 1, aNativeLandscapeId.length());
        return "file:///android_asset/landscape/thumb/" + extension + ".jpg";
    }
}
