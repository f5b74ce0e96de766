/*
 * Downloads a sprite-tree zip, checks that it holds one .png and one .bin, and unpacks them as
 * "<base>_<version>.png" and ".bin" in the output directory. createServerTask supplies the inner
 * ServerLoadTask, which reports the files as cached when both exist in the directory or in the
 * cache directory. After unzipping it verifies both files, deletes the zip, deletes files of other
 * versions and finishes. Any failure deletes the zip and both unpacked files and ends with a
 * localized error.
 */
package rs.lib.gl.spritetree;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.file.FileDownloadClientTask;
import rs.lib.file.FileServerLoadTask;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

public class SpriteTreeFileDownloadClientTask extends FileDownloadClientTask {
    private String fileBaseName;
    private final int version;

    public SpriteTreeFileDownloadClientTask(String fileName, int version, String zipUrl, File outDir) {
        super(zipUrl, outDir);
        this.fileBaseName = fileName;
        this.version = version;
        this.setName("SpriteTreeFileDownloadClientTask()");
    }

    @Override
    protected FileServerLoadTask createServerTask() {
        SpriteTreeFileDownloadClientTask.ServerLoadTask task = new SpriteTreeFileDownloadClientTask.ServerLoadTask();
        task.setCacheDir(this.cacheDir);
        return task;
    }

    private class ServerLoadTask extends FileServerLoadTask {
        /**
         * Set by fail; only complete reads it, and complete resets it.
         */
        private boolean failed = false;

        public ServerLoadTask() {
            super(SpriteTreeFileDownloadClientTask.this.url, SpriteTreeFileDownloadClientTask.this.dir);
        }

        /**
         * Both files must exist together in dir. Otherwise the cache directory is checked; when it
         * is null, the dir pair is tested again, which gives false.
         */
        @Override
        protected boolean isCached() {
            String baseName = SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version;
            String binFileName = baseName + ".bin";
            String pngFileName = baseName + ".png";
            File binFile = new File(this.dir, binFileName);
            File pngFile = new File(this.dir, pngFileName);
            if (binFile.exists() && pngFile.exists()) {
                return true;
            } else {
                if (this.cacheDir != null) {
                    binFile = new File(this.cacheDir, binFileName);
                    pngFile = new File(this.cacheDir, pngFileName);
                }

                return binFile.exists() && pngFile.exists();
            }
        }

        @Override
        protected void onDownloadTaskFinish() {
            // The finished download is read back through the client's file URI, which must use the
            // file scheme for new File(URI) to accept it.
            String zipUrl = SpriteTreeFileDownloadClientTask.this.getFileUri().toString();
            Logger.logDebug("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUrl);
            this.unzip(zipUrl);
        }

        @Override
        protected void complete(boolean deferReady) {
            if (this.failed) {
                this.failed = false;
            }

            this.doComplete(deferReady);
        }

        /**
         * Each entry is renamed after base name and version, keeping only its extension, so
         * "atlas.png" for base "trees" version 3 becomes "trees_3.png".
         */
        private void unzip(String zipUrl) {
            URI zipUri = null;

            try {
                zipUri = new URI(zipUrl);
            } catch (URISyntaxException e) {
                this.fail("URISyntaxException", "e...\n" + Utils.stackTraceToString(e));
                return;
            }

            File zipFile = new File(zipUri);
            ZipInputStream zis = null;

            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            } catch (FileNotFoundException e) {
                this.fail("FileNotFoundException", "zipFile=" + zipFile);
                return;
            }

            int count = 0;
            try {
                boolean pngSet = false;
                boolean binSet = false;

                byte[] buffer = new byte[8192];

                while (true) {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        break;
                    }

                    String inFileName = ze.getName();
                    // The extension is the text after the last dot, e.g. "a.b.png" gives "png"; a
                    // name with no dot aborts the load.
                    int dotIndex = inFileName.lastIndexOf(".");
                    if (dotIndex == -1) {
                        this.fail("File extension not found", "inFileName=" + inFileName);
                        return;
                    }

                    String inExt = inFileName.substring(dotIndex + 1);
                    // A second png or bin entry aborts the load; other extensions are not checked
                    // here but still count toward the entry limit.
                    if ("png".equals(inExt)) {
                        if (pngSet) {
                            this.fail("png already seen", "");
                            return;
                        }

                        pngSet = true;
                    }

                    if ("bin".equals(inExt)) {
                        if (binSet) {
                            this.fail("bin already seen", "");
                            return;
                        }

                        binSet = true;
                    }

                    String outFileName = SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version + "." + inExt;
                    File outFile = new File(this.dir, outFileName);
                    // Nothing is overwritten: a leftover output aborts the load, and fail then
                    // deletes both outputs, so the next attempt starts without them.
                    if (outFile.exists()) {
                        this.fail("file already exists", "outFileName=" + outFileName);
                        return;
                    }

                    Logger.logDebug("inFileName=" + inFileName + ", outFileName=" + outFileName);
                    FileOutputStream fos = new FileOutputStream(outFile);
                    ++count;
                    // At most two entries are accepted; a third fails the load.
                    if (count > 2) {
                        this.fail("too many files", "outFileName=" + outFileName);
                        return;
                    }

                    try {
                        int len;
                        // Copies the current entry in 8 KB chunks; read returns -1 at the end of
                        // that entry, not at the end of the archive.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                }
            } catch (FileNotFoundException e) {
                this.fail("FileNotFoundException2", "zipFile=" + zipFile);
                return;
            } catch (IOException e) {
                this.fail("ioException", "e...\n" + Utils.stackTraceToString(e));
                return;
            } finally {
                // A failure to close the stream also calls fail, even when every entry was
                // written.
                try {
                    zis.close();
                } catch (IOException e) {
                    this.fail("zis.close()", "e...\n" + Utils.stackTraceToString(e));
                }

            }

            // An empty archive is an error. With one entry, the existence checks below fail the
            // load.
            if (count == 0) {
                this.fail("No files found", "");
                return;
            }

            // Checked by expected file name, so only the exact png and bin outputs count.
            File binFile = new File(this.dir, SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".bin");
            if (!binFile.exists()) {
                this.fail("binFile missing", "file=" + binFile);
                return;
            }

            File pngFile = new File(this.dir, SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".png");
            if (!pngFile.exists()) {
                this.fail("pngFile missing", "file=" + pngFile);
                return;
            }

            // The zip is deleted only after both files are confirmed.
            zipFile.delete();
            this.onFilesReady();
        }

        /**
         * Logs with the tag, deletes the zip and any unpacked bin and png, then finishes the task
         * with a localized error.
         */
        private void fail(String tag, String details) {
            String zipUrl = SpriteTreeFileDownloadClientTask.this.getFileUri().toString();
            Logger.logSevereTagged("SpriteTreeServerLoadTask.unzipFiles(), " + tag, "myZipUrl=" + zipUrl + ", " + details);
            this.failed = true;

            try {
                File zipFile = new File(new URI(zipUrl));
                zipFile.delete();
                File binFile = new File(this.dir, SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".bin");
                if (binFile.exists()) {
                    binFile.delete();
                }

                File pngFile = new File(this.dir, SpriteTreeFileDownloadClientTask.this.fileBaseName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".png");
                if (pngFile.exists()) {
                    pngFile.delete();
                }
            } catch (URISyntaxException e) {
                this.errorFinish(new AppException("error", "" + Platform.getString("Landscape load error") + " 2"));
                e.printStackTrace();
            }

            this.errorFinish(new AppException("error", Platform.getString("Landscape load error")));
        }

        private void onFilesReady() {
            this.purgeOldVersions();
            this.finishLoad();
        }

        private void finishLoad() {
            this.done();
        }

        /**
         * Deletes files in dir that start with the base name but carry another version; with base
         * "trees" and version 3, "trees_2.bin" is deleted and "trees_3.png" is kept.
         */
        private void purgeOldVersions() {
            File[] files = this.dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                String name = file.getName();
                Logger.logDebug("file: " + file.getName());
                if (name.indexOf(SpriteTreeFileDownloadClientTask.this.fileBaseName) == 0) {
                    // One character after the base name is skipped as the separator, so
                    // "trees_2.bin" gives "2.bin" and then "2".
                    String versionString = name.substring(SpriteTreeFileDownloadClientTask.this.fileBaseName.length() + 1);
                    int dotIndex = versionString.lastIndexOf(".");
                    if (dotIndex == -1) {
                        Logger.reportAssert("Dot missing, name=" + name);
                        continue;
                    }

                    String versionIndexString = versionString.substring(0, dotIndex);
                    int versionIndex = 0;

                    try {
                        versionIndex = Integer.parseInt(versionIndexString);
                    } catch (NumberFormatException e) {
                        Logger.reportAssert("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString);
                        continue;
                    }

                    if (SpriteTreeFileDownloadClientTask.this.version != versionIndex) {
                        Logger.logDebug("old version file detected, name=" + name + ", purging...");
                        file.delete();
                    }
                }
            }

        }
    }
}
