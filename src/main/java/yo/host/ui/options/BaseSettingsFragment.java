package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The base of the settings screens: a preference list whose entries report clicks and changes to
 * the fragment. Subclasses add their preferences in onCreatePreferences(Bundle).
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences(savedInstanceState);
    }

    protected abstract void onCreatePreferences(Bundle savedInstanceState);

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
