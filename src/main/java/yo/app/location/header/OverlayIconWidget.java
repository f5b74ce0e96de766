/*
 * Sprite that stacks a foreground image centered over a background image, with both images tinted
 * from the stage style. Both images must be assigned before init, because doInit dereferences
 * them. The colors are applied when the sprite joins a stage and again on every style change until
 * it leaves.
 */
package yo.app.location.header;

import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Sprite;
import rs.lib.gl.ui.Style;

public class OverlayIconWidget extends Sprite
{
	private EventListener colorListener;
	public Image backgroundImage;
	public Image foregroundImage;

	public OverlayIconWidget()
	{
		colorListener = (e)->{onColorChanged((Event)e);};
	}
	
	@Override
	protected void doInit ()
	{
		Image[] childImages = new Image[]{backgroundImage, foregroundImage};
		for (int i = 0; i < 2; i++)
		{
			Image childImage =  childImages[i];
			childImage.filtering = 1;
			addChild(childImage);
			if (i == 0)
			{
				// Size comes from the background; the pivot at its center makes transforms act
				// around the middle.
				setSize(childImage.getWidth(), childImage.getHeight());
				setPivotX(childImage.getWidth()/2);
				setPivotY(childImage.getHeight()/2);
			}
			else
			{
				// Center the foreground over the background
				childImage.setX(backgroundImage.getWidth()/2 - childImage.getWidth()/2);
				childImage.setY(backgroundImage.getHeight()/2 - childImage.getHeight()/2);
			}
		}
	}
	
	@Override
	protected void doStageAdded ()
	{
		super.doStageAdded();
		
		stage.getStyle().onChange.add(colorListener);
		refreshColors();
	}
	
	@Override
	protected void doStageRemoved ()
	{
		super.doStageRemoved();
		
		stage.getStyle().onChange.remove(colorListener);
	}
	
	private void onColorChanged (Event e)
	{
		refreshColors();
	}
	
	private void refreshColors ()
	{
		Style style = stage.getStyle();
		backgroundImage.setColor(style.getColor("backgroundColor"));
		backgroundImage.setAlpha(style.getAlpha("backgroundAlpha"));
		
		foregroundImage.setColor(style.getColor("color"));
		foregroundImage.setAlpha(style.getAlpha("alpha"));
	}
}
