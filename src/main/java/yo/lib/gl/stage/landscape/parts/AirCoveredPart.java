package yo.lib.gl.stage.landscape.parts;

/**
 * A stretch of land seen through the air: the far end of it is hazier than the near one, so it
 * takes the color of the air at its middle distance.
 */
public class AirCoveredPart extends StaticObjectPart {
	public final float nearDistance;
	public final float farDistance;

	public AirCoveredPart(String path, int nearDistance, int farDistance) {
		super(path, (nearDistance + farDistance) / 2f);
		this.nearDistance = nearDistance;
		this.farDistance = farDistance;
	}
}
