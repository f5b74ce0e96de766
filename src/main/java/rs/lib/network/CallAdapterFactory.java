/*
 * Wraps Retrofit Call<T> results so that each execute() or enqueue() first checks
 * InternetAccessLock and reports the request URL to DownloadMonitor. get() accepts only
 * parameterized Call return types and answers null for any other type, leaving it to other
 * factories. adapt() wraps every created call in MonitoredCall, which passes all other methods
 * straight to the wrapped call. The check runs when a call is sent, not when it is created.
 */
package rs.lib.network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import rs.lib.download.DownloadMonitor;
import rs.lib.net.InternetAccessLock;

/**
 * A Retrofit call adapter for Call<T> results: a call is refused with an IOException while
 * InternetAccessLock is locked, and each sent request is reported to DownloadMonitor.
 */
public class CallAdapterFactory extends CallAdapter.Factory {

	public static CallAdapterFactory create() {
		return new CallAdapterFactory();
	}

	private CallAdapterFactory() {
	}

	@Override
	public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
		// Call<String> is accepted; a raw Call or any non-Call type gets null, which tells
		// Retrofit this factory does not handle it.
		if (getRawType(returnType) != Call.class || !(returnType instanceof ParameterizedType)) return null;
		// For Call<? extends Foo> this gives Foo, the type Retrofit converts the body into.
		final Type responseType = getParameterUpperBound(0, (ParameterizedType)returnType);
		return new CallAdapter<Object, Call<?>>() {
			@Override
			public Type responseType() {
				return responseType;
			}

			@Override
			public Call<?> adapt(Call<Object> call) {
				return new MonitoredCall<>(call);
			}
		};
	}

	private static class MonitoredCall<T> implements Call<T> {
		private final Call<T> myCall;

		MonitoredCall(Call<T> call) {
			myCall = call;
		}

		/**
		 * Returns the exception instead of throwing it, so execute() can throw it and enqueue()
		 * can hand it to the callback.
		 */
		private IOException check() {
			String url = myCall.request().url().toString();
			if (InternetAccessLock.isLocked()) return new IOException(InternetAccessLock.ERROR_ID + ", url=" + url);
			DownloadMonitor.Companion.getInstance().onDownload(url);
			return null;
		}

		@Override
		public Response<T> execute() throws IOException {
			IOException e = check();
			if (e != null) throw e;
			return myCall.execute();
		}

		@Override
		public void enqueue(Callback<T> callback) {
			IOException e = check();
			if (e != null) {
				// Reported at once on the calling thread; the wrapped call is never enqueued.
				callback.onFailure(this, e);
				return;
			}
			myCall.enqueue(new Callback<T>() {
				@Override
				public void onResponse(Call<T> call, Response<T> response) {
					// The wrapper is passed instead of the inner call, so callers always see the
					// wrapper they hold.
					callback.onResponse(MonitoredCall.this, response);
				}

				@Override
				public void onFailure(Call<T> call, Throwable t) {
					callback.onFailure(MonitoredCall.this, t);
				}
			});
		}

		@Override
		public boolean isExecuted() {
			return myCall.isExecuted();
		}

		@Override
		public void cancel() {
			myCall.cancel();
		}

		@Override
		public boolean isCanceled() {
			return myCall.isCanceled();
		}

		@Override
		public Call<T> clone() {
			// The copy is wrapped too, so a retried clone is checked and reported again.
			return new MonitoredCall<>(myCall.clone());
		}

		@Override
		public Request request() {
			return myCall.request();
		}

		@Override
		public Timeout timeout() {
			return myCall.timeout();
		}
	}
}
