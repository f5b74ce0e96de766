/*
 * Reads the landscape manifest out of a zipped landscape package and wraps it in a LandscapeInfo.
 * loadFromFile opens a local package with random access and looks up the manifest entry by name.
 * loadFromUri reads any stream a StreamOpener can open and scans the entries in order until it
 * finds the manifest. Both return null instead of throwing when the manifest is absent or reading
 * fails, so callers must check the result.
 */
package yo.skyeraser.thumb;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.RsSystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.stream.StreamOpener;
import yo.skyeraser.utils.Logger;

public class LandscapeInfoLoader {
    public LandscapeInfoLoader() {
    }

    public LandscapeInfo loadFromFile(String filePath) {
        if (!filePath.startsWith("file://")) {
            throw new RuntimeException("NOT implemented: " + filePath);
        }

        LandscapeInfo result = null;

        InputStream inputStream = null;
        ZipFile zipFile = null;
        File file = new File(filePath.replace("file://", ""));
        try {
            zipFile = new ZipFile(file);
            ZipEntry zipManifest = zipFile.getEntry("landscape.ywlj");
            if (zipManifest == null) {
                rs.lib.Logger.logSevere("manifest missing, name=" + file.getName() + ", skipped");
                // Both the manifest stream and the ZipFile are closed in finally on every path out
                // of this method.
                return null;
            }
            inputStream = zipFile.getInputStream(zipManifest);
            if (inputStream == null) {
                Logger.logError("LandscapeInfoHelper", "loadItems: problem reading %s", "landscape.ywlj");
                return null;
            }
            String fileUri = "file://" + file.getAbsolutePath();
            LandscapeManifest manifest = LandscapeManifest.loadJson(inputStream);
            result = new LandscapeInfo(fileUri, RsSystemContext.getInstance().dispatcher);
            result.setManifest(manifest);
        } catch (Exception e) {
            Logger.logError("LandscapeInfoHelper", "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(inputStream);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    public LandscapeInfo loadFromUri(StreamOpener streamOpener, Uri uri) {
        LandscapeInfo result = null;

        ZipInputStream inputStream = null;
        try {
            inputStream = new ZipInputStream(streamOpener.openInputStream(uri));
            ZipEntry zipManifest;
            // Entries are read in sequence, so the manifest is parsed straight from the zip stream
            // while it is positioned at that entry. The loop stops at the first match, and the uri
            // is kept exactly as given.
            while ((zipManifest = inputStream.getNextEntry()) != null) {
                if (zipManifest.getName().equals("landscape.ywlj")) {
                    LandscapeManifest manifest = LandscapeManifest.loadJson(inputStream);
                    result = new LandscapeInfo(uri.toString(), RsSystemContext.getInstance().dispatcher);
                    result.setManifest(manifest);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("LandscapeInfoHelper", "loadItems: error %s", e);
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(inputStream);
        }

        return result;
    }
}
