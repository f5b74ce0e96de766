/*
 * Loads rounded landscape thumbnails into image views with Picasso. For each item it uses a file
 * path for content and local landscapes and a network download for the rest. When the thumbnail
 * file cannot be loaded, it runs a ThumbnailTask, tracked in pendingTasks by item url, and reports
 * the result through thumbReady with the list index. Every url it touches is recorded in urls, so
 * cancelLoads can cancel tagged requests and clearCache can invalidate Picasso's cached images.
 * setSize must be called before any file-based load. The static dispose timer delays cache
 * invalidation until it fires or a new loader cancels it.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.util.UnitUtils;
import rs.lib.collection.ListUtils;
import rs.lib.display.FloatPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.network.NetworkUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.RoundedTransformation;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.thumb.ThumbnailTask;

public class ThumbnailLoader {
    /**
     * Posted to the main handler by onDownloadDone, so clearEvents is dispatched later from the
     * handler's queue and not from inside the download callback.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            ThumbnailLoader.this.clearEvents.dispatch(null);
        }
    };
    public Signal<ThumbnailEvent> thumbReady = new Signal<>();
    /**
     * Set by release; once it is true, finished thumbnail tasks and downloads no longer notify
     * listeners.
     */
    private boolean disposed;
    /**
     * Holds item urls, download urls and generated file urls; the first two are added only once.
     * The list object is shared with DisposeTimerListener, so urls added later are still
     * invalidated when the timer fires.
     */
    private List<String> urls = new ArrayList();
    private final LandscapeFiles eraser;
    private FloatPoint thumbSize;
    /**
     * Static so it outlives the loader that started it; the next loader's constructor cancels it,
     * and clearCache does its work only while it is set.
     */
    private static Timer disposeTimer;
    /**
     * Keyed by item url; an entry means a ThumbnailTask is running for that item, which blocks
     * both a second task and Picasso loads of its file.
     */
    private Map<String, ThumbnailTask> pendingTasks = new ConcurrentHashMap();
    public Signal clearEvents = new Signal();
    /**
     * Distinct urls whose download has ended, with success or error; its size decides when
     * clearEvents fires.
     */
    private Set<String> finishedUrls = new HashSet();
    private Handler handler = RsSystemContext.getInstance().getMainHandler();
    /**
     * Holds the latest callback for each download url; a repeat download of the same url replaces
     * the entry.
     */
    private Map<String, DownloadCallback> callbacks = new HashMap();
    private Picasso picasso;
    private RoundedTransformation roundedTransform;

    /**
     * Success and failure are handled the same way: both count the url as finished in
     * onDownloadDone.
     */
    private class DownloadCallback implements com.squareup.picasso.Callback {
        private final String url;

        public DownloadCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess() {
            Logger.logFormattedIfDebug("LandscapeThumbnailLoader", "download: success %s", this.url);
            ThumbnailLoader.this.onDownloadDone(this.url);
        }

        @Override
        public void onError(Exception e) {
            Logger.logFormattedIfDebug("LandscapeThumbnailLoader", "download: onError %s", this.url);
            ThumbnailLoader.this.onDownloadDone(this.url);
        }
    }

    /**
     * Static and given its own Picasso and list references, so it holds no reference to the loader
     * that started the timer.
     */
    protected static class DisposeTimerListener implements EventListener {
        private final List<String> urls;
        private final Picasso picasso;

        public DisposeTimerListener(Picasso picasso, List<String> urls) {
            this.picasso = picasso;
            this.urls = urls;
        }

        @Override
        public void onEvent(Object event) {
            onDisposeTimer((Event) event);
        }

        public void onDisposeTimer(Event e) {
            ThumbnailLoader.clearCache(this.picasso, this.urls);
        }
    }

    /**
     * Carries the index passed to loadThumbnail together with the item whose thumbnail file is
     * ready.
     */
    public static class ThumbnailEvent extends Event {
        public LandscapeItem item;
        public int index;

        public ThumbnailEvent(int i, LandscapeItem landscapeItem) {
            super(Companion.getDefaultType());
            this.index = i;
            this.item = landscapeItem;
        }
    }

    /**
     * Cancels and detaches any dispose timer left by an earlier loader, so that loader's cache
     * invalidation does not run while this one uses the same Picasso instance.
     */
    public ThumbnailLoader(Context context) {
        if (disposeTimer != null) {
            Logger.logWithTag("LandscapeThumbnailLoader", "init: removing dispose timer");
            disposeTimer.cancel();
            disposeTimer.tickEvent.removeAll();
            disposeTimer = null;
        }
        this.eraser = new LandscapeFiles(context);
        this.picasso = Picasso.get();
        // Uses a corner radius of 5 dp converted to pixels, applied to every thumbnail this loader
        // shows.
        this.roundedTransform = new RoundedTransformation(UnitUtils.dpToPx(context, 5), 0);
    }

    /**
     * Marks the loader disposed and drops all listeners before cancelling loads, so no late
     * callback reaches a removed listener. Cache invalidation runs only when isDestroying is true
     * and a dispose timer is still set.
     */
    public void release(boolean isDestroying) {
        Utils.flushWorkerQueue();
        this.disposed = true;
        this.thumbReady.removeAll();
        this.clearEvents.removeAll();
        cancelLoads();
        if (isDestroying) {
            clearCache(this.picasso, this.urls);
        }
    }

    /**
     * Cancels by tag; only downloads carry a url tag, so file loads of generated thumbnails are
     * not affected.
     */
    public void cancelLoads() {
        for (int i = 0; i < this.urls.size(); i++) {
            this.picasso.cancelTag((String) this.urls.get(i));
        }
    }

    /**
     * Schedules clearCache for the urls seen so far. The delay is 10 minutes (600000 ms), or 10
     * seconds (10000 ms) when debug logging is on.
     */
    public void startDisposeTimer() {
        Logger.logWithTag("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        Utils.flushWorkerQueue();
        int timeout = 10;
        TimeUnit unit = TimeUnit.MINUTES;
        if (Logger.debugLogging) {
            timeout = 10;
            unit = TimeUnit.SECONDS;
        }
        disposeTimer = new Timer(unit.toMillis((long) timeout), 1);
        DisposeTimerListener listener = new DisposeTimerListener(this.picasso, this.urls);
        disposeTimer.tickEvent.add(listener);
        disposeTimer.start();
    }

    /**
     * Does nothing unless a dispose timer is set. It first stops and clears that timer, so
     * invalidation happens at most once per timer, then invalidates every recorded url in
     * Picasso's cache.
     */
    private static void clearCache(final Picasso picasso, List<String> urls) {
        Logger.logFormatted("LandscapeThumbnailLoader", "clearCache: items %d", Integer.valueOf(urls.size()));
        Timer timer = disposeTimer;
        if (timer == null) {
            return;
        }
        timer.stop();
        disposeTimer = null;
        if (!urls.isEmpty()) {
            ListUtils.forEach(urls, new ListUtils.ItemRunnable<String>() {
                @Override
                public void run() {
                    picasso.invalidate(Uri.parse((String) getItem()));
                }
            });
        }
        Logger.logWithTag("LandscapeThumbnailLoader", "clearCache: finished");
    }

    public void loadThumbnail(Context context, final int index, LandscapeItem item, ImageView imageView) {
        Utils.flushWorkerQueue();
        if (!this.urls.contains(item.url)) {
            this.urls.add(item.url);
        }
        // The order matters: content urls take the file path before the local check, and only
        // items that are neither content nor local fall through to a network download.
        if (LandscapeInfo.isContentUrl(item.contentUrl)) {
            loadContentThumbnail(index, item, imageView);
            return;
        }
        boolean isLocal = false;
        if (!(item.info == null || !LandscapeInfo.isLocal(item.info.getId()))) {
            isLocal = true;
        }
        if (isLocal) {
            loadLocalThumbnail(index, imageView, item);
        } else if (!NetworkUtils.isOffline() || !LandscapeInfo.isRemote(item.contentUrl)) {
            downloadUrl(context, item.thumbnailUrl, imageView);
        }
    }

    private void downloadUrl(Context context, String url, ImageView imageView) {
        Logger.logFormattedIfDebug("LandscapeThumbnailLoader", "download: %s", url);
        if (!this.urls.contains(url)) {
            this.urls.add(url);
        }
        DownloadCallback callback = new DownloadCallback(url);
        this.callbacks.put(url, callback);
        // Cancelling the view's previous request first keeps a recycled view from later receiving
        // an older image.
        this.picasso.cancelRequest(imageView);
        // The url tag is what cancelLoads uses; fit() scales to the view's laid-out size, not to
        // thumbSize.
        this.picasso.load(url).tag(url).placeholder((int) R.drawable.landscape_thumb_placeholder).fit().transform(this.roundedTransform).into(imageView, callback);
    }

    private void loadContentThumbnail(final int index, final LandscapeItem item, ImageView imageView) {
        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);
        // Skips the load while a task for this item is running, leaving the placeholder set just
        // above.
        if (this.pendingTasks.get(item.url) == null) {
            // An error loading the thumbnail file is what starts generateThumbnail. thumbSize must
            // already be set by setSize, or reading offsetX here throws.
            this.picasso.load(this.eraser.getThumbnailFile(item.info)).placeholder((int) R.drawable.landscape_thumb_placeholder).centerCrop().resize(Math.round(this.thumbSize.offsetX), Math.round(this.thumbSize.offsetY)).transform(this.roundedTransform).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    ThumbnailLoader.this.generateThumbnail(index, item);
                }
            });
        }
    }

    /**
     * Follows the same flow as the content path: show the placeholder, skip while a task is
     * pending, and generate the thumbnail when the file load fails.
     */
    private void loadLocalThumbnail(final int index, ImageView imageView, final LandscapeItem item) {
        imageView.setImageResource(R.drawable.landscape_thumb_placeholder);
        if (this.pendingTasks.get(item.url) == null) {
            this.picasso.load(this.eraser.getThumbnailFile(item.info)).placeholder((int) R.drawable.landscape_thumb_placeholder).centerCrop().resize(Math.round(this.thumbSize.offsetX), Math.round(this.thumbSize.offsetY)).transform(this.roundedTransform).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    ThumbnailLoader.this.generateThumbnail(index, item);
                }
            });
        }
    }

    /**
     * Returns early if a task for item.url is already registered, so repeated load errors start
     * only one task at a time.
     */
    private void generateThumbnail(final int index, final LandscapeItem item) {
        Utils.flushWorkerQueue();
        LandscapeInfo info = item.info;
        if (this.pendingTasks.containsKey(item.url)) {
            return;
        }
        ThumbnailTask task = new ThumbnailTask();
        task.setLandscapeInfo(info);
        // Both listeners are one-shot; cleanup removes the pending entry, and the result carries
        // the generated File.
        task.cleanupSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Object event) {
                ThumbnailLoader.this.removePending(item, event);
            }
        });
        task.resultSignal.addOnce(new EventListener() {
            @Override
            public void onEvent(Object event) {
                ThumbnailLoader.this.onThumbFileReady(index, item, (File) event);
            }
        });
        task.setCacheRoot(this.eraser.getCacheRoot());
        // Registered before execute, so a load attempt made in the meantime sees the task as
        // pending.
        this.pendingTasks.put(item.url, task);
        Uri uri;
        if (info.getLocalPath() != null) {
            uri = Uri.parse("file://" + info.getLocalPath());
        } else {
            uri = info.getUri();
        }
        // The arguments are the source uri, then width and height rounded from thumbSize; for
        // example, a size of 120.6 by 80.4 passes "121" and "80".
        task.execute(new String[]{uri.toString(), String.valueOf(Math.round(this.thumbSize.offsetX)), String.valueOf(Math.round(this.thumbSize.offsetY))});
    }

    private void removePending(LandscapeItem item, Object result) {
        this.pendingTasks.remove(item.url);
    }

    /**
     * Records the generated file's url so clearCache also invalidates it; after release the result
     * is dropped.
     */
    private void onThumbFileReady(int index, LandscapeItem item, File file) {
        Logger.logFormatted("LandscapeThumbnailLoader", "onThumbFileReady: %s", file);
        if (!this.disposed) {
            this.urls.add("file://" + file.getAbsolutePath());
            // no longer loading when the listeners show it (the task's cleanup comes after)
            removePending(item, file);
            this.thumbReady.dispatch(new ThumbnailEvent(index, item));
        }
    }

    /**
     * Ignores results after release and repeated results for the same url; the post lets
     * clearEvents run after the current Picasso callback returns.
     */
    private void onDownloadDone(String url) {
        if (!this.disposed) {
            boolean z = true;
            if (!this.finishedUrls.contains(url)) {
                this.finishedUrls.add(url);
                // Notifies listeners once exactly two distinct downloads have finished
                if (2 != this.finishedUrls.size()) {
                    z = false;
                }
                if (z) {
                    this.handler.post(this.flushRunnable);
                }
            }
        }
    }

    /**
     * Must be called before any file load or thumbnail task, which read offsetX and offsetY as the
     * width and height.
     */
    public void setSize(FloatPoint size) {
        this.thumbSize = size;
    }
}
