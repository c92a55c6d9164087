package com.mitazo.welvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import app.welvetor.sound.BabySoundThread;
import app.welvetor.sound.ParentSoundThread;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

import relay.RelayServer;

/** The Android system's part for tests and the launcher: binding my_sound, waiting on the app. */
public class AppHost {
    public static final int RELAY_PORT = 17311;

    /** Starts the relay where the tests' native-lib looks for it (pom.xml's relay property). */
    public static RelayServer startRelay() throws Exception {
        RelayServer relay = new RelayServer(RELAY_PORT);
        new Thread(relay).start();
        return relay;
    }

    /** Writes a 440 Hz tone at amplitude 3000 as 16-bit little-endian samples. */
    public static void tone(byte[] data, int offset, int size) {
        for (int i = 0; i < size / 2; i++) {
            short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            data[offset + 2 * i] = (byte) s;
            data[offset + 2 * i + 1] = (byte) (s >> 8);
        }
    }

    /** The microphone hears the tone. */
    public static void feedTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                tone(data, offset, size);
                return size;
            }
        });
    }

    /** Creates my_sound and lets bindService hand its binder to the activities, as the system does. */
    public static my_sound bindSoundService() {
        Application app = RuntimeEnvironment.getApplication();
        my_sound service = Robolectric.setupService(my_sound.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, my_sound.class),
                service.onBind(null));
        return service;
    }

    /** Ends the sound threads a test left running and drops the native link. */
    public static void stopSoundThreads(my_sound service) throws InterruptedException {
        service.babyIdleFlag = true;
        service.parentIdleFlag = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BabySoundThread || thread instanceof ParentSoundThread) {
                thread.interrupt();
                thread.join(10000);
            }
        }
        service.stopTCP();
    }

    /**
     * Runs the scanner that main started for its result: it reads the code, and its result goes
     * back to main, as the system passes it. The scanner's start request is taken off the list.
     */
    public static QrCodeScanner scanCode(MainActivity main, String code) throws InterruptedException {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        ActivityController<QrCodeScanner> controller = Robolectric.buildActivity(QrCodeScanner.class, request.intent).setup();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        QrCodeScanner scanner = controller.get();
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return scanner;
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
