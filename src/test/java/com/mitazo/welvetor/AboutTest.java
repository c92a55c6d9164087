/*
 * Robolectric test of the about screen. With no Play Store in the test environment, the review
 * request fails, and the test sees this only through the log. It then checks that the back button
 * starts MainActivity.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void requestsAReviewAndGoesBack() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Idling runs the queued task callbacks; without it the failure line would not be logged
        // yet when the assertion reads the log.
        shadowOf(Looper.getMainLooper()).idle();
        // no Play Store here: the request fails and its outcome is logged
        assertTrue(ShadowLog.getLogsForTag("tryReview").stream()
                .anyMatch(log -> log.msg.startsWith("requestReviewFlow() failed")));

        about.findViewById(R.id.fabBack).performClick();
        // getNextStartedActivity takes the intent that the click recorded, so its component names
        // the screen that would open.
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
