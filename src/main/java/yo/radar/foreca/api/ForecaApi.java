/*
 * Retrofit declaration of the three Foreca HTTP calls: token request, capabilities and tile image.
 * Both data calls take the full Authorization header value, which ForecaWebClient builds as
 * "Bearer " plus the access token.
 */
package yo.radar.foreca.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;

public interface ForecaApi {

   @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
   @Streaming
   Call<ResponseBody> fetchTile(@Path("z") int z, @Path("x") int x, @Path("y") int y,
                                              @Path("time") String time,
                                              @Path("id") int id, @Header("Authorization") String authorization);

   @GET("api/v1/capabilities")
   Call<Capabilities> fetchCapabilities(@Header("Authorization") String authorization);

   /**
    * User and password travel as query parameters, and the reply is parsed into an AuthToken.
    */
   @POST("authorize/token")
   Call<AuthToken> authorize(@Query("user") String user, @Query("password") String password);
}
