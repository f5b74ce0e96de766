package yo.lib.gl.stage.model;

import rs.lib.event.DataEvent;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.time.Moment;

import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * State the stage is drawn from: the moment and its weather, the light, the air, thunder, the
 * frame ticker and the play state. Changes are collected into a delta and dispatched through
 * onChange on apply().
 */
public class YoStageModel {
	public static final String MATERIAL_GROUND = LightModel.MATERIAL_GROUND;

	public String name;
	public MomentModel momentModel;
	public Moment moment;
	public SoundManager soundManager;
	public StageTicker ticker;
	public LightModel light;
	public AirModel air;
	public ThunderModel thunder;
	public NewYearMonitor newYearMonitor;
	public EggHuntModel eggHuntModel = new EggHuntModel();
	public String clipDir = "clip";
	public int appRole = 0;

	public Signal<Event> onChange = new Signal<>();
	public Signal<Event> onPlayChange = new Signal<>();

	private AstroModel myAstro;
	private YoStageModelDelta myDelta;
	private boolean myIsPlay = true;
	private boolean myHaveFun = true;
	private boolean myAnimatePhotoLandscapes = true;
	private float myScreenTopY = 0;

	private EventListener<Event> onMomentModelChange = event -> {
		MomentModelDelta mmDelta = (MomentModelDelta) ((DataEvent) event).data;
		YoStageModelDelta delta = requestDelta();
		delta.momentModelDelta = mmDelta;
		if (mmDelta == null || mmDelta.all) {
			delta.all = true;
		}
		else {
			if (mmDelta.weather) delta.weather = true;
			if (mmDelta.moment || mmDelta.day) delta.day = true;
		}
		update();
		apply();
	};

	private EventListener<Event> onTick = event -> {
		thunder.tick(ticker.deltaMs);
		apply();
	};

	public YoStageModel(MomentModel momentModel, SoundManager soundManager) {
		this.momentModel = momentModel;
		this.soundManager = soundManager;
		moment = momentModel.moment;
		ticker = new StageTicker();
		ticker.onTick.add(onTick);
		myAstro = new AstroModel(momentModel);
		light = new LightModel(this);
		air = new AirModel(this);
		thunder = new ThunderModel(this);
		newYearMonitor = new NewYearMonitor(momentModel);
		momentModel.onChange.add(onMomentModelChange);
		update();
		myDelta = null;
	}

	public void dispose() {
		momentModel.onChange.remove(onMomentModelChange);
		ticker.onTick.remove(onTick);
		ticker.setEnabled(false);
		light.dispose();
	}

	private void update() {
		myAstro.update();
		if (myAstro.sunMoonState != null) {
			light.onMomentModelChange();
		}
		air.update();
		MomentWeather weather = getWeather();
		thunder.setEnabled(myIsPlay && weather != null && weather.sky != null && weather.sky.thunderstorm.have());
		newYearMonitor.update();
	}

	/**
	 * Changes of the model and of its parts are collected into one delta until apply().
	 */
	public YoStageModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new YoStageModelDelta();
		}
		return myDelta;
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}

	public void apply() {
		if (myDelta == null) return;
		YoStageModelDelta delta = myDelta;
		myDelta = null;
		if (delta.light) {
			air.update();
		}
		onChange.dispatch(new DeltaEvent(Event.Companion.defaultType(), delta));
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		ticker.setEnabled(value);
		update();
		requestDelta().play = true;
		onPlayChange.dispatch(null);
		apply();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setFun(boolean value) {
		if (myHaveFun == value) return;
		myHaveFun = value;
		invalidateAll();
		apply();
	}

	public boolean haveFun() {
		return myHaveFun;
	}

	public void setAnimatePhotoLanscapes(boolean value) {
		if (myAnimatePhotoLandscapes == value) return;
		myAnimatePhotoLandscapes = value;
		requestDelta().animatePhotoLandscapes = true;
		apply();
	}

	public boolean toAnimatePhotoLanscapes() {
		return myAnimatePhotoLandscapes;
	}

	/**
	 * Top of the stage on the screen, below the HUD.
	 */
	public void setScreenTopY(float value) {
		myScreenTopY = value;
	}

	public float getScreenTopY() {
		return myScreenTopY;
	}

	public AstroModel getAstro() {
		return myAstro;
	}

	public MomentDay getDay() {
		return momentModel.day;
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public MomentWeather getWeather() {
		return momentModel.weather;
	}

	/**
	 * Wind speed along the screen plane, m/s; positive blows to the right. NaN when unknown.
	 */
	public float getWindSpeed2d() {
		MomentWeather weather = getWeather();
		if (weather == null || weather.wind == null) return Float.NaN;
		float speed = weather.wind.speed.getValue();
		if (Float.isNaN(speed)) return Float.NaN;
		if (weather.wind.direction.variable) return speed;
		float direction = weather.wind.direction.getValue();
		if (Float.isNaN(direction)) return speed;
		// the direction tells where the wind comes from, so a wind from the west blows right
		return (float) (-speed * Math.sin(Math.toRadians(direction)));
	}

	public void findColorTransform(float[] ct, float distance) {
		findColorTransform(ct, distance, MATERIAL_GROUND);
	}

	/**
	 * Color transform (RGBA multipliers, then RGBA offsets) of a thing of the given material at
	 * the given distance in meters: lit by the ambient light and veiled by the air. The "light"
	 * material glows by itself and is only veiled; snow reflects more light than the ground.
	 */
	public void findColorTransform(float[] ct, float distance, String material) {
		int lightColor = light.getAmbientLightColor();
		float r = ((lightColor >> 16) & 0xff) / 255f;
		float g = ((lightColor >> 8) & 0xff) / 255f;
		float b = (lightColor & 0xff) / 255f;
		if (LightModel.MATERIAL_LIGHT.equals(material)) {
			r = g = b = 1;
		}
		else if (LightModel.MATERIAL_SNOW.equals(material)) {
			r = reflect(r, LightModel.DEFAULT_SNOW_REFLECTION_RATIO);
			g = reflect(g, LightModel.DEFAULT_SNOW_REFLECTION_RATIO);
			b = reflect(b, LightModel.DEFAULT_SNOW_REFLECTION_RATIO);
		}
		else if (LightModel.MATERIAL_AIR_SNOW.equals(material)) {
			r = reflect(r, LightModel.AIR_SNOW_REFLECTION_RATIO);
			g = reflect(g, LightModel.AIR_SNOW_REFLECTION_RATIO);
			b = reflect(b, LightModel.AIR_SNOW_REFLECTION_RATIO);
		}
		float haze = air.findHaze(distance);
		int airColor = air.airColor;
		ct[0] = r * (1 - haze);
		ct[1] = g * (1 - haze);
		ct[2] = b * (1 - haze);
		ct[3] = 1;
		ct[4] = ((airColor >> 16) & 0xff) / 255f * haze;
		ct[5] = ((airColor >> 8) & 0xff) / 255f * haze;
		ct[6] = (airColor & 0xff) / 255f * haze;
		ct[7] = 0;
	}

	private static float reflect(float channel, float ratio) {
		return Math.min(1, channel * ratio);
	}

	@Override
	public String toString() {
		return "YoStageModel, name=" + name;
	}
}
