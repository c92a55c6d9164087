/*
 * Bound service that holds the shared monitoring state. It keeps the audio recorder and player,
 * byte buffers, wake and Wi-Fi locks, the battery level, and native methods from native-lib for
 * the connection, voice, video, picture and codec work. Clients bind through LocalBinder to get
 * this instance and then read and write its public fields directly. baby_act sets babyAct under
 * stateLock, then sets uuid, uuidHash and the idle flags and calls initTCP. onCreate restores the
 * speaker setting and the uuid from the MyPref preferences that baby_act also writes.
 */
package com.mitazo.welvetor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

public class my_sound extends Service {

    /**
     * String.hashCode of uuid as set by baby_act when it connects; onMyButtonStop sets it back to
     * 0.
     */
    public int uuidHash = 0;
    public int silentCount = 0;
    public CreationStamp stamp = null;
    /**
     * Percent; stays 100 until readBatteryLevel succeeds.
     */
    public int batteryLevel = 100;
    public IBinder binder = new LocalBinder();

    public AudioRecord audioRecorder = null;
    public AudioTrack audioPlayer = null;
    /**
     * Number of bytes that checkSoundLevel scans and overwrites, so it must not exceed
     * soundBuffer's length of 1280.
     */
    public int soundBufferSize = 1280;
    public byte[] soundBuffer = new byte[1280];
    public byte[] encodedBuffer = new byte[5120];
    public byte[] pictureBuffer = new byte[1048576];
    public byte[] playBuffer = new byte[320000];
    /**
     * Decoded PCM of one received voice packet.
     */
    public byte[] smallBuffer = new byte[5120];

    public class CreationStamp {
        /**
         * Wall-clock milliseconds at construction.
         */
        public long m_creationTime;
        public CreationStamp() {
            m_creationTime = System.currentTimeMillis();
        }
    }

    // local storage
    public SharedPreferences m_prefs;

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service object, so the client works with the same fields that the
         * service uses.
         */
        my_sound getService() {
            // Return this instance of LocalService so clients can call public methods
            return my_sound.this;
        }
    }

    public int startCount = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate a started service after killing it; startCount
        // only feeds this log line.
        Log.d("my_sound", "onStartCommand() " + (startCount++));
        return START_STICKY;
    }

    /**
     * When true, baby_act's onServiceConnected clears it and starts a BabySoundThread;
     * onMyButtonStop sets it back to true.
     */
    public boolean babyIdleFlag = true;
    public boolean parentIdleFlag = true;
    public long keepAliveTime = 0;
    public long timeoutMs = 5500;

    @Override
    public void onCreate() {
        super.onCreate();
        m_prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing values default to speaker on and an empty uuid.
        speakerOn = m_prefs.getBoolean("isSpeakerOn",true);
        uuid = m_prefs.getString("UUID_BABY", "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("my_sound", "onBind()");
        // binder is built when the field is initialized, so the null branch only matters if it was
        // cleared; every bind returns the same binder.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    public int sampleRate = 16000;
    public boolean speakerOn = true;
    public int connectionState = 0;
    public String uuidTemp = "";
    public String uuid = "";
    public baby_act babyAct = null;
    public parent_act parentAct = null;
    /**
     * baby_act takes this lock while it assigns babyAct.
     */
    public ReentrantLock stateLock = new ReentrantLock();
    public Queue<byte[]> pendingQueue = new LinkedList<byte[]>();
    /**
     * Writes uuid under the same UUID_BABY key that baby_act reads, with a synchronous commit.
     */
    public static void saveUuid(my_sound service) {
        service.m_prefs = service.getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = service.m_prefs.edit();
        editor.putString("UUID_BABY", service.uuid);
        editor.commit();
    }

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    public IntentFilter batteryFilter = null;
    public Intent batteryIntent = null;

    public int sendCounter = 0;
    public int recvCounter = 0;
    public int frameCounter = 0;
    public int errorCounter = 0;
    public byte[] lastFrame = null;
    /**
     * volatile, so a write on one thread is seen by reads on other threads without a lock.
     */
    public volatile int radioState = 0;
    public int lastPeak = 0;
    public int peakCounter = 0;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Read battery level
     */
    public void readBatteryLevel() {
        try {
            if (batteryFilter == null) {
                batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }

            // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
            // registering anything; level 45 on scale 100 gives 45 percent. A RuntimeException
            // keeps the previous level and skips the log line.
            batteryIntent = registerReceiver(null, batteryFilter);
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
            batteryLevel = (int)(((float)level/(float)scale) * 100.0f);
        } catch (RuntimeException er) {
            er.printStackTrace();
            return;
        }
        Log.d("my_sound", "mBatteryLevel = " + batteryLevel);
    }

    /**
     * Create the player of received voice
     */
    public void createAudioPlayer() {
        if (audioPlayer == null) {
            Arrays.fill(playBuffer, 0, playBuffer.length, (byte) 0);
            // The track buffer is twice eight times the recording minimum: if the minimum were
            // 1280 bytes, bufferSize would be 10240 and the track would get 20480. Nothing is
            // rebuilt while audioPlayer exists, and init_codec runs only after the track is
            // constructed.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 8;
            try {
                audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2, AudioTrack.MODE_STREAM);
                Log.d("my_sound", "createAudioPlayer() OK");
                init_codec(sampleRate);
            } catch (IllegalStateException er) {
                er.printStackTrace();
                audioPlayer = null;
            }
        }
    }

    /**
     * Create the microphone recorder
     */
    public void createAudioRecorder() {
        if (audioRecorder == null) {
            // Uses eight times the minimum buffer size. If construction throws
            // IllegalStateException the field stays null, so a later call tries again.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 8;
            try {
                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                Log.d("my_sound", "createAudioRecorder() OK");
                init_codec(sampleRate);
            } catch (IllegalStateException er) {
                er.printStackTrace();
                audioRecorder = null;
            }
        }
    }

    /**
     * Returns 0 after a long silence in the sound buffer, else 1.
     * After a longer silence the buffer is filled with random noise.
     */
    public int checkSoundLevel() {
        int sum = 0;
        for (int i = 0; i < soundBufferSize; i++) {
            // Any nonzero byte makes the sum positive, counts as sound and resets silentCount.
            sum += Math.abs(soundBuffer[i]);
        }
        int result = 1;
        if (sum > 0) {
            silentCount = 0;
        } else {
            ++silentCount;
            // Trace of consecutive silent calls: counts 1..50 return 1 and from 51 on they return
            // 0. From 101 the buffer is also overwritten with random bytes. After 150 the count
            // drops back to 50, so noise is written in alternating runs of about 50 calls for as
            // long as silence lasts.
            if (silentCount > 50) {
                result = 0;
            }
            if (silentCount > 100) {
                for (int i = 0; i < soundBufferSize; i++) {
                    // A value in 0..511 cast to byte wraps around, so the noise covers the full
                    // signed byte range.
                    soundBuffer[i] = (byte) (Math.random() * 512.0);
                }
            }
            if (silentCount > 150) {
                silentCount = 50;
            }
        }
        return result;
    }

    /**
     * PowerLock - keep CPU and WiFi awake
     */
    public void acquireLocks() {
        // The partial wake lock is created once and kept. Wake locks are reference counted by
        // default, so each acquire needs a matching release. If creating or acquiring it throws,
        // the method returns before reaching the Wi-Fi lock.
        if (wakeLock == null) {
            try {
                PowerManager powerManager;
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            } catch (RuntimeException er) {
                er.printStackTrace();
                return;
            }
        }

        if (wakeLock != null) {
            try {
                wakeLock.acquire();
                Log.d("my_sound", "lockCPU()");
            } catch (RuntimeException er) {
                er.printStackTrace();
                return;
            }
        }

        // Powerlock WiFi
        {
            try {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "my_sound");
                }

                // A Wi-Fi lock that is not reference counted is freed by one release however often
                // it was acquired, and acquire is skipped while the lock is already held.
                wifiLock.setReferenceCounted(false);
                if (wifiLock.isHeld() == false) wifiLock.acquire();
            } catch (RuntimeException er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Destroy all powerLock and wifiLock
     */
    public void releaseLocks() {
        // The wake lock field is cleared after release, so acquireLocks creates a new lock next
        // time; a failing release returns before the Wi-Fi part.
        if (wakeLock != null) {
            try {
                wakeLock.release();
                wakeLock = null;
                Log.d("my_sound", "UnlockCPU()");
            } catch (RuntimeException er) {
                er.printStackTrace();
                return;
            }
        }

        // WiFi lock release ->
        try {
            if (wifiLock == null) {
                Log.w("my_sound", "#releaseWifiLock mWifiLock was not created previously");
            }

            // A Wi-Fi lock that is not held keeps its field, so acquireLocks reuses it.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        } catch (RuntimeException er) {
            er.printStackTrace();
        }
    }

    public my_sound() {
        Log.d("1", "my_sound()");
    }

    /**
     * Implemented in native-lib, which the static block above loads. baby_act passes uuidHash to
     * initTCP when it connects and calls stopTCP when the baby screen is stopped.
     */
    public native int initTCP(int in_id);
    public native int stopTCP();
    public native int SendComKeepAlive(int force);
    public native int init_codec(int in_sampleRate);
    public native int GetParentInTouch();
    public native int GetConnectionState();
    public native int SendComRegisterBaby(String in_ID);
    public native int SendComRegisterParent(String in_ID);
    public native int SendComRecvId();
    public native String GetUuidAnswer();
    public native int GetBabyBatteryValue();
    public native int SendPeakValue(int soundF, int peakM);
    public native int getPeakMessage();
    public native int GetVoiceStream(byte[] buffer);
    public native int SendVoiceStream(byte[] buffer, int size);
    public native int GetVideoStream(byte[] body);
    public native int opus_encode(byte[] in_sample, byte[] in_buffer);
    public native int opusDecode(byte[] in_buf, byte[] in_sample);
    public native int SendVoiceFromParent(byte[] buffer, int size);
    public native int SendPicture(byte[] body);
    public native int tryCameraFromParent();
    public native int sendTryCameraFromParent(int in_type);

    public native int recBabySleepTime();
}
