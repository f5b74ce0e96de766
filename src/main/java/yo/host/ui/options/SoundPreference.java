package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * The sound volume as a 0..100 slider.
 */
public class SoundPreference extends SeekBarPreference {

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMin(0);
        setMax(100);
        setUpdatesContinuously(true);
    }

    public SoundPreference(Context context) {
        this(context, null);
    }

    public int getProgress() {
        return getValue();
    }

    public void setProgress(int progress) {
        setValue(progress);
    }

    /**
     * Keeps the slider position under the preference's own key too.
     */
    public void persistVolume() {
        persistInt(getValue());
    }
}
