package yo.lib.model.repository;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The app's options, kept in the default SharedPreferences. Readers listen to onChange; a writer
 * changes values through the options classes, then calls getWrite().apply() to tell the readers.
 */
public class Options {
	private static Options ourInstance;

	public static synchronized Options getRead() {
		if (ourInstance == null) {
			ourInstance = new Options();
		}
		return ourInstance;
	}

	public static Options getWrite() {
		return getRead();
	}

	public Signal<Event> onChange = new Signal<>();

	public void apply() {
		onChange.dispatch(new Event(Event.Companion.getChange()));
	}

	/**
	 * Every option, sorted by key.
	 */
	public JSONObject getJson() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RsSystemContext.getInstance().getContext());
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		try {
			return getJson().toString(2);
		} catch (Exception e) {
			return super.toString();
		}
	}
}
