/*
 * Drives a Google Play in-app update for one activity. The constructor creates the
 * AppUpdateManager and registers an install-state listener. checkAppUpdate asks Play whether an
 * update exists and, if so, starts the flow. Progress and outcome reach the caller through
 * OnUpdateStatusListener. The host activity must forward onActivityResult so a declined flow is
 * caught. For a flexible update it must call completeAppUpdate after onDownloadCompleted, and it
 * must call onDestroy so the listener is removed.
 */
package com.briteto.roamtool.update;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateHelper {
    private static final String TAG = "AppUpdateHelper";
    /**
     * Tags the update flow's result so that onActivityResult can tell it apart from the activity's
     * other results.
     */
    private static final int REQUEST_CODE_APP_UPDATE = 1001;

    private Activity activity;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installListener;
    private OnUpdateStatusListener updateStatusListener;

    /**
     * The onUpdateAvailable flag is true when the flexible flow will be started and false when the
     * immediate one will.
     */
    public interface OnUpdateStatusListener {
        void onUpdateAvailable(boolean allowFlexible);
        void onDownloading(int progress);
        void onDownloadCompleted();
        void onInstallCompleted();
        void onUpdateFailed(String error);
    }

    public AppUpdateHelper(Activity activity, OnUpdateStatusListener listener){
        this.activity = activity;
        this.updateStatusListener = listener;
        initAppUpdateManager();
        initInstallStateListener();
    }

    private void initAppUpdateManager(){
        appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    private void initInstallStateListener(){
        installListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                switch (state.installStatus()) {
                    case InstallStatus.DOWNLOADING:
                        // Multiplying by 100 before dividing keeps the integer result accurate.
                        // For 5,000,000 of 20,000,000 bytes this gives 500,000,000 / 20,000,000 =
                        // 25, whereas dividing first would give 0.
                        long totalBytes = state.totalBytesToDownload();
                        int progress = totalBytes > 0 ? (int) ((state.bytesDownloaded() * 100) / totalBytes) : 0;
                        if (updateStatusListener != null) {
                            updateStatusListener.onDownloading(progress);
                        }
                        break;
                    case InstallStatus.DOWNLOADED:
                        if (updateStatusListener != null) {
                            updateStatusListener.onDownloadCompleted();
                        }
                        break;
                    // INSTALLING, like any status not listed here, produces no callback.
                    case InstallStatus.INSTALLING:
                        break;
                    case InstallStatus.INSTALLED:
                        if (updateStatusListener != null) {
                            updateStatusListener.onInstallCompleted();
                        }
                        break;
                    case InstallStatus.FAILED:
                        if (updateStatusListener != null) {
                            updateStatusListener.onUpdateFailed(
                                "Install failed, error code: " + state.installErrorCode()
                            );
                        }
                        break;
                }
            }
        };
        // The listener is registered at construction so that state updates from a flow started
        // later are received. onDestroy removes it.
        appUpdateManager.registerListener(installListener);
    }

    public void checkAppUpdate(){
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // A flow starts only when the update is available and at least one update type is
                // allowed. Any other availability ends here without a callback.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    boolean flexibleAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
                    boolean immediateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
                    if (flexibleAllowed || immediateAllowed) {
                        if (updateStatusListener != null) {
                            updateStatusListener.onUpdateAvailable(flexibleAllowed);
                        }
                        // The flexible type is used whenever it is allowed; immediate is used only
                        // when flexible is not.
                        startAppUpdate(appUpdateInfo, flexibleAllowed ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE);
                    }
                }
            }
        });
    }

    /**
     * Launches Play's update UI on the activity. Its result returns to the activity's
     * onActivityResult under REQUEST_CODE_APP_UPDATE. A SendIntentException is logged and reported
     * through onUpdateFailed.
     */
    private void startAppUpdate(AppUpdateInfo appUpdateInfo, int updateType){
        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo,
                updateType,
                activity,
                REQUEST_CODE_APP_UPDATE
            );
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Start update flow failed: " + e.getMessage());
            if (updateStatusListener != null) {
                updateStatusListener.onUpdateFailed("Start update failed: " + e.getMessage());
            }
        }
    }

    /**
     * Installs an update that a flexible flow has already downloaded, so it should follow
     * onDownloadCompleted.
     */
    public void completeAppUpdate(){
        appUpdateManager.completeUpdate();
    }

    /**
     * Results with other request codes are ignored, so the activity can forward all of its results
     * here. Any code other than RESULT_OK, including a user cancel, is reported as a failure. A
     * success reports nothing here, because progress arrives through the install listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_CODE_APP_UPDATE) {
            if (resultCode != Activity.RESULT_OK) {
                Log.i(TAG, "Update result: user canceled or failed, resultCode = " + resultCode);
                if (updateStatusListener != null) {
                    updateStatusListener.onUpdateFailed("User canceled or update failed");
                }
            }
        }
    }

    /**
     * Unregisters the install listener so the manager stops calling into this helper once the
     * activity is gone.
     */
    public void onDestroy(){
        if (installListener != null) {
            appUpdateManager.unregisterListener(installListener);
        }
    }

}
