/*
 * Builds the app's main settings screen and routes its clicks. The activity sets a title and hosts
 * SettingsFragment in android.R.id.content. The fragment sets localized titles once in
 * onCreatePreferences; then on every onResume it recomputes visibility and click listeners from
 * remote settings, license and subscription state, and loads the stored values into the widgets.
 * On onPause it writes them back and applies the options store. A click either opens a sub-screen
 * or finishes this activity with a result code for its caller, and results from the advanced,
 * daydream and wallpaper screens are passed up the same way.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.Logger;
import rs.lib.android.device.DeviceInfo;
import rs.lib.locale.Platform;

import yo.app.AppUnits;
import yo.app.R;
import yo.activity.subscription.ActivityHelper;
import yo.activity.subscription.SubscriptionInfo;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.model.Store;
import yo.host.model.StoreInfo;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.BrightnessOptions;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.VolumeSettings;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {
    private static String mainFragmentTag = "mainFragment";

    public static class SettingsFragment extends BaseSettingsFragment {
        /**
         * Looked up under root on the first onResume and reused on every later resume.
         */
        private Preference debugPreference;

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            // Most of these keys are used without a null check and must exist in the settings XML;
            // only animate_photo_landscapes and full_screen are treated as optional.
            Preference downloadVersionPreference = findPreference("download_new_version");
            downloadVersionPreference.setTitle(Platform.localize("Download new version!"));
            downloadVersionPreference.setSummary(Platform.localize("You need to update YoWindow"));
            Preference getFullVersionPreference = findPreference("get_full_version");
            getFullVersionPreference.setTitle(Platform.localize("Get Full Version"));
            // Two localized phrases are joined with ". " and the joined text is then passed
            // through localize once more.
            getFullVersionPreference.setSummary(Platform.localize(Platform.localize("No ads") + ". " + Platform.localize("Remove limitations") + "."));
            Preference unitsPreference = findPreference("units");
            unitsPreference.setTitle(Platform.localize("Units"));
            Preference notificationPreference = findPreference("notification");
            notificationPreference.setTitle(Platform.localize("Notifications"));
            notificationPreference.setSummary(Platform.localize("Temperature in Status Bar"));
            Preference alarmClockPreference = findPreference("alarm_clock");
            alarmClockPreference.setTitle(Platform.localize("Alarm Clock"));
            alarmClockPreference.setSummary(Platform.localize("Wake up with YoWindow"));
            Preference soundPreference = findPreference("sound");
            soundPreference.setTitle(Platform.localize("Sound"));
            Preference viewPreference = findPreference("view");
            viewPreference.setTitle(Platform.localize("View"));
            Preference parallaxPreference = findPreference("parallax_effect");
            parallaxPreference.setTitle(Platform.localize("Parallax effect"));
            parallaxPreference.setSummary(Platform.localize("An illusion of 3D space when you tilt the device"));
            Preference animatePhotoLandscapesPreference = findPreference("animate_photo_landscapes");
            if (animatePhotoLandscapesPreference != null) {
                animatePhotoLandscapesPreference.setTitle(Platform.localize("Animate photo-landscapes"));
            }
            Preference fullScreenPreference = findPreference("full_screen");
            if (fullScreenPreference != null) {
                fullScreenPreference.setTitle(Platform.localize("Full Screen"));
            }
            // 0 leaves the screen's brightness to the system
            findPreference("brightness").setTitle(Platform.localize("Brightness"));
            Preference wallpaperPreference = findPreference("wallpaper");
            // The "Android " prefix stays untranslated, and only the following word is localized.
            wallpaperPreference.setTitle("Android " + Platform.localize("Wallpaper"));
            Preference dreamPreference = findPreference("dream");
            dreamPreference.setTitle(Platform.localize("Daydream"));
            Preference morePreference = findPreference("more");
            morePreference.setTitle(Platform.localize("More"));
            Preference advancedPreference = findPreference("advanced");
            advancedPreference.setTitle(Platform.localize("Advanced"));
            Preference aboutPreference = findPreference("about");
            aboutPreference.setTitle(Platform.localize("About"));
            Preference widgetsPreference = findPreference("widgets");
            widgetsPreference.setTitle(Platform.localize("Widgets"));
            Preference weatherPreference = findPreference("weather");
            weatherPreference.setTitle(Platform.localize("Weather"));
            Preference preference = findPreference("subscription_settings");
            // The "subscriptions" item gets no title here, so its text comes from the XML.
            preference.setTitle(Platform.localize("Subscription"));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are matched case-insensitively, and every handled key returns true. The upgrade
            // items finish this activity with result 9 for download and 1 for the full version or
            // subscriptions. Other keys open a sub-screen. An unknown key returns false so default
            // click handling runs.
            String key = preference.getKey();
            if ("download_new_version".equalsIgnoreCase(key)) {
                getActivity().setResult(9);
                getActivity().finish();
            } else if ("get_full_version".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
            } else if ("subscriptions".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
            } else if ("subscription_settings".equalsIgnoreCase(key)) {
                Intent intent = ActivityHelper.getSubscriptionSettingsIntent(getActivity());
                startActivity(intent);
            } else if ("units".equalsIgnoreCase(key)) {
                Intent intent2 = new Intent(getActivity(), UnitsSettingsActivity.class);
                intent2.setFlags(intent2.getFlags() | 67108864);
                startActivity(intent2);
            } else if ("notification".equalsIgnoreCase(key)) {
                Intent intent3 = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent3.setFlags(intent3.getFlags() | 67108864);
                startActivity(intent3);
            } else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.open(getActivity());
            } else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent4 = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                // The "inApp" extra is sent, and request code 3 lets onActivityResult forward the
                // wallpaper screen's result 7.
                intent4.putExtra("inApp", true);
                intent4.setFlags(intent4.getFlags() | 67108864);
                startActivityForResult(intent4, 3);
            } else if ("widgets".equalsIgnoreCase(key)) {
                startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
            } else if ("dream".equalsIgnoreCase(key)) {
                Intent intent5 = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                intent5.putExtra("inApp", true);
                intent5.setFlags(intent5.getFlags() | 67108864);
                // The daydream screen opens only if the intent resolves; otherwise the click is
                // still consumed with no visible effect.
                if (DeviceInfo.canResolve(getActivity(), intent5)) {
                    startActivityForResult(intent5, 2);
                }
            } else if ("debug".equalsIgnoreCase(key)) {
                Intent intent6 = new Intent(getActivity(), DebugSettingsActivity.class);
                intent6.setFlags(intent6.getFlags() | 67108864);
                startActivity(intent6);
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent7 = new Intent(getActivity(), AboutActivity.class);
                intent7.setFlags(intent7.getFlags() | 67108864);
                startActivity(intent7);
            } else if ("advanced".equalsIgnoreCase(key)) {
                Intent intent8 = new Intent(getActivity(), AdvancedActivity.class);
                intent8.setFlags(intent8.getFlags() | 67108864);
                // Request code 1 lets onActivityResult forward the advanced screen's results 5 and
                // 8.
                startActivityForResult(intent8, 1);
            } else if ("weather".equalsIgnoreCase(key)) {
                Intent intent9 = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent9.setFlags(intent9.getFlags() | 67108864);
                startActivity(intent9);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every change is accepted as is, and the values are read back from the widgets in
            // saveSettings.
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results are ignored unless the host BaseActivity reports ready. Request 1 forwards 5
            // or 8, request 2 forwards 6, and request 3 forwards 7. On a match this activity
            // passes the code to its caller and finishes, and any other code leaves it open; for
            // example, the wallpaper screen returning 7 closes settings with 7.
            if (( (BaseActivity) getActivity()).isReady()) {
                switch (requestCode) {
                    case 1:
                        if (resultCode == 5 || resultCode == 8) {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            return;
                        }
                        return;
                    case 2:
                        if (resultCode == 6) {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            return;
                        }
                        return;
                    case 3:
                        if (resultCode == 7) {
                            getActivity().setResult(resultCode);
                            getActivity().finish();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            HostSettings settings = HostApp.getInstance().getSettings();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference downloadVersionPreference = findPreference("download_new_version");
            Logger.logDebug("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + settings.isNewReleaseAvailable() + ", release_version_code=" + settings.getValue("release_version_code"));
            // When a release is available the item gets this fragment as its click listener;
            // otherwise it is hidden.
            if (settings.isNewReleaseAvailable()) {
                downloadVersionPreference.setOnPreferenceClickListener(this);
            } else if (downloadVersionPreference != null) {
                downloadVersionPreference.setVisible(false);
            }
            Preference getFullVersionPreference = findPreference("get_full_version");
            // The full-version item is clickable only while the license offers a full version.
            if (HostApp.getInstance().getModel().getLicense().isFullVersionAvailable()) {
                getFullVersionPreference.setOnPreferenceClickListener(this);
            } else if (getFullVersionPreference != null) {
                getFullVersionPreference.setVisible(false);
            }
            SubscriptionInfo subscriptionInfo = ActivityHelper.getSubscriptionInfo();
            boolean fpPurchased = HostApp.getInstance().getModel().getLicense().isPurchased();
            boolean debugLogging = Logger.debugLogging;
            boolean hasSubscription = subscriptionInfo != null;
            // A completed purchase hides the full-version item, whatever the check above decided.
            if (fpPurchased) {
                getFullVersionPreference.setVisible(false);
            }
            // Both subscription items need a purchase, and they exclude each other:
            // "subscriptions" shows when there is no subscription info and "subscription_settings"
            // when there is. Purchased with info present shows only the settings item; without a
            // purchase both are hidden.
            Preference preference = findPreference("subscriptions");
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(fpPurchased && !hasSubscription);
            preference = findPreference("subscription_settings");
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(fpPurchased && hasSubscription);
            findPreference("units").setOnPreferenceClickListener(this);
            findPreference("units").setSummary(AppUnits.getUnitsLabel());
            findPreference("notification").setOnPreferenceClickListener(this);
            Preference alarmClockPreference = findPreference("alarm_clock");
            if (alarmClockPreference != null) {
                alarmClockPreference.setOnPreferenceClickListener(this);
            }
            Preference fullScreenPreference = findPreference("full_screen");
            Preference animatePhotoLandscapesPreference = findPreference("animate_photo_landscapes");
            // The animate item is hidden while the remote feature "photo_landscape_magic_parallax"
            // is off.
            if (animatePhotoLandscapesPreference != null && !HostApp.getInstance().getSettings().isFeatureEnabled("photo_landscape_magic_parallax")) {
                animatePhotoLandscapesPreference.setVisible(false);
            }
            PreferenceCategory androidSettings = (PreferenceCategory) root.findPreference("android");
            Preference wallpaperPreference = findPreference("wallpaper");
            if (wallpaperPreference != null) {
                // With StoreInfo.store set to AMAZON the wallpaper item is hidden; for any other
                // store it gets the click listener.
                if (StoreInfo.store == Store.StoreType.AMAZON) {
                    wallpaperPreference.setVisible(false);
                } else {
                    wallpaperPreference.setOnPreferenceClickListener(this);
                }
            }
            findPreference("dream").setOnPreferenceClickListener(this);
            findPreference("advanced").setOnPreferenceClickListener(this);
            PreferenceCategory morePreference = (PreferenceCategory) findPreference("more");
            if (this.debugPreference == null) {
                this.debugPreference = root.findPreference("debug");
            }
            Preference debugPreference = this.debugPreference;
            debugPreference.setOnPreferenceClickListener(this);
            // Visibility follows DebugOptions on every resume, so a toggle made from the About
            // page shows up here once this screen resumes.
            debugPreference.setVisible(DebugOptions.isDebugEnabled());
            findPreference("about").setOnPreferenceClickListener(this);
            findPreference("widgets").setOnPreferenceClickListener(this);
            findPreference("weather").setOnPreferenceClickListener(this);
            // Stored values load after the visibility and listener setup on every resume, which
            // picks up changes made on sub-screens.
            loadPreferenceValues();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Saving happens on every pause, including when a sub-screen is opened on top.
            saveSettings();
        }

        private void loadPreferenceValues() {
            ((SwitchPreferenceCompat) findPreference("parallax_effect")).setChecked(AppPreferences.isParallaxEffect());
            SwitchPreferenceCompat animatePhotoLandscapesPref = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            if (animatePhotoLandscapesPref != null) {
                animatePhotoLandscapesPref.setChecked(AppPreferences.isAnimatePhotoLandscapes());
            }
            SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreenPref != null) {
                fullScreenPref.setChecked(AppPreferences.isFullScreen());
            }
            ((SeekBarPreference) findPreference("brightness")).setValue(Math.round(Math.max(0f, BrightnessOptions.get()) * 100.0F));
            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            // Volume is a 0..1 float shown as 0..100, e.g. 0.75 becomes 75; rounded, as 0.53 times 100
            // comes out a little under 53.
            soundPreference.setProgress(Math.round(VolumeSettings.getVolume() * 100.0F));
        }

        private void saveSettings() {
            AppPreferences.setParallaxEffect(((SwitchPreferenceCompat) findPreference("parallax_effect")).isChecked());
            SwitchPreferenceCompat animatePhotoLandscapesPref = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            if (animatePhotoLandscapesPref != null) {
                AppPreferences.setAnimatePhotoLandscapes(animatePhotoLandscapesPref.isChecked());
            }
            SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreenPref != null) {
                AppPreferences.setFullScreen(fullScreenPref.isChecked());
            }
            // This reverses the load scaling: a seek value of 50 is stored as 0.5, since dividing
            // by a float keeps the fraction.
            BrightnessOptions.set(((SeekBarPreference) findPreference("brightness")).getValue() / 100.0F);
            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            // Progress maps back to a fraction, so 75 becomes 0.75, and persistVolume runs only
            // after VolumeSettings has the new value.
            VolumeSettings.setVolume(((float) soundPreference.getProgress()) / 100.0F);
            soundPreference.persistVolume();
            // A single apply after all the setters commits the options store.
            Options.getWrite().apply();
        }
    }

    public SettingsActivity() {
        // The fragment from createFragment is placed in android.R.id.content.
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        String title = Platform.localize("Options");
        // When localize returns the key unchanged, the title falls back to the English "Settings".
        if (title.equals("Options")) {
            title = "Settings";
        }
        setTitle(title);
        // Hardware volume keys adjust the audio stream passed here while this screen is in front.
        setVolumeControlStream(3);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }
}
