// Stand-in for the Google Play Core library (not served here): told when the
// state of an update install changes.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {

    void onStateUpdate(InstallState state);
}
