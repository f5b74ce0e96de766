package yo.skyeraser.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
   private static final int BUFFER_SIZE = 8192;

   /**
    * All the bytes left in the stream; the stream stays open.
    */
   public static byte[] readBytes(InputStream is) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[BUFFER_SIZE];
      int n;
      while ((n = is.read(buffer)) != -1) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   /**
    * Copies the stream to the end and closes both.
    */
   public static void copy(InputStream is, OutputStream os) throws IOException {
      try {
         byte[] buffer = new byte[BUFFER_SIZE];
         int n;
         while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
         }
      } finally {
         is.close();
         os.close();
      }
   }
}
