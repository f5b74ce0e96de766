package rs.lib.event;

/**
 * Base event. A {@link Signal} marks it dispatched once every listener has run, then calls
 * doDispatchComplete().
 */
public class Event implements Cloneable {

	public static final Companion Companion = new Companion();

	public static final String CHANGE = "change";
	public static final String MODIFIED = "modified";
	public static final String DEFAULT_TYPE = "default";

	private String myType;
	private Object myTarget;
	private boolean myIsDispatched = false;

	public Event() {
		this(DEFAULT_TYPE);
	}

	public Event(String type) {
		myType = type;
	}

	public String getType() {
		return myType;
	}

	public Object getTarget() {
		return myTarget;
	}

	public void setTarget(Object value) {
		myTarget = value;
	}

	public boolean getMyIsDispatched() {
		return myIsDispatched;
	}

	/**
	 * Called by the signal before the listeners run, so a dispatched event can be sent again.
	 */
	void dispatchStart() {
		myIsDispatched = false;
	}

	void dispatchComplete() {
		myIsDispatched = true;
		doDispatchComplete();
	}

	protected void doDispatchComplete() {
	}

	@Override
	public Object clone() {
		try {
			Event e = (Event) super.clone();
			e.myIsDispatched = false;
			return e;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", type=" + myType;
	}

	/**
	 * Event types. newType() and its synonyms give a type no other event has.
	 */
	public static final class Companion {
		private int myTypeCounter = 0;

		private Companion() {
		}

		public String getChange() {
			return CHANGE;
		}

		public String getModified() {
			return MODIFIED;
		}

		public String getDefaultType() {
			return DEFAULT_TYPE;
		}

		public String defaultType() {
			return DEFAULT_TYPE;
		}

		public synchronized String newType() {
			myTypeCounter++;
			return "type" + myTypeCounter;
		}

		public String createType() {
			return newType();
		}

		public String create() {
			return newType();
		}
	}
}
