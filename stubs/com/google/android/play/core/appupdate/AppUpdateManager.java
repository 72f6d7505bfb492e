// Stand-in for the Google Play Core library (not served here): in-app updates.
// By default no update is available; tests may switch updateAvailability (static) by reflection.
// A flexible flow "downloads" the update at once and tells the registered listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {

    /** Whether the store offers an update; shared by all managers, set only by tests. */
    static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int installStatus = InstallStatus.UNKNOWN;

    /** True once completeUpdate was called on this manager. */
    boolean completed;

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new CompletedTask<>(new AppUpdateInfo(updateAvailability, installStatus));
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                                            Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (appUpdateType != AppUpdateType.FLEXIBLE
                || !appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        // The download finishes at once.
        installStatus = InstallStatus.DOWNLOADED;
        InstallState state = new SimpleInstallState(installStatus);
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
        return true;
    }

    public Task<Void> completeUpdate() {
        completed = true;
        installStatus = InstallStatus.INSTALLED;
        return new CompletedTask<>(null);
    }

    /** A task that has already succeeded with the given result. */
    private static final class CompletedTask<T> extends Task<T> {

        private final T result;

        CompletedTask(T result) {
            this.result = result;
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            listener.onSuccess(result);
            return this;
        }
    }

    private static final class SimpleInstallState extends InstallState {

        private final int installStatus;

        SimpleInstallState(int installStatus) {
            this.installStatus = installStatus;
        }

        @Override
        public int installStatus() {
            return installStatus;
        }
    }
}
