// Stand-in for the Google Play Core library (not served here): this build is a
// single complete APK, so no required split is ever missing.
package com.google.android.play.core.missingsplits;

public class MissingSplitsManager {

    public boolean disableAppIfMissingRequiredSplits() {
        // Nothing is missing, so the app is left enabled.
        return false;
    }
}
