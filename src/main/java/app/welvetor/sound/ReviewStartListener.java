package app.welvetor.sound;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewInfo;
import com.mitazo.welvetor.AboutActivity;

/**
 * Keeps the ReviewInfo of a successful review request and launches the review flow with it.
 */
public class ReviewStartListener implements OnSuccessListener<ReviewInfo> {
    public final AboutActivity activity;

    public ReviewStartListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ReviewInfo reviewInfo) {
        Log.d("tryReview", "requestReviewFlow() ok, launchReviewFlow()");
        activity.reviewInfo = reviewInfo;
        activity.reviewManager.launchReviewFlow(activity, reviewInfo);
    }
}
