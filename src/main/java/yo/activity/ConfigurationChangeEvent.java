/*
 * An event named configurationChange that carries the new Configuration; MainActivity dispatches
 * it when its configuration changes.
 */
package yo.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

public class ConfigurationChangeEvent extends Event {
	public Configuration configuration;

	public ConfigurationChangeEvent(Configuration configuration) {
		super("configurationChange");
		this.configuration = configuration;
	}

}
