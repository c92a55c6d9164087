package app.welvetor.sound;

import android.util.Log;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.mitazo.welvetor.SupportActivity;

import java.util.Calendar;

/**
 * A watched rewarded ad adds one food: the count, one food image from the assets in
 * values_food, and the time of the first food when the count was 0. It is saved and shown.
 */
public class RewardEarnedListener implements OnUserEarnedRewardListener {
    public static final String[] FOOD_IMAGES = {"food1.png", "food2.png", "food3.png"};
    public final SupportActivity activity;

    public RewardEarnedListener(SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // The hourly use of food counts from the first food after an empty count.
        if (activity.foodAvailable == 0) {
            activity.foodTimestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        }
        activity.foodValues += ":" + FOOD_IMAGES[activity.foodAvailable % FOOD_IMAGES.length];
        activity.foodAvailable++;
        Log.d("SupportActivity", "onUserEarnedReward() food: " + activity.foodAvailable);
        activity.saveFoodState();
        activity.loadFoodImages();
    }
}
