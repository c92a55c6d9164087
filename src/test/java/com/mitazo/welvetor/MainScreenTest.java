package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithVersionBannerAndPermissionRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ver: 1.17.4", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        FrameLayout ads = activity.findViewById(R.id.ad_view_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(33, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }
}
