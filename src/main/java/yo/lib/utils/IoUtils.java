package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {

   /**
    * Closes the stream, if any, ignoring a failure to close it.
    */
   public static void closeSilently(Closeable c) {
      if (c == null) return;
      try {
         c.close();
      } catch (IOException e) {
         // nothing to do: the stream is done with
      }
   }
}
