package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

/**
 * Cloud cover: clear, fair, partlyCloudy, mostlyCloudy or overcast (Cwf.CLOUDS_*).
 */
public class Clouds extends YoString {
}
