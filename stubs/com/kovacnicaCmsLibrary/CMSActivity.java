/*
 * Stand-in for the CMS ad library's activity, which cannot be had here. It shows no ads: it only
 * reports the CMS as ready once the screen is created, so the screens' banner request and
 * interstitial polling run.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Bundle;

public abstract class CMSActivity extends Activity {

    public abstract void onCMSReady(boolean cmsShouldTrackStats);

    public abstract void onInterstitialClose(String actionID, boolean hasClickBeenRegistered);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onCMSReady(true);
    }
}
