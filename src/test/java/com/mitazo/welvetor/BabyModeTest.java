/*
 * Robolectric tests of the baby screen against a local relay server. A RelayPeer plays the parent,
 * the shadow microphone hears AppHost's 3000-amplitude tone, every AudioTrack write is collected
 * in played, and the sticky battery broadcast reports 57 out of 100. The first test follows a new
 * baby from getting an id through voice, peak, talk-back, camera picture and keep-alive to
 * stopping. The second starts the baby before the relay exists to check that it connects later.
 * tearDown has to end the sound threads and close the relay, or they carry over into the next
 * test.
 */
package com.mitazo.welvetor;

import static com.mitazo.welvetor.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class BabyModeTest {
    private RelayServer relay;
    private my_sound service;
    /**
     * The AudioTrack listener adds to this list while the test's wait loop reads and clears it; a
     * copy-on-write list allows both without locking.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Camera id 0 must be registered with the shadow camera, or the later camera request would
        // have no camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AppHost.feedTone();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // Binding is registered before any activity is built, so the activity's bindService
        // receives this service's binder.
        service = AppHost.bindSoundService();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        // Sets both idle flags, interrupts and joins the sound threads, and drops the native link,
        // so no thread from this test keeps running into the next one.
        AppHost.stopSoundThreads(service);
        if (relay != null) {
            relay.close();
        }
    }

    /**
     * Takes the solid colour of the layout's root view; it throws ClassCastException if that
     * background is not a ColorDrawable. The tests expect 0xFF009688 with a server connection and
     * 0xFFFF0000 without one.
     */
    private static int background(baby_act baby) {
        View root = ((ViewGroup) baby.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void babyGetsAnIdStreamsSoundAndAnswersItsParent() throws Exception {
        // The relay starts before the activity, so the baby reaches the server on its first
        // attempt.
        relay = AppHost.startRelay();
        baby_act baby = Robolectric.buildActivity(baby_act.class).setup().get();
        // no id yet: the server gives one and the baby shows it as a QR code
        assertTrue(waitFor(() -> baby.m_uuid.length() >= 8, 10000));
        assertNotNull(((ImageView) baby.findViewById(R.id.imageUUID)).getDrawable());
        TextView parents = baby.findViewById(R.id.textParentSum);

        try (RelayPeer parent = new RelayPeer(AppHost.RELAY_PORT)) {
            parent.send(RelayServer.REGISTER_PARENT, baby.m_uuid);
            // The parent count is the last part of this text; registering a parent under the
            // baby's id turns it into " 1".
            assertTrue(waitFor(() -> parents.getText().toString().endsWith(" 1"), 10000));
            assertEquals(0xFF009688, background(baby));

            // the microphone's sound goes out encoded, with its peak level and the time in bed
            byte[] voice = parent.next(RelayServer.VOICE, 5000);
            // The first byte of a voice payload is the length of the encoded packet that follows.
            // For example, a 40-byte payload starts with 39.
            assertEquals(voice.length - 1, voice[0]);
            ByteBuffer peak = ByteBuffer.wrap(parent.next(RelayServer.PEAK, 5000));
            // The payload is read as a big-endian int, ByteBuffer's default order. The tone peaks
            // at 3000, so 2900 leaves room for samples that miss the exact crest.
            assertTrue(peak.getInt() >= 2900);

            // the parent's talk-back is played and shown
            played.clear();
            // Sending the baby's own packet back gives the talk-back path a valid encoded frame
            // without a second encoder.
            parent.send(RelayServer.VOICE, voice);
            assertTrue(waitFor(() -> !played.isEmpty()
                    && baby.findViewById(R.id.textRadio).getVisibility() == View.VISIBLE, 5000));
            // The radio label first becomes visible while the talk-back plays (BabyRadioTask state
            // 1) and then has to go again (state 0).
            assertTrue(waitFor(() -> baby.findViewById(R.id.textRadio).getVisibility() == View.GONE, 5000));

            // the parent asks for the camera: a preview frame arrives there as a picture
            parent.send(RelayServer.CAMERA, RelayServer.intPayload(1));
            // videoEnabled turns true once the camera request with payload 1 has been handled.
            assertTrue(waitFor(() -> baby.videoEnabled, 5000));
            assertEquals(View.VISIBLE, baby.findViewById(R.id.camera_preview).getVisibility());
            Camera.Size size = baby.m_myCamera.camera.getParameters().getPreviewSize();
            // The shadow camera produces no frames by itself. Calling the preview callback with a
            // zeroed buffer of width*height*3/2 bytes delivers the one-shot frame; for a 640x480
            // preview that is 460800 bytes.
            shadowOf(baby.m_myCamera.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            byte[] picture;
            // Other PICTURE messages can arrive first. The loop skips them until one starts with
            // the JPEG marker bytes 0xFF 0xD8, and fails when next returns null after 5 seconds.
            do {
                picture = parent.next(RelayServer.PICTURE, 5000);
                assertNotNull(picture);
            } while ((picture[0] & 0xFF) != 0xFF || (picture[1] & 0xFF) != 0xD8);

            // battery with the keep-alive
            assertEquals(57, ByteBuffer.wrap(parent.next(RelayServer.KEEP_ALIVE, 7000)).getInt());
        }
        // the parent left
        assertTrue(waitFor(() -> parents.getText().toString().endsWith(" 0"), 10000));

        // Stopping starts MainActivity, stores MODE 0 and drops the server link, so the
        // no-connection text comes back.
        baby.findViewById(R.id.stopButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(baby).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("MODE", -1));
        assertTrue(waitFor(() -> parents.getText().toString().equals(baby.getString(R.string.baby_act_no_server_connection)), 10000));
    }

    @Test
    public void babyConnectsOnceTheServerStarts() throws Exception {
        // A saved UUID_BABY is used as the baby's id, which the test checks through m_uuid once
        // the relay is up.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("UUID_BABY", "9d0c2b6a7e41").commit();
        // The activity is only created here, so getLatestPicture can be checked before start and
        // resume have run.
        ActivityController<baby_act> controller = Robolectric.buildActivity(baby_act.class).create();
        baby_act baby = controller.get();
        // with the camera never on there is no picture to send
        assertNull(baby.getLatestPicture());
        controller.start().postCreate(null).resume().visible();
        TextView parents = baby.findViewById(R.id.textParentSum);
        // No relay is listening yet, so the connection fails and the screen shows the
        // no-connection text on a red background.
        assertTrue(waitFor(() -> parents.getText().toString().equals(baby.getString(R.string.baby_act_no_server_connection)), 5000));
        assertEquals(0xFFFF0000, background(baby));

        relay = AppHost.startRelay();
        // The 15-second wait leaves time for the baby to retry and reach a relay started after it;
        // " 0" means connected with no parent.
        assertTrue(waitFor(() -> parents.getText().toString().endsWith(" 0"), 15000));
        assertEquals(0xFF009688, background(baby));
        assertEquals("9d0c2b6a7e41", baby.m_uuid);

        // the closed screen leaves no binding to the service
        controller.pause().stop().destroy();
        // An empty list shows that destroying the activity released its service binding.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
