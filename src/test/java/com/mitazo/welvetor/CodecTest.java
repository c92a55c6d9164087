/*
 * Checks the native codec through my_sound. One frame of AppHost's tone must encode to a packet
 * whose first byte is more than 2, with a returned peak close to 3000, and decoding that packet
 * must return 640. A silent frame must report peak 0.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void encodesAFrameToAShortPacketAndDecodesIt() {
        my_sound sound = Robolectric.setupService(my_sound.class);
        // The codec is set up with the service's sample rate before any encode or decode call.
        sound.init_codec(sound.sampleRate);
        byte[] frame = new byte[sound.soundBufferSize];
        AppHost.tone(frame, 0, frame.length);
        byte[] packet = new byte[1024];
        int peak = sound.opus_encode(frame, packet);
        assertTrue(peak > 2900 && peak <= 3000);
        // packet[0] is the length byte of the encoded data that the rest of the app reads.
        assertTrue(packet[0] > 2);

        byte[] pcm = new byte[5120];
        assertEquals(640, sound.opusDecode(packet, pcm));
        assertEquals(0, sound.opus_encode(new byte[sound.soundBufferSize], packet));
    }
}
