package rs.lib.time;

/**
 * A span of time in ms, start inclusive, end exclusive.
 */
public class TimeRange {
	public long start;
	public long end;

	public TimeRange(long start, long end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return "[" + Moment.format(start) + " - " + Moment.format(end) + "]";
	}
}
