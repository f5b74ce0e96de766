package yo.host.ui.landscape.data;

import androidx.lifecycle.MutableLiveData;

/**
 * A value the organizer's screens observe.
 */
public class ObservableValue<T> extends MutableLiveData<T> {
	public ObservableValue() {
		super();
	}

	public ObservableValue(T value) {
		super(value);
	}
}
