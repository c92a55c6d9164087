package com.mitazo.welvetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * Starts the app on its host as a phone would, kept out of the default test run (see README):
 * -Dside=baby, or -Dside=parent -Dcode=(the baby's QR code); -Dseconds=(how long it runs).
 * It does only the system's part: creates the app, binds my_sound, launches MainActivity as the
 * home screen does, passes the user's first choice and the activities the app starts, and feeds
 * the microphone a tone and the battery level. The app's log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Activity current;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AppHost.feedTone();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        my_sound service = AppHost.bindSoundService();
        current = Robolectric.buildActivity(MainActivity.class).setup().get();

        if ("parent".equals(System.getProperty("side"))) {
            current.findViewById(R.id.buttonParent).performClick();
            AppHost.scanCode((MainActivity) current, System.getProperty("code", ""));
        } else {
            current.findViewById(R.id.buttonBaby).performClick();
        }
        String shownCode = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            launchStarted();
            if (current instanceof baby_act) {
                String code = readQrCode((ImageView) current.findViewById(R.id.imageUUID));
                if (!code.equals(shownCode)) {
                    shownCode = code;
                    System.out.println("QR code on the baby's screen: " + code);
                }
            }
            Thread.sleep(50);
        }
        AppHost.stopSoundThreads(service);
    }

    /** Launches the app's own activity that the current one started last. */
    private void launchStarted() {
        Intent intent = shadowOf(current).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(current.getPackageName())) {
            System.out.println("launching " + intent.getComponent().getShortClassName());
            current = (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a camera held to the baby's screen reads. */
    private static String readQrCode(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return "";
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
