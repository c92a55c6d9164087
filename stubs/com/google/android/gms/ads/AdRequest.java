/*
 * Stand-in for the Google Mobile Ads SDK, which is not served as a library: only the members the
 * app calls. No ad network is reached.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
