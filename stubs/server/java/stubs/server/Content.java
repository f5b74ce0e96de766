/*
 * Stand-in for the servers of landscape files: photo landscapes (landscape.ywlj, photo.jpg,
 * mask.png, depth_map.jpg, parallax_map.jpg, thumb.jpg) and the appdata server (built-in
 * landscape season files, flags). Every file is drawn for the request: a photo is a sky over hills
 * shaped by the landscape's id.
 */
package stubs.server;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import rs.lib.gl.spritetree.data.SpriteTreeData;
import rs.lib.gl.spritetree.data.SpriteTreeEntry;

final class Content {
	static final int WIDTH = 640, HEIGHT = 480;

	/** shortId -> {name, version}, from the places' landscapes and the showcase. */
	private final Map<String, Object[]> myLandscapes = new HashMap<>();

	Content(Places places, JsonObject showcase) {
		for (JsonElement g : showcase.getAsJsonArray("groups")) {
			for (JsonElement l : g.getAsJsonObject().getAsJsonArray("landscapes")) {
				JsonObject o = l.getAsJsonObject();
				myLandscapes.put(o.get("id").getAsString(), new Object[] {o.get("name").getAsString(), 1});
			}
		}
		for (Places.Place p : places.byId.values()) {
			for (JsonElement l : p.landscapes) {
				JsonObject o = l.getAsJsonObject();
				myLandscapes.put(o.get("shortId").getAsString(), new Object[] {o.get("name").getAsString(), o.get("version").getAsInt()});
			}
		}
	}

	/** {type, bytes} of a photo landscape's file, or null for an unknown landscape or file. */
	Object[] landscapeFile(String shortId, String file) {
		Object[] info = shortId == null ? null : myLandscapes.get(shortId);
		if (info == null || file == null) return null;
		long seed = shortId.hashCode();
		int horizon = horizon(seed, WIDTH / 2);
		switch (file) {
			case "landscape.ywlj":
				JsonObject m = new JsonObject();
				m.addProperty("name", (String) info[0]);
				m.addProperty("type", "picture");
				m.addProperty("version", (int) info[1]);
				m.addProperty("id", "photo");
				m.addProperty("width", WIDTH);
				m.addProperty("height", HEIGHT);
				m.addProperty("horizonLevel", horizon);
				m.addProperty("wantSky", true);
				m.addProperty("photoAuthor", "Stand-in server");
				return new Object[] {"application/json; charset=utf-8", m.toString().getBytes(StandardCharsets.UTF_8)};
			case "photo.jpg":
				return new Object[] {"image/jpeg", image("jpg", WIDTH, HEIGHT, (x, y) -> photo(seed, x, y))};
			case "thumb.jpg":
				return new Object[] {"image/jpeg", image("jpg", WIDTH / 4, HEIGHT / 4, (x, y) -> photo(seed, x * 4, y * 4))};
			case "mask.png":
				return new Object[] {"image/png", image("png", WIDTH, HEIGHT, (x, y) -> y < horizon(seed, x) ? 0 : 0xFFFFFFFF)};
			case "depth_map.jpg":
			case "parallax_map.jpg":
				// nearer (brighter) towards the bottom, the sky farthest
				return new Object[] {"image/jpeg", image("jpg", WIDTH, HEIGHT, (x, y) -> {
					int v = y < horizon(seed, x) ? 0 : 40 + 215 * (y - horizon(seed, x)) / Math.max(1, HEIGHT - horizon(seed, x));
					return 0xFF000000 | v << 16 | v << 8 | v;
				})};
			default:
				return null;
		}
	}

	/** Hills: the horizon's height at column x. */
	private static int horizon(long seed, int x) {
		double phase = Weather.hash("h", (int) seed, 0) * 6.28, wave = 1 + Weather.hash("w", (int) seed, 0) * 2;
		return (int) (HEIGHT * (0.58 + 0.06 * Math.sin(phase + wave * 6.28 * x / WIDTH)));
	}

	private static int photo(long seed, int x, int y) {
		int h = horizon(seed, x);
		if (y < h) {
			int t = Math.min(255, 255 * y * 3 / (HEIGHT * 2));
			return 0xFF000000 | (60 + t * 120 / 255) << 16 | (110 + t * 110 / 255) << 8 | 230;
		}
		double shade = 1 - 0.5 * (y - h) / (double) (HEIGHT - h);
		int green = (int) ((120 + 80 * Weather.hash("g", (int) seed, 0)) * shade);
		return 0xFF000000 | (int) (60 * shade) << 16 | green << 8 | (int) (40 * shade);
	}

	/**
	 * A built-in landscape's season file: <name>.png tinted by the season and <name>.bin, the
	 * sprite-tree table of the landscape's season symbols (data/symbols.json).
	 */
	static byte[] seasonZip(String landscape, String name) throws IOException {
		int tint = name.startsWith("winter") ? 0xFFE8EEF4 : name.startsWith("autumn") ? 0xFFC8823C
				: name.startsWith("spring") ? 0xFF9CD46E : name.startsWith("naked") ? 0xFF8A7A66 : 0xFF4E9A3A;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name + ".png"));
			zip.write(image("png", 64, 64, (x, y) -> tint));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry(name + ".bin"));
			zip.write(spriteTable(symbols(landscape), positions(landscape), 64));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** The symbols of a placeholder table (data/symbols.json), none for an unknown one. */
	static List<String> symbols(String table) throws IOException {
		List<String> result = new ArrayList<>();
		JsonElement list = symbolsJson().get(table);
		if (list != null) list.getAsJsonArray().forEach(e -> result.add(e.getAsString()));
		return result;
	}

	/**
	 * Where the placeholders of a table lie in their symbols (data/symbols.json "positions"): path to
	 * [x, y]; none for an unknown table.
	 */
	static JsonObject positions(String table) throws IOException {
		JsonElement positions = symbolsJson().getAsJsonObject("positions").get(table);
		return positions != null ? positions.getAsJsonObject() : new JsonObject();
	}

	private static JsonObject symbolsJson() throws IOException {
		try (InputStream in = Places.open("symbols.json")) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/**
	 * A sprite-tree table (.bin) naming each symbol as a region of the whole size x size sheet (or of
	 * the sheet's top-left width x height the positions give after the offset), lying in its frame
	 * (its symbol) at the offset the positions give it, else at the frame's origin.
	 */
	static byte[] spriteTable(List<String> symbols, JsonObject positions, int size) {
		FlatBufferBuilder b = new FlatBufferBuilder();
		int[] entries = new int[symbols.size()];
		for (int i = 0; i < entries.length; i++) {
			JsonArray at = positions.getAsJsonArray(symbols.get(i));
			boolean sized = at != null && at.size() > 2;
			entries[i] = SpriteTreeEntry.create(b, symbols.get(i), "0", "0", sized ? at.get(2).getAsString() : Integer.toString(size),
					sized ? at.get(3).getAsString() : Integer.toString(size), null, null,
					at != null ? at.get(0).getAsString() : null, at != null ? at.get(1).getAsString() : null);
		}
		SpriteTreeData.finish(b, entries);
		return b.sizedByteArray();
	}

	/** Three bands whose colours come from the country code's letters. */
	static byte[] flag(int width, String cc) {
		int w = Math.max(16, Math.min(width, 512)), h = w * 2 / 3;
		int[] bands = new int[3];
		for (int i = 0; i < 3; i++) bands[i] = 0xFF000000 | (int) (Weather.hash(cc, i, 0) * 0xFFFFFF);
		return image("png", w, h, (x, y) -> bands[Math.min(2, y * 3 / h)]);
	}

	interface Pixels {
		int argb(int x, int y);
	}

	static byte[] image(String format, int w, int h, Pixels pixels) {
		BufferedImage image = new BufferedImage(w, h, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setRGB(x, y, pixels.argb(x, y));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
