/*
 * Turns the landscape entries listed in a location's server info into photo landscape items. Call
 * setLocationInfo before loadItems, because loadItems reads the location's server info. buildItems
 * derives the landscape URL and thumbnail URL from each entry's short id and marks each item as a
 * remote photo. An item is marked downloaded when the local LandscapeInfoCollection holds info
 * with a manifest under that URL. The returned list keeps the server's order.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;
import yo.host.model.LicenseManager;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.PhotoLandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscapeRepository {
    private LocationInfo locationInfo;
    /**
     * Builds the list of photo landscape items of the current location.
     *
     * @return list of items
     */
    public List<LandscapeItem> loadItems() {
        Logger.logWithTag("PhotoLandscapeRepository", "loadItems: started");

        long start = System.currentTimeMillis();

        // Requires a non-null location with server info, or this throws.
        ServerLocationInfo serverInfo = locationInfo.getServerInfo();
        ServerLocationInfo.LandscapeItem[] landscapeItems = serverInfo.getLandscapeItems();

        List<LandscapeItem> viewItems = new ArrayList<>();
        List<PhotoLandscapeItem> photoItems = buildItems(landscapeItems);
        Map<String, PhotoLandscapeItem> indexById = new HashMap<>();
        for (PhotoLandscapeItem photoViewItem : photoItems) {
            indexById.put(photoViewItem.landscapeId, photoViewItem);
        }

        viewItems.addAll(photoItems);

        Logger.logFormatted("PhotoLandscapeRepository", "loadItems: finished in %d ms", System.currentTimeMillis() - start);

        return viewItems;
    }

    private List<PhotoLandscapeItem> buildItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        List<PhotoLandscapeItem> out = new ArrayList<>();
        // A location with no landscape array yields an empty list rather than an error.
        if (landscapeItems == null) return out;

        Logger.logFormatted("PhotoLandscapeRepository", "init adapter: landscape %d", landscapeItems.length);
        LandscapeInfoCollection landscapeCollection = LandscapeInfoCollection.geti();
        DebugOptions debugOptions = HostApp.geti().getModel().getDebugOptions();
        boolean isPremium = LicenseManager.isPremium();
        // Each server entry produces exactly one item, in array order.
        for (int i = 0; i < landscapeItems.length; i++) {
            ServerLocationInfo.LandscapeItem landscapeItem = landscapeItems[i];

            // The resolved URL serves as the item id, the landscape URL and the key into the local
            // collection, so the downloaded check matches on the same string.
            String id = LandscapeServer.resolvePhotoLandscapeUrl(landscapeItem.shortId);

            PhotoLandscapeItem photoViewItem = new PhotoLandscapeItem(id);
            photoViewItem.title = landscapeItem.name;
            photoViewItem.landscapeUrl = id;
            photoViewItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.shortId);

            LandscapeInfo landscapeInfo = landscapeCollection.get(id);

            photoViewItem.isPhoto = true;
            photoViewItem.isRemote = true;

            // Info that exists without a manifest leaves isDownloaded at its default.
            if (landscapeInfo != null && landscapeInfo.hasManifest()) {
                photoViewItem.isDownloaded = true;
            }
            out.add(photoViewItem);
        }
        return out;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }
}
