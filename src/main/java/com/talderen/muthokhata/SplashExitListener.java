/*
 * Forwards the system splash screen's exit-animation callback, with its view, to
 * MainActivity.handleSplashExit.
 */
package com.talderen.muthokhata;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    @Override
    public final void onSplashScreenExit(SplashScreenView view) {
        MainActivity.handleSplashExit(view);
    }
}
