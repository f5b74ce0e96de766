/*
 * Announces newly added landscapes, either directly with a header message on the home location or
 * first through a dialog whose ViewModel lets the user pick one. Both paths end in
 * `scheduleOrganizer`, which raises `myIsNoticePending` and queues `onScheduled` on the app's
 * thread controller; `onDeactivate` queues it again while the flag is still set. The header
 * message's action finishes the guide and posts `openOrganizer`, which passes the chosen landscape
 * id and its "new" flag to the landscape organizer as bundle extras. Dismissing the dialog removes
 * the container fragment and completes the guide.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.collection.ListUtils;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
import yo.activity.AppController;
import yo.app.R;
import yo.app.location.header.HeaderMessage;
import yo.app.location.header.HeaderModel;
import yo.host.HostApp;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public class NewLandscapesGuide extends Guide {
    /**
     * Scroll target handed to the organizer; it stays null unless a dialog path sets it, and then
     * `openOrganizer` looks up home's first new landscape instead.
     */
    private String selectedLandscapeId;
    /**
     * Sent as "extra_scroll_to_middle"; the cancel and Try paths always set it true, a dialog
     * selection only when its group id is "newww".
     */
    private boolean isNewLandscape;

    /**
     * When true, the collections dialog is shown before the header notice.
     */
    public boolean useCollectionDialog = false;
    /**
     * Kept as a field so the shown and list callbacks can enable it once the landscape groups
     * arrive.
     */
    private Button okButton;
    /**
     * Held so `doFinish` can cancel a still-open dialog; `onDialogDismissed` clears it.
     */
    private Dialog myDialog;
    /**
     * The notice is due; a tap delivered while the screen was paused waits for its resume.
     */
    private volatile boolean myIsNoticePending;

    public NewLandscapesGuide(GuideHost host) {
        super(host);
    }

    @Override
    protected void doStart() {
        super.doStart();
        Logger.logDebug("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void doFinish() {
        super.doFinish();
        Logger.logDebug("NewLandscapesGuide.doFinish(), myDialog=" + myDialog);
        // The show listener is cleared before `cancel` so `onDialogShown` cannot bind observers
        // for a finishing guide. `cancel` still fires the cancel and dismiss listeners set in
        // `showWelcomeDialog`.
        if (myDialog != null) {
            myDialog.setOnShowListener(null);
            myDialog.cancel();
        }
    }

    @Override
    protected void launch() {
        Logger.logDebug("NewLandscapesGuide.launch(), this.instant=" + instant );
        Logger.logDebug("log...\n" + debugLog);
        if (!useCollectionDialog) {
            scheduleOrganizer();
        }
        else {
            showWelcomeDialog();
        }
    }

    private void showWelcomeDialog() {
        Logger.logDebug("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        Bundle args = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("new_landscapes_open_intern_notif", args);
        String title = Platform.translate("New landscapes added");
        View dialogLayout = LayoutInflater.from(MainFragments.current().getMainActivity()).inflate(R.layout.new_landscapes_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainFragments.current().getActivity());
        builder.setView(dialogLayout).setTitle(title).setCancelable(true);

        Dialog dialog = builder.create();
        this.okButton = (Button)dialogLayout.findViewById(R.id.ok_button);
        // Try stays disabled until `onDialogShown` or `onLandscapeListChanged` sees a loaded group
        // list.
        this.okButton.setEnabled(false);
        this.okButton.setText(Platform.translate("Try"));

        // `selectDefaultLandscape` runs before `dismiss` because dismissal removes the fragment
        // whose ViewModel supplies the selected id.
        this.okButton.setOnClickListener((view)->{this.onTryClicked(dialog, view);});
        FragmentManager fragmentManager = MainFragments.current().getFragmentManager();
        // Without a FragmentManager the method returns before any listener is attached or the
        // dialog is shown; strict mode throws instead.
        if (fragmentManager == null) {
            if (Logger.strictMode) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }
            Logger.reportAssert("FragmentManager null in NewLandscapesGuide");
            return;
        }


        dialog.setOnDismissListener((di)-> {this.onDialogDismissed(fragmentManager, di); } );
        dialog.setOnCancelListener((di)->this.onDialogCancelled(di));
        dialog.setOnShowListener((di)->this.onDialogShown(dialog, di));
        this.myDialog = dialog;

        dialog.show();
    }

    private void onTryClicked(Dialog dialog, View v) {
        selectDefaultLandscape();
        dialog.dismiss();
    }

    private void onDialogDismissed(FragmentManager fragmentManager, DialogInterface di) {
        Logger.logDebug("NewLandscapesGuide, dialog.onDismiss()");
        if (disposed) {
            return;
        }
        // The dismissal drops the fragment hosting the dialog's ViewModel.
        // `commitAllowingStateLoss` lets this run even after the activity saved its state.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if ( fragment != null) {
           fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Clearing the field keeps `doFinish` from cancelling this already dismissed dialog.
        myDialog = null;
        complete();
    }

    private void onDialogCancelled(DialogInterface di) {
        if (disposed) {
            return;
        }
        selectDefaultLandscape();
    }

    /**
     * Binds the dialog to the `NewLandscapesViewModel` of the fragment in `fragment_container` by
     * observing both the selected landscape and the group list. It then checks the list's current
     * value: null means not loaded, so Try stays disabled, while an empty list dismisses the
     * dialog at once.
     */
    private void onDialogShown(Dialog dialog, DialogInterface di) {
        Logger.logDebug("NewLandscapesGuide, dialog.onShow()");
        // If the activity is already destroyed, the exception is logged to Crashlytics and nothing
        // is observed.
        if (MainFragments.current().getActivity().isDestroyed()) {
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }

        FragmentManager fragmentManager = MainFragments.current().getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        NewLandscapesViewModel model = ViewModelProviders.of(fragment).get(NewLandscapesViewModel.class);

        model.selectedLandscape().observe(fragment, (landscape)->{this.onLandscapesLoaded(dialog, model, landscape);});

        model.landscapeGroups().observe(fragment, (landscapes)->this.onLandscapeListChanged(dialog, landscapes));
        List<GroupItem> landscapeList = (List) model.landscapeGroups().getValue();
        if (landscapeList != null) {
            okButton.setEnabled(true);
            if (landscapeList.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reacting to a selection closes the dialog, stores the id, and finds the landscape's group in
     * the current group list by `groupId`. For example, a landscape whose `groupId` is "newww"
     * sets `isNewLandscape` to true, and the organizer then scrolls it to the middle.
     */
    private void onLandscapesLoaded(Dialog dialog, NewLandscapesViewModel model, LandscapeItem landscape) {
        dialog.dismiss();
        selectedLandscapeId = landscape.id;
        final String groupId  = landscape.groupId;
        GroupItem group = (GroupItem) ListUtils.find((List) model.landscapeGroups().getValue(), new ListUtils.Matcher<GroupItem>() {
            @Override
            protected boolean condition() {
                return ((GroupItem) item).id.equals(groupId);
            }
        });
        isNewLandscape = group.id.equals("newww");
        scheduleOrganizer();
    }

    private void onLandscapeListChanged(Dialog dialog, List landscapes) {
        // An empty group list leaves nothing to try, so the dialog closes; any entry enables Try.
        if (landscapes.isEmpty()) {
            dialog.dismiss();
        }
        else {
            okButton.setEnabled(true);
        }
    }


    /**
     * Shared by Try and cancel. It reads the ViewModel's current selection and always treats it as
     * new.
     */
    private void selectDefaultLandscape() {
        this.selectedLandscapeId = loadSelectedLandscapeId();
        isNewLandscape = true;
        scheduleOrganizer();
    }

    private String loadSelectedLandscapeId() {
        // Needs the fragment still in the container. The Android dialog runs cancel listeners
        // before dismiss listeners, so this lookup happens before `onDialogDismissed` removes the
        // fragment.
        Fragment fragment = MainFragments.current().getFragmentManager().findFragmentById(R.id.fragment_container);
        NewLandscapesViewModel model = ViewModelProviders.of(fragment).get(NewLandscapesViewModel.class);
        String id = model.getSelectedId();
        return id;
    }



    private void scheduleOrganizer() {
        // The flag is raised before queuing so both `onScheduled` and `onDeactivate` can tell the
        // notice is still owed.
        myIsNoticePending = true;
        runScheduled();
    }

    private void runScheduled() {
        getApp().getThreadController().execute(() -> this.onScheduled());
    }

    @Override
    protected void onDeactivate() {
        // the screen resumed: the notice shows once its fragments have resumed too
        if (myIsNoticePending) {
            // Posting to the main handler defers the queueing until after the current resume work
            // has run.
            RsSystemContext.getInstance().getMainHandler().post(this::runScheduled);
        }
    }

    private Unit onScheduled() {
        // A busy host leaves the flag set so a later `onDeactivate` can retry. Clearing it before
        // showing means duplicate queued runs do nothing: if `scheduleOrganizer` and
        // `onDeactivate` both queue `onScheduled`, the first shows the notice and the second
        // returns.
        if (!myIsNoticePending || isHostBusy()) return null;
        myIsNoticePending = false;
        setupHomeAndShowNotice();
        return null;
    }

    private void setupHomeAndShowNotice() {
        MainFragment mainFragment = MainFragments.current();
        AppController app = mainFragment.getAppController();
        LocationManager manager = HostApp.getInstance().getComponent().getLocationManager();
        // The notice is shown on the home location, so home is selected first unless it already
        // is.
        if (!Location.ID_HOME.equals(manager.getSelectedId())) {
            app.selectLocation(Location.ID_HOME, true);
        }
        HeaderModel model = app.getView().screen.getHeaderModel();
        HeaderMessage message = new HeaderMessage(model);
        message.setTitle(Platform.translate("New landscapes added"));
        message.type = HeaderMessage.TYPE_DEFAULT;

        // The action runs `showOrganizerLater`, which finishes the guide and hands opening the
        // organizer to the dispatcher.
        message.onAction = ()->this.showOrganizerLater(mainFragment);
        message.show();
    }

    private void showOrganizerLater(MainFragment mainFragment) {
        RsSystemContext.getInstance().dispatcher.post(()->this.openOrganizer(mainFragment));
        finishGuide();
    }

    private Unit openOrganizer(MainFragment mainFragment) {
        // Rechecked here because the organizer opens on a later dispatcher turn, after the guide
        // has been finished.
        if (isHostBusy()) return null;
        RsSystemContext.getInstance().analytics.logEvent("new_landscapes_open_organizer", null);
        LocationManager manager = HostApp.getInstance().getComponent().getLocationManager();
        if (selectedLandscapeId == null) {
            // no dialog picked one (a notification's tap): home's first new landscape
            selectedLandscapeId = findNewLandscapeId(manager.getFixedHomeId());
            isNewLandscape = selectedLandscapeId != null;
        }
        // Home's landscapes are marked notified under the same fixed home id used for the lookup
        // above.
        manager.markAllLandscapesNotified(manager.getFixedHomeId());
        Bundle bundle = new Bundle();
        bundle.putString("extra_scroll_to_landscape", this.selectedLandscapeId);
        bundle.putBoolean("extra_scroll_to_middle", this.isNewLandscape);
        mainFragment.openLandscapeOrganizer(bundle);
        return null;
    }

    /**
     * Walks home's server landscape items in order and resolves each short id to the photo
     * landscape URL that keys `LandscapeInfoCollection`. It returns the id of the first one
     * flagged new, or null when there is no home id, no location info, no items, or no new
     * landscape.
     */
    private static String findNewLandscapeId(String homeId) {
        LocationInfo info = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
        ServerLocationInfo.LandscapeItem[] items = info == null ? null : info.getServerInfo().getLandscapeItems();
        for (int i = 0; items != null && i < items.length; i++) {
            LandscapeInfo landscape = LandscapeInfoCollection.geti().get(LandscapeServer.resolvePhotoLandscapeUrl(items[i].shortId));
            if (landscape != null && landscape.isNew()) return landscape.getId();
        }
        return null;
    }


}
