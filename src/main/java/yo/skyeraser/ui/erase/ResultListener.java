package yo.skyeraser.ui.erase;

/**
 * Hears how an editor step ended: OK, or another result code.
 */
public interface ResultListener {
	void onResultOk();

	void onResult(int code);
}
