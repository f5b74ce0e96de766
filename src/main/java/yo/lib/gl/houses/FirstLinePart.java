/*
 * Assembles one landscape layer at distance 245 from six child parts, added in a fixed order, with
 * each one made visible right after it is added.
 */
package yo.lib.gl.houses;

import yo.lib.gl.landscape.town.common.LandscapeContext;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;

public class FirstLinePart extends LandscapePart {
	public Sky sky;
	public StreetHousesPart streetHouses;
	public GroundPart ground;
	public CafePart secondLine;
	public TreesPart trees;
	public PropsPart props;

	public FirstLinePart(LandscapeContext lc, Street street, CarStreet carStreet) {
		setDistance(245);
		sky = new Sky();
		add(sky);
		sky.setVisible(true);
		streetHouses = new StreetHousesPart(lc);
		// The houses part and the trees part below are both handed the same Street object that the
		// constructor received.
		streetHouses.street = street;
		add(streetHouses);
		streetHouses.setVisible(true);
		ground = new GroundPart();
		add(ground);
		ground.setVisible(true);
		secondLine = new CafePart();
		add(secondLine);
		secondLine.setVisible(true);
		trees = new TreesPart(lc);
		trees.street = street;
		add(trees);
		trees.setVisible(true);
		props = new PropsPart();
		add(props);
		props.setVisible(true);
	}
}
