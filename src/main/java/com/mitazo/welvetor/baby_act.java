/*
 * Runs the baby-side monitor screen. It binds to the my_sound service, registers itself there,
 * starts the native connection and a BabySoundThread for the stored uuid, and shows that uuid as a
 * QR code. Methods such as onUuidReceived, showParentCount, updateSleepHistory, updateTcpState and
 * triggerCameraButton hand their view work to runOnUiThread, so they can be called from threads
 * other than the UI thread. A camera preview held in myCamera is switched by onCameraButton and
 * watched by a 5-second Timer, which restarts the preview when increasePpsCount stops being
 * called. The uuid, mode and video switch are kept in the MyPref shared preferences, which the
 * service also reads.
 */
package com.mitazo.welvetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.welvetor.sound.BabySoundThread;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ZXingScannerView.ResultHandler only through the empty handleResult below, so no scan
 * result changes any state here.
 */
public class baby_act extends AppCompatActivity  implements ZXingScannerView.ResultHandler {
    public String logTag = "baby_act";
    /**
     * Created in onCreate and added to the camera_preview layout; it is null before that, which is
     * why most callers check it.
     */
    public myCamera m_myCamera = null;             // Camera implementation
    public boolean videoEnabled = false;               // Video stream preview is now enabled
    public Timer videoTimer = null;                    // TimerTask ->  Is video stream lag?
    public VideoRefreshTask videoTimerTask = null;     // TimerTask ->  Is video stream lag?
    // needed for check video stream lag
    public class VideoRefreshTask extends TimerTask {
        @Override
        public void run() {
            // Trace: after steady frames the counter is capped at 3 and this tick lowers it to 2;
            // with no new frames the next ticks take it to 1 and then 0, so a stall of roughly
            // three periods (about 15 s) triggers a restart.
            if (videoEnabled == true) {
                Log.d("baby_act", "TimerTask() test video stream mCameraLastPPS:" + ppsCounter);
                // Capping at 3 keeps a long run of frames from building up a credit that would
                // delay noticing a later stall.
                if (ppsCounter > 2) {
                    ppsCounter = 3;
                }
                if (ppsCounter > 0) {
                    --ppsCounter;
                }
                if (ppsCounter == 0) {
                    Log.d("baby_act", "TimerTask() try restart video");
                    // Set to 1 rather than left at 0, so the next tick brings it back to 0 and
                    // restarts again if the restarted preview still delivers no frame.
                    ppsCounter = 1;
                    if (m_myCamera != null) {
                        m_myCamera.stopPreview();
                    }

                    if (videoEnabled) m_myCamera.startPreview();
                }
            }
        }
    }
    /**
     * Raised by increasePpsCount and lowered by VideoRefreshTask; startVideoTimer resets it to 1,
     * so the starting value of 10 only matters until the first timer start.
     */
    public int ppsCounter = 10;                        // Picture Per Seconds
    public QRCodeWriter writer = null;         // QR CODE Writer used to generate QR code
    public FrameLayout adContainer;             // Place for show google banner
    public AdView adBanner;              // Google banner

    public SharedPreferences m_prefs;              // local prefs
    public String m_uuid = "";                      // uuid of baby
    public int m_mode = 0;                                 // '1' while the baby screen is active
    public Intent m_serviceIntent;                         // intent
    public my_sound soundService = null;                 // custom service which is hosts main logic
    public Bitmap m_historyPic = null;                     // History bitmap with last updates
    /**
     * Length of the current run of quiet samples in updateSleepHistory; it is reset on reaching
     * 20.
     */
    public int m_silientCount = 0;
    /**
     * Levels of the last 100 samples, index 0 newest; updateSleepHistory shifts them by one place
     * on each call.
     */
    public int m_historyValues[] = new int [100];          // values of history

    // Connection 'Service' to sound thread
    public ServiceConnection m_serviceConnection = new ServiceConnection() {
        // Called on the main thread once the bindService call from onStart connects; from here the
        // service holds a reference back to this activity and receives the uuid and its hash.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Log.d("BabyAct", "MainActivity onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            my_sound.LocalBinder localBinder = (my_sound.LocalBinder) binder;
            // save link to local service instance
            soundService = localBinder.getService();
            // register this activity in the service
            soundService.stateLock.lock();
            // babyAct is written while holding the service's stateLock, the lock that guards this
            // field, and the lock is released right after the single assignment.
            soundService.babyAct = baby_act.this;
            soundService.stateLock.unlock();
            // start baby mode in the sound service
            soundService.silentCount = 0;
            soundService.uuid = m_uuid;
            // The uuid's String.hashCode is what initTCP receives; showQrCode appends the same
            // kind of hash to the QR text.
            soundService.uuidHash = m_uuid.hashCode();
            Log.d("my_service", "startBaby()uuid = " + soundService.uuid);
            // initTCP runs on every connection, before the idle check, while the sound thread
            // below is started only when the service is idle.
            soundService.initTCP(soundService.uuidHash);
            if (soundService.babyIdleFlag) {
                // Clearing babyIdleFlag before the thread starts keeps a later rebind from launching
                // a second BabySoundThread.
                soundService.babyIdleFlag = false;
                soundService.parentIdleFlag = true;
                new BabySoundThread(soundService).start();
            }
            // Also update QR code
            showQrCode(m_uuid);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("BabyAct", "MainActivity onServiceDisconnected");
        }
    };

    /**
     * Camera on/off button callback
     * It works as global switch, by default it is 'off'
     * @param view
     */
    public void onCameraButton(View view) {
        // hasWindowFocus is only logged and the toggle goes ahead either way; view is never read,
        // so triggerCameraButton can pass null.
        if (hasWindowFocus() == false) {
            Log.d("baby_act", "public void onCameraButton() resume ACTIVITY hasWindowFocus ->" + hasWindowFocus());
        }

        // Switching video off also moves to the next camera for the next switch-on. cameraCount is
        // read again from the system each time. With 2 cameras, id 1 becomes 2, which is not below
        // the count, so it wraps to 0.
        if (videoEnabled) {
            videoEnabled = false;
            if (m_myCamera != null) {
                stopVideoTimer();
                m_myCamera.stopPreview();
                // switch to the next camera
                m_myCamera.cameraCount = Camera.getNumberOfCameras();
                if (++m_myCamera.cameraId >= m_myCamera.cameraCount) {
                    m_myCamera.cameraId = 0;
                }
            }
        } else {
            videoEnabled = true;
            startVideoTimer();
            if (m_myCamera != null) {
                m_myCamera.startPreview();
            }
        }
        updateCameraButton();
        updateCameraNumber();
        // Saving videoState lets onCreate restore the switch after the activity is recreated; the
        // preview itself is restarted by onResume.
        savePreferences();
    }

    /**
     * Cancels any earlier timer first, so only the newest watchdog keeps firing. Setting
     * ppsCounter to 1 gives the new preview one period to deliver a frame: the first run is after
     * 5000 ms, then every 5000 ms.
     */
    public final void startVideoTimer() {
        if (videoTimer != null) {
            videoTimer.cancel();
        }
        ppsCounter = 1;
        videoTimer = new Timer();
        videoTimerTask = new VideoRefreshTask();
        videoTimer.schedule(videoTimerTask,5000,5000);
    }

    /**
     * Fields that are already null are skipped; Timer.cancel stops future runs but lets a run
     * already in progress finish.
     */
    public final void stopVideoTimer() {
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
        if (videoTimerTask != null) {
            videoTimerTask.cancel();
            videoTimerTask = null;
        }
    }

    /**
     * This affects only to button image
     */
    public void updateCameraButton() {
        ImageButton btn = (ImageButton)findViewById(R.id.cameraButton);
        FrameLayout layout;

        if (btn == null) {
            return;
        }

        // Returns early if the button or preview layout is missing from the current layout. With
        // video on, the preview frame is VISIBLE; with video off it is GONE and takes no space.
        if (videoEnabled) {
            btn.setImageResource(R.mipmap.camera_on);
            layout = (FrameLayout) findViewById(R.id.camera_preview);
            if (layout == null) {
                return;
            }
            layout.setVisibility(View.VISIBLE);
        }
        else {
            btn.setImageResource(R.mipmap.camera_off);
            layout = (FrameLayout) findViewById(R.id.camera_preview);
            if (layout == null) {
                return;
            }
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Need to write in GUI current camera number
     */
    public void updateCameraNumber() {
        TextView text = (TextView)findViewById(R.id.textCameraNum);
        if (text != null  && m_myCamera != null) {
            text.setTextColor(Color.WHITE);
            // cameraId is zero-based, so camera 0 is shown as 1.
            int cameraNum = m_myCamera.getCameraID();
            text.setText("" + (cameraNum + 1));
        }
    }

    // Increase picture counter checked by VideoRefreshTask
    public void increasePpsCount() {
        // Each call gives VideoRefreshTask credit for one frame; because each tick caps the
        // counter at 3, extra calls within one period add nothing.
        ++ppsCounter;
    }


    /**
     * Save some needed variables to local storage
     */
    public final void savePreferences() {
        // commit writes synchronously on the calling thread and its result is not checked;
        // my_sound.onCreate reads the same MyPref file and UUID_BABY key.
        m_prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putString("UUID_BABY", m_uuid);
        editor.putInt("MODE", m_mode);
        editor.putBoolean("videoState", videoEnabled);
        editor.commit();
    }

    /**
     * Activity creation stage
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby);
        // The screen stays on while this window is shown, and portrait orientation is forced.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The initialization callback is empty; the banner request below is sent without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // QR code source
        if (writer == null) {
            writer = new QRCodeWriter();
        }

        // activity_baby must contain the mReklama container, because the banner is added to it
        // without a null check.
        adContainer = (FrameLayout)findViewById(R.id.mReklama);
        AdRequest adRequest;

        adBanner = new AdView(this);
        adBanner.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.addView(adBanner);
        adRequest = new AdRequest.Builder().build();

        if (adBanner != null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;

            float adWidthPixels = outMetrics.widthPixels;
            // The adaptive banner size takes a width in dp: for example, 1080 px at density 2.75
            // gives 392 dp after truncation.
            int adWidth = (int) (adWidthPixels / density);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adBanner.setAdSize(adSize);
            adBanner.loadAd(adRequest);
        }

        // Resolve UUID and Mode (setting in shared preferences)
        m_prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys fall back to an empty uuid, mode 0 and video off.
        m_uuid = m_prefs.getString("UUID_BABY", "");
        m_mode = m_prefs.getInt("MODE", 0);
        videoEnabled = m_prefs.getBoolean("videoState", false);
        // Generate QR uuid
        if (m_uuid.length() > 3) {
            // Only a uuid longer than 3 characters is drawn here; a shorter one is drawn later by
            // onServiceConnected or onUuidReceived.
            showQrCode(m_uuid);
        }

        // Mode 1 is saved at once, so the stored state marks the baby screen as active even before
        // the service binds; onMyButtonStop writes 0 back.
        m_mode = 1;
        Log.d(logTag, "onCreate: m_uuid:" + m_uuid);
        savePreferences();
        // Intent of the sound service
        m_serviceIntent = new Intent(this, my_sound.class);
        // The camera view is created and attached here, but its preview only starts in onResume or
        // onCameraButton while videoEnabled is true.
        m_myCamera = new myCamera(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_preview);
        if (layout != null) {
            layout.addView(m_myCamera);
        }
        updateCameraButton();
        updateCameraNumber();
    }

    /**
     * Stop button: stop baby mode and go to the main screen
     * @param view
     */
    public void onMyButtonStop(View view) {
        Log.d("baby_act", "public void onMyButtonStop()");

        // Only a bound service is told to stop. Setting babyIdleFlag back to true lets the next
        // onServiceConnected start a new BabySoundThread, and uuidHash returns to 0.
        if (soundService != null) {
            // stop baby mode in the sound service
            Log.d("my_service", "stopBaby(1)");
            soundService.stopTCP();
            Log.d("my_service", "stopBaby(2)");
            soundService.babyIdleFlag = true;
            soundService.parentIdleFlag = true;
            soundService.uuidHash = 0;
            soundService.silentCount = 0;
            try {
                stopVideoTimer();
                // The 200 ms sleep blocks the calling UI thread; an interrupt just ends the wait
                // early.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        // Saving mode 0 and video off means a later onCreate restores neither the baby mode nor
        // the camera switch.
        m_mode = 0;
        videoEnabled = false;
        savePreferences();

        // This activity is not finished here; MainActivity is started on top of it.
        Intent intent = new Intent(baby_act.this,MainActivity.class);
        startActivity(intent);
    }

    /**
     * Press 'back' so we go to HOME
     */
    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish this activity: the home screen is brought
        // forward and this screen keeps its service binding.
        Log.d("baby_act", "public void onBackPressed()");
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Preview and watchdog stop together while the activity is hidden, but videoEnabled is
        // kept so onResume can restart both.
        if (m_myCamera != null) {
            m_myCamera.stopPreview();
            stopVideoTimer();
        }
    }

    @Override
    public void onResume() {
        Log.d("baby_act", "public void onResume()");
        super.onResume();

        if (m_myCamera != null && videoEnabled == true) {
            m_myCamera.startPreview();
            startVideoTimer();
        }
    }

    // Called with the uuid received from server
    public void onUuidReceived(String in_uuid) {
        // The field update, the save and the QR redraw all run on the UI thread; the parameter is
        // copied into a final local for the Runnable.
        Log.d(logTag, "FromServerUUID: in_uuid:" + in_uuid);
        final String uuid = in_uuid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_uuid = uuid;
                savePreferences();
                showQrCode(m_uuid);
            }
        });
    }

    /**
     * Show number of connected parents, -1 means no server connection
     * @param in_count
     */
    public void showParentCount(int in_count) {
        final int count = in_count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView text = (TextView) findViewById(R.id.textParentSum);
                if (text != null) {
                    // -1 selects the no-connection text; any other count, including 0, is appended
                    // after the parent_sum string with a space, for example " 2".
                    if (count == -1) {
                        text.setText(R.string.baby_act_no_server_connection);
                    } else {
                        text.setText(getString(R.string.baby_act_parent_sum) + " " + count);
                    }
                }
            }
        });
    }

    // Toggle the camera button from a non-UI thread
    public void triggerCameraButton() {
        // Posting keeps the view and timer changes made by onCameraButton on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCameraButton(null);
            }
        });
    }


    public byte[] getLatestPicture() {
        byte[] result = null;
        if (m_myCamera != null) {
            // Takes and clears the JPEG from the last one-shot preview frame, then requests the
            // next one. Each call therefore returns the frame requested by the call before it. The
            // first call, or one made before that frame arrives, returns null.
            result = m_myCamera.getPicture();
            m_myCamera.getPreviewPic();
        }
        return result;
    }

    public void updateSleepHistory(int in_soundF,long in_timerInBed) {
        // Shifts the 100 levels one place toward the end, dropping the oldest at index 99, so
        // index 0 is free for the new level.
        for (int j=99;j>0;--j) {
            m_historyValues[j] = m_historyValues[j-1];
        }

        // Integer division maps the sound value to a level. 4000 / 700 = 5 counts as loud and
        // resets the quiet run; 1400 / 700 = 2 counts as quiet.
        int  a = in_soundF / 700;
        if (a > 2) {
            m_silientCount = 0;
        } else {
            ++m_silientCount;
            // After 20 quiet samples in a row, that level is forced to 2 and the run starts over.
            // Quiet levels are otherwise 0 to 2 and are drawn as at least 1.
            if (m_silientCount == 20) {
                m_silientCount = 0;
                a=2;
            }
        }
        m_historyValues[0] = a;

        // The 100x100 bitmap is created once and redrawn in place on every call.
        if (m_historyPic == null) {
            m_historyPic = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        }

        if ((m_historyPic != null)) {
            // Column 99 - index shows level index, so the newest level is the rightmost column.
            // Levels are clamped to 1..50 in the array itself. For level v, rows 0..49-v and their
            // mirror rows get the fill color, and the middle 2v rows are white; level 5 gives a
            // white band on rows 45..54.
            int index = 0;
            for (int i = 99; i >=0; --i) {
                if (m_historyValues[index] < 1) m_historyValues[index] = 1;
                if (m_historyValues[index] > 50)  m_historyValues[index] = 50;

                for (int j = 0; j < 50; ++j) {
                    if (m_historyValues[index] < (50 - j)) {
                        m_historyPic.setPixel(i, j, 0xFF009688);
                        m_historyPic.setPixel(i, 100 - j - 1, 0xFF009688);
                    } else {
                        m_historyPic.setPixel(i, j, Color.WHITE);
                        m_historyPic.setPixel(i, 100 - j - 1, Color.WHITE);
                    }
                }
                ++index;
            }
        }

        // The bitmap is drawn on the calling thread and only handed to the ImageView on the UI
        // thread; the same bitmap object is reused on every call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ImageView image = findViewById(R.id.imageHistory);
                if (image != null) {
                    image.setImageBitmap(m_historyPic);
                }

                TextView text = findViewById(R.id.textViewBabySleepTime);
                if (text != null) {
                    // -1 leaves the sleep time text unchanged; 3725 s shows as 01:02:05.
                    if (in_timerInBed != -1) {
                        // format the seconds into hours, minutes,
                        // and seconds.
                        long timeHours = in_timerInBed / 3600;
                        long timeMinutes = in_timerInBed % 3600 / 60;
                        long timeSeconds = in_timerInBed % 60;
                        // format the time string to show hours, minutes, and seconds
                        String timeString = String.format("%02d:%02d:%02d", timeHours, timeMinutes, timeSeconds);
                        text.setText(timeString);
                    }
                }

            }
        });
    }


    /**
     * Make red or teal background
     * @param in_state
     */
    public void updateTcpState(int in_state) {
        Log.d("baby_act", "updateTCPState() -> " + in_state);
        // State 0 paints the layout root red; any other value paints it in the same color used for
        // the QR background. The root is the first child of the content frame, which is the view
        // set by setContentView.
        if (in_state == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                    if (root != null) root.setBackgroundColor(Color.RED);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View root = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
                    if (root != null) root.setBackgroundColor(0xFF009688);
                }
            });
        }
    }


    // need to make QR code from in_uuid
    public void showQrCode(String in_uuid) {
        // Stores the passed uuid first, so m_uuid changes even if the encoding below fails.
        m_uuid = in_uuid;
        int hash = m_uuid.hashCode();
        // The QR text is the uuid, an underscore and the uuid's String.hashCode, the same kind of
        // hash that onServiceConnected passes to initTCP.
        String finalText = m_uuid + "_" + hash;

        if (writer == null) {
            writer = new QRCodeWriter();
        }

        ImageView image = (ImageView) findViewById(R.id.imageUUID);
        if (finalText.length() > 2) {
            try {
                // Encodes a 300x300 matrix and copies it pixel by pixel: set modules become black
                // and the rest take the fill color. A WriterException is ignored and leaves the
                // previous image in place.
                BitMatrix matrix = writer.encode(finalText, BarcodeFormat.QR_CODE, 300, 300);

                Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565);

                for (int i = 0; i < 300; i++) {//width
                    for (int j = 0; j < 300; j++) {//height
                        if (matrix.get(i, j)) {
                            bitmap.setPixel(i, j, Color.BLACK);
                        } else {
                            bitmap.setPixel(i, j, 0xFF009688);
                        }
                    }
                }
                image.setImageBitmap(bitmap);

                // Each QR redraw also pushes one loud sample (4000 / 700 = 5) into the sleep
                // history; -1 keeps the sleep time text as it is.
                updateSleepHistory(4000,-1);
            } catch (WriterException e) {
            }
        }
    }

    // service controlling
    @Override
    public void onStart() {
        // Binds on every start; BIND_AUTO_CREATE creates the service if it is not running.
        super.onStart();
        // Bind to LocalService
        m_serviceIntent = new Intent(this, my_sound.class);

        bindService(m_serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        Log.d("baby_act", "public void onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Every onStart bound again; this ends all of them.
        unbindService(m_serviceConnection);
        super.onDestroy();
    }

    /**
     * Required by ZXingScannerView.ResultHandler; scan results are ignored.
     */
    @Override
    public void handleResult(Result rawResult) {

    }

}
