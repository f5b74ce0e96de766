/*
 * Builds its whole content in code: a translucent black cover with a centered vertical box holding
 * a spinner above a white line of text. setText changes only that text.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dimmed cover over the screen with a spinner and a line of text, shown while work runs.
 */
public class ProgressView extends FrameLayout {
	private final TextView myText;

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 0x99 is an alpha of 153 out of 255, about 60% opaque.
		setBackgroundColor(0x99000000);
		// A clickable view consumes its touches, so taps stop at the cover and do not reach the
		// views under it.
		setClickable(true);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.addView(new ProgressBar(context));
		myText = new TextView(context);
		myText.setTextColor(Color.WHITE);
		box.addView(myText);
		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setText(String text) {
		myText.setText(text);
	}
}
