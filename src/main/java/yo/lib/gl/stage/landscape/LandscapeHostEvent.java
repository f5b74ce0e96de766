/*
 * Event identified by a string type; OPEN_ALARM_CLOCK is its one named type.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.event.Event;

public class LandscapeHostEvent extends Event {
	public static final String OPEN_ALARM_CLOCK = "openAlarmClock";
	
	public LandscapeHostEvent(String type) {
		super(type);
	}
}
