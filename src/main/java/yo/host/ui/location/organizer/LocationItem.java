package yo.host.ui.location.organizer;

/**
 * One row of the location list: Home, a recent location or a server suggestion.
 */
public class LocationItem {
    public String locationId;
    public String title;
    public String description;
    /** Position in the manager's recents; -1 for Home. */
    public int index;
    public boolean isHome;
    public boolean isFavorite;
    public int iconId;
    public boolean iconEnabled;
    public boolean editable;
    public boolean removable;
    public boolean inProgress;
    public boolean showAction;
    public String actionText;
    public int actionIconId;
    public boolean isChangeAction;
    public WeatherDisplay weather;
    public boolean weatherLoading;
}
