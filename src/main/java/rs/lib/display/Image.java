/*
 * Represents a texture region as a renderable four-corner quad in the display tree, with
 * per-corner color values kept in two 16-float arrays, four floats per corner. Sizing methods
 * write corner positions into a vertex array made on first use, while getWidth and getHeight come
 * from the texture bounds times the scale. updateColorTransform merges this object's and its
 * parent's color transforms and writes the result to all four corners. Filtering falls back from
 * the image to its base texture and then to nearest.
 */
package rs.lib.display;

import rs.lib.color.ColorTransforms;

public class Image extends DisplayObjectContainer {
	
	public static final int FILTER_DEFAULT = -1;
	public static final int FILTER_NEAREST = 0;
	public static final int FILTER_BILINEAR = 1;
	public static final int FILTER_TRILINEAR = 2;
	
	public static final int BLEND_NORMAL = 0;
	public static final int BLEND_SCREEN = 1;
	
	public int blendMode;

	protected TextureRegion myTexture;

	/**
	 * Four floats per corner, in corner order 0 to 3; lights start at 1 and covers at 0, and each
	 * color setter writes both arrays together.
	 */
	protected float[] myLights = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	protected float[] myCovers = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	public int filtering = FILTER_DEFAULT;
	public boolean keepAspectRatio = false;

	/**
	 * Eight floats, x then y for corners 0 to 3, made on the first setVertexPosition call; while
	 * null, no corner position has been set.
	 */
	protected float[] myVertices = null;

	public Image(TextureRegion texture_) {
		this(texture_, false);
	}
	
	/**
	 * Every Image but a ColoredMesh needs a texture. Unless noScale_ is set, both scale axes take
	 * the base texture's hackScale, so getWidth and getHeight report the texture size times that
	 * value.
	 */
	public Image(TextureRegion texture_, boolean noScale_) {
		// ColoredMesh instances may have no texture
		if (! (this instanceof ColoredMesh)) {
			if (texture_ == null) throw new RuntimeException("texture is null, name=" + name + ", parent=" + (parent != null ? parent + "/" + ((DisplayObjectContainer)parent).name : parent));
		}
				
		myTexture = texture_;

		blendMode = BLEND_NORMAL;
		myRenderable = true;

		if (texture_ != null && ! noScale_) {
			float hackScale = texture_.getBaseTexture().hackScale; 
			setScaleX(hackScale);
			setScaleY(hackScale);
		}
	}
	
	public void setTexture(TextureRegion texture_) {
		myTexture = texture_;
	}
	
	// position defaults top-left
	// 0 --- 1
	// | \   |
	// |   \ |
	// 3 --- 2
	public void setVertexColorTransform(int vertex_, float[] transform_) {
		
		// Corner n owns slots 4n to 4n+3 of both arrays; transform_ needs at least eight entries,
		// the first four going to lights and the next four to covers.
		int index = vertex_ * 4;

		myLights[index + 0] = transform_[0];
		myLights[index + 1] = transform_[1];
		myLights[index + 2] = transform_[2];
		myLights[index + 3] = transform_[3];

		myCovers[index + 0] = transform_[4];
		myCovers[index + 1] = transform_[5];
		myCovers[index + 2] = transform_[6];
		myCovers[index + 3] = transform_[7];
		
	}
	
	public void setVertexPosition(int vertex_, float x_, float y_) {
		if (myVertices == null) myVertices = new float[8];
		// Corner 2 maps to slots 4 and 5; corners never set stay at 0.
		myVertices[vertex_ * 2 + 0] = x_;
		myVertices[vertex_ * 2 + 1] = y_;
	}
	
	public void setSize(float width_, float height_) {
		// Writes all four corners as a box from the origin; getWidth and getHeight are unaffected
		// because they read the texture bounds, not these corners.
		setVertexPosition(0, 0, 0);
		setVertexPosition(1, width_ , 0);
		setVertexPosition(2, width_, height_);
		setVertexPosition(3, 0, height_);
	}
	
	public void setWidth(float value_) {
		float widthRatio = 1;
		// With keepAspectRatio the current height is scaled by the width change, so going from
		// width 100 to 50 halves it; without the flag, or at zero width, the height is kept.
		// Corner 0 is not written here.
		if (keepAspectRatio && getWidth() != 0) widthRatio= value_ / getWidth();
		float height = getHeight() * widthRatio;
		setVertexPosition(1, value_ , 0);
		setVertexPosition(2, value_, height);
		setVertexPosition(3, 0, height);
	}
	
	public float getWidth() {
		ClipRect textrueBounds = myTexture.getBounds();
		if (textrueBounds == null) return 0;
		// The absolute value keeps a negative scale (a flipped image) positive: scale -2 on a 64
		// wide region gives 128. Null bounds mean the texture size is not known yet, which is
		// reported as 0.
		return Math.abs(getScaleX() * textrueBounds.width);
	}
	
	public void setHeight(float value_) {
		float width = getWidth();
		setVertexPosition(0, 0, 0);
		setVertexPosition(1, width, 0);
		setVertexPosition(2, width, value_);
		setVertexPosition(3, 0, value_);
	}
	
	public float getHeight() {
		ClipRect textrueBounds = myTexture.getBounds();
		if (textrueBounds == null) return 0;
		return Math.abs(getScaleY() * textrueBounds .height);
	}
	
	public TextureRegion getTexture() {
		return myTexture;
	}

	@Override
	public boolean hitTest(float pointX_, float pointY_) {
		// The container's own test wins first; otherwise the point, in local coordinates, must
		// fall strictly inside the unscaled region bounds, so points on an edge miss.
		if (super.hitTest(pointX_, pointY_)) return true;
		float width = getWidth(), height = getHeight();
		if (myTexture != null) {
			ClipRect textrueBounds = myTexture.getBounds(); 
			if (textrueBounds != null) {
				width = textrueBounds.width;
				height = textrueBounds.height;
			}
		}
		
		return Boolean.valueOf(pointX_ > 0 && pointX_ < width && pointY_ > 0 && pointY_ < height);
	}
	
	@Override
	public boolean wantHitTest() {
		return true;
	}
	
	public float[] debugGetLights() {
		return myLights;
	}

	public float[] debugGetCovers() {
		return myCovers;
	}
	
	public void setVertexColor(int vertex_, int color_) {
		int index = vertex_ * 4;

		// The unsigned shift and the masks keep the red, green and blue bytes and drop the top
		// byte; 0xFF8000 on corner 2 sets lights 8 to 11 to 1, 0.502, 0 and 1, with zero covers.
		myLights[index + 0] = ((color_ >>> 16) & 0xFF) / 255f;
		myLights[index + 1] = ((color_ >> 8) & 0xFF) / 255f;
		myLights[index + 2] = (color_ & 0xFF) / 255f;
		myLights[index + 3] = 1;

		myCovers[index + 0] = 0;
		myCovers[index + 1] = 0;
		myCovers[index + 2] = 0;
		myCovers[index + 3] = 0;
		
	}

	public int getFiltering() {
		// FILTER_DEFAULT on the image defers to the base texture, and FILTER_DEFAULT there, or no
		// texture at all, resolves to FILTER_NEAREST.
		int result = filtering;
		if (result == Image.FILTER_DEFAULT) {
			if (myTexture == null) return Image.FILTER_NEAREST;
			BaseTexture baseTexture = myTexture.getBaseTexture();
			if (baseTexture.filtering == Image.FILTER_DEFAULT) return Image.FILTER_NEAREST;
			return baseTexture.filtering;
		}
		
		return result;
	}
	
	@Override
	public void updateColorTransform() {
		// With no parent transform only the own one applies, and with no own one the parent's is
		// used as it is. When both exist they are combined into a buffer made once and reused.
		// When neither exists, the corners keep their last colors and only the invalid flag is
		// cleared.
		float[] colorTransform = myColorTransform;
		float[] parentColorTransform = parent != null ? parent.getCompositeColorTransform() : null;
		
		if (parentColorTransform == null) {
			myCompositeColorTransform = null;
			colorTransform = myColorTransform;
		} else if (myColorTransform == null) {
			myCompositeColorTransform = null;
			colorTransform = parentColorTransform; 
		} else {
			if (myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
			colorTransform = ColorTransforms.combine(myColorTransform, parentColorTransform, myCompositeColorTransform);
		}
		
		myColorTransformInvalid = false;
		if (colorTransform == null) return;
		setVertexColorTransform(0, colorTransform);
		setVertexColorTransform(1, colorTransform);
		setVertexColorTransform(2, colorTransform);
		setVertexColorTransform(3, colorTransform);
	}
	
}
