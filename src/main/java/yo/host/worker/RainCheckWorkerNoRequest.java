package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Logger;
import yo.host.Host;
import yo.notification.RainNotificationController;

/**
 * The second step of a rain check: the weather was brought up to date by
 * RainCheckWeatherUpdateWorker, so this one only looks for rain in it, without a request of its
 * own, and notifies. Runs on the host thread.
 */
public class RainCheckWorkerNoRequest extends ListenableWorker {

	public RainCheckWorkerNoRequest(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		return CallbackToFutureAdapter.getFuture(completer -> {
			Host.geti().post(() -> {
				RainNotificationController controller = Host.geti().getRainNotificationController();
				Logger.logWithTag("RainCheckWorkerNoRequest", "startWork");
				controller.checkForRain();
				completer.set(Result.success());
			});
			return "RainCheckWorkerNoRequest";
		});
	}
}
