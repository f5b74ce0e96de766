/*
 * Hosts a location search in select-only mode and finishes its activity with the chosen location
 * as the result. The search controller is created in onCreate and bound to the inflated search
 * view in onResume. Its selection events go to onResultSelected, which saves the choice to recents
 * and finishes without a transition animation.
 */
package yo.host.ui.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.ActivityLauncher;
import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

public class LocationPickerFragment extends BaseFragment {
    private ActivityLauncher activityLauncher;
    private LocationSearchController controller;
    private ViewGroup placeholderContainer;
    private LocationSearchView searchView;

    public LocationPickerFragment() {
        setFragmentTag("LocationPickerFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityLauncher = new ActivityLauncher(17);
        this.controller = new LocationSearchController(this);
        this.controller.setSelectOnly(true);
        this.controller.setActivityLauncher(this.activityLauncher);
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_picker_fragment, container, false);
        this.searchView = (LocationSearchView) view.findViewById(R.id.search_view_root);
        this.searchView.initViews();
        this.placeholderContainer = (ViewGroup) getActivity().findViewById(R.id.fragment_placeholder);
        // Registered each time the view is created and removed in onDestroyView, so a recreated
        // view does not add a second listener.
        this.controller.selectionEvents.add((EventListener<Event>) e -> onResultSelected(e));
        return view;
    }

    private void onResultSelected(Event e) {
        LocationSearchController.LocationSelectedEvent event = (LocationSearchController.LocationSelectedEvent) e;
        // For a home selection the result carries Location.ID_HOME instead of the id. An empty id
        // replaces the -1 (OK) result with 0 (canceled) and no data.
        saveRecent(event.locationId, event.home);
        Intent intent = new Intent();
        String str = event.locationId;
        if (event.home) {
            str = Location.ID_HOME;
        }
        intent.putExtra("locationId", str);
        getActivity().setResult(-1, intent);
        if (TextUtils.isEmpty(event.locationId)) {
            getActivity().setResult(0);
        }
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Adds only a non-empty, non-home id that is not already a recent; apply() is called only when
     * the list changed.
     */
    private void saveRecent(String locationId, boolean isHome) {
        if (!TextUtils.isEmpty(locationId)) {
            if (!isHome) {
                LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
                if (!locationManager.hasRecent(locationId)) {
                    locationManager.putToRecentsAndPurgeOld(locationId);
                    locationManager.apply();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        this.controller.selectionEvents.removeAll();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the search only when it is not already open, so a later resume does not open it a
        // second time.
        if (!this.controller.isSearchOpen()) {
            this.controller.openWithView(this.searchView, this.placeholderContainer);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the same launcher that the controller was given for the activities it
        // starts.
        if (this.activityLauncher.handleActivityResult(requestCode, resultCode, data)) {
        }
    }

    /**
     * Must be called by the owner; the fragment does not release the controller in its own
     * lifecycle methods.
     */
    public void release() {
        this.controller.release();
    }
}
