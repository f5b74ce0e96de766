/*
 * Holds one texture's CPU pixel buffer, its size and its source. The source is an asset or file
 * path, an Android resource id with its Context, or none when a buffer or Bitmap is handed in
 * directly. The first setPixelBuffer registers the texture with its TextureManager, which later
 * uploads it in bindTexture and may drop the pixels again through releasePixelBuffer. Path and
 * resource textures take an already cached buffer from BitmapManager and pair
 * requestBitmap2/requestBitmap3 there with releaseBitmap2/releaseBitmap3 in releasePixelBuffer, so
 * the source fields must still be set when the buffer is released.
 */
package rs.lib.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import rs.lib.Logger;
import rs.lib.cache.BitmapManager;
import rs.lib.cache.BitmapPixelBuffer;
import rs.lib.cache.PixelBuffer;
import rs.lib.event.Signal;
import rs.lib.gl.TextureUtil;

/**
 * Base class of texture, simply keeps reference to bitmap and if bound to GLES20 expose glTextureName.
 */
public class BaseTexture {
	
	/**
	 * Passed as the buffer name to TextureUtil.createPixelBuffer and PixelBuffer.release, and
	 * shown in manager logs when there is no path.
	 */
	public String name;
	public Signal onReload = new Signal();
	
	/**
	 * TextureManager.invalidateTextures builds one reload task per texture from this; null, as
	 * after dispose or with the buffer and Bitmap constructors, means no reload task.
	 */
	public TextureLoadTask.LoadTaskBuilder loadTaskBuilder = null;
	
	/**
	 * -1 means no GL texture yet; bindTexture fills it on first upload and invalidateTextures
	 * resets it to -1.
	 */
	public int glTextureName = -1;
	
	public int dpiId = -1;

	// 0 - nearest, 1 - linear, 2 - mipmap
	public int filtering = 0;

	/**
	 * Read by TextureManager.bindTexture after upload: DEFAULT frees the pixels unless the
	 * renderer keeps textures, FREE always frees them, KEEP never does.
	 */
	public int memoryPolicy = MEMORY_POLICY_DEFAULT;

	public float hackScale = 1;
	
	public int sampleSize = 1;
	
	public static final int MEMORY_POLICY_DEFAULT = 0;
	
	public static final int MEMORY_POLICY_KEEP = 1;
	public static final int MEMORY_POLICY_FREE = 2;
	
	/**
	 * Set only when extraHeight exceeds the buffer height, keeping the real height while myHeight
	 * reports the padded one.
	 */
	public int originalHeight = -1;
	private int myExtraHeight = -1;
	private boolean myIsAssetsPath = false;
	private int myResourceId = -1;
	protected int myWidth = -1;
	protected int myHeight = -1;
	private boolean myIsDisposed = false;
	private TextureManager myTextureManager;
	private PixelBuffer myPixelBuffer = null;
	private int myPixelFormat = GLES20.GL_RGBA;
	private boolean myRepeatMode = false;
	private Context myContext;
	protected boolean myIsRegistered;
	protected boolean myMipMapGenerated = false;
	private String myPath;
	
	public BaseTexture(TextureManager textureManager) {
		myTextureManager = textureManager;
	}
	
	protected BaseTexture(TextureManager textureManager, String path, boolean isAssets) {
		this(textureManager);
		myPath = path;
		myIsAssetsPath = isAssets;
		// With no cached buffer nothing is set here, so the texture stays unregistered with the
		// manager until a buffer arrives.
		PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmap(path, isAssets);
		if(pixelBuffer != null) {
			BitmapManager.getInstance().requestBitmap2(path, isAssets);
			setPixelBuffer(pixelBuffer);
		}
		loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
	}

	protected BaseTexture(TextureManager textureManager, Context context, int resourceId, int extraHeight) {
		this(textureManager);
		myContext = context;
		myResourceId = resourceId;
		myExtraHeight = extraHeight;
		PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmap(context, resourceId);
		if(pixelBuffer != null) {
			BitmapManager.getInstance().requestBitmap3(context, resourceId);
			setPixelBuffer(pixelBuffer);
		}
		loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
	}

	protected BaseTexture(TextureManager textureManager, PixelBuffer pixelBuffer) {
		this(textureManager);
		myPath = null;
		setPixelBuffer(pixelBuffer);
	}
	
	protected BaseTexture(TextureManager textureManager, Bitmap bitmap) {
		this(textureManager);
		selectBitmap(bitmap);		
	}

	/**
	 * A second call only logs. The buffer is released before unregisterTexture, while the source
	 * fields are still set, so a cached buffer goes back to BitmapManager.
	 */
	public void dispose() {
		if(myIsDisposed) {
			Logger.logSevere("texture is already disposed, skipped, path=" + myPath);
			return;
		}
		doDispose();
		myIsDisposed = true;
		releasePixelBuffer();
		myTextureManager.unregisterTexture(this);
		loadTaskBuilder = null;

	}

	protected void doDispose() {
		
	}

	public void setPixelFormat(int value) {
		if(myPixelFormat == value)
			return;
		myPixelFormat = value;
	}
	
	public int getPixelFormat() {
		return myPixelFormat;
	}
	
	/**
	 * <p>Turns on or off "repeat mode" for the texture.</p>
	 */
	public void setRepeatMode(boolean value) {
		if(myRepeatMode == value)
			return;
		myRepeatMode = value;
	}
	
	public boolean getRepeatMode() {
		return myRepeatMode;
	}
	
	public int getWidth() {
		return myWidth;
	}
	
	public int getHeight() {
		return myHeight;
	}

	public String getPath() {
		return myPath;
	}

	public boolean isAssetsPath() {
		return myIsAssetsPath;
	}

	public Context getContext() {
		return myContext;
	}

	public int getResourceId() {
		return myResourceId;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}


	public PixelBuffer getPixelBuffer() {
		return myPixelBuffer;
	}
	
	/**
	 * The value must not be null. Example: a 256x200 buffer with extraHeight 256 gives myHeight
	 * 256 and originalHeight 200. Only the first call registers with the manager; every call
	 * dispatches onReload.
	 */
	public void setPixelBuffer(PixelBuffer value) {
		myPixelBuffer = value;
		myWidth = myPixelBuffer.getWidth();
		myHeight = myPixelBuffer.getHeight();
		if(myExtraHeight > myHeight) {
			originalHeight = myHeight;
			myHeight = myExtraHeight;
		}
		if (!myIsRegistered) {
			myTextureManager.registerTexture(this);
			myIsRegistered = true;
		}
		onReload.dispatch(null);
	}
	
	
	/**
	 * Sets the pixel buffer and remembers the path it was loaded from,
	 * see also {@link #setPixelBufferAndResetPath(PixelBuffer)}.
	 */
	public void setPixelBuffer(PixelBuffer buffer, String path, boolean isAssets) {
		// releasePixelBuffer tells cached from owned buffers by these fields, so a null path here
		// would make a cached buffer look owned.
		if(path == null) throw new IllegalStateException("path is null");
		myPath = path;
		myIsAssetsPath = isAssets;
		myContext = null;
		myResourceId = -1;
		setPixelBuffer(buffer);
	}
	
	/**
	 * Sets the pixel buffer and forgets its source path, context and resource id.
	 */
	public void setPixelBufferAndResetPath(PixelBuffer buffer) {
		// Releasing before the fields are cleared routes a cached previous buffer back to
		// BitmapManager.
		if(myPath != null || myContext != null || myResourceId != -1) {
			releasePixelBuffer();
		}
		myPath = null;
		myContext = null;
		myResourceId = -1;
		setPixelBuffer(buffer);		
	}
	
	public void selectBitmap(Bitmap bmp) {
		BitmapPixelBuffer buffer = TextureUtil.createPixelBuffer(bmp, name);
		setPixelBufferAndResetPath(buffer);
	}
	
	/**
	 * Drops the pixel buffer: a buffer without a source is released directly,
	 * otherwise it is handed back to the BitmapManager.
	 */
	protected void releasePixelBuffer() {
		if(myPath != null || myContext != null || myResourceId != -1) {
			if(myPixelBuffer != null) {
				myPixelBuffer = null;
				// With no path, a resource id without a Context, or a Context without an id,
				// matches no branch and throws.
				if(myPath != null) {
					BitmapManager.getInstance().releaseBitmap2(myPath, myIsAssetsPath);
				}
				else if(myContext != null && myResourceId != -1){
					BitmapManager.getInstance().releaseBitmap3(myContext, myResourceId);					
				}
				else
					throw new IllegalStateException("Unexpected input, myPath=" + myPath + ", myResourceId=" + myResourceId);
			}
		}
		else if(myPixelBuffer != null) {
			// A buffer with no source, as after selectBitmap(), is owned by this texture and
			// released here.
			myPixelBuffer.release(name);
			myPixelBuffer = null;
		}
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public void invalidateMipMapsGenerated() {
		// bindTexture with filtering 2 regenerates mipmaps while this flag is false.
		myMipMapGenerated = false;
	}

	public int getExtraHeight() {
		return myExtraHeight;
	}
}
