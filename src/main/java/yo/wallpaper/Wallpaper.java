package yo.wallpaper;

import android.view.SurfaceHolder;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.cache.BitmapManager;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.gl.GLWallpaperService;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayedTask;
import rs.lib.task.Task;
import rs.lib.thread.BaseThreadController;

import yo.host.HostApp;
import yo.host.control.YoStageController;
import yo.lib.gl.YoLibrary;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.session.WallpaperState;

/**
 * The live wallpaper: the app's landscape stage drawn on the home screen, for the wallpaper's own
 * location (home unless told otherwise).
 */
public class Wallpaper extends GLWallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(getApplicationContext());
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends GLEngine {
        private final GlStageTask myGlRenderer;
        private final WallpaperState myState = new WallpaperState();
        private final WallpaperController myController;
        private WallpaperModel myModel;
        private StageController myStageController;
        private SoundManager mySound;
        private YoLibrary myYoLibrary;
        private boolean myIsPaused = true;
        private int myRenderMode = 1;
        private long myHomeInfoDelayMs;

        public WallpaperEngine() {
            myGlRenderer = new GlStageTask(this, "wallpaper");
            setRenderer(myGlRenderer);
            // a change of the stage asks for a frame, also between the frames of a still wallpaper
            myGlRenderer.renderRequester = this::requestRender;
            myGlRenderer.createdSignal.add(e -> onRendererCreated());
            mySound = new SoundManager(Wallpaper.this, "wallpaperSound");
            myController = new WallpaperController(this);
            myController.initialize();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            HostApp.getInstance().updateWallpaperInstalled();
        }

        /**
         * Runs on the engine's GL thread once the renderer has its thread controller: the stage
         * is made there and shown once the home landscape is loaded.
         */
        private void onRendererCreated() {
            // set before the app's first start, home's info is not stored yet: it is downloaded first,
            // and a failed download is tried again after a delay that grows with each failure, up to a minute
            String homeId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
            if (LocationInfoCollection.geti().get(homeId) == null) {
                RsSystemContext.geti().mainThread.enqueue(() -> {
                    ServerLocationInfoRequest request = new ServerLocationInfoRequest(homeId);
                    request.clientItem = "wallpaper";
                    Task task = new DelayedTask(myHomeInfoDelayMs, new LocationInfoDownloadTask(request, HostApp.getInstance().getModel().getLocationManager()));
                    task.onFinishSignal.addOnce(e -> {
                        myHomeInfoDelayMs = Math.min(2 * myHomeInfoDelayMs + 1000, 60000);
                        queueEvent(this::onRendererCreated);
                    });
                    task.start();
                    return null;
                });
                return;
            }
            myYoLibrary = YoLibrary.create(Thread.currentThread());
            myGlRenderer.stage = new Stage(myGlRenderer);
            // the surface's size may have come while home's info was downloaded, before the stage
            myGlRenderer.stage.setViewSize(myGlRenderer.getViewWidth(), myGlRenderer.getViewHeight());
            myModel = new WallpaperModel();
            myStageController = new StageController();
            myStageController.setParallaxSource(myController.getSleepState());
            // The stage's own textures (the sky atlas first) are loaded before it is set up.
            YoStage stage = myStageController.getYoStage();
            CompositeTask textureTask = stage.getTextureController().requestLoadTask();
            textureTask.onFinishCallback = e -> {
                if (!e.getTask().isSuccess()) {
                    Logger.logSevere("Wallpaper, stage textures not loaded, error=" + e.getTask().getError());
                    return;
                }
                onStageTexturesLoaded();
            };
            textureTask.start();
        }

        private void onStageTexturesLoaded() {
            if (myGlRenderer.isDisposed()) return;
            // the day, season and weather follow the location before the stage reads them
            myModel.getMomentModel().apply();
            myStageController.init();
            YoStage yoStage = myStageController.getStage();
            myGlRenderer.stage.addChild(yoStage);
            // the landscape stage fills the surface, also once it is resized
            yoStage.setSize(myGlRenderer.stage.getStageWidth(), myGlRenderer.stage.getStageHeight());
            myGlRenderer.stage.onResize.add(e -> yoStage.setSize(myGlRenderer.stage.getStageWidth(), myGlRenderer.stage.getStageHeight()));
            myState.stageModel = new WallpaperState.StageModel(myGlRenderer.stage);
            myState.stageModel.yoStage = yoStage;
            // the wait screen covers the stage while the landscape loads
            myController.getSessionManager().start();
            String landscapeId = WallpaperSettings.getLandscapeId();
            if (landscapeId == null) {
                landscapeId = HostApp.getInstance().getModel().findLandscapeId(myModel.getLocation().getId());
            }
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(yoStage, landscapeId);
            task.onFinishCallback = e -> onLandscapeLoaded(task);
            task.start();
        }

        private void onLandscapeLoaded(LandscapeLoadTask task) {
            if (myGlRenderer.isDisposed()) return;
            if (task.landscape == null) {
                Logger.logSevere("Wallpaper, landscape not loaded, landscapeId=" + task.landscapeId + ", error=" + task.getError());
            }
            myController.showLandscape(task.landscape);
            myStageController.start();
            if (myIsPaused) {
                myController.pause();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (myIsPaused == !visible) return;
            myIsPaused = !visible;
            if (visible) {
                myController.resume();
            } else {
                myController.pause();
            }
        }

        @Override
        public void onDestroy() {
            // the stage, the model and their timers belong to the engine's thread: they end
            // there, after the work already queued for them
            queueEventAndWait(this::disposeOnThread);
            super.onDestroy();
            HostApp.getInstance().updateWallpaperInstalled();
        }

        private void disposeOnThread() {
            myController.dispose();
            if (myStageController != null) {
                myStageController.dispose();
            }
            if (myModel != null) {
                myModel.dispose();
            }
            mySound.dispose();
            myGlRenderer.dispose();
        }

        public WallpaperState getController() {
            return myState;
        }

        public WallpaperModel getModel() {
            return myModel;
        }

        public YoStageController getRenderer() {
            return myStageController;
        }

        public GlStageTask getGlRenderer() {
            return myGlRenderer;
        }

        public SoundManager getSound() {
            return mySound;
        }

        public BaseThreadController getThread() {
            return myGlRenderer.getThreadController();
        }

        public boolean isPaused() {
            return myIsPaused;
        }

        /**
         * 1 draws every frame, 0 only when a render is requested.
         */
        public void setRenderMode(int mode) {
            myRenderMode = mode;
            // still: a frame a second keeps the engine thread's timers going
            setFrameInterval(mode == 1 ? 16 : 1000);
        }

        public int getRenderMode() {
            return myRenderMode;
        }

        private class StageController extends YoStageController {
            @Override
            protected YoStage createStage() {
                YoStage stage = new YoStage(myModel.getMomentModel(), myGlRenderer, mySound);
                stage.name = "YoStage Wallpaper";
                stage.getModel().name = "YoStage Wallpaper";
                this.stage = stage;
                return stage;
            }

            @Override
            protected void configureStage() {
                stage.setParallaxEnabled(WallpaperSettings.isOrientationTrackingEnabled());
            }
        }
    }
}
