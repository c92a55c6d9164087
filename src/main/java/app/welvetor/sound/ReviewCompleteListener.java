/*
 * Logs how the Play review request made from AboutActivity ended, under the "tryReview" tag, and
 * changes no state.
 */
package app.welvetor.sound;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.mitazo.welvetor.AboutActivity;

/**
 * Logs the outcome of the review request.
 */
public class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {
    public final AboutActivity activity;

    public ReviewCompleteListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            Log.d("tryReview", "requestReviewFlow() complete");
        } else {
            // AboutTest checks that a log message begins with "requestReviewFlow() failed", so
            // rewording this message breaks that test.
            Log.d("tryReview", "requestReviewFlow() failed: " + task.getException());
        }
    }
}
