package com.mitazo.welvetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import app.welvetor.sound.BabySoundThread;
import app.welvetor.sound.ParentSoundThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The Android system's part for tests and the launcher: binding my_sound, waiting on the app. */
public class AppHost {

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
        service.idleFlag = true;
        service.runningFlag = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BabySoundThread || thread instanceof ParentSoundThread) {
                thread.interrupt();
                thread.join(10000);
            }
        }
        service.stopTCP();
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
