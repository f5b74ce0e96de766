package rs.lib.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import rs.lib.download.DownloadMonitor;

/**
 * The one OkHttpClient of the app, so every request shares the connection pool and threads. Each
 * request is refused while InternetAccessLock is locked and is reported to DownloadMonitor.
 */
public class HttpClientProvider {
	public static final int CONNECT_TIMEOUT_SEC = 15;
	public static final int READ_TIMEOUT_SEC = 30;

	private static OkHttpClient ourClient;

	public static synchronized OkHttpClient getClient() {
		if (ourClient == null) {
			ourClient = new OkHttpClient.Builder()
				.connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
				.addInterceptor(new LockInterceptor())
				.build();
		}
		return ourClient;
	}

	private static class LockInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			String url = chain.request().url().toString();
			if (InternetAccessLock.isLocked()) {
				throw new IOException(InternetAccessLock.ERROR_ID + ", url=" + url);
			}
			DownloadMonitor.Companion.getInstance().onDownload(url);
			return chain.proceed(chain.request());
		}
	}
}
