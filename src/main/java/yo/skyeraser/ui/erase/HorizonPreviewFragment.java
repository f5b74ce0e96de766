/*
 * A photo-editing screen that shows the user's photo, with its erased sky cut out, over a live sky
 * stage rendered by a GL view. It runs in one of three modes: preview (swipe to move the sky's
 * time of day), horizon level, or pan and crop. onCreateView builds the GL view and a composite
 * load task made of a setup task, a bitmap task and, once the GL surface exists, the stage's
 * texture task. When all of them finish, the stage is attached on the GL thread and the UI is
 * revealed through the UI handler. The horizon level is kept in two forms: it is saved into the
 * landscape manifest in photo coordinates, and it is applied to the stage landscape in view
 * pixels.
 */
package yo.skyeraser.ui.erase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import rs.lib.RsSystemContext;
import rs.lib.cache.BitmapManager;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import skyeraser.SkyEraserView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.graphics.RotationHelper;
import yo.skyeraser.loader.HorizonLevelLoader;
import yo.skyeraser.utils.Logger;
import yo.skyeraser.ui.util.ViewUtil;
import yo.skyeraser.ui.view.PreviewPhotoView;

public abstract class HorizonPreviewFragment extends BaseFragment implements PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
    /**
     * Mode values chosen with setMode; any other value makes onCreateView throw
     * IllegalArgumentException.
     */
    private static final int MODE_PREVIEW = 1;
    private static final int MODE_HORIZON = 2;
    private static final int MODE_CROP = 3;

    private SkyEraserView glView;
    private View containerView;
    private Bitmap previewBitmap;
    /**
     * True while the HorizonLevelLoader is estimating a level; while it is set, onPreloadFinished
     * leaves the splash to onLoadFinished.
     */
    private boolean horizonLoading;
    /**
     * Set at the end of onStageLoaded; until then updateSkyHorizon only logs instead of touching
     * the stage.
     */
    private boolean stageLoaded;
    /**
     * Set when back is used to leave horizon or preview mode, so that onLeave reports result 2
     * instead of OK.
     */
    private boolean exitRequested;
    /**
     * Checked by the surface and load-finish callbacks so that work queued before onDestroyView
     * does nothing afterwards.
     */
    private boolean destroyed;
    private int mode = MODE_PREVIEW;
    /**
     * Finishes only when setupTask, bitmapLoadTask and the texture task added in onSurfaceCreated
     * are all done.
     */
    private CompositeTask loadTasks;
    private CallbackTask setupTask;
    private CallbackTask bitmapLoadTask;
    private Handler uiHandler;
    private GestureDetector gestureDetector;
    /**
     * Despite the name, this is the number of horizontal pixels per hour of swiped time, because
     * the width is split into 24 parts; a swipe across the full width moves the sky a whole day.
     */
    private float pixelsPerDegree;
    private LocationManager locationManager;
    private Location location;
    private MomentModel momentModel;
    private YoStage stage;
    /**
     * Set by acceptEdits so that onLeave in crop mode reports OK even when the crop itself has not
     * been completed.
     */
    private boolean accepted;
    /**
     * True once the stage has been added to the GL root; onPreviewReady and the loader callback
     * use it to decide whether they can hide the splash themselves.
     */
    private boolean stageAttached = false;
    /**
     * Hour of day used while swiping in preview mode, kept in [0, 24); -1 until onStageLoaded
     * reads it from the moment.
     */
    private float localHour = -1;
    private PanAndCropController cropController;
    private ViewGroup cropContainer;
    private PreviewPhotoView previewView;
    private View splashView;
    private Button actionButton;
    /**
     * Options menu for horizon mode, chosen in onPhotoDataLoaded; 0 means the empty menu is used.
     */
    private int menuResId;
    private ViewGroup guideSection;

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, and GL-thread
     * code uses it to get work onto that thread.
     */
    protected HorizonPreviewFragment(String id) {
        super(id);
        uiHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is rebuilt per mode in onCreateOptionsMenu and invalidated after photo
        // data arrives.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_layout, container, false);
        // Cleared because a fragment can get a new view after onDestroyView has set it.
        this.destroyed = false;
        initViews(view);
        // Each mode logs its own analytics event and picks its own guide section, which alignGuide
        // and updateHorizonThreshold later position.
        if (mode == MODE_HORIZON) {
            if (getSettings().logEvents) {
                RsSystemContext.getInstance().analytics.logEvent("dse_horizon_level", new Bundle());
            }
            guideSection = (ViewGroup) view.findViewById(R.id.guide_section);
        }
        else if (mode == MODE_PREVIEW) {
            if (getSettings().logEvents) {
                RsSystemContext.getInstance().analytics.logEvent("dse_preview", new Bundle());
            }
            guideSection = (ViewGroup) view.findViewById(R.id.preview_guide_section);
        }
        else if (mode == MODE_CROP) {
            if (getSettings().logEvents) {
                RsSystemContext.getInstance().analytics.logEvent("dse_crop", new Bundle());
            }
            // Crop mode inflates the cut frame into its own container and hands those views to the
            // controller, whose button replaces the plain action button's handler.
            cropContainer = (ViewGroup) view.findViewById(R.id.crop_view_container);
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true);
            cropController = new PanAndCropController(this);
            cropController.setRotateLeftVisible(false);
            cropController.bindViews(cropContainer);
            guideSection = (ViewGroup) view.findViewById(R.id.preview_guide_section);

            actionButton = (Button) cropContainer.findViewById(R.id.button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    advanceFlowFromView(v);
                }
            });
        }
        else {
            throw new IllegalArgumentException("Unexpected mode " + mode);
        }
        updateLayout();
        return view;
    }

    /**
     * When the photo has transparency and the view wants sky, there is still sky work to do, so
     * the flow moves to the next step; otherwise the edits are accepted and the fragment leaves.
     */
    private void advanceFlowFromView(View v) {
        if (getPhotoData() == null) {
            return;
        }
        LandscapeInfo info = getPhotoData().info;
        LandscapeViewManifest view = info.getManifest().getDefaultView();
        boolean hasTransparancy = getPhotoData().hasTransparency();
        boolean noSky = hasTransparancy && view.wantSky();
        if (!noSky) {
            acceptEdits();
        }
        else {
            navigateNext();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first so that a surface-created or load-finished callback still in flight bails out
        // instead of using objects that are released below.
        this.destroyed = true;
        if (cropController != null) {
            cropController.detachView();
        }
        // A local copy is needed because the field is cleared at the end while the GL view's stage
        // is still in use here.
        SkyEraserView myGlView = this.glView;
        if (myGlView == null) {
            return;
        }
        ((ViewGroup)glView.getParent()).removeView(glView);
        // The GL thread controller is shut down and disposed before the stage, model and location
        // it drives. After this, nothing can still be running against them.
        myGlView.stage.getThreadController().markDisposed(true);
        myGlView.stage.getThreadController().dispose();
        // The stage, moment model and location exist only if the GL surface was created, so each
        // is null-checked before being disposed.
        if (this.stage != null) {
            if (stageAttached) {
                stage.onResize.remove(stageEventListener);
            }
            stage.dispose();
            stage = null;
        }
        if (momentModel != null) {
            momentModel.dispose();
            momentModel = null;
        }
        if (location != null) {
            location.dispose();
            location = null;
        }
        myGlView.dispose();
        glView = null;
    }

    @Override
    protected String getTitle() {
        if (mode == HorizonPreviewFragment.MODE_HORIZON) {
            return Platform.translate("Horizon Level");
        }

        if (mode == HorizonPreviewFragment.MODE_CROP) {
            return Platform.translate("Pan and Crop");
        }

        return Platform.translate("Preview");
    }

    @Override
    public boolean wantsSky() {
        if (getPhotoData() != null) {
            return getPhotoData().info.getManifest().getDefaultView().wantSky();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared because the menu depends on the mode and on menuResId, which changes once photo
        // data arrives.
        menu.clear();
        boolean addedMenuItems = false;
        if ( mode == MODE_HORIZON && menuResId > 0) {
            inflater.inflate(menuResId, menu);
            addedMenuItems = true;
        }
        // In crop mode the controller's menu is used, and the empty menu is skipped even if the
        // controller has none.
        if (mode == MODE_CROP) {
            int menuId = cropController.getMenuResId();
            if (menuId > 0) {
                inflater.inflate(menuId, menu);
            }
            addedMenuItems = true;
        }
        if (!addedMenuItems)  {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == R.id.forward) {
            navigateNext();
            handled = true;
        }

        if (item.getItemId() == R.id.accept) {
            acceptEdits();
            handled = true;
        }

        return handled;
    }

    /**
     * Crop orientation is stored before leaving so the final result includes it, and accepted
     * makes onLeave report OK.
     */
    private void acceptEdits() {
        if (cropController != null) {
            cropController.storeOrientationParams();
        }
        accepted = true;
        requestLeave(true);
    }

    private void initViews(View parent) {
        // Reset because a recreated view gets a new stage, which must load again before horizons
        // can be applied.
        stageLoaded = false;
        splashView = parent.findViewById(R.id.splash);
        Logger.debug(tag, "init: mode=%d", mode);
        Context context = this.getContext().getApplicationContext();
        // Shared systems are started lazily with the application context, so that this screen also
        // works when they have not been set up yet.
        if (RsSystemContext.getInstance() == null) {
            RsSystemContext.initialize(context);
        }
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }
        CompositeTask loadTasks = new CompositeTask();
        locationManager = HostApp.getInstance().getModel().getLocationManager();
        glView = new SkyEraserView(context);
        glView.events.add(onSurfaceCreated);

        ViewGroup mainContent = (ViewGroup) parent.findViewById(R.id.main_content);
        if (mode == MODE_CROP) {
            // Crop mode insets the GL content by 5 mm on the left, top and right; the bottom
            // margin leaves room for the blue button plus two content margins.
            int viewGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, parent.getContext().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainContent.getLayoutParams();
            lp.leftMargin = viewGap;
            lp.rightMargin = viewGap;
            lp.topMargin = viewGap;
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) +  getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
            mainContent.setLayoutParams(lp);
        }
        if (mainContent != null) {
            mainContent.addView(glView);
        }

        // Marked done from the dispatcher after the GL surface has built the stage; see
        // onSurfaceCreated.
        setupTask = new CallbackTask();
        loadTasks.add(setupTask);

        containerView = parent.findViewById(R.id.container);
        previewView = (PreviewPhotoView) parent.findViewById(R.id.preview_view);
        bitmapLoadTask = new CallbackTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        loadTasks.add(bitmapLoadTask);
        // bitmapLoadTask completes in onPreviewReady, which runs either right away, from a bitmap
        // passed to setPreviewBitmap, or later from onPhotoDataLoaded.
        bitmapLoadTask.start();
        if (mode == MODE_PREVIEW) {
            if (previewBitmap != null) {
                onPreviewReady(previewBitmap);
            }
        }
        if (mode == MODE_PREVIEW) {
            gestureDetector = new GestureDetector(context, gestureListener);
            containerView.setOnTouchListener(touchListener);
            ViewGroup cardView = (ViewGroup)parent.findViewById(R.id.card_view);
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams)  {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                // drop the bottom margin of the card
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 0);
                cardView.setLayoutParams(mlp);
            }
        }

        // Stored in the field before start, because onSurfaceCreated later adds the stage's
        // texture task to this same composite.
        this.loadTasks = loadTasks;
        loadTasks.onFinishCallback = loadFinishListener;
        loadTasks.start();

        actionButton = (Button) parent.findViewById(R.id.button);
        // The plain action button is shown only in horizon mode; crop mode has its own button
        // inside the crop container.
        actionButton.setVisibility(mode == MODE_HORIZON ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceFlow(v);
            }
        });
    }

    private void advanceFlow(View v) {
        if (getPhotoData() == null) {
            return;
        }
        LandscapeInfo info = getPhotoData().info;
        LandscapeViewManifest view = info.getManifest().getDefaultView();
        boolean hasTransparancy = getPhotoData().hasTransparency();
        boolean noSky = hasTransparancy && view.wantSky();
        if (!noSky) {
            acceptEdits();
        }
        else {
            navigateNext();
        }
    }

    @Override
    public void refreshLayout() {
        // Re-applies the horizon to the stage, then repositions the guide before recomputing the
        // threshold, which depends on the guide's translation.
        updateSkyHorizon();
        alignGuide();
        updateHorizonThreshold();
    }

    private void navigateNext() {
        // Horizon mode opens step 2 and crop mode opens step 1; preview mode has no next step.
        if (mode == MODE_HORIZON) {
            getStepController().openStep(2);
        }
        else if (mode == MODE_CROP) {
            cropController.storeOrientationParams();
            getStepController().openStep(1);
        }
    }

    @Override
    public void releaseResources() {
        // The fragment owns previewBitmap, so it is recycled here and cleared so that later code
        // sees that no bitmap is present.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (previewView != null) {
            previewView.recycle();
        }
        if (cropController != null) {
            cropController.recycle();
            cropController = null;
        }
    }

    @Override
    protected boolean consumeBack() {
        // In preview mode, back is consumed depending on whether a preview can be shown; the other
        // modes defer to the base class.
        return mode == MODE_HORIZON || mode == MODE_CROP ? super.consumeBack() : canShowPreview();
    }

    private int getHorizonPixel() {
        int pixel;
        // Preview mode maps the stored level from bitmap coordinates into view pixels. The default
        // argument is evaluated before the call, so previewBitmap must already be set.
        if ( mode == MODE_PREVIEW) {
            // map the stored horizon level into view coordinates
            pointBuffer[0] = 0;
            pointBuffer[1] = getArguments().getInt("horizonLevel", previewBitmap.getHeight());
            previewView.getPhotoMatrix().mapPoints(pointBuffer);
            pixel = (int) pointBuffer[1];
        }
        else if (mode == MODE_HORIZON) {
            pixel = (int) previewView.getThumbVerticalPosition();
        }
        else {
            pixel = -1;
        }
        return pixel;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger.debug(tag, "onPhotoDataLoaded");
        if (mode == MODE_HORIZON && photoData != null) {  //Horizon
            onPreviewReady(createPreviewBitmap(photoData));
            setGuideText(guideSection, Platform.translate("Set horizon level"));
            alignGuide();
            updateHorizonThreshold();
            LandscapeViewManifest view = getPhotoData().info.getManifest().getDefaultView();
            // The photo counts as finished if it has nothing erased or the view does not want sky;
            // then the button and menu accept the edits instead of moving forward.
            boolean opaque = !getPhotoData().hasTransparency() || !view.wantSky();
            if (opaque) {
                actionButton.setText(Platform.getOkText());
                menuResId = R.menu.sky_eraser_accept;
            }
            else {
                actionButton.setText(Platform.translate("Next"));
                menuResId = R.menu.sky_eraser_forward;
            }
        }
        else if (mode == MODE_PREVIEW && canShowPreview()) {  //Preview
            if (previewBitmap == null && photoData.photo != null && photoData.mask != null) {
                onPreviewReady(createPreviewBitmap(photoData));
            }
        }
        else if (mode == MODE_CROP && photoData != null) {  //Crop
            // A bitmap is built when none exists yet and both photo and mask are loaded, or
            // whenever a photo exists for a view that does not want sky.
            boolean needsBitmap = previewBitmap == null && photoData.photo != null && photoData.mask != null;
            boolean isSky = photoData.info.getManifest().getDefaultView().wantSky();
            if (!isSky && photoData.photo != null) {
                needsBitmap = true;
            }
            if (needsBitmap) {
                Utils.assertNotNull(glView, "myGlView null");
                SkyEraserView myGlView = glView;
                if (myGlView == null) {
                    rs.lib.Logger.reportAssert(String.format("myGlView null. mode=%s, destroyed=%b", mode, destroyed));
                    return;
                }

                // The GL sky is hidden but keeps its layout space when the view does not want sky.
                myGlView.setVisibility(isSky ? View.VISIBLE : View.INVISIBLE);
                pixelsPerDegree = cropContainer.getWidth() / 24.0F;
                // Passing null completes bitmapLoadTask without changing the photo view. If a
                // previewBitmap already exists, the step-size value set just above is replaced
                // with one based on that bitmap's width.
                onPreviewReady((Bitmap) null);
                Bitmap bitmap = createPreviewBitmap(photoData);
                cropController.onPhotoLoaded(photoData, bitmap);
                cropController.setSkyColorBackground(true);
                // The crop is the last step unless the view wants sky and the photo has
                // transparency, in which case sky steps follow.
                cropController.setFinalStep(isSky && photoData.hasTransparency() ? false : true);
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    //align guide to visible preview
    private void alignGuide() {
        RectF photoRect = previewView.getPhotoRect();

        // Measured with unspecified specs so the guide's natural height is known before layout. If
        // the guide fits above the photo, it is moved down so that its bottom sits two margins
        // above the photo's top edge. Example: photo top 400, guide 150, margin 16 gives a
        // translation of 400 - 150 - 32 = 218.
        guideSection.measure(0, 0);
        float guideHeight = guideSection.getMeasuredHeight();
        if(guideHeight < photoRect.top) {
            int marginPixels = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            float translation = photoRect.top - guideHeight - marginPixels * 2;
            ViewCompat.setTranslationY(guideSection, translation);
        } else {
            ViewCompat.setTranslationY(guideSection, 0);
        }
    }

    private void updateHorizonThreshold() {
        // Keeps the horizon thumb below the guide by setting the limit to the guide height plus
        // one margin plus its translation; in the example above, 150 + 16 + 218 = 384. It relies
        // on the measurement made in alignGuide, so it is called after it.
        int h = guideSection.getMeasuredHeight();
        int marginPixels = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        previewView.setMaxHorizonThreshold((int)(h + marginPixels + ViewCompat.getTranslationY(guideSection)));
    }

    private Bitmap createPreviewBitmap(PhotoData photoData) {
        Logger.debug(tag, "createPreviewBitmap");

        LandscapeViewManifest viewManifest = photoData.info.getManifest().getDefaultView();
        int rotation = viewManifest.getRotation();
        int width = photoData.photo.getWidth();
        int height = photoData.photo.getHeight();

        // A rotation that is an odd multiple of 90 swaps the output size; for example, a 4000x3000
        // photo at 90 degrees gives a 3000x4000 bitmap.
        if ((rotation / 90) % 2 != 0) {
            int swap = height;
            height = width;
            width = swap;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        RotationHelper.setRotation(matrix, rotation, photoData.photo.getWidth(), photoData.photo.getHeight());
        canvas.concat(matrix);
        canvas.drawBitmap(photoData.photo, 0, 0, null);
        if (photoData.mask == null) {
            return bitmap;
        }
        Paint paint = new Paint();
        // DST_OUT clears destination pixels wherever the mask is opaque, so the masked sky becomes
        // transparent. The mask is drawn under the same rotation matrix at the origin, so it lines
        // up with the photo.
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint.setXfermode(xfermode);
        canvas.drawBitmap(photoData.mask, 0, 0, paint);
        return bitmap;
    }

    @Override
    public void onHorizonLevelChanged(float level) {
        // The new level is saved to the manifest first, then the stage horizon is updated in view
        // pixels.
        saveHorizonLevel();
        updateSkyHorizon();
    }

    private void updateSkyHorizon() {
        if (stageLoaded) {
            applyStageHorizon();
        }
        else {
            Logger.debug(tag, "updateSkyHorizon: stage NOT loaded yet");
        }
    }

    private void saveHorizonLevel() {
        if (getPhotoData() == null) {
            return;
        }
        PhotoData photoData = getPhotoData();
        LandscapeInfo info = photoData.info;
        LandscapeViewManifest viewManifest = info.getManifest().getDefaultView();
        // The view holds the level in preview-bitmap coordinates; multiplying by the photo's scale
        // stores it in full-photo coordinates. Example: level 500 at scale 2 is saved as 1000.
        viewManifest.setHorizonLevel((int)(previewView.getHorizonLevel() * photoData.scale));
        info.invalidateAll();
        info.apply();
    }

    @Override
    public void onStop() {
        // The horizon is persisted on stop as well as on each change, so a level set by the loader
        // is saved too.
        if (mode == MODE_HORIZON && getPhotoData() != null) {
            saveHorizonLevel();
            LandscapeViewManifest viewManifest = getPhotoData().info.getManifest().getDefaultView();
            Logger.debug(tag, "onStop: level=%d", viewManifest.getHorizonLevel());
        }
        super.onStop();
    }

    public void onPreviewReady(Bitmap bitmap) {
        Logger.debug(tag, "onPreviewReady");
        // The old bitmap is recycled only when a different non-null bitmap replaces it, and only
        // after the view has been given the new one.
        Bitmap old = bitmap != null && previewBitmap != null && previewBitmap != bitmap ? previewBitmap : null;
        if (bitmap != null) {
            previewBitmap = bitmap;
            previewView.setPhoto(previewBitmap);
        }
        if (previewBitmap != null) {
            pixelsPerDegree = previewBitmap.getWidth() / 24.0F;
        }
        // This is called once per onPreviewReady, including the null call from crop mode, so the
        // composite load can finish.
        bitmapLoadTask.done();
        if (old != null) {
            old.recycle();
        }
        if (mode == MODE_HORIZON) {
            previewView.setHorizonLevelListener(this);
            PhotoData photoData = getPhotoData();
            LandscapeViewManifest viewManifest = photoData.info.getManifest().getDefaultView();
            boolean horizonLevelSet = viewManifest.isHorizonLevelSet();
            // The stored level is converted back to preview coordinates, the inverse of
            // saveHorizonLevel.
            float horizonLevel = viewManifest.getHorizonLevel() / (float)photoData.scale;
            // With no saved level, the thumb starts at half the photo height and is marked changed
            // while the loader estimates a real level.
            if (!horizonLevelSet) {
                horizonLevel = photoData.photo.getHeight() / 2;
                previewView.setHorizonLevelChanged(true);
            }
            previewView.setHorizonLevel(horizonLevel);
            previewView.setResizeListener(this);
            if (!horizonLevelSet) {
                horizonLoading = true;
                // Loader 10 works on the photo file; when it finishes, the level is read back from
                // the manifest and the loader is destroyed, so it is not delivered again.
                getLoaderManager().initLoader(10, null, new LoaderManager.LoaderCallbacks<Object>() {
                    @Override
                    public Loader<Object> onCreateLoader(int id, Bundle args) {
                        prepareLoader();
                        HorizonLevelLoader loader = new HorizonLevelLoader(getActivity());
                        loader.setPhotoFile(getPhotoSource().getPhotoFile());
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Object> loader, Object data) {
                        Logger.info(tag, "onLoadFinished: ");
                        PhotoData photoData = getPhotoData();
                        LandscapeViewManifest viewManifest = photoData.info.getManifest().getDefaultView();
                        previewView.setHorizonLevel(viewManifest.getHorizonLevel() / (float)photoData.scale);
                        updateSkyHorizon();
                        getLoaderManager().destroyLoader(loader.getId());
                        horizonLoading = false;
                        // Whichever finishes last, the loader or the stage attachment, reveals the
                        // controls and hides the splash.
                        if (stageAttached) {
                            showPreviewControls();
                            ViewUtil.hide(splashView);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Object> loader) {

                    }
                });
            }
            if (stageAttached) {
                showPreviewControls();
                ViewUtil.hide(splashView);
            }
        }
    }

    private void onPreloadFinished() {
        Logger.debug(tag, "glOnPreloadFinish");
        onStageLoaded();
        // Runs on the GL thread. Because && binds tighter than ||, horizon mode reveals the stage
        // here only when its bitmap exists and the loader is idle; otherwise onPreviewReady or
        // onLoadFinished does it.
        if (mode == MODE_PREVIEW || mode == MODE_CROP || previewBitmap != null && !horizonLoading) {
            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showStageWhenReady();
                                }
                           });
        }
    }

    //called on UiThread
    private void showStageWhenReady() {
        showPreviewControls();
        // In preview mode with no bitmap there is nothing to show, so the stage controller is told
        // OK instead and the splash is left in place.
        if (previewBitmap != null || mode == MODE_CROP) {
            ViewUtil.hide(splashView);
            return;
        }
        ResultListener l = getStageController();
        if (l == null) return;
        l.onResultOk();
    }

    private void onStageLoaded() {
        stageAttached = true;
        Stage parent = glView.stage.root;
        // The horizon is applied before the stage is added to the root, and bounds are set at
        // once, because the size listener fires only on later root size changes.
        stage.init();
        stage.setStubLandscape();
        applyStageHorizon();
        parent.addChild(stage);
        updateStageBounds();
        parent.onSizeChange.add(stageEventListener);

        stageLoaded = true;
        if (mode == MODE_PREVIEW) {
            // a swipe moves the time on from the preview's own moment
            localHour = (momentModel.moment.getLocalTime() - momentModel.moment.getLocalDayStart()) / 3600000f;
            // The hint is posted because this method runs on the GL thread and the guide is a UI
            // view.
            schedulePreviewHint();
        }
    }

    private void schedulePreviewHint() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showSwipeHint();
            }
        });
    }

    private void showSwipeHint() {
        setGuideText(guideSection, Platform.translate("Swipe the screen to see weather changes over time"));
    }

    /**
     * A reused two-element buffer for mapping the horizon point through the photo matrix without
     * allocating.
     */
    private float[] pointBuffer = new float[2];
    private EventListener stageEventListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onSurfaceEvent((Event) event);
        }
    };

    private EventListener onSurfaceCreated = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onSurfaceCreated((Event) event);
        }

        public void onSurfaceCreated(Event e) {
            Logger.debug(tag, "onEvent: onSurfaceCreated");
            if (destroyed) {
                return;
            }
            // The preview location is fixed to a set id rather than the user's location.
            location = new Location(locationManager, "skyEraserPreview");
            location.setId("2640729");
            momentModel = new MomentModel(location, "Main moment model");
            if (mode == MODE_HORIZON) {
                // In horizon mode the moment is set to the sunrise value added to the start of
                // today in the moment's time zone, so the level is judged against a sunrise sky.
                long sunrise =  momentModel.day.getSunRiseSetTime().getStart();
                long offset = TimeUtils.getDayStart(TimeUtils.getLocalNow(momentModel.moment.getTimeZone()));
                long time = sunrise + offset;
                momentModel.moment.setLocalTime(time);
                momentModel.moment.invalidate();
            }
            stage = new YoStage(momentModel, glView.stage, null);

            // Adding the texture task to the composite means the load does not finish until the
            // stage's textures are ready.
            CompositeTask loadTask = stage.getTextureController().requestLoadTask();
            loadTasks.add(loadTask);

            // setupTask is marked done through the dispatcher rather than directly from the
            // surface callback.
            RsSystemContext.getInstance().dispatcher.post(() -> {
                completeSetup();
                return null;
            });
        }

        private void completeSetup() {
            setupTask.done();
        }
    };

    private void onSurfaceEvent(Event e) {
        updateStageBounds();
    }

    private void updateStageBounds() {
        Stage parent = glView.stage.root;
        // A zero width means the root has not been sized yet, so bounds are left until the next
        // size event.
        if (parent.getStageWidth() != 0) {
            stage.setBounds(0, 0, parent.getStageWidth(), parent.getStageHeight());
        }
    }

    private void applyStageHorizon() {
        final int pixel = getHorizonPixel();
        if (pixel == -1) {
            return;
        }
        final Landscape landscape = stage.getLandscape();
        // Landscape changes must run on the GL thread, so the change is posted when this is called
        // from elsewhere, such as a thumb drag on the UI thread.
        if (glView.stage.getThreadController().getThread() != Thread.currentThread()) {
            stage.getThreadController().post(() -> {
                applyHorizon(landscape, pixel);
                return null;
            });
        }
        else {
            applyHorizon(landscape, pixel);
        }
    }

    private void applyHorizon(Landscape landscape, int pixel) {
        // The pixel is in view coordinates and is written into the stage landscape's own manifest,
        // not the photo's.
        landscape.info.getManifest().getDefaultView().setHorizonLevel(pixel);
        landscape.info.invalidateAll();
        landscape.info.apply();
        landscape.apply();
    }

    private Task.FinishCallback loadFinishListener = new Task.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (destroyed) {
                return;
            }
            // All loads are done; the stage is attached and its horizon set on the GL thread.
            glView.stage.getThreadController().post(() -> {
                onPreloadFinished();
                updateSkyHorizon();
                return null;
            });
        }
    };

    /**
     * Intended to be called before the view is created, so initViews can show the preview at once;
     * the fragment takes ownership and later recycles the bitmap.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        PhotoData photoData = this.getPhotoData();
        // In crop mode, back leaves with a result only if the orientation changed. Otherwise the
        // sky flag is restored for transparent photos and false lets the default back handling
        // run.
        if (mode == MODE_CROP) {
            if (isCropVisible()) {
                cropController.storeOrientationParams();
                if (isCropDone()) {
                    requestLeave(true);
                    return true;
                }
            }
            if (photoData != null && this.getPhotoData().hasTransparency()) {
                // restore the sky flag
                LandscapeManifest manifest = photoData.info.getManifest();
                manifest.getDefaultView().setWantSky(true);
            }
            return false;
        }

        // In the other modes, back is intercepted only for an opaque photo whose horizon was
        // changed while the crop is visible; that case leaves with result 2 via exitRequested.
        if (photoData == null || this.getPhotoData().hasTransparency() || !previewView.isHorizonLevelChanged() || !isCropVisible()) {
            return false;
        }

        exitRequested = true;
        requestLeave(true);
        return true;
    }

    @Override
    public boolean isCropDone() {
        if (mode == MODE_CROP) {
            return cropController.hasChangedOrientation();
        }
        return super.isCropDone();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == MODE_CROP) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onLeave() {
        // Crop mode reports OK when the crop is completed or accepted, and result 1 otherwise; the
        // other modes report 2 after a back exit and OK otherwise.
        if (mode == MODE_CROP) {
            if (isCropCompleted() || accepted) {
                getStageController().onResultOk();
            }
            else {
                getStageController().onResult(1);
            }
        }
        else {
            if (exitRequested) {
                getStageController().onResult(2);
            }
            else {
                getStageController().onResultOk();
            }
        }
        super.onLeave();
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            cancelAnimation();
            if (stage == null) {
                return true;
            }
            // Scroll distance is the previous x minus the current x, so dragging right moves time
            // forward. Example: width 1200 gives 50, and a 100 px drag right adds 2 hours; 23 + 2
            // wraps to 1, and 1 - 3 becomes (-2 % 24 + 24) % 24 = 22.
            float delta = -distanceX / pixelsPerDegree;
            localHour = ((localHour + delta) % 24 + 24) % 24;
            // Model updates run on the stage's thread, and only the resulting tint goes back to
            // the UI.
            stage.getThreadController().post(() -> {
                updateMoment();
                return null;
            });
            return true;
        }

        private void updateMoment() {
            MomentModel momentModel = stage.getStageModel().momentModel;
            stage.getStageModel().moment.setLocalRealHour(localHour);
            momentModel.apply();
            stage.getStageModel().apply();
            // The photo is tinted by multiplying it with the stage's ambient light color and
            // adding nothing, so it darkens along with the sky.
            int lightColor = stage.getStageModel().light.getAmbientLightColor();
            Activity activity = getActivity();
            // The activity is checked because the fragment may be detached by the time the GL
            // thread runs this.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LightingColorFilter filter = new LightingColorFilter(lightColor, 0);
                        previewView.setColorFilter(filter);
                    }
                });
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector keep receiving the gesture and report
            // scrolls.
            return true;
        }

    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

    };

    /**
     * Must be called before onCreateView, which reads the mode to build the layout.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

}
