package yo.skyeraser.thumb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFiles;

/**
 * Reads the manifests of the landscape files of one folder, newest file first; files whose
 * manifest can not be read are left out.
 */
public class LandscapeDirectoryReader {
    private final LandscapeInfoLoader myLoader = new LandscapeInfoLoader();

    public LandscapeDirectoryReader() {
    }

    public List<LandscapeInfo> read(File dir) {
        List<File> files = LandscapeFiles.listFiles(dir);
        Collections.sort(files, (lhs, rhs) -> Long.compare(rhs.lastModified(), lhs.lastModified()));
        List<LandscapeInfo> infos = new ArrayList<>(files.size());
        for (File file : files) {
            LandscapeInfo info = myLoader.loadFromFile(LandscapeInfo.FILE_SCHEME_PREFIX + file.getAbsolutePath());
            if (info != null) {
                info.setLocalPath(file.getAbsolutePath());
                infos.add(info);
            }
        }
        return infos;
    }
}
