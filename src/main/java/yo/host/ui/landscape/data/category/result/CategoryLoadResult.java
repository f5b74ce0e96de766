package yo.host.ui.landscape.data.category.result;

/**
 * The outcome of reloading one category: whether it loaded and whether it came out empty.
 */
public class CategoryLoadResult {
	public final String category;
	public boolean loaded;
	public boolean empty;

	public CategoryLoadResult(String category) {
		this.category = category;
	}
}
