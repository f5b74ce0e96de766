/*
 * Lays the children out left to right in one pass, which sums their widths and finds the tallest
 * one. A second pass places each child vertically, because the final height is only known after
 * the first. The skin and hidden children are skipped in both passes, and the skin is sized last
 * so that it covers the whole group.
 */
package rs.lib.gl.ui;

import rs.lib.display.DisplayObject;
import rs.lib.gl.ui.layout.Layout;
import rs.lib.gl.ui.skin.PaddingSkin;
import rs.lib.gl.ui.skin.Skin;

/**
 * Children in a row inside the skin's padding, spacing apart and aligned across by the skin;
 * the group grows to fit them, never below the skin's minimum size.
 */
public class Group extends Sprite {
	protected Skin mySkin;

	public Group(Skin skin) {
		super();
		mySkin = skin;
		if (mySkin != null) {
			mySkin.name = "skin";
			addChild(mySkin);
		}
	}

	public PaddingSkin getSkin() {
		return (PaddingSkin) mySkin;
	}

	@Override
	protected void doLayout() {
		PaddingSkin skin = mySkin instanceof PaddingSkin ? (PaddingSkin) mySkin : null;
		float padding = skin != null ? skin.padding : 0;
		float spacing = skin != null ? skin.spacing : 0;
		float x = padding;
		float maxHeight = 0;
		boolean first = true;
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (child == mySkin || !child.isVisible()) continue;
			if (!first) x += spacing;
			first = false;
			child.setX(x);
			x += Layout.widthOf(child);
			maxHeight = Math.max(maxHeight, Layout.heightOf(child));
		}
		// Example: padding 4, spacing 2 and two visible children 10 and 20 wide give x = 4+10+2+20
		// = 36, so the width is 40 unless minWidth is larger.
		float width = Math.max(x + padding, skin != null ? skin.minWidth : 0);
		float height = Math.max(maxHeight + 2 * padding, skin != null ? skin.minHeight : 0);
		int align = skin != null ? skin.align : PaddingSkin.ALIGN_START;
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (child == mySkin || !child.isVisible()) continue;
			float h = Layout.heightOf(child);
			float y = padding;
			// Centring ignores padding: a height of 30 and a child 10 high give y = 10.
			if (align == PaddingSkin.ALIGN_CENTER) y = (height - h) / 2;
			else if (align == PaddingSkin.ALIGN_END) y = height - padding - h;
			child.setY(y);
		}
		setSizeInternal(width, height, true);
		// Cleared after the size is set, so the group counts as laid out once this method returns.
		myIsInvalid = false;
		if (mySkin != null) {
			mySkin.setSize(width, height);
			mySkin.validate();
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
	}

	@Override
	protected void doDispose() {
		mySkin = null;
	}
}
