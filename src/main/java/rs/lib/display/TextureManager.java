/*
 * Keeps the list of registered textures for one renderer and moves them to GLES20 on demand.
 * BaseTexture registers itself when it first gets pixels; bindTexture then creates the GL texture,
 * uploads the pixels, drops the texture from unboundTextures and may free the CPU copy per
 * memoryPolicy. unregisterTexture queues the GL name instead of deleting it, and
 * flushDeletedTextures deletes queued names later. invalidateTextures forgets all GL names and
 * starts a CompositeTask of each texture's load task, and texSubImage2D defers partial updates to
 * the renderer's pendingCalls.
 */
package rs.lib.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.Logger;
import rs.lib.cache.BitmapManager;
import rs.lib.cache.PixelBuffer;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;

public class TextureManager {
	
	/**
	 * Shared by all managers; flushDeletedTextures logs BitmapManager entries on every 200th call
	 * while tracing.
	 */
	private static int logCounter = 0;

	private Renderer renderer;
	/**
	 * Limits the glTexSubImage2D error report to one per manager.
	 */
	private boolean glErrorReported = false;

	public final Signal onReload = new Signal();

	/**
	 * Added in bindTexture, subtracted in unregisterTexture, zeroed by invalidateTextures; integer
	 * division truncates, so 1024x1024 counts 4 and 256x256 counts 0.
	 */
	public double usedMemoryMb = 0;

	/**
	 * GL names awaiting glDeleteTextures in flushDeletedTextures.
	 */
	private Vector<Integer> deletedGlTextures = new Vector<Integer>();

	private ArrayList<BaseTexture> textures;

	/**
	 * Registered textures that have no GL texture yet; bindTexture removes them and
	 * invalidateTextures refills it with every texture.
	 */
	private ArrayList<BaseTexture> unboundTextures;

	private CompositeTask reloadTask = null;

	/**
	 * One framebuffer shared by every FramebufferTexture, made lazily by getFramebuffer; -1 when
	 * none exists.
	 */
	private int framebufferName = -1;

	public TextureManager(Renderer renderer) {
		this.renderer = renderer;
        textures = new ArrayList<BaseTexture>();
        unboundTextures = new ArrayList<BaseTexture>();
	}
	
	/**
	 * Deletes the shared framebuffer if any, then nulls the lists and the renderer, so
	 * unregisterTexture returns early afterwards.
	 */
	public void dispose() {
		Logger.logDebug("TextureManager.dispose(), name=" + renderer.name);
		if(framebufferName != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] {framebufferName}, 0);
			framebufferName = -1;			
		}
		deletedGlTextures.clear();
		deletedGlTextures = null;
		
		textures.clear();
        textures = null;
		
		unboundTextures.clear();
		unboundTextures = null;
		
		renderer = null;
        reloadTask = null;
	}
	
	public CompositeTask getReloadTask() {
		return reloadTask;
	}

	/**
	 * Only the registration check runs now; the upload runs later from the renderer's
	 * pendingCalls, so bmp must stay usable until then.
	 */
	public void texSubImage2D(final BaseTexture texture, final int xOffset, final int yOffset, final Bitmap bmp) {
		if(!textures.contains(texture)) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
		}
		renderer.pendingCalls.add(() -> applyTexSubImage2D(texture, xOffset, yOffset, bmp));
	}

	private void applyTexSubImage2D(BaseTexture texture, int xOffset, int yOffset, Bitmap bmp) {
		// Binding first also makes and uploads the GL texture if it is still unbound.
		bindTexture(texture, texture.filtering);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, xOffset, yOffset, bmp, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
		if(Logger.debugLogging) {
			Logger.checkGlError("glTexSubImage2D, x=" + xOffset + ", y=" + yOffset + ", bitmap.width=" + bmp.getWidth() + ", bitmap.height=" + bmp.getHeight() +", baseTexture.width=" + texture.getWidth() +", baseTexture.height=" + texture.getHeight());
			// Read after checkGlError; only the first error per manager is reported.
			int glError = GLES20.glGetError();
			if(glError != GLES20.GL_NO_ERROR && !glErrorReported) {
				Crashlytics.logException(new IllegalStateException("glTexSubImage2D, GLES20 error=" + glError));
				glErrorReported = true;
			}
		}
	}
	
	protected BaseTexture createTexture() {
		return new BaseTexture(this);
	}

	protected BaseTexture createPathTexture(String path, boolean assets) {
		return new BaseTexture(this, path, assets);
	}

	protected BaseTexture createResourceTexture(Context context, int resourceId, int extraHeight) {
		return new BaseTexture(this, context, resourceId, extraHeight);
	}
	
	/**
	 * Requires the renderer's controller to be stopped. Returns false only for a non-framebuffer
	 * texture without pixels; otherwise it binds, uploads on first use, and reapplies wrap and
	 * filter on every call.
	 */
	protected boolean bindTexture(BaseTexture texture, int filtering) {
		if (!renderer.getController().isStopped()) Logger.failWithStack("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());

		if(texture.glTextureName == -1) {

			final int width = texture.getWidth();
			final int height = texture.getHeight();

			// Framebuffer textures get empty RGBA storage of their size plus the shared
			// framebuffer, and no pixels.
			if(texture instanceof FramebufferTexture) {
				FramebufferTexture fbTexture = (FramebufferTexture)texture;
				int textureName[] = new int[1];
				fbTexture.framebuffer = getFramebuffer();

				GLES20.glGenTextures(1, textureName, 0);
				fbTexture.glTextureName = textureName[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fbTexture.glTextureName);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fbTexture.getWidth(), fbTexture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

			}
			else {

				PixelBuffer pixelBuffer = texture.getPixelBuffer();

				// glTextureName stays -1, so a later bind retries once pixels exist.
				if (pixelBuffer == null) return false;

				if (Logger.verboseLogging)
					Logger.logDebug("bindBaseTexture(), path=" + texture.getPath() + ", texture.repeatMode=" + texture.getRepeatMode() + ", filtering=" + filtering + ", name=" + renderer.name);

				int textureIds[] = {0};
				GLES20.glGenTextures(1, textureIds, 0);

				texture.glTextureName = textureIds[0];

				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glTextureName);

				if(Logger.debugLogging) {
					Logger.checkGlError("glBindTexture(), texture width=" + texture.getWidth() + ", height=" + texture.getHeight());
				}

				// -1 means no padding: the buffer fills the whole texture, using the texture's
				// pixel format for both formats.
				if(texture.getExtraHeight() == -1) {
					int pixelFormat = texture.getPixelFormat();
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, texture.getPixelBuffer().getBuffer());
				}
				else {
					int extraHeight = texture.getExtraHeight();
					int originalHeight = texture.originalHeight;
					Logger.logDebug("TextureManager.bindTexture(), height=" + height + ", originalHeight=" + originalHeight + ", extraHeight=" + extraHeight);
					if(originalHeight != texture.getPixelBuffer().getHeight()) Logger.logSevere("height != originalHeight");
					// A smaller extraHeight is reported and raised to originalHeight so the
					// sub-image fits.
					if(extraHeight < originalHeight) {
						Crashlytics.setInt("height", height);
						Crashlytics.setInt("extraHeight", extraHeight);
						Crashlytics.logException(new IllegalStateException("extraHeight < height"));
						extraHeight = originalHeight;
					}
					int pixelFormat = texture.getPixelFormat();
					// Allocates width x extraHeight with no data, then fills the top
					// originalHeight rows; a 256x200 buffer with extraHeight 256 leaves rows 200
					// to 255 undefined.
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, extraHeight, 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, null);
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, originalHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.getPixelBuffer().getBuffer());
				}

				if(Logger.debugLogging) {
					Logger.checkGlError("glTexImage2D(), texture width=" + texture.getWidth() + ", height=" + texture.getHeight());
				}

				// A new upload has no mipmaps, so applyFilter with filtering 2 generates them.
				texture.myMipMapGenerated = false;
				applyWrapMode(texture);
				applyFilter(texture, filtering);

				// Pixels may be dropped once they are on the GPU; a sourced buffer goes back to
				// BitmapManager, and KEEP matches no case.
				switch (texture.memoryPolicy) {
					case BaseTexture.MEMORY_POLICY_DEFAULT:
						if (!renderer.keepTextures) {
							texture.releasePixelBuffer();
						}
						break;
					case BaseTexture.MEMORY_POLICY_FREE:
						texture.releasePixelBuffer();
						break;
				}
			}

			int unboundTextureIndex = unboundTextures.indexOf(texture);
			if(unboundTextureIndex != -1) {
				unboundTextures.remove(unboundTextureIndex);
			}

			// Uses the padded height for extraHeight textures; framebuffer textures count too.
			double bitmapLenMB = width * height * 4 / 1024 / 1024;
			usedMemoryMb += bitmapLenMB;
		}

		// Runs for new and already bound textures alike.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glTextureName);
		
		applyWrapMode(texture);
		applyFilter(texture, filtering);

		return true;
	}

	
	
	/**
	 * Called from BaseTexture.setPixelBuffer on the controller thread; a duplicate throws and a
	 * disposed renderer makes it report and skip.
	 */
	public void registerTexture(BaseTexture baseTexture) {
		if(renderer.isDisposed()) {
			Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
			return;
		}
		renderer.getController().assertThread();
		if(Logger.verboseLogging) {
			String path = baseTexture.getPath();
			Logger.logDebug("registerTexture(), name=" + (path == null ? baseTexture.name : path) + ", renderer.name=" + renderer.name);
		}
		
		if(textures.contains(baseTexture)) {
			throw new RuntimeException("Texture is already registered");
		}
		
		textures.add(baseTexture);
		unboundTextures.add(baseTexture);
	}
	
	/**
	 * Returns without effect once dispose has cleared the renderer. The GL name is only queued;
	 * flushDeletedTextures deletes it later.
	 */
	protected void unregisterTexture(BaseTexture baseTexture) {
		if(renderer == null) return;
		Controller c = renderer.getController();
		if(c == null) return;
		c.assertThread();
		int glTextureName = baseTexture.glTextureName;
		if (glTextureName != -1) {
			deletedGlTextures.add(glTextureName);

			// Divides by 1000 twice, so 1024x1024 gives 4 here as well.
			double bitmapLenMB = baseTexture.getWidth() * baseTexture.getHeight() * 4 / 1000 / 1000;
			usedMemoryMb -= bitmapLenMB;

			if (Logger.verboseLogging) {
				String path = baseTexture.getPath();
				String name = (path == null ? baseTexture.name : path);
				Logger.logDebug("Unregister texture, " + baseTexture.getWidth() + "x" + baseTexture.getHeight() + ", mb=" + bitmapLenMB + ", name=" + name + ", renderer.name=" + renderer.name);
			}
		}
		else if (Logger.verboseLogging) {
			Logger.logDebug("Unregister texture, texture was not bind, path=" + baseTexture.getPath() + ", skipped, name=" + renderer.name);
		}
		
		textures.remove(baseTexture);
		int unboundTextureIndex = unboundTextures.indexOf(baseTexture);
		if(unboundTextureIndex != -1) {
			unboundTextures.remove(baseTexture);
		}
		
	}
	
	public boolean isRegistered(BaseTexture baseTexture) {
		return textures.contains(baseTexture);
	}

	/**
	 * Deletes each queued name with its own glDeleteTextures call, so it must run with the GL
	 * context current.
	 */
	protected void flushDeletedTextures() {
		if(Logger.debugLogging && Logger.tracingEnabled && BitmapManager.getInstance() != null) {
			if(logCounter % 200 == 0)
				Logger.logDebug("BitmapManager...\n" + BitmapManager.getInstance().describeEntries());
			logCounter++;
		}
		if(deletedGlTextures.isEmpty()) return;
		int l = deletedGlTextures.size();
		for(int i = 0; i < l; i++) {
			int[] textureIds = {deletedGlTextures.get(i)};
			GLES20.glDeleteTextures(1, textureIds, 0);
		}
		deletedGlTextures.clear();
	}

	
	/**
	 * Resets every GL name to -1 without deleting it, marks all textures unbound, and adds one
	 * load task for each texture that has a loadTaskBuilder.
	 */
	protected void invalidateTextures() {
		if(Logger.verboseLogging) Logger.logDebug("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + textures.size() + ", name=" + renderer.name);
		usedMemoryMb = 0;
		reloadTask = new CompositeTask();
		reloadTask.setName("TextureManager.ReloadTask");
		unboundTextures.clear();
		BaseTexture texture;
		TextureLoadTask textureLoadTask;
		int l = textures.size();
		for(int i = 0; i < l; i++) {
			texture = textures.get(i);
			texture.glTextureName = -1;
			unboundTextures.add(texture);
			if(texture.loadTaskBuilder != null) {
				textureLoadTask = texture.loadTaskBuilder.create();
				reloadTask.add(textureLoadTask, true);
			}
		}
		
		// Pending deletions are dropped, not flushed.
		deletedGlTextures.clear();
		if(framebufferName != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] {framebufferName}, 0);
			framebufferName = -1;
		}

		// Dispatched before start so listeners can reach the new task through getReloadTask first.
		onReload.dispatch(null);

		reloadTask.start();
	}

	// filtering: 0 - nearest, 1 - linear, 2 - mipmap, other values leave the parameters untouched
	private void applyFilter(BaseTexture texture, int filtering) {
		if(filtering == 1) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
		}
		else if(filtering == 2) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Mipmaps are made once per upload unless invalidateMipMapsGenerated clears the flag.
			if(!texture.myMipMapGenerated) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);				
				texture.myMipMapGenerated = true;
			}
		}
		else if(filtering == 0) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		}
	}	

	private void applyWrapMode(BaseTexture texture) {
		if(texture.getRepeatMode()) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	/**
	 * Invalidated by invalidateTextures and dispose, which reset it to -1.
	 */
	public int getFramebuffer() {
		if(framebufferName == -1) {
			int framebufferNames[] = new int[1];
			GLES20.glGenFramebuffers(1, framebufferNames, 0);
			framebufferName = framebufferNames[0];
		}
		return framebufferName;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<BaseTexture> getTextures() {
		return textures;
	}

	public ArrayList<BaseTexture> getUnboundTextures() {
		return unboundTextures;
	}

	public Renderer getRenderer() {
		return renderer;
	}
}
