/*
 * Fetches showcase data from the showcase web API through Retrofit, converting JSON responses with
 * Gson. The three fetch methods share one sequence: build the call and log its URL, return parsed
 * test data if the mock flag is set, return null while internet access is locked or the device is
 * offline, and otherwise execute the call synchronously. Each yields the parsed body on a
 * successful response and null on any other status or on an I/O or security exception.
 */
package yo.lib.model.landscape.api;

import android.content.Context;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.network.CallAdapterFactory;
import rs.lib.net.InternetAccessLock;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

public class ShowcaseWebClient {
    public static final String LOG_TAG = "ShowcaseWebClient";
    /**
     * The showcase API's address, a setting: the host points it at the server it uses.
     */
    public static String baseUrl = "https://showcase.example/api/";
    private final ShowcaseWebService myShowcaseWebService;
    private Context myContext = RsSystemContext.getInstance().getContext();
    private boolean myTestIsUsingMock = false;

    /**
     * The base URL is read once here, so changing baseUrl affects only clients built afterwards;
     * Retrofit resolves the service's relative paths against it, which needs a trailing slash.
     */
    public ShowcaseWebClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CallAdapterFactory.create())
                .build();
        myShowcaseWebService = retrofit.create(ShowcaseWebService.class);
    }

    /**
     * Requests with version_only=true and blocks the calling thread while the call executes.
     */
    public ServerShowcaseInfo getShowcaseVersion() {
        Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(true);
        // Building the request to log its URL sends nothing, so this log appears even when a lock
        // or missing network then returns null.
        Logger.log(LOG_TAG, "getShowcase: %s", call.request().url());
        if (myTestIsUsingMock) return buildMockShowcase();
        if (InternetAccessLock.isLocked()) {
            Logger.log(LOG_TAG, "getShowcaseVersion: InternetAccessLock");
            return null;
        }
        if (!RsSystemContext.getInstance().isNetworkConnected()) {
            Logger.log(LOG_TAG, "getShowcaseVersion: NOT connected");
            return null;
        }
        try {
            // execute performs the request synchronously and throws IOException on network
            // failure.
            Response<ServerShowcaseInfo> resp = call.execute();
            if (resp == null) {
                Logger.log(LOG_TAG, "getShowcase: resp null");
                return null;
            }
            Logger.log(LOG_TAG, "getShowcase: resp code=%d", resp.code());
            // A successful status returns the body as Gson parsed it, which can itself be null;
            // other statuses fall through to null.
            if (resp.isSuccessful()) return resp.body();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            Logger.recordException(e);
        }
        return null;
    }

    /**
     * Asks for the range given by the from and to query parameters; unlike the other fetch methods
     * it returns on lock or offline without logging.
     */
    public ServerShowcaseInfo getShowcase(int from, int to) {
        Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase(from, to);
        Logger.log(LOG_TAG, "getShowcase: %s", call.request().url());
        if (myTestIsUsingMock) return buildMockShowcase();
        if (InternetAccessLock.isLocked()) {
            return null;
        }
        if (!RsSystemContext.getInstance().isNetworkConnected()) {
            return null;
        }
        try {
            Response<ServerShowcaseInfo> resp = call.execute();
            if (resp == null) {
                Logger.log(LOG_TAG, "getShowcase: resp null");
                return null;
            }
            Logger.log(LOG_TAG, "getShowcase: resp code=%d", resp.code());
            if (resp.isSuccessful()) return resp.body();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            Logger.recordException(e);
        }
        return null;
    }

    /**
     * Unfiltered request for the whole showcase.
     */
    public ServerShowcaseInfo getShowcase() {
        Call<ServerShowcaseInfo> call = myShowcaseWebService.getShowcase();
        Logger.log(LOG_TAG, "getShowcase: %s", call.request().url());
        if (myTestIsUsingMock) return buildMockShowcase();
        if (InternetAccessLock.isLocked()) {
            Logger.log(LOG_TAG, "getShowcaseVersion: InternetAccessLock");
            return null;
        }
        if (!RsSystemContext.getInstance().isNetworkConnected()) {
            Logger.log(LOG_TAG, "getShowcaseVersion: NOT connected");
            return null;
        }
        try {
            Response<ServerShowcaseInfo> resp = call.execute();
            if (resp == null) {
                Logger.log(LOG_TAG, "getShowcase: resp null");
                return null;
            }
            Logger.log(LOG_TAG, "getShowcase: resp code=%d", resp.code());
            if (resp.isSuccessful()) return resp.body();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            Logger.recordException(e);
        }
        return null;
    }

    /**
     * Reads the bundled showcase JSON asset, decodes it with the platform default charset and
     * parses it with Gson; a missing or unreadable asset gives null.
     */
    private ServerShowcaseInfo buildMockShowcase() {
        try {
            InputStream stream = myContext.getAssets().open("showcase/showcase.json");
            byte[] buffer = IOUtils.toByteArray(stream);
            String json = new String(buffer);
            return new Gson().fromJson(json, ServerShowcaseInfo.class);
        } catch (IOException e) {
            return null;
        }
    }

}
