/*
 * Groups the sky parts of one weather moment so they are cleared, copied and serialized together.
 * reflectJson clears everything and then lets each part read its own node, toJson collects the
 * parts' nodes, and setContent copies another sky field by field. The overcast transition phase is
 * set from outside and mixed into getOvercastTransitionPhase only while cloudsNext holds a value.
 * Neither cloudsNext nor the phase appears in the JSON.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoString;

/**
 * The sky: clouds (and the clouds it is turning into), precipitation, thunderstorm and a text
 * description. JSON {"clouds":{"value"}, "precipitation":{...}, "thunderstorm":{"value"},
 * "description":{"value"}}.
 */
public class WeatherSky {
	public Clouds clouds = new Clouds();
	/**
	 * The clouds of the next interval while a transition runs; see setCloudsTransitionPhase.
	 */
	public Clouds cloudsNext = new Clouds();
	public YoString description = new YoString();
	public Precipitation precipitation = new Precipitation();
	public Thunderstorm thunderstorm = new Thunderstorm();
	private float myCloudsTransitionPhase = 0;

	public void clear() {
		clouds.clear();
		cloudsNext.clear();
		description.clear();
		precipitation.clear();
		thunderstorm.clear();
		myCloudsTransitionPhase = 0;
	}

	public boolean isProvided() {
		// A sky with only a description counts as not provided.
		return clouds.isProvided() || precipitation.isProvided() || thunderstorm.isProvided();
	}

	public boolean isOvercast() {
		return Cwf.CLOUDS_OVERCAST.equals(clouds.getValue());
	}

	public void setCloudsTransitionPhase(float phase) {
		myCloudsTransitionPhase = phase;
	}

	/**
	 * 0 = not overcast, 1 = overcast; between them while clouds turn into cloudsNext.
	 */
	public float getOvercastTransitionPhase() {
		float a = isOvercast() ? 1 : 0;
		if (!cloudsNext.isProvided()) return a;
		float b = Cwf.CLOUDS_OVERCAST.equals(cloudsNext.getValue()) ? 1 : 0;
		// Linear blend of the two overcast flags: with clouds overcast (a = 1), next not overcast
		// (b = 0) and phase 0.25, the result is 1 + (0 - 1) * 0.25 = 0.75.
		return a + (b - a) * myCloudsTransitionPhase;
	}

	public void setContent(WeatherSky s) {
		clouds.setString(s.clouds);
		cloudsNext.setString(s.cloudsNext);
		description.setString(s.description);
		precipitation.setContent(s.precipitation);
		thunderstorm.setContent(s.thunderstorm);
		myCloudsTransitionPhase = s.myCloudsTransitionPhase;
	}

	public void reflectJson(JSONObject json) {
		// clear() also drops cloudsNext and the phase, which the JSON never restores.
		clear();
		if (json == null) return;
		clouds.reflectJson(json.optJSONObject("clouds"));
		description.reflectJson(json.optJSONObject("description"));
		precipitation.reflectJson(json.optJSONObject("precipitation"));
		thunderstorm.reflectJson(json.optJSONObject("thunderstorm"));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// putOpt leaves out a part whose node is null, which is what YoString gives when it is
			// not provided.
			json.putOpt("clouds", clouds.toJson());
			json.putOpt("description", description.toJson());
			json.putOpt("precipitation", precipitation.toJson());
			json.putOpt("thunderstorm", thunderstorm.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return "clouds=" + clouds + "\nprecipitation: " + precipitation + "\nthunderstorm=" + thunderstorm;
	}
}
