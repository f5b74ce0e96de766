/*
 * Keeps the text and box settings, measures them into a TextLayout only when first asked, and
 * draws the result into a bitmap-backed texture shown through one child Image. Setters use two
 * levels: invalidateText drops the layout and marks the texture, while invalidateTexture only
 * marks it. doUpdateTransform rebuilds a marked texture only when the field is on a stage that has
 * a renderer. Leaving the stage releases the texture and marks it again, so the text is drawn
 * again when it is added back.
 */
package rs.lib.display.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;
import rs.lib.gl.core.DropShadow;
import rs.lib.gl.display.Background;

/**
 * Text drawn into a texture of its own. Layout (lines, size) is measured at once; the texture is
 * redrawn on the GL thread, on the next transform update after a change, while on a stage.
 */
public class TextField extends DisplayObjectContainer {
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	public FontStyle style;
	public int alignment = ALIGN_LEFT;
	public int color;

	protected String myText = "";
	/**
	 * NaN until setMaxWidth or setWidth is called; it is passed on to TextLayout.create.
	 */
	private float myMaxWidth = Float.NaN;
	/**
	 * NaN means the box is as wide as the measured text; once set, getWidth and the alignment box
	 * use this value instead.
	 */
	private float myFixedWidth = Float.NaN;
	/**
	 * 0 until setMaxLines is called; it is passed on to TextLayout.create.
	 */
	private int myMaxLines = 0;
	private DropShadow myShadow;
	private Background myBackground;
	private TextLayout myLayout;
	private boolean myIsTextureInvalid = true;
	private Image myImage;
	private BaseTexture myTexture;

	public TextField(FontStyle style) {
		this.style = style;
		// The colour is copied out of the style, so a later change to style.color does not reach
		// this field; use setColor instead.
		color = style.color;
		myUpdateIsEnable = true;
	}

	public TextField(TextFormat format) {
		this(format.toFontStyle());
	}

	public TextField(DisplayGroup group) {
		this(group.fontStyle);
	}

	@Override
	protected void doDispose() {
		releaseTexture();
	}

	public void setFormat(TextFormat format) {
		style = format.toFontStyle();
		color = style.color;
		invalidateText();
	}

	public void setText(String value) {
		if (value == null) value = "";
		// Null is treated as the empty string, and the same text causes no invalidation and no
		// redraw.
		if (value.equals(myText)) return;
		myText = value;
		invalidateText();
	}

	public String getText() {
		return myText;
	}

	public void setColor(int value) {
		if (color == value) return;
		color = value;
		invalidateTexture();
	}

	public void setMaxWidth(float value) {
		myMaxWidth = value;
		invalidateText();
	}

	public void setWidth(float value) {
		myFixedWidth = value;
		// A fixed width also becomes the layout's max width, so measuring and aligning use the
		// same box.
		myMaxWidth = value;
		invalidateText();
	}

	public void setMaxLines(int value) {
		myMaxLines = value;
		invalidateText();
	}

	public void setShadow(DropShadow value) {
		myShadow = value;
		invalidateTexture();
	}

	public void setBackground(Background value) {
		myBackground = value;
		invalidateTexture();
	}

	public Background getBackground() {
		return myBackground;
	}

	public void setFontSize(int value) {
		// The style is copied first, so a FontStyle shared with other fields, such as a
		// DisplayGroup's, is left unchanged.
		style = style.copy();
		style.size = value;
		invalidateText();
	}

	public TextLayout getTextLayout() {
		if (myLayout == null) {
			myLayout = TextLayout.create(myText, createPaint(), myMaxWidth, myMaxLines);
		}
		return myLayout;
	}

	public float getTextWidth() {
		return getTextLayout().width;
	}

	public float getTextHeight() {
		return getTextLayout().height;
	}

	public float getWidth() {
		float w = Float.isNaN(myFixedWidth) ? getTextWidth() : myFixedWidth;
		// Example: text 100 wide, padding 4 and scaleX -2 give (100 + 8) * 2 = 216; the absolute
		// scale keeps a mirrored field's width positive.
		return (w + 2 * paddingX()) * Math.abs(getScaleX());
	}

	public float getHeight() {
		return (getTextHeight() + 2 * paddingY()) * Math.abs(getScaleY());
	}

	protected int getAlignment() {
		return alignment;
	}

	private float paddingX() {
		return myBackground != null ? myBackground.paddingX : 0;
	}

	private float paddingY() {
		return myBackground != null ? myBackground.paddingY : 0;
	}

	protected void invalidateText() {
		myLayout = null;
		invalidateTexture();
	}

	protected void invalidateTexture() {
		myIsTextureInvalid = true;
	}

	@Override
	protected void doUpdateTransform() {
		// The texture is made through stage.renderer; until one exists, the mark stays set and the
		// redraw waits.
		if (myIsTextureInvalid && stage != null && stage.renderer != null) {
			updateTexture();
		}
	}

	@Override
	protected void doStageRemoved() {
		releaseTexture();
		myIsTextureInvalid = true;
	}

	protected Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(style.size);
		paint.setTypeface(style.typeface);
		return paint;
	}

	private void updateTexture() {
		// The old image and texture are released before new ones are made, so the field never
		// holds more than one text image.
		myIsTextureInvalid = false;
		releaseTexture();
		TextLayout layout = getTextLayout();
		float boxWidth = Float.isNaN(myFixedWidth) ? layout.width : myFixedWidth;
		// Sizes are rounded up and kept at least 1, because Bitmap.createBitmap rejects zero;
		// width 10.2 with padding 2 on each side gives ceil(14.2) = 15.
		int w = Math.max(1, (int) Math.ceil(boxWidth + 2 * paddingX()));
		int h = Math.max(1, (int) Math.ceil(layout.height + 2 * paddingY()));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (myBackground != null) {
			Paint bg = new Paint();
			// Colours here are 0xRRGGBB, so the alpha byte is forced opaque and the background
			// alpha is applied separately: 0.5 gives setAlpha(128).
			bg.setColor(myBackground.color | 0xFF000000);
			bg.setAlpha(Math.round(myBackground.alpha * 255));
			canvas.drawRect(0, 0, w, h, bg);
		}
		Paint paint = createPaint();
		paint.setColor(color | 0xFF000000);
		if (myShadow != null) {
			paint.setShadowLayer(myShadow.radius, myShadow.offsetX, myShadow.offsetY, myShadow.color | 0xFF000000);
		}
		// Drawing starts at the first baseline below the top padding and moves down by lineHeight
		// for each line.
		float y = paddingY() + layout.getFirstBaseline();
		for (String line : layout.lines) {
			float lineWidth = paint.measureText(line);
			float x = paddingX();
			int align = getAlignment();
			if (align == ALIGN_CENTER) x += (boxWidth - lineWidth) / 2;
			else if (align == ALIGN_RIGHT) x += boxWidth - lineWidth;
			canvas.drawText(line, x, y, paint);
			y += layout.lineHeight;
		}
		myTexture = stage.renderer.createTexture();
		myTexture.name = "text:" + name;
		myTexture.filtering = Image.FILTER_BILINEAR;
		myTexture.selectBitmap(bitmap);
		bitmap.recycle();
		myImage = new Image(new TextureRegion(myTexture, null), true);
		myImage.name = "textImage";
		addChild(myImage);
	}

	private void releaseTexture() {
		if (myImage != null) {
			myImage.dispose();
			myImage = null;
		}
		if (myTexture != null) {
			myTexture.dispose();
			myTexture = null;
		}
	}
}
