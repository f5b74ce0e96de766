package rs.lib.display;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.gl.renderer.GlRenderer;
import rs.lib.task.Task;
import rs.lib.thread.BaseThreadController;

/**
 * Drives one GL surface: the thread controller is made on the GL thread when the surface is
 * first created, a later creation means the context was lost and every texture is rebuilt. Each
 * frame runs the queued calls, deletes released textures, lays out the invalidated containers
 * and draws the stage; renderedSignal tells only of the frames that drew a change.
 */
public abstract class Renderer implements GLSurfaceView.Renderer {
	public String name;
	public Stage stage;
	public boolean keepTextures = false;
	public boolean debugMode = false;
	/**
	 * Names given to the bitmap requests of this renderer's textures (loaded from assets and
	 * from downloaded files).
	 */
	public String loadScheduler;
	public String bitmapOptions;

	/**
	 * Transform and clip that RenderObjects may set around a nested renderDisplayObject() call.
	 */
	public float[] worldTransform;
	public ClipRect clipRect;

	/**
	 * Run on the GL thread before the next frame; the lists may be filled from any thread.
	 */
	public final ArrayList<Runnable> pendingCalls = new SyncList();
	public final ArrayList<Runnable> nextFrameActions = new SyncList();

	public final Signal<Event> createdSignal = new Signal<Event>();
	/**
	 * Every frame, and only the frames that drew a change.
	 */
	public final Signal<Event> frameSignal = new Signal<Event>();
	public final Signal<Event> renderedSignal = new Signal<Event>();
	public final Signal<Event> contextRestoredEvent = new Signal<Event>();

	/**
	 * Set by the surface that shows this renderer; requestRender() asks it for a frame.
	 */
	public Runnable renderRequester;

	private final View myView = new View();
	private final Loader myLoader = new Loader();
	private BaseThreadController myThreadController;
	private TextureManager myTextureManager;
	private boolean myIsDisposed = false;
	private boolean myIsLowPerformance = false;
	private boolean myIsInstantFade = false;
	private int myViewWidth;
	private int myViewHeight;

	public Renderer(String name) {
		this.name = name;
		loadScheduler = name;
		bitmapOptions = name;
		myTextureManager = new TextureManager(this);
	}

	protected abstract BaseThreadController createThreadController();

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		if (myTextureManager != null) {
			myTextureManager.dispose();
			myTextureManager = null;
		}
		// the view's owner may have disposed the controller already
		if (myThreadController != null && !myThreadController.isDisposed()) {
			myThreadController.dispose();
		}
		myThreadController = null;
		pendingCalls.clear();
		nextFrameActions.clear();
		stage = null;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public BaseThreadController getThreadController() {
		return myThreadController;
	}

	public Controller getController() {
		return myThreadController;
	}

	public View getView() {
		return myView;
	}

	public Loader getLoader() {
		return myLoader;
	}

	public void requestRender() {
		if (renderRequester != null) renderRequester.run();
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public BaseTexture createTexture() {
		return myTextureManager.createTexture();
	}

	public BaseTexture createTexture(String path, boolean isAsset) {
		return myTextureManager.createPathTexture(path, isAsset);
	}

	public BaseTexture createTexture(Context context, int resourceId, int extraHeight) {
		return myTextureManager.createResourceTexture(context, resourceId, extraHeight);
	}

	public boolean isLowPerformance() {
		return myIsLowPerformance;
	}

	public void setLowPerformance(boolean value) {
		myIsLowPerformance = value;
	}

	public boolean isInstantFade() {
		return myIsInstantFade;
	}

	public void setInstantFade(boolean value) {
		myIsInstantFade = value;
	}

	public int getViewWidth() {
		return myViewWidth;
	}

	public int getViewHeight() {
		return myViewHeight;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (myIsDisposed) return;
		if (myThreadController == null) {
			myThreadController = createThreadController();
			createdSignal.dispatch(new Event("created"));
			return;
		}
		// A second creation means the old context and all its GL names are gone.
		Logger.logDebug("Renderer.onSurfaceCreated(), context restored, name=" + name);
		myTextureManager.invalidateTextures();
		contextRestoredEvent.dispatch(new Event("contextRestored"));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (myIsDisposed) return;
		myViewWidth = width;
		myViewHeight = height;
		if (stage != null) stage.setViewSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (myIsDisposed || myThreadController == null) return;
		myThreadController.runPendingEvents();
		runAll(pendingCalls);
		runAll(nextFrameActions);
		if (myIsDisposed) return;
		myTextureManager.flushDeletedTextures();
		if (stage != null && !stage.isDisposed()) {
			stage.getFrameTicker().tick(System.currentTimeMillis());
			validateTree(stage);
			stage.updateTransform();
			stage.getMainRenderer().render(stage);
		}
		frameSignal.dispatch(null);
		if (stage != null && !stage.isDisposed() && stage.getGlRenderer().isFrameChanged()) {
			renderedSignal.dispatch(null);
		}
	}

	/**
	 * Parents first, so a layout that resizes its children has them laid out in the same frame;
	 * hidden subtrees wait until shown.
	 */
	private void validateTree(DisplayObject ob) {
		if (!ob.isVisible()) return;
		if (ob instanceof Container) ((Container) ob).validate();
		if (ob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) ob;
			for (int i = 0; i < c.children.size(); i++) {
				validateTree(c.children.get(i));
			}
		}
	}

	private void runAll(ArrayList<Runnable> list) {
		Runnable[] calls;
		synchronized (list) {
			if (list.isEmpty()) return;
			calls = list.toArray(new Runnable[0]);
			list.clear();
		}
		for (Runnable r : calls) {
			r.run();
		}
	}

	public void renderStage(Stage stage) {
		GlRenderer gl = stage.getGlRenderer();
		gl.beginFrame(stage.backgroundColor);
		renderDisplayObject(stage);
		gl.endFrame();
	}

	/**
	 * Draws a subtree: invisible and fully transparent nodes are skipped with their children, an
	 * Image's texture is bound (uploaded on first use) before its quad is submitted.
	 */
	public void renderDisplayObject(DisplayObject ob) {
		if (!ob.isVisible() || ob.getWorldAlpha() <= 0) return;
		if (ob instanceof RenderObject) {
			DisplayObjectContainer parent = ob.parent;
			if (ob.stage != null) ob.stage.getGlRenderer().drawObject(ob, worldTransform != null ? worldTransform : ob.getWorldTransform(), ob.getWorldAlpha());
			((RenderObject) ob).render(parent != null ? parent.getCompositeColorTransform() : null);
			return;
		}
		if (ob instanceof Image) {
			Image image = (Image) ob;
			int textureName = -1;
			TextureRegion region = image.getTexture();
			boolean drawable = true;
			if (region != null) {
				BaseTexture texture = region.getBaseTexture();
				drawable = !texture.isDisposed() && myTextureManager.bindTexture(texture, image.getFiltering());
				textureName = texture.glTextureName;
			}
			if (drawable && ob.stage != null) {
				float[] transform = worldTransform != null ? worldTransform : ob.getWorldTransform();
				ob.stage.getGlRenderer().drawImage(image, transform, textureName, ob.getWorldAlpha());
			}
		}
		if (ob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) ob;
			for (int i = 0; i < c.children.size(); i++) {
				renderDisplayObject(c.children.get(i));
			}
		}
	}

	private static class SyncList extends ArrayList<Runnable> {
		@Override
		public synchronized boolean add(Runnable r) {
			return super.add(r);
		}
	}

	/**
	 * The surface side of the renderer.
	 */
	public class View {
		public Renderer getController() {
			return Renderer.this;
		}
	}

	/**
	 * Runs the stage's loading tasks one after another and tells who listens when each starts.
	 */
	public static class Loader {
		public final Signal<Event> onTaskStart = new Signal<Event>();
		private final ArrayList<Task> myQueue = new ArrayList<Task>();
		private Task myCurrentTask;

		public Task getCurrentTask() {
			return myCurrentTask;
		}

		public void add(Task task) {
			myQueue.add(task);
			if (myCurrentTask == null) startNext();
		}

		private void startNext() {
			if (myQueue.isEmpty()) {
				myCurrentTask = null;
				return;
			}
			Task task = myQueue.remove(0);
			myCurrentTask = task;
			task.onFinishSignal.addOnce(e -> startNext());
			onTaskStart.dispatch(new Event("taskStart"));
			task.start();
		}
	}
}
