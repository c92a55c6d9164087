/*
 * Robolectric tests of MainActivity. The first test checks the version banner, an AdView in the ad
 * container, the permission request with code 33 that includes RECORD_AUDIO, and the About and
 * Support buttons. It also checks that baby mode starts only after the microphone has been
 * granted. The second test restores the saved MODE from "MyPref". A pair of id and name lists with
 * different counts is cleared, MODE 2 opens parent_act once the permission is granted, and MODE 1
 * opens baby_act after the battery-optimisation request.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithVersionBannerAndPermissionRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ver: 1.17.4", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        FrameLayout ads = activity.findViewById(R.id.ad_view_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // The shadow keeps the last permission request the activity made during setup; 33 is the
        // request code it used.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(33, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        activity.findViewById(R.id.buttonAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonSupport).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // without the microphone permission baby mode says so and asks for it again
        activity.findViewById(R.id.buttonBaby).performClick();
        // The first click, without permission, only shows this toast. After the shadow application
        // grants RECORD_AUDIO, the second click starts baby_act.
        assertEquals(activity.getString(R.string.mic_permissions), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.buttonBaby).performClick();
        assertEquals(baby_act.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumesTheSavedModeAndClearsListsWhoseCountsDiffer() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Two ids but one name: because the counts differ, MainActivity empties both lists on
        // start.
        prefs.edit().putInt("MODE", 2).putString("mGUIDsStr", "aaaaaaaa!bbbbbbbb").putString("mNamesStr", "Anna").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("", prefs.getString("mGUIDsStr", "x"));
        assertEquals("", prefs.getString("mNamesStr", "x"));
        // a refused microphone is not asked for again each time the screen comes back
        shadowOf(activity).clearNextStartedActivities();
        // pause and resume run onResume again; with the microphone still refused, nothing is
        // started.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // once it is allowed, the saved mode opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        // MODE 2 opens parent_act, and MODE 1 below opens baby_act; the baby screen's stop button
        // stores 0.
        assertEquals(parent_act.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putInt("MODE", 1).putString("UUID", "aaaaaaaa").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity takes the most recent start first, so baby_act was launched last
        // and the battery dialog before it.
        assertEquals(baby_act.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // once: before it only the battery dialog was opened
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
