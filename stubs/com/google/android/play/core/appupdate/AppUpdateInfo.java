// Stand-in for the Google Play Core library (not served here): a snapshot of
// whether an update is available and how far its install has got.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // Only flexible updates are offered, and only when there is an update.
        return appUpdateType == AppUpdateType.FLEXIBLE
                && updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
