package yo.radar.tile;

/**
 * Where the radar API is and the credentials it is used with. The radar screen configures it from
 * the remote settings it is started with; nothing here is a fixed address.
 */
public class RadarSettings {
   private static RadarSettings instance;

   private String baseUrl;
   private String user;
   private String password;

   public static synchronized RadarSettings getInstance() {
      if (instance == null) {
         instance = new RadarSettings();
      }
      return instance;
   }

   /**
    * A null value keeps the one set before. The base URL always ends with "/", as the API paths are
    * relative to it.
    */
   public synchronized void configure(String baseUrl, String user, String password) {
      if (baseUrl != null && !baseUrl.isEmpty()) {
         this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
      }
      if (user != null) this.user = user;
      if (password != null) this.password = password;
   }

   /**
    * Null until configured with one.
    */
   public synchronized String getBaseUrl() {
      return baseUrl;
   }

   public synchronized String getUser() {
      return user;
   }

   public synchronized String getPassword() {
      return password;
   }
}
