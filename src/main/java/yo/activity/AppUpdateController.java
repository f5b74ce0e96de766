/*
 * Runs in-app updates through the Play Core update manager for the main fragment. A session asks
 * for update info, checks that an update is available and that the requested type is allowed, then
 * starts the store's flow, whose activity result comes back through onUpdateComplete. The caller's
 * callback runs with null on success and with an AppException otherwise, and is cleared after it
 * runs. An install-state listener, registered when a flow starts, offers a restart once a download
 * finishes. checkPendingUpdate picks up a finished download or an update already in progress.
 * release must be the last call, as it clears the manager and the host.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.locale.Platform;

import yo.app.R;
import yo.host.model.HostModel;

public class AppUpdateController {
    private AppUpdateManager updateManager;
    /**
     * Info for the flow in progress; set when a flow starts and cleared when it ends.
     */
    private AppUpdateInfo updateInfo;
    private InstallStateUpdatedListener installStateListener = (state)->{
		onStateUpdate(state);    	
    };
    
    /**
     * Callback of the current session; each outcome runs it and then clears it.
     */
    private ResultCallback resultCallback;
    /**
     * Type of the flow in progress, or -1 when none runs; onUpdateComplete reads it to restart a
     * cancelled immediate update.
     */
    private int updateType = -1;
    private MainFragment host;
    
    public AppUpdateController(MainFragment host) {
        this.host = host;        
        // Creates instance of the manager.
        updateManager = AppUpdateManagerFactory.create(RsSystemContext.getInstance().getContext());
    }	
    
    public void release() {
    	// The listener is unregistered before the manager is dropped, so no install state reaches
    	// a released controller.
    	updateManager.unregisterListener(installStateListener);
    	host = null;
    	updateManager = null;
    }

    /**
     * Opens the app's store page, where the in-app update flow is not available.
     */
    public void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HostModel.getRateUrl()));
        try {
            // With no app able to view the URL, the failure is logged rather than thrown.
            host.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }
    
    public interface ResultCallback {
    	void run(AppException e);
    }

    /**
     * 
     * @param updateType type of the update flow
     */
	public void startUpdateSession(int updateType, ResultCallback callback) {
		Logger.logDebug("startUpdateSession(), updateType=" + updateType);
		this.resultCallback = callback;
		
		// Callers must check the platform level first: below API 21 this throws instead of
		// reporting through the callback.
		if (Build.VERSION.SDK_INT < 21) throw new IllegalStateException("App update is only available starting from API 21");

        // Both outcomes arrive asynchronously on the task's listeners; the requested type is
        // captured for the success path.
        updateManager.getAppUpdateInfo().addOnSuccessListener((info)->{
			onInfoTaskSuccess(updateType, info);        	
        }).addOnFailureListener((e)->{
			onInfoTaskFailure(e);
        });
	}

	private void onInfoTaskFailure(Exception e) {
		// Without the store's update service the caller hears of it as of any other failure.
		Logger.logDebug("AppUpdateController.onInfoTaskFailure(), " + e);
		if (resultCallback != null) resultCallback.run(new AppException());
		resultCallback = null;
	}

	private void onInfoTaskSuccess(int updateType, AppUpdateInfo info) {
		// Any availability other than UPDATE_AVAILABLE, including an update already in progress,
		// ends the session as a failure.
		if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
			Logger.logDebug("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.updateAvailability());
			if (resultCallback != null) resultCallback.run(new AppException());
			resultCallback = null;
			return;
		}
		// For example, an IMMEDIATE request for an update the store allows only as FLEXIBLE fails
		// here.
		if (!info.isUpdateTypeAllowed(updateType)) {
			Logger.logSevere("Update type is not allowed, updateType=" + updateType);
			if (resultCallback != null) resultCallback.run(new AppException());
			resultCallback = null;
			return;
		}		
		startUpdateFlow(info, updateType);
	}
	
	private void startUpdateFlow(AppUpdateInfo info, int updateType) {
	    Logger.logDebug("startUpdateFlow(), updateType=" + updateType);
	    Bundle b = new Bundle();
	    RsSystemContext.getInstance().analytics.logEvent("app_update_start_flow", b);
	    try {
	    	// Type and info are stored and the listener registered before the flow starts, so the
	    	// result and install states find them; a send failure below undoes all three.
	    	this.updateType = updateType;
	    	this.updateInfo = info;
			FragmentActivity activity = host.getActivity();
			updateManager.registerListener(installStateListener);
			Logger.logDebug("Before startUpdateFlowForResult()");
			// The flow reports back as an activity result with request code 18, which fits the
			// 16-bit codes MainActivity forwards to its root fragment.
			updateManager.startUpdateFlowForResult(info, updateType, activity, 18);
	    } 
	    catch(IntentSender.SendIntentException e) {
	    	Logger.logDebug("Exception...\n" + e);
	    	Crashlytics.logException(e);
			updateManager.unregisterListener(installStateListener);
			if (resultCallback != null) resultCallback.run(new AppException());
			resultCallback = null;
			this.updateType = -1;
			this.updateInfo = null;
		}
	}
	    
	void checkPendingUpdate() {
	    updateManager
	            .getAppUpdateInfo()
	            .addOnSuccessListener((info)->{
					onInfoUpdated(info);	            	
	            });
	}

	private void onInfoUpdated(AppUpdateInfo info) {
        // A download finished earlier and not yet installed gets the restart prompt again.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showRestartSnackbar();
        }		
        // An immediate update already running is resumed by starting its flow again.
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(info, AppUpdateType.IMMEDIATE);
        }		
	}

	void onUpdateComplete(int resultCode) {
		Logger.logDebug("AppUpdateController.onUpdateComplete()");
		FragmentActivity activity = host.getActivity();
		updateManager.unregisterListener(installStateListener);
		// Type and callback are copied to locals and the fields reset first, because the
		// cancelled-immediate path below restarts a session with the saved values.
		int myUpdateType = this.updateType;
		ResultCallback myResultCallback = this.resultCallback;
		this.updateType = -1;		
		this.updateInfo = null;
		// The callback, if any, is run with an AppException unless the result is OK.
		if (myResultCallback != null) {
			myResultCallback.run(resultCode == Activity.RESULT_OK ? null : new AppException());
		}
		resultCallback = null;
		Bundle b;
		if (resultCode == Activity.RESULT_OK) {
			Logger.logDebug("ok");
			Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
			b = new Bundle();
		    RsSystemContext.getInstance().analytics.logEvent("app_update_success", b);
		    return;
		} else if (resultCode == 1/*ActivityResult.RESULT_IN_APP_UPDATE_FAILED*/) {
			Logger.logDebug("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
			b = new Bundle();
		    RsSystemContext.getInstance().analytics.logEvent("app_update_failed", b);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Logger.logDebug("Activity.RESULT_CANCELED");
			b = new Bundle();
		    RsSystemContext.getInstance().analytics.logEvent("app_update_cancelled", b);
			if (myUpdateType == AppUpdateType.IMMEDIATE) {
				//we can cancel immediate update so we need to restore it; the store starts one flow
				//per update info, so a new one is asked for
				startUpdateSession(myUpdateType, myResultCallback);
			}
		} else {
			Logger.logDebug("Unexpected resultCode=" + resultCode);
		}
		// Every result except OK ends with this error toast, including a cancelled immediate
		// update that was restarted.
		Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
	    
	}
	
	private void onStateUpdate(InstallState state) {
        Logger.logDebug("AppUpdateController.onStateUpdate(), state.status=" + state.installStatus());
		// Only DOWNLOADED is acted on; other install states are just logged.
		switch (state.installStatus()) {
		      case InstallStatus.DOWNLOADED:
                // After the update is downloaded, show a notification
                // and request user confirmation to restart the app.
                showRestartSnackbar();
                break;
		  }
	}
	
    private void showRestartSnackbar() {
        Snackbar snackbar =
                Snackbar.make(host.getActivity().findViewById(R.id.coordinatorLayout),
                        Platform.translate("YoWindow update has just been downloaded."),
                        Snackbar.LENGTH_INDEFINITE);
        // The snackbar stays until the user acts; its action asks the manager to complete the
        // update.
        snackbar.setAction(Platform.translate("Restart").toUpperCase(), (view)->{
				onRestartClicked(view);        	
        });
        snackbar.show();
    }

    private void onRestartClicked(View view) {
        // Triggers the completion of the update of the app for the flexible flow.
        updateManager.completeUpdate();
    }

    public void showUpdateDialog()
    {
        String title = Platform.translate("Download new version!");
        String msg = Platform.translate("You need to update YoWindow");
    	AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
    	builder.setMessage(msg)
        .setCancelable(true)
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(title)
        .setPositiveButton(Platform.translate("Update"), null);
    	// This later call overrides the setCancelable(true) above, so the dialog can't be
    	// dismissed by back or an outside touch.
    	builder.setCancelable(false);
    	AlertDialog alert = builder.create();
		alert.show();		
		// the listener is set on the button itself so that a click doesn't close the dialog
    	Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    	b.setOnClickListener((view)->{
    		onUpdateDialogClicked(view);    		
    	});
    }
    
    private void onUpdateDialogClicked(View v)
    {
    	// The update button opens the store page through the host, and the dialog stays up.
    	host.openRatingPage();
    }
	
}
