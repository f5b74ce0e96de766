package yo.lib.gl.town.cafe;

/**
 * The street cafe: its tables, each with a pair of chairs facing each other.
 */
public class Cafe {
	private final CafeChairLocation[][] myPairs;
	private int myNext = 0;

	public Cafe(CafeChairLocation[][] pairs) {
		myPairs = pairs;
	}

	/**
	 * The chairs of the next table, round the tables in turn.
	 */
	public CafeChairLocation[] getChairPair() {
		CafeChairLocation[] pair = myPairs[myNext];
		myNext = (myNext + 1) % myPairs.length;
		return pair;
	}
}
