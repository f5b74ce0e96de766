/*
 * Offers a single list of unit systems, built from AppUnits.SYSTEM_IDS with each system's display
 * title localized. The list keeps no value of its own: onStart loads the current system id into
 * it. A pick stores the new id through AppUnits and applies the options write. Since
 * CustomListPreference sets its summary in setValue, the chosen system's title shows under the
 * entry.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.locale.Platform;
import rs.lib.units.UnitSystemManager;

import yo.app.AppUnits;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

/**
 * The choice of the unit system the weather is shown in.
 */
public class UnitsSettingsActivity extends BaseActivity {

    public static class UnitsSettingsFragment extends BaseSettingsFragment {

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            CustomListPreference systemPreference = new CustomListPreference(requireContext());
            systemPreference.setKey("unit_system");
            systemPreference.setPersistent(false);
            systemPreference.setTitle(Platform.localize("Units"));
            systemPreference.setDialogTitle(Platform.localize("Units"));
            // The ids double as entry values, so titles[i] must stay paired with ids[i]; with two
            // ids the list has two rows in the same order.
            String[] ids = AppUnits.SYSTEM_IDS;
            String[] titles = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                titles[i] = Platform.localize(UnitSystemManager.getInstance().findUnitSystem(ids[i]).getDisplayTitle());
            }
            systemPreference.setEntries(titles);
            systemPreference.setEntryValues(ids);
            systemPreference.setOnPreferenceChangeListener(this);
            screen.addPreference(systemPreference);
            setPreferenceScreen(screen);
        }

        @Override
        public void onStart() {
            super.onStart();
            ((CustomListPreference) findPreference("unit_system")).setValue(AppUnits.getUnitSystemId());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("unit_system".equals(preference.getKey())) {
                AppUnits.setUnitSystemId((String) newValue);
                // Applies the options write after the id is set, so the new system is kept.
                Options.getWrite().apply();
            }
            // Always true, so the list accepts the pick; any key other than unit_system is
            // accepted without storing anything.
            return true;
        }
    }

    public UnitsSettingsActivity() {
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Units"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }
}
