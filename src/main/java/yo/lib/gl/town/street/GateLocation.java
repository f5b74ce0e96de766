package yo.lib.gl.town.street;

import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;

/**
 * A place where people enter or leave the street (a house door, a park gate); only one at a time
 * passes while it is busy.
 */
public abstract class GateLocation extends StreetLocation {
	public String id;
	private boolean myIsBusy = false;

	public void setBusy(boolean value) {
		myIsBusy = value;
	}

	public boolean isBusy() {
		return myIsBusy;
	}

	public abstract Script createEnterScript(Man man);

	public abstract Script createExitScript(Man man, float startX);
}
