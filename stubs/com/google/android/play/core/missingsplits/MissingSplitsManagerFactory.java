// Stand-in for the Google Play Core library (not served here): creates the
// manager that checks for missing APK splits.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public final class MissingSplitsManagerFactory {

    private MissingSplitsManagerFactory() {
    }

    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager();
    }
}
