/*
 * Retrofit description of GET requests to the showcase path under the client's base URL; the
 * overloads differ only in which query parameters they append.
 */
package yo.lib.model.landscape.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

public interface ShowcaseWebService {

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase();

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("groupId") int groupId);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("version_only") boolean versionOnly);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("from") int from, @Query("to") int to);

}
