/*
 * Shows a flag pole and a waving flag for the country of the current location. The texture is
 * loaded by a delayed preload task, and doAttach builds the pole and flag if the load succeeded. A
 * location listener reloads the flag when the location switches to another country. Wind speed and
 * distance-based color are reapplied on weather and light changes. On notable date 5, when
 * haveFun() allows, a FlagRaiser slides the flag up the pole.
 */
package yo.lib.gl.landscape.line;

import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.ColoredMesh;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TextureLoadTask;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.effect.Flag;
import rs.lib.task.DelayedTask;
import rs.lib.task.Task;
import rs.lib.util.Utils;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.AppdataBaseTexture;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;

public class CountryFlagPart extends LandscapePart {

	public TextureLoadTask loadTask;
	private String countryCode;
	private EventListener<Event> localeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			onLocaleChanged(event);
		}
		public void onLocaleChanged(Event e) {
			LocationDelta ld = (LocationDelta)((DataEvent)e).data;
			// Only a switch of location counts, and a reload starts only if the resolved code
			// differs from the one last shown.
			if (!ld.switched) return;
			String cc = resolveCountryCode();
			if (Utils.equal(countryCode, cc)) return;
			loadFlag(cc);
		}
	};
	private Flag flag;
	private int poleColor = 0xAAAAAA;
	public int flagX = 650;
	public int flagY = 860;
	private FlagRaiser flagRaiser;

	public CountryFlagPart(String name, float distance) {
		super(name);
		myDistance = distance;
	}

	@Override
	protected Task doCreatePreloadTask() {
		Logger.logDebug("doCreatePreloadTask(), this=" + this);
		countryCode = resolveCountryCode();
		AppdataBaseTexture texture = createTexture(countryCode);
		loadTask = texture.loadTaskBuilder.create();
		// The load starts after a 500 ms delay and the wrapper is marked fail tolerant, so
		// doAttach checks loadTask's error and skips the flag when loading failed.
		DelayedTask delayedLoad = new DelayedTask(500, loadTask);
		delayedLoad.failTolerant = true;
		return delayedLoad;
	}

	@Override
	protected void doDispose() {
		Logger.logDebug("doDispose(), this=" + this);
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
	}

	@Override
	protected void doAttach() {
		Logger.logDebug("doAttach(), this=" + this);
		if (loadTask.getError() == null) {
			attachFlag(loadTask.getTexture());
		}
		getStageModel().getLocation().onChange.add(localeListener);
	}

	@Override
	protected void doDetach() {
		Logger.logDebug("doDetach(), this=" + this);
		getStageModel().getLocation().onChange.remove(localeListener);
		if (flag != null) {
			releaseFlag();
		}
	}

	private void loadFlag(String cc) {
		// Any pending load is cancelled before a new task replaces it in the loadTask field.
		if (loadTask != null) {
			loadTask.cancel();
		}
		AppdataBaseTexture texture = createTexture(cc);
		loadTask = texture.loadTaskBuilder.create();
		loadTask.onFinishSignal.addOnce((e)->{
			onFlagLoaded(cc, e);
		});
		loadTask.start();
	}

	private void onFlagLoaded(String cc, Event e) {
		// Reads the loadTask field, which holds the most recent request, rather than the task that
		// fired; a failed load leaves the current flag in place.
		TextureLoadTask lt = loadTask;
		if (!lt.isSuccess()) {
			return;
		}
		BaseTexture texture = lt.getTexture();
		if (flag != null) {
			releaseFlag();
		}
		countryCode = cc;
		attachFlag(texture);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (flag == null) return;
		if (delta.all || delta.weather || delta.light) {
			updateWind();
		}
	}

	private void attachFlag(BaseTexture texture) {
		DisplayObjectContainer parent = getContentContainer();
		float scale = getVectorScale();

		ColoredMesh pole = new ColoredMesh();
		// The pole is 2.5 by 192 vector units and is placed at flagX, flagY, the same origin the
		// flag uses.
		pole.setSize(2.5f * scale, 192 * scale);
		float flagX = this.flagX * scale;
		float flagY = this.flagY * scale;
		pole.setX(flagX);
		pole.setY(flagY);
		pole.setColor(poleColor);
		parent.addChild(pole);

		flag = new Flag(texture);
		flag.setX(flagX);
		flag.setY(flagY);
		int flagHeight = (int)(40 * scale);
		// The flag's length keeps the texture's aspect ratio at a height of 40 units. At scale 1,
		// a 256 by 128 texture gives a flag 40 high and 80 long.
		int flagLength = (int)(((float)flagHeight * texture.getWidth()) / texture.getHeight());
		flag.setSize(flagLength, flagHeight);
		float wind = stageModel.getWindSpeed2d();
		flag.setWindSpeed(wind);
		parent.addChild(flag);

		updateWind();

		if (stageModel.momentModel.day.isNotableDate(5) && stageModel.haveFun()) {
			flagRaiser = new FlagRaiser(this);
			flagRaiser.start();
		}
	}

	private void releaseFlag() {
		if (flag == null) throw new IllegalStateException("myFlag is null");
		if (flagRaiser != null) {
			flagRaiser.stop();
			flagRaiser = null;
		}
		DisplayObjectContainer parent = getContentContainer();
		// Removes every child of the content container, pole and flag alike, so attachFlag can
		// start from an empty container.
		parent.removeChildren();
		flag = null;
	}

	private void updateWind() {
		float wind = stageModel.getWindSpeed2d();
		flag.setWindSpeed(wind);
		float[] cf = myDob.requestColorTransform();
		stageModel.findColorTransform(cf, myDistance);
		myDob.applyColorTransform();
	}

	private String resolveCountryCode() {
		String countryId = getStageModel().getLocation().getInfo().getCountryId();
		String cc = LocationConstants.geonameIdToCountryCode.get(countryId);
		// Countries with no entry in the geoname map fall back to the "us" flag.
		if (cc == null) {
			cc = "us";
		}
		return cc;
	}

	private AppdataBaseTexture createTexture(String cc) {
		String url = "flag/256/" +cc+ ".png";
		AppdataBaseTexture texture = new AppdataBaseTexture(getStage(), url);
		return texture;
	}

	Flag getFlag() {
		return flag;
	}

	/**
	 * Both helpers return scaled positions for FlagRaiser: the flag's resting y, and the pole
	 * bottom at 1030 units where raising starts.
	 */
	int getScaledFlagY() {
		float scale = getVectorScale();
		return (int)(flagY * scale);
	}

	int getScaledPoleBottom() {
		float scale = getVectorScale();
		int bottom = (int)(1030 * scale);
		return bottom;
	}

}
