/*
 * Builds a JPEG preview for a landscape package: it decodes the package's photo and mask at
 * reduced size, tints the mask a fixed color, lays it semi-transparently over the photo, and
 * writes the result to the thumbnail file that LandscapeFiles assigns to the landscape.
 * createThumbnail stores the request in fields, then loadImages reads the zip either as a content
 * stream or as a local ZipFile and fills the two bitmap fields through decodeScaled or
 * decodeZipEntry. Both decoders use one scheme: read the bounds, pick a power-of-two sample size
 * from the screen's short side, decode, crop to the requested size and apply the EXIF rotation.
 * recycleBitmaps releases the two source bitmaps on every path after loading.
 */
package yo.skyeraser.thumb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.cache.BitmapUtil;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.skyeraser.graphics.RotationHelper;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.io.ContentEntry;
import yo.skyeraser.core.stream.InputStreamSource;
import yo.skyeraser.core.stream.StreamOpener;

public class ThumbnailGenerator {
    /**
     * These are shared by all instances. dimPaint draws at alpha 180 of 255, and filterPaint
     * recolors each drawn pixel to a fixed color while keeping that pixel's alpha (SRC_IN).
     */
    private static Paint dimPaint = new Paint();
    private static Paint filterPaint;
    /**
     * Set by loadImages and released by recycleBitmaps; both must be non-null for a thumbnail to
     * be composed.
     */
    private Bitmap maskBitmap;
    private Bitmap photoBitmap;
    private Uri sourceUri;
    /**
     * Written by createThumbnail before it calls loadImages, which reads them, so they hold the
     * values of the latest call.
     */
    private int requestedWidth;
    private int requestedHeight;
    private Context context = RsSystemContext.getInstance().getContext();
    private final LandscapeFiles cache;
    private String cacheDir;


    static {
        dimPaint.setAlpha(180);
        filterPaint = new Paint();
        filterPaint.setColorFilter(new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN));
    }

    public ThumbnailGenerator(String cacheDir) {
        this.cacheDir = cacheDir;
        this.cache = new LandscapeFiles(this.context);
    }

    public File createThumbnail(Uri uri, LandscapeInfo landscapeInfo, int width, int height) {
        System.currentTimeMillis();

        this.requestedWidth = width;
        this.requestedHeight = height;
        this.sourceUri = uri;

        File thumbnailFile = this.cache.getThumbnailFile(landscapeInfo);
        File folder = thumbnailFile.getParentFile();
        if(!folder.exists()) {
            folder.mkdirs();
        }

        // An existing thumbnail is returned as is, without comparing it against the width and
        // height of this call.
        if(thumbnailFile.exists()) return thumbnailFile;

        this.loadImages();

        Bitmap mask = this.maskBitmap;
        // loadImages can leave one bitmap set while the other is missing, so whatever was loaded
        // is recycled before giving up.
        if(mask == null || this.photoBitmap == null) {

            recycleBitmaps();
            return null;
        }

        Bitmap bitmap;
        // A Canvas can only draw into a mutable bitmap, so an immutable decoded mask is replaced
        // by a mutable ARGB_8888 copy and the original is recycled.
        if(!mask.isMutable()) {
            bitmap = this.maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if(bitmap == null) {
                recycleBitmaps();
                return null;
            }

            this.maskBitmap.recycle();
            this.maskBitmap = bitmap;
        }

        // Tint the mask in place, then draw it dimmed over the photo
        Canvas canvas = new Canvas(this.maskBitmap);
        // Drawing the mask onto itself through filterPaint turns each visible pixel into the fixed
        // tint while keeping its transparency, so transparent parts of the mask leave the photo
        // uncovered.
        canvas.drawBitmap(this.maskBitmap, 0.0F, 0.0F, filterPaint);


        // The output has the photo's unrotated dimensions, and the mask is drawn at the same
        // origin and under the same matrix as the photo.
        bitmap = Bitmap.createBitmap(this.photoBitmap.getWidth(), this.photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        Matrix matrix = new Matrix();

        LandscapeViewManifest landscapeView = landscapeInfo.getManifest().getDefaultView();
        if(landscapeView.getRotation() != 0) {
            RotationHelper.applyRotation(matrix, landscapeView.getRotation(), this.photoBitmap.getWidth(), this.photoBitmap.getHeight());
        }

        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(this.photoBitmap, 0.0F, 0.0F, null);
        canvas.drawBitmap(this.maskBitmap, 0.0F, 0.0F, dimPaint);
        canvas.restore();

        recycleBitmaps();

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(thumbnailFile);
            if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("Unable to compress thumbnail");
            }
            stream.flush();
            stream.close();
        }
        catch(IOException e) {
            rs.lib.Logger.logSevere("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
            IoUtils.closeSilently(stream);
            // The partly written file is deleted so the exists check above cannot later return a
            // broken thumbnail.
            thumbnailFile.delete();
            bitmap.recycle();
            return null;
        }

        bitmap.recycle();

        // Returned only when saving succeeded.
        return thumbnailFile;
    }

    /**
     * Fills photoBitmap and maskBitmap from the entries named photo.jpg and mask.png, decoding
     * each to the requested size and skipping all other entries. It returns false, after recycling
     * anything already decoded, if the content stream cannot be opened or an IOException occurs.
     */
    private boolean loadImages() {
        Closeable zipStream = null;
        boolean isContentStream = this.sourceUri.getScheme().equals("content");
        Object rawStream;
        if(isContentStream) {
            try {
                rawStream = StreamOpener.openInputStream(this.context, this.sourceUri);
                if(rawStream == null) {
                    return false;
                }

                zipStream = new ZipInputStream((InputStream)rawStream);
                ZipEntry entry;
                while((entry = ((ZipInputStream)zipStream).getNextEntry()) != null) {
                    String name = entry.getName();
                    byte entryType = -1;
                    // Each hash case is paired with an equals check, so a name that only shares a
                    // hash code still ends with entryType -1 and is ignored.
                    switch(name.hashCode()) {
                    case -849126875:
                        if(name.equals("photo.jpg")) {
                            entryType = 0;
                        }
                        break;
                    case 273959975:
                        if(name.equals("mask.png")) {
                            entryType = 1;
                        }
                    }

                    switch(entryType) {
                    case 0:
                        // The image is decoded through a ContentEntry for the same uri and entry
                        // name, not from the zip stream at its current position.
                        this.photoBitmap = ThumbnailGenerator.decodeScaled(new ContentEntry(this.context, this.sourceUri, "photo.jpg"), this.requestedWidth, this.requestedHeight);
                        break;
                    case 1:
                        this.maskBitmap = ThumbnailGenerator.decodeScaled(new ContentEntry(this.context, this.sourceUri, "mask.png"), this.requestedWidth, this.requestedHeight);
                    }

                    // Scanning stops as soon as both images are present, so any later entries are
                    // not read.
                    if(this.maskBitmap != null && this.photoBitmap != null) {
                        return true;
                    }
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            }
            finally {
                IoUtils.closeSilently(zipStream);
            }
        }
        else {
            rawStream = null;
            String path = this.sourceUri.toString().replace("file://", "");

            try {
                ZipFile zipFile = new ZipFile(path);
                rawStream = zipFile;
                Enumeration entries = zipFile.entries();

                // Unlike the content branch, this loop visits every entry with no early exit.
                while(entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String name = entry.getName();
                    byte entryType = -1;
                    switch(name.hashCode()) {
                    case -849126875:
                        if(name.equals("photo.jpg")) {
                            entryType = 0;
                        }
                        break;
                    case 273959975:
                        if(name.equals("mask.png")) {
                            entryType = 1;
                        }
                    }

                    switch(entryType) {
                    case 0:
                        this.photoBitmap = decodeZipEntry(zipFile, entry, this.requestedWidth, this.requestedHeight);
                        break;
                    case 1:
                        this.maskBitmap = decodeZipEntry(zipFile, entry, this.requestedWidth, this.requestedHeight);
                    }
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                recycleBitmaps();
                return false;
            }
            finally {
                // rawStream holds the ZipFile, so the file is closed here whether decoding
                // succeeded or threw.
                IoUtils.closeSilently((Closeable)rawStream);
            }

            return true;
        }

        return true;
    }

    private void recycleBitmaps() {
        if(this.maskBitmap != null) {
            this.maskBitmap.recycle();
            this.maskBitmap = null;
        }

        if(this.photoBitmap != null) {
            this.photoBitmap.recycle();
            this.photoBitmap = null;
        }
    }

    /**
     * Rounds up to a power of two through log base 2: 3 gives ceil(1.58) = 2 and so 4, 5 gives
     * ceil(2.32) = 3 and so 8, and 0 or any negative value gives 1.
     */
    private static int nextPowerOfTwo(int input) {
        if(input <= 0) {
            return 1;
        }
        else {
            double exponent = Math.ceil(Math.log((double)input) / Math.log(2.0D));
            return (int)Math.pow(2.0D, exponent);
        }
    }

    /**
     * Reads the source three times, once for bounds, once to decode and once for the EXIF
     * rotation, so the source must open a fresh stream on each call. Returns null when the image
     * cannot be decoded, and turns an OutOfMemoryError during decoding into an IOException.
     */
    public static Bitmap decodeScaled(InputStreamSource source, int requestedWidth, int requestedHeight) throws IOException {
        Bitmap result = null;
        InputStream boundsStream = source.openStream();
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        if(!boundsStream.markSupported()) {
            boundsStream = new BufferedInputStream(boundsStream);
        }

        ((InputStream)boundsStream).mark(1048576);
        BitmapFactory.decodeStream((InputStream)boundsStream, (Rect)null, boundsOptions);
        IoUtils.closeSilently(boundsStream);
        int[] screenSize = DisplayUtil.getScreenSize(RsSystemContext.getInstance().getContext());
        int widthScreen = screenSize[0];
        int heightScreen = screenSize[1];
        int widthBitmap = boundsOptions.outWidth;
        int heightBitmap = boundsOptions.outHeight;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int wideSide = Math.max(widthBitmap, heightBitmap);
        int smallSide = Math.min(widthScreen, heightScreen);
        // Compares the image's longer side with the screen's shorter side. For a 4000x3000 image
        // on a 1080x1920 screen, 4000/1080 = 3.7 floors to 3, nextPowerOfTwo gives 4, and the
        // decode comes out near 1000x750. An image smaller than the screen gives ratio 0 and
        // sample size 1.
        int ratio = (int)Math.round(Math.floor((float)wideSide / (float)smallSide));
        int sampleSize = nextPowerOfTwo(ratio);
        decodeOptions.inSampleSize = sampleSize;
        InputStream stream = null;
        stream = source.openStream();

        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(stream, (Rect)null, decodeOptions);
        }
        catch(OutOfMemoryError e) {
            throw new IOException("Unable decode image");
        }
        finally {
            IoUtils.closeSilently(stream);
        }

        if(decoded == null) {
            return result;
        } 
        else {
            stream = source.openStream();
            int rotation = ExifUtils.getRotation(stream);
            // At 90 or 270 degrees the image will be turned a quarter, so the requested sides are
            // swapped before cropping; 180 gives 2 % 2 = 0 and keeps them.
            if(rotation / 90 % 2 != 0) {
                int swap = requestedWidth;
                requestedWidth = requestedHeight;
                requestedHeight = swap;
            }

            // extractThumbnail scales and center-crops to exactly the requested size, and rotating
            // afterwards gives the final bitmap the sides the caller asked for.
            result = ThumbnailUtils.extractThumbnail(decoded, requestedWidth, requestedHeight);
            decoded.recycle();
            Utils.assertTrue(!result.isRecycled(), "thumb is recycled!");
            if(result.isRecycled()) {
                Logger.reportAssert("thumb is recycled!");
                return null;
            }
            else {
                IoUtils.closeSilently(stream);
                return BitmapUtil.rotateBitmap2(result, rotation);
            }
        }
    }

    /**
     * Sizes, crops and rotates the same way as decodeScaled, but all three reads share one entry
     * stream, which is rewound to its mark when possible instead of reopened.
     */
    public static Bitmap decodeZipEntry(ZipFile zipFile, ZipEntry entry, int requestedWidth, int requestedHeight) throws IOException {
        Bitmap result = null;

        InputStream stream = zipFile.getInputStream(entry);
        BitmapFactory.Options optRaw = new BitmapFactory.Options();
        optRaw.inJustDecodeBounds = true;
        if(!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }

        // The mark lets up to 1 MiB be reread after the bounds pass; past that, reset fails and
        // resetOrReopen opens the entry again.
        stream.mark(1048576);
        BitmapFactory.decodeStream(stream, (Rect)null, optRaw);
        int[] screenSize = DisplayUtil.getScreenSize(RsSystemContext.getInstance().getContext());
        int widthScreen = screenSize[0];
        int heightScreen = screenSize[1];
        int widthBitmap = optRaw.outWidth;
        int heightBitmap = optRaw.outHeight;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int wideSide = Math.max(widthBitmap, heightBitmap);
        int smallSide = Math.min(widthScreen, heightScreen);
        int ratio = (int)Math.round(Math.floor((float)wideSide / (float)smallSide));
        int sampleSize = nextPowerOfTwo(ratio);
        decodeOptions.inSampleSize = sampleSize;
        stream = resetOrReopen(stream, zipFile, entry);

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream, (Rect)null, decodeOptions);
        }
        catch(OutOfMemoryError e) {
            throw new IOException("Unable decode image");
        }

        if(bitmap == null) return result;

        stream = resetOrReopen(stream, zipFile, entry);
        int rotation = ExifUtils.getRotation(stream);
        if(rotation / 90 % 2 != 0) {
            int swap = requestedWidth;
            requestedWidth = requestedHeight;
            requestedHeight = swap;
        }

        result = ThumbnailUtils.extractThumbnail(bitmap, requestedWidth, requestedHeight);
        bitmap.recycle();
        Utils.assertTrue(!result.isRecycled(), "thumb is recycled!");
        if(result.isRecycled()) {
            Logger.reportAssert("thumb is recycled!");
            return null;
        }
        else {
            IoUtils.closeSilently(resetOrReopen(stream, zipFile, entry));
            return BitmapUtil.rotateBitmap2(result, rotation);
        }
    }

    /**
     * Returns the given stream rewound to its mark, or, if reset throws, closes it and returns a
     * new stream from the start of the entry. Callers must continue with the returned stream.
     */
    private static InputStream resetOrReopen(InputStream stream, ZipFile zipFile, ZipEntry entry) throws IOException {
        try {
            stream.reset();
        }
        catch(IOException e) {
            IoUtils.closeSilently(stream);
            stream = zipFile.getInputStream(entry);
        }

        return stream;
    }
}
