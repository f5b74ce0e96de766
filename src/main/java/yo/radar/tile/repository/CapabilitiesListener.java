package yo.radar.tile.repository;

import yo.radar.foreca.model.Capabilities;

public interface CapabilitiesListener {
	/**
	 * caps is null when they could not be loaded.
	 */
	void onLoadingFinished(Capabilities caps);
}
