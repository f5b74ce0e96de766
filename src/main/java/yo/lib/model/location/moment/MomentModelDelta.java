package yo.lib.model.location.moment;

/**
 * What changed in a MomentModel since the last apply().
 */
public class MomentModelDelta {
	public boolean all;
	public boolean moment;
	public boolean weather;
	public boolean day;
}
