// Stand-in for the Google Play Core library (not served here): the state of an
// update install (one of the InstallStatus values).
package com.google.android.play.core.install;

public abstract class InstallState {

    public abstract int installStatus();
}
