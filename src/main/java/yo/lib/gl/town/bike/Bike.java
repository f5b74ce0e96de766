/*
 * Puts a rider on a bicycle: build() switches his skeleton to the Sit armature playing the bike
 * animation, adds the bike symbol to his container, and speeds him up.
 */
package yo.lib.gl.town.bike;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.spritetree.SpriteTree;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.man.Man;

/**
 * A bicycle ridden by a man: build() seats him on it, the bike under his feet.
 */
public class Bike {
	private final SpriteTree mySpriteTree;
	private final LandscapeView myView;
	private final Man myRider;
	private final DisplayObjectContainer mySymbol;

	public Bike(SpriteTree spriteTree, LandscapeView view, Man rider, DisplayObjectContainer symbol) {
		mySpriteTree = spriteTree;
		myView = view;
		myRider = rider;
		mySymbol = symbol;
	}

	public void build() {
		myRider.getBody().selectArmature("Sit").getAnimation().gotoAndPlay("bike");
		if (mySymbol != null) {
			mySymbol.name = "bike";
			// Index 0 draws the bike beneath the rider's other children.
			myRider.getContainer().addChildAt(mySymbol, 0);
		}
		// Each call triples the current speed, for example 40 to 120.
		myRider.setSpeed(myRider.getSpeed() * 3);
	}

	public Man getRider() {
		return myRider;
	}
}
