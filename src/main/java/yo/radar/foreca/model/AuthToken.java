package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

/**
 * Access token of the radar API. expiresIn is in seconds from receivedAt, which the client stamps
 * when the token arrives.
 */
public class AuthToken {
   @SerializedName(value = "access_token", alternate = {"accessToken"})
   private String accessToken;

   @SerializedName(value = "expires_in", alternate = {"expiresIn"})
   public long expiresIn;

   public transient long receivedAt;

   private transient String authorization;

   public String getAccessToken() {
      return accessToken;
   }

   public String getAuthorization() {
      return authorization;
   }

   public void setAuthorization(String authorization) {
      this.authorization = authorization;
   }
}
