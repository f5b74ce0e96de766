/*
 * Loads a texture atlas from a texture file and a .bin region table, either by path or by Android
 * resource ids, and builds a SpriteTreeAtlas from them. doInit adds both loads to a main composite
 * task. When that task finishes without error or cancellation, a callback task is added and the
 * atlas is built on the renderer's thread, after which the bin task is dropped. setOnReadyListener
 * can instead build the atlas at once from loads that have already finished. doDispose releases
 * the atlas, or the loose texture if no atlas was built.
 */
package rs.lib.gl.spritetree;

import android.content.Context;
import android.text.TextUtils;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import rs.lib.DpiUtil;
import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.ClipRect;
import rs.lib.display.Renderer;
import rs.lib.display.SimpleTextureLoadTask;
import rs.lib.display.TextureLoadTask;
import rs.lib.gl.spritetree.data.BinaryLoadTask;
import rs.lib.gl.spritetree.data.SpriteTreeData;
import rs.lib.gl.spritetree.data.SpriteTreeEntry;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

public class TextureAtlasLoadTask extends CompositeTask {
    private CompositeTask mainTask;
    private TextureLoadTask textureTask;
    private BinaryLoadTask<SpriteTreeData> binTask;
    private SpriteTreeAtlas atlas;
    private String pngPath;
    private String path;
    private Renderer renderer;
    private Context context;
    private boolean useCache;
    /**
     * Runs when the main task finishes. A cancelled or failed run returns early, so no atlas is
     * built.
     */
    private Task.FinishCallback onFinishListener = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            if (TextureAtlasLoadTask.this.mainTask.isCancelled()) {
                return;
            }

            if (TextureAtlasLoadTask.this.mainTask.getError() != null) {
                Logger.logDebug("TextureAtlasLoadTask error=" + TextureAtlasLoadTask.this.mainTask.getError() + ", path=" + TextureAtlasLoadTask.this.path);
                return;
            }

            // Added before scheduling, so this composite holds an unfinished child until done() is
            // called once the atlas exists.
            final CallbackTask task = new CallbackTask();
            task.setName("TextureAtlasLoadTask, glTask");
            TextureAtlasLoadTask.this.add(task);
            // The atlas is built on the renderer's GL thread
            TextureAtlasLoadTask.this.renderer.getThreadController().callLater(() -> {
                // A task cancelled or disposed before the GL thread gets here builds nothing.
                if (TextureAtlasLoadTask.this.myIsCancelled) {
                    return null;
                } else if (TextureAtlasLoadTask.this.myIsDisposed) {
                    return null;
                } else {
                    SpriteTreeData data = (SpriteTreeData) TextureAtlasLoadTask.this.binTask.getResult();
                    TextureAtlasLoadTask.this.atlas = TextureAtlasLoadTask.this.buildAtlas(data);
                    TextureAtlasLoadTask.this.mainTask.remove(TextureAtlasLoadTask.this.binTask);
                    TextureAtlasLoadTask.this.binTask = null;
                    task.done();
                    // The renderer reference is dropped once the atlas exists.
                    TextureAtlasLoadTask.this.renderer = null;
                    return null;
                }
            });
        }
    };
    /**
     * Copied onto the texture in buildAtlas, along with dpiId and hackScale.
     */
    public int filtering;
    /**
     * Index into DpiUtil.dirNames; -1 leaves the path without a dpi folder.
     */
    public int dpiId;
    public float hackScale;
    public int resourceDpi;
    /**
     * Extension of the texture file; the region table always uses ".bin".
     */
    public String extension;
    public boolean cacheEnabled;
    public int atlasId;
    private int binResourceId;
    private int pngResourceId;

    public TextureAtlasLoadTask(Renderer renderer, String path) {
        this(renderer, path, true);
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    /**
     * useCache is passed to both the texture load and the bin load.
     */
    public TextureAtlasLoadTask(Renderer renderer, String path, boolean useCache) {
        this.filtering = 0;
        this.dpiId = -1;
        this.hackScale = 1.0F;
        this.resourceDpi = -1;
        this.extension = "png";
        this.cacheEnabled = false;
        this.atlasId = -1;
        this.binResourceId = -1;
        this.pngResourceId = -1;
        this.renderer = renderer;
        this.setPath(path);
        this.useCache = useCache;
    }

    /**
     * Resource ids of -1 mean unset; doInit needs a context and a png id to start a resource load.
     */
    public TextureAtlasLoadTask(Renderer renderer, Context context, int pngResourceId, int binResourceId) {
        this.filtering = 0;
        this.dpiId = -1;
        this.hackScale = 1.0F;
        this.resourceDpi = -1;
        this.extension = "png";
        this.cacheEnabled = false;
        this.atlasId = -1;
        this.binResourceId = -1;
        this.pngResourceId = -1;
        this.renderer = renderer;
        this.context = context;
        this.pngResourceId = pngResourceId;
        this.binResourceId = binResourceId;
        this.setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
    }

    /**
     * An existing atlas owns the texture and is disposed. Otherwise the texture from an unused
     * texture task is disposed directly, after cancelling that task if it is running. A bin task
     * that has not finished is cancelled.
     */
    @Override
    protected void doDispose() {
        if (this.atlas != null) {
            if (this.atlas.getTexture() != null) {
                this.atlas.dispose();
            }

            this.atlas = null;
        } else if (this.textureTask != null) {
            if (!this.textureTask.isFinished()) {
                this.textureTask.cancel();
            }

            BaseTexture texture = this.textureTask.getTexture();
            if (texture != null) {
                texture.dispose();
            }

            this.textureTask = null;
        }

        if (this.binTask != null) {
            if (!this.binTask.isFinished()) {
                this.binTask.cancel();
            }

            this.binTask = null;
        }

    }

    public void setPath(String path) {
        this.path = path;
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    @Override
    protected void doInit() {
        this.pngPath = null;
        // Needs a path, or a context with a png resource id; with neither, nothing is added. A
        // disposed renderer cancels the task instead.
        if (this.path != null || this.context != null && this.pngResourceId != -1) {
            if (this.renderer.isDisposed()) {
                this.cancel();
            } else {
                this.mainTask = new CompositeTask();
                this.mainTask.setName("TextureAtlasLoadTask.myMainTask");
                String v = this.path;
                String prefix = null;
                // Insert the dpi folder right before the file name
                if (this.dpiId != -1 && v != null) {
                    int i = v.lastIndexOf("/");
                    if (i != -1) {
                        prefix = v.substring(0, i);
                        v = v.substring(i + 1);
                    }

                    v = DpiUtil.dirNames[this.dpiId] + "/" + v;
                    if (prefix != null) {
                        v = prefix + "/" + v;
                    }
                }

                String binPath;
                if (v != null) {
                    // The texture file has the extension field's extension ("png" unless set).
                    this.pngPath = v + "." + this.extension;
                    this.textureTask = new SimpleTextureLoadTask(this.renderer, this.pngPath, this.useCache);
                    this.mainTask.add(this.textureTask);

                    // The region table shares the base path, e.g. "atlas/D/trees.bin", whatever
                    // the texture extension is.
                    binPath = v + ".bin";
                    this.binTask = new BinaryLoadTask<>(binPath, this.useCache, (buffer) -> {
                        return parseBin(buffer);
                    });
                    this.mainTask.add(this.binTask);
                } else if (this.context != null && this.pngResourceId != -1) {
                    this.textureTask = new SimpleTextureLoadTask(this.renderer, this.context, this.pngResourceId, this.resourceDpi);
                    this.mainTask.add(this.textureTask);
                    this.binTask = new BinaryLoadTask<>(this.context, this.binResourceId, (buffer) -> {
                        return buildBin(buffer);
                    });
                    this.mainTask.add(this.binTask);
                }

                this.mainTask.onFinishCallback = this.onFinishListener;
                this.add(this.mainTask);
            }
        }
    }

    /**
     * Path loads and resource loads both parse the buffer through SpriteTreeData.parse.
     */
    private static Table parseBin(ByteBuffer buf) {
        return SpriteTreeData.parse(buf);
    }

    private static Table buildBin(ByteBuffer buf) {
        return SpriteTreeData.parse(buf);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (Logger.traceEnabled) {
            Logger.logDebug("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.myName);
        }

    }

    /**
     * Reports at once, without waiting: with the existing atlas, with null if either load has not
     * succeeded, or with an atlas built now from both results. After the GL-thread build, atlas is
     * set, so the first branch applies.
     */
    private void onBinLoaded(TextureAtlasLoadTask.OnReadyListener listener) {
        if (this.atlas != null) {
            listener.onReady(this.atlas);
        } else if (!this.binTask.isSuccess()) {
            listener.onReady((SpriteTreeAtlas)null);
        } else if (!this.textureTask.isSuccess()) {
            listener.onReady((SpriteTreeAtlas)null);
        } else {
            this.atlas = this.buildAtlas((SpriteTreeData)this.binTask.getResult());
            this.remove(this.binTask);
            this.binTask = null;
            this.textureTask = null;
            listener.onReady(this.atlas);
        }
    }

    /**
     * Takes the texture over from the texture task and clears that field, so doDispose releases
     * the texture through the atlas. The texture is named after path, which is null for resource
     * loads.
     */
    private SpriteTreeAtlas buildAtlas(SpriteTreeData bin) {
        BaseTexture baseTexture = this.textureTask.getTexture();
        this.textureTask = null;
        if (baseTexture == null) {
            Logger.logSevere("baseTexture is null");
        }

        baseTexture.filtering = this.filtering;
        baseTexture.dpiId = this.dpiId;
        baseTexture.hackScale = this.hackScale;
        baseTexture.name = this.path;
        Map<String, ClipRect> regions = new HashMap();
        this.fillRegions(bin, regions);
        return new SpriteTreeAtlas(baseTexture, regions);
    }

    /**
     * Numeric fields arrive as strings and go through parseIntOrZero, so blank or bad values
     * become 0. Frame size is set only when frame width and height are both non-empty, while frame
     * x and y are always set. A repeated name overwrites the earlier rectangle.
     */
    private void fillRegions(SpriteTreeData bin, Map<String, ClipRect> outRegions) {
        int n = bin.count();

        for(int i = 0; i < n; ++i) {
            SpriteTreeEntry entry = bin.get(i);
            String regionName = entry.getName();
            ClipRect record = new ClipRect(Utils.parseIntOrZero(entry.getX()), Utils.parseIntOrZero(entry.getY()), Utils.parseIntOrZero(entry.getWidth()), Utils.parseIntOrZero(entry.getHeight()));
            String widthString = null;
            String heightString = null;
            if (!TextUtils.isEmpty(entry.getFrameWidth())) {
                widthString = entry.getFrameWidth();
            }

            if (!TextUtils.isEmpty(entry.getFrameHeight())) {
                heightString = entry.getFrameHeight();
            }

            if (widthString != null && heightString != null) {
                record.frameWidth = Utils.parseIntOrZero(widthString);
                record.frameHeight = Utils.parseIntOrZero(heightString);
            }

            record.frameX = Utils.parseIntOrZero(entry.getFrameX());
            record.frameY = Utils.parseIntOrZero(entry.getFrameY());

            outRegions.put(regionName, record);
        }

    }

    /**
     * The listener is not stored: it is called once, right away, through onBinLoaded.
     */
    public void setOnReadyListener(TextureAtlasLoadTask.OnReadyListener listener) {
        this.onBinLoaded(listener);
    }

    public SpriteTreeAtlas getAtlas() {
        return this.atlas;
    }

    public interface OnReadyListener {
        void onReady(SpriteTreeAtlas atlas);
    }
}
