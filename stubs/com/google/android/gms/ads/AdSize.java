/*
 * Stand-in for the Google Mobile Ads SDK, which is not served as a library: only the members the
 * app calls. No ad network is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
