package yo.lib.gl.landscape.line;

/**
 * A film on the cinema: its title (shown on the marquee) and the poster symbol.
 */
public class PosterInfo {
	public final String title;
	public final String symbol;

	public PosterInfo(String title, String symbol) {
		this.title = title;
		this.symbol = symbol;
	}
}
