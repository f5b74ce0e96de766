package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * A cab; with taxi off it is a plain car of the same make.
 */
public class Taxi extends Car {
	public static final int TAXI_COLOR = 0xf2c230;
	public boolean taxi = true;

	public Taxi(LandscapeContext context) {
		super(context);
		name = "Taxi";
		setColor(TAXI_COLOR);
	}

	@Override
	public void setColor(int color) {
		super.setColor(taxi ? TAXI_COLOR : color);
	}
}
