package yo.activity;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its Android host here (not in the suite: the name does
 * not match surefire's *Test):
 *   mvn -q test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
 *       -Dexec.args="-Djava.library.path=target/native --add-opens java.base/java.io=ALL-UNNAMED -classpath %classpath yo.activity.RunApp"
 * Starts the stand-in server on 127.0.0.1 and points the app at it, opens MainActivity as the
 * launcher does, runs the main looper until the app is ready (the wait screen is gone), then prints
 * the view tree and what the landscape screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result r = new JUnitCore().run(RunApp.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.out.println(r.wasSuccessful() ? "RunApp: OK" : "RunApp: FAILED");
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Opens the main screen with the stand-in server and waits until its app is started.
	 */
	public static MainFragment start() throws Exception {
		return start(null);
	}

	/**
	 * The started screen's lifecycle (pause, a new intent, resume, stop) as the system drives it.
	 */
	static ActivityController<MainActivity> controller;

	/**
	 * The same, launched with the given intent.
	 */
	public static MainFragment start(Intent intent) throws Exception {
		StandInServer.start(0);
		// Robolectric installs no manifest providers; a device starts this one with the process
		Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.free.com.squareup.picasso");
		// the manifest's file provider, with its paths and grant as declared
		ProviderInfo files = new ProviderInfo();
		files.authority = "yo.app.files";
		files.grantUriPermissions = true;
		files.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
		files.packageName = files.applicationInfo.packageName;
		files.metaData = new Bundle();
		files.metaData.putInt("android.support.FILE_PROVIDER_PATHS", yo.app.R.xml.file_paths);
		Robolectric.buildContentProvider(FileProvider.class).create(files);
		// the server the debug options keep, applied as the app applies it at its start
		DebugOptions.setServerUrl(StandInServer.baseUrl());
		HostApp.applyServerUrl(DebugOptions.getServerUrl());
		// the radar's address and credentials, as a remote config fetch gives them
		Map<String, String> config = new HashMap<>();
		config.put("foreca_radar_base_url", StandInServer.baseUrl() + "radar/");
		config.put("network_id_new", encodeValue("network"));
		config.put("content_provider_id_new", encodeValue("provider"));
		HostApp.geti().getSettings().getRemoteConfig().setValues(config);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		long deadline = System.currentTimeMillis() + 90000;
		while (activity.getFragment() == null || !((MainFragment) activity.getFragment()).isAppStarted()
				|| ((MainFragment) activity.getFragment()).getAppController().getAppView().waitScreen.isVisible()) {
			assertTrue("the app did not get ready", System.currentTimeMillis() < deadline);
			// the clock moves on as for a device, so the GL thread's frames come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return (MainFragment) activity.getFragment();
	}

	/**
	 * XOR-ed with the key MainFragment decodes with, then Base64, as the remote config holds it.
	 */
	private static String encodeValue(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= "XOR_KEY_PLACEHOLDER_000000".charAt(i % 26);
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The current weather comes after the wait screen is gone.
	 */
	static void waitForWeather(AppModel model) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!model.getMomentModel().weather.have && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		// -Dlink=<url>: opens the main screen as another app's link (ACTION_VIEW) does
		String link = System.getProperty("link");
		MainFragment fragment = start(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		dump(fragment.getActivity().getWindow().getDecorView().findViewById(android.R.id.content), "");
		AppModel model = fragment.getAppController().getModel();
		waitForWeather(model);
		YoStage stage = fragment.getAppController().getAppView().stageView.yoStage;
		System.out.println("location: " + model.getLocation().getInfo().formatTitle());
		System.out.println("temperature: " + WeatherUtil.formatTemperature(model.getMomentModel().weather, true));
		System.out.println("landscape: " + stage.getLandscape().info.getId());
		StandInServer.stop();
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException ignored) {
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		}
		System.out.println(sb);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
