package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * Gson helpers.
 */
public class GsonUtils {
	/**
	 * Null for text that is not JSON of the type.
	 */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		try {
			return new Gson().fromJson(json, type.getType());
		} catch (JsonSyntaxException e) {
			return null;
		}
	}
}
