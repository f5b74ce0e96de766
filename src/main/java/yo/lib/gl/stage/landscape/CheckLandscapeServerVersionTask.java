/*
 * Checks whether the server holds a newer version of a remote landscape than the local manifest,
 * and if so marks the landscape for reload. doInit rejects non-remote ids and then queues a JSON
 * download of the landscape's manifest file as a child task. When that download succeeds, its
 * version is compared with the local manifest's version. A failed download leaves the landscape
 * info untouched.
 */
package yo.lib.gl.stage.landscape;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtils;
import rs.lib.task.CompositeTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class CheckLandscapeServerVersionTask extends CompositeTask {
	private String landscapeId;

	public CheckLandscapeServerVersionTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		// A non-remote id is treated as a programming error; the id is recorded for the crash
		// report before throwing.
		if (!LandscapeInfo.isRemote(this.landscapeId)) {
			Crashlytics.setString("landscapeId", this.landscapeId);
			throw new IllegalStateException("Only remote landscapes expected");
		}
		loadManifest();
	}

	private void loadManifest() {
		// The server URL is built from the short id parsed out of the full landscape id, pointing
		// at the landscape's manifest file.
		String path = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(this.landscapeId), "landscape.ywlj");
		final JsonDownloadTask downloadTask = new JsonDownloadTask(path);
		downloadTask.onFinishCallback = event -> {
			// Only a successful download leads to the version comparison.
			if (downloadTask.isSuccess()) {
				onManifestJsonReady(downloadTask.getJson());
			}
		};
		add(downloadTask, false, "successive");
	}

	private void onManifestJsonReady(JSONObject json) {
		// A server manifest without a "version" key counts as version 1, so a local version of 1
		// then triggers no reload.
		int serverVersion = JsonUtils.getInt(json, "version", 1);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(this.landscapeId);
		LandscapeManifest localManifest = info.getManifest();
		if (localManifest == null && info.getManifest() == null) {
			Crashlytics.setString("landscapeId", this.landscapeId);
			Crashlytics.logException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
			return;
		}
		// Only a strictly older local version sets the reload flag; equal or newer versions change
		// nothing.
		if (localManifest.getVersion() < serverVersion) {
			info.setReloadPending(true);
			info.apply();
		}
	}

	public String getLandscapeId() {
		return this.landscapeId;
	}
}
