package yo.lib.utils;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {

   /**
    * The clockwise rotation in degrees (0, 90, 180 or 270) the EXIF orientation of the image asks
    * for; 0 when the stream holds no EXIF data or can not be read.
    */
   public static int getRotation(InputStream stream) {
      if (stream == null) return 0;
      try {
         ExifInterface exif = new ExifInterface(stream);
         return exif.getRotationDegrees();
      } catch (IOException | RuntimeException e) {
         return 0;
      }
   }
}
