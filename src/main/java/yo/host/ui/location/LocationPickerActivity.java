package yo.host.ui.location;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;

/**
 * Picks a location (recents, home or a search) and returns its id as "locationId" with RESULT_OK;
 * home comes back as Location.ID_HOME.
 */
public class LocationPickerActivity extends BaseActivity {
    public LocationPickerActivity() {
        super(HostApp.geti(), R.id.fragment_placeholder);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new LocationPickerFragment();
    }

    @Override
    protected void doDestroy() {
        Fragment fragment = getFragment();
        if (fragment instanceof LocationPickerFragment) {
            ((LocationPickerFragment) fragment).release();
        }
    }
}
