package app.welvetor.sound;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.mitazo.welvetor.SupportActivity;

/**
 * Once the rewarded ad is closed or could not be shown, it is dropped, the button is disabled and
 * the next ad is loaded.
 */
public class FullScreenListener extends FullScreenContentCallback {
    public final SupportActivity activity;

    public FullScreenListener(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("SupportActivity", "Ad was dismissed.");
        loadNextAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("SupportActivity", "Ad failed to show: " + adError.getMessage());
        loadNextAd();
    }

    public void loadNextAd() {
        activity.rewardedAd = null;
        activity.setShowAdsEnabled(false);
        activity.loadRewardedAd();
    }
}
