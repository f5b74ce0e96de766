/*
 * Carries the settings for one loader: whether it is enabled, an optional title and a flag. OFF
 * and ON are shared instances built with only the enabled value set.
 */
package yo.host.ui.landscape.options;

public class LoaderOptions {
    public static LoaderOptions OFF = new LoaderOptions(false);
    public static LoaderOptions ON = new LoaderOptions(true);
    public boolean enabled = true;
    public boolean flag;
    public CharSequence title;

    public LoaderOptions(boolean argEnabled) {
        this.enabled = argEnabled;
    }

    public LoaderOptions(boolean argEnabled, String argTitle, boolean argFlag) {
        this(argEnabled, argTitle);
        this.flag = argFlag;
    }

    public LoaderOptions(boolean argEnabled, String argTitle) {
        this.enabled = argEnabled;
        this.title = argTitle;
    }
}
