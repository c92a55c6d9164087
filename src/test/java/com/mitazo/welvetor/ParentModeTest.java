/*
 * Runs the parent screen under Robolectric against a local relay, with the test acting as the baby
 * phone through a RelayPeer. setUp stores one id and the name Anna in the MyPref preferences,
 * grants the recording permission, collects every buffer written to an AudioTrack into played, and
 * binds the sound service. tearDown stops that service's sound threads and closes the relay if a
 * test started one. The first test follows a whole session from connecting to leaving, and the
 * second checks that the parent keeps searching until a relay appears.
 */
package com.mitazo.welvetor;

import static com.mitazo.welvetor.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ParentModeTest {
    /**
     * Serves as the UUID, as the only entry of mGUIDsStr and as the id the peer registers as baby,
     * so the parent's registration and the peer's end up under one key at the relay.
     */
    private static final String ID = "5be81f0c93a2";
    private RelayServer relay;
    private my_sound service;
    /**
     * A thread-safe list, because the audio listener may add buffers from a thread other than the
     * test's while the test reads and clears the list.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("UUID", ID).putString("mGUIDsStr", ID).putString("mNamesStr", "Anna").commit();
        AppHost.feedTone();
        // Registered before the service is bound, so audio written from the start is collected.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        service = AppHost.bindSoundService();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSoundThreads(service);
        if (relay != null) {
            relay.close();
        }
    }

    /**
     * Gives the resource id the status drawable was created from, or 0 when the view has no
     * drawable, so it can be compared with R.mipmap ids.
     */
    private static int statusImage(parent_act parent) {
        Drawable image = ((ImageView) parent.findViewById(R.id.imageStatus)).getDrawable();
        return image == null ? 0 : shadowOf(image).getCreatedFromResId();
    }

    /** Reads the relay's parent counts for the baby until one is n. */
    private static void awaitParentCount(RelayPeer baby, int n) throws InterruptedException {
        byte[] count;
        // The relay also sends a count when the baby registers. For example, 0 is sent before the
        // parent connects and 1 after, so earlier values are skipped. Each read waits up to 10 s,
        // and a timeout fails assertNotNull.
        do {
            count = baby.next(RelayServer.PARENT_COUNT, 10000);
            assertNotNull(count);
        } while (ByteBuffer.wrap(count).getInt() != n);
    }

    /**
     * Encodes one service-sized frame of the test tone into a 1024-byte buffer. The first byte of
     * the result is read as the encoded length, so the packet is cut to that many bytes plus the
     * length byte.
     */
    private byte[] tonePacket() {
        byte[] frame = new byte[service.soundBufferSize];
        AppHost.tone(frame, 0, frame.length);
        byte[] packet = new byte[1024];
        service.opus_encode(frame, packet);
        return Arrays.copyOf(packet, packet[0] + 1);
    }

    @Test
    public void parentHearsAndSeesTheBabyAndTalksBack() throws Exception {
        relay = AppHost.startRelay();
        try (RelayPeer baby = new RelayPeer(AppHost.RELAY_PORT)) {
            baby.send(RelayServer.REGISTER_BABY, ID);
            parent_act parent = Robolectric.buildActivity(parent_act.class).setup().get();
            awaitParentCount(baby, 1);
            assertTrue(waitFor(() -> statusImage(parent) == R.mipmap.baby_ok_foreground, 10000));
            assertEquals(parent.getString(R.string.parent_baby_act_server_connected),
                    ((TextView) parent.findViewById(R.id.textServerState)).getText().toString());

            // the baby's sound is played, unless the speaker is off
            baby.send(RelayServer.VOICE, tonePacket());
            // Waits for any buffer at all to reach an AudioTrack.
            assertTrue(waitFor(() -> !played.isEmpty(), 5000));
            parent.findViewById(R.id.speakerButton).performClick();
            // Cleared after the click, so only buffers written once the speaker is off count.
            played.clear();
            baby.send(RelayServer.VOICE, tonePacket());
            // Nothing can be awaited when checking that something does not happen, so the test
            // sleeps a fixed time instead.
            Thread.sleep(500);
            assertTrue(played.isEmpty());

            // the history with the baby's battery and time in bed
            baby.send(RelayServer.KEEP_ALIVE, RelayServer.intPayload(57));
            // The second int, 3725 s, is 1 h 2 min 5 s, which the next lines expect to see as
            // 01:02:05.
            baby.send(RelayServer.PEAK, ByteBuffer.allocate(8).putInt(3000).putInt(3725).array());
            TextView battery = parent.findViewById(R.id.textViewBabyBattery);
            assertTrue(waitFor(() -> battery.getText().toString().equals("57%"), 5000));
            assertEquals("01:02:05", ((TextView) parent.findViewById(R.id.textViewSleepTime)).getText().toString());
            assertEquals(4, parent.historyValues[0]);

            // a picture is shown with its rotate button and hidden 15 s after the last one
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A 40×30 bitmap at JPEG quality 50 gives the picture message a real JPEG payload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
            baby.send(RelayServer.PICTURE, jpeg.toByteArray());
            View picture = parent.findViewById(R.id.viewPicture);
            assertTrue(waitFor(() -> picture.getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.VISIBLE, parent.findViewById(R.id.imageRotateLeft).getVisibility());
            picture.performClick();
            assertEquals(View.GONE, parent.findViewById(R.id.stopButton).getVisibility());
            // Moves the parent's counter to one second short of the 15 s, so the hiding can be
            // awaited within 3 s.
            parent.secondsCount = 14;
            assertTrue(waitFor(() -> picture.getVisibility() == View.INVISIBLE, 3000));
            assertEquals(View.VISIBLE, parent.findViewById(R.id.stopButton).getVisibility());

            // the camera request reaches the baby
            parent.findViewById(R.id.imageButtonTryCamera).performClick();
            assertEquals(1, ByteBuffer.wrap(baby.next(RelayServer.CAMERA, 5000)).getInt());

            // push-to-talk: the microphone goes to the baby only while the button is held
            View radio = parent.findViewById(R.id.imageButtonRadio);
            // The arguments are down time, event time, action, x, y and meta state. Only the
            // action matters here.
            radio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            byte[] voice = baby.next(RelayServer.VOICE, 5000);
            // Checks that the first byte holds the length of the rest, the same framing that
            // tonePacket builds.
            assertEquals(voice.length - 1, voice[0]);
            radio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Gives packets already on the way time to arrive. Clearing the queue afterwards
            // leaves only packets sent after the release, and none may come within 500 ms.
            Thread.sleep(300);
            baby.received[RelayServer.VOICE].clear();
            assertEquals(null, baby.next(RelayServer.VOICE, 500));

            // Leaving starts MainActivity, and the relay then reports the baby's parent count
            // falling back to 0.
            parent.findViewById(R.id.stopButton).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(parent).getNextStartedActivity().getComponent().getClassName());
            awaitParentCount(baby, 0);
        }
    }

    @Test
    public void parentSearchesUntilTheServerStarts() throws Exception {
        // No relay runs yet, so the parent first reports that there is no server connection.
        ActivityController<parent_act> controller = Robolectric.buildActivity(parent_act.class).setup();
        parent_act parent = controller.get();
        TextView state = parent.findViewById(R.id.textServerState);
        assertTrue(waitFor(() -> state.getText().toString()
                .equals(parent.getString(R.string.parent_baby_act_no_server_connection)), 5000));
        int first = statusImage(parent);
        // The status image must change within 3 s while the search goes on.
        assertTrue(waitFor(() -> statusImage(parent) != first, 3000));
        // back from the home screen, the search goes on
        controller.pause().stop().restart().resume();
        int shown = statusImage(parent);
        assertTrue(waitFor(() -> statusImage(parent) != shown, 3000));

        // Started late on purpose, so the already running search must find it, which is allowed up
        // to 15 s.
        relay = AppHost.startRelay();
        assertTrue(waitFor(() -> statusImage(parent) == R.mipmap.baby_ok_foreground, 15000));
    }
}
