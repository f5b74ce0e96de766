package yo.radar;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;

/**
 * The radar map screen. The layout holds the map and every control; RadarFragment, which has no
 * view of its own, drives them.
 */
public class RadarActivity extends BaseActivity {

    public RadarActivity() {
        super(HostApp.getInstance().config, R.id.radar_fragment);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_radar);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new RadarFragment();
    }
}
