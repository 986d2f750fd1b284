/*
 * Stand-in for the CMS ad library's entry points, which cannot be had here. No banner or
 * interstitial is ever loaded, so none is ready, none is shown and none is open to close.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.widget.RelativeLayout;

public final class CMSMain {

    private CMSMain() {
    }

    public static void addBanner(Activity activity, RelativeLayout holder, String actionID) {
    }

    public static boolean isInterstitialReadyForAction(Activity activity, String actionID) {
        return false;
    }

    public static boolean showInterstitial(Activity activity, String actionID) {
        return false;
    }

    public static boolean onBackPressed() {
        return false;
    }
}
