package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Part whose content is drawn per season (the season of the location's day); subclasses load the
 * season content and swap it when the season changes.
 */
public abstract class SeasonBook extends LandscapePart {
	/**
	 * Folder of the season files; when null the landscape's folder is used.
	 */
	public String assetsDir = null;

	/**
	 * Id of the season shown now, null until one is loaded.
	 */
	protected String mySeasonId = null;

	public SeasonBook(String path) {
		super(path);
	}

	public SeasonBook(String path, String anchor) {
		super(path, anchor);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			doPossibleSeasonChange();
		}
	}

	protected void doPossibleSeasonChange() {
	}

	public String resolveSeasonId() {
		return getStageModel().getDay().getSeasonId();
	}

	public String getSeasonId() {
		return mySeasonId;
	}
}
