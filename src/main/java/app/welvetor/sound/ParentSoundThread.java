/*
 * Runs the parent side of the link on the shared my_sound object: it starts playback and
 * recording, then loops about every 10 ms until parentIdleFlag is set or the thread is
 * interrupted. A state machine connects (0), waits for the link (1), registers with uuidTemp (2)
 * and then streams (10). In state 10 each pass takes a received picture, decodes and rotates it
 * and hands it to ParentPictureUpdater on the UI thread. It also plays baby voice, sends the
 * microphone while radioState is above 0 and passes peak messages into the history. Keepalive and
 * a link check every 70 passes run in every state.
 */
package app.welvetor.sound;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.mitazo.welvetor.my_sound;
import com.mitazo.welvetor.parent_act;

public class ParentSoundThread extends Thread {

    public final my_sound sound;

    public ParentSoundThread(my_sound sound) {
        this.sound = sound;
    }


    @Override
    public void run(){
        Log.d("runThreadParent", "start thread");
        // Countdown of passes to the next link check; each state change sets it back to 70 so a
        // new link is not judged at once.
        int tcp_reset = 70;
        // Starts at 0 so the UI shows no link until registration in state 2 sets it to 1.
        sound.connectionState = 0;
        sound.createAudioPlayer();
        if(sound.audioPlayer != null){
            try {
                sound.audioPlayer.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // The recorder is started here but only read in state 10 while radioState is above 0.
        sound.createAudioRecorder();
        if(sound.audioRecorder != null){
            try {
                sound.audioRecorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Locks are released only after the loop ends, whether it exits normally, the thread is
        // interrupted or the loop fails.
        sound.acquireLocks();
        try {
            // Only one state step runs per pass; the keepalive and link check after the switch run
            // in every state.
            int parent_st = 0;
            while(true) {

                // On exit both devices are stopped and the UI gets link state 0.
                if(sound.parentIdleFlag){
                    Log.d("runThreadParent", "m_mode_st == 0 -> exit");
                    if(sound.audioPlayer != null){
                        try {
                            sound.audioPlayer.stop();
                            sound.audioPlayer = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if(sound.audioRecorder != null){
                        try {
                            sound.audioRecorder.stop();
                            sound.audioRecorder = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if(sound.parentAct != null) {
                        if(!sound.parentAct.isDestroyed()){
                            sound.parentAct.updateTcpState(0);
                        }
                    }
                    break;
                }

                switch(parent_st){
                    case 0:     // have to create TCP connection
                        Log.d("runThreadParent", "parent_st 0 -> 1");
                        sound.keepAliveTime=System.currentTimeMillis()+sound.timeoutMs;
                        // An empty uuidTemp leaves uuidHash at its previous value, so initTCP gets
                        // whatever hash was last set.
                        if(sound.uuidTemp.length()>0) sound.uuidHash = sound.uuidTemp.hashCode();
                        sound.initTCP(sound.uuidHash);
                        sleep(300);
                        parent_st=1;
                        tcp_reset=70;
                        break;
                    case 1:     // get connection state
                        // Polled each pass; a link that stays down is caught by the tcp_reset
                        // check, which returns to state 0 after a 5 s wait.
                        if(sound.GetConnectionState() == 1){
                            Log.d("runThreadParent", "parent_st 1 -> 2");
                            sleep(100);
                            parent_st=2;
                            tcp_reset=70;
                        }
                        break;
                    case 2:     // send registration
                        // A result of 0 or less keeps the state at 2, and registration is retried
                        // on the next pass.
                        if(sound.SendComRegisterParent(sound.uuidTemp)>0){
                            Log.d("runThreadParent", "parent_st 0 -> 10");
                            // connectionState is what the periodic check reports to updateTcpState.
                            // It is 1 once registered and is reset to 0 whenever the link drops.
                            sound.connectionState = 1;
                            sleep(300);
                            parent_st=10;
                            tcp_reset=70;
                        }
                        break;

                    case 10:
                        // A positive length means pictureBuffer holds that many bytes of a new
                        // picture; 0 or less skips the picture work.
                        int len = sound.GetVideoStream(sound.pictureBuffer);
                        if(len > 0){
                            Log.d("runThreadParent", "GetVideoStream() length = "+len);
                            if(sound.parentAct != null) {
                                if(!sound.parentAct.isDestroyed()){
                                    // decode the received picture, rotate it and show it on the UI thread
                                    parent_act act = sound.parentAct;
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(sound.pictureBuffer, 0, len);
                                    // secondsCount is reset for every received picture, even one
                                    // that fails to decode.
                                    act.secondsCount = 0;
                                    // decodeByteArray returns null for data it cannot decode; such
                                    // a picture is dropped without touching the UI.
                                    if(bitmap != null) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(act.videoRotation);
                                        // With videoRotation 90 a 640 by 480 picture becomes 480
                                        // by 640; the last argument turns on filtering for the
                                        // transform.
                                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                                bitmap.getHeight(), matrix, true);
                                        // Views may only be changed on the UI thread, so the
                                        // rotated bitmap is handed over in a ParentPictureUpdater.
                                        act.runOnUiThread(new ParentPictureUpdater(act, rotated));
                                    }
                                }
                            }
                        }

                        byte[] smpl = new byte[1024];
                        sound.GetVoiceStream(smpl);
                        // Byte 0 above 0 marks a received packet, the same framing the baby side
                        // uses.
                        if(smpl[0] > 0){
                            int dec_len = sound.opusDecode(smpl, sound.smallBuffer);
                            if(dec_len > 0){
                                // Incoming voice is not played while radioState is nonzero, the
                                // same condition under which the microphone is sent below.
                                if(sound.speakerOn && sound.radioState == 0 && sound.audioPlayer != null)
                                    sound.audioPlayer.write(sound.smallBuffer,0, dec_len*2);
                            }
                        }
                        if(sound.radioState > 0) {
                            try{
                                int count = sound.audioRecorder.read(sound.soundBuffer, 0, sound.soundBufferSize);
                                // Only full reads of soundBufferSize are encoded and sent; shorter
                                // reads are dropped.
                                if(count == sound.soundBufferSize) {
                                    byte[] encoded = new byte[102400];
                                    sound.opus_encode(sound.soundBuffer, encoded);
                                    // Byte 0 of the encoded frame serves both as the send
                                    // threshold, so frames of 2 or less are not sent, and as the
                                    // length passed with the frame.
                                    byte buffSize = encoded[0];
                                    if(buffSize > 2) {
                                        sound.SendVoiceFromParent(encoded, buffSize);
                                    }
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        int peakMsgVal = sound.getPeakMessage();
                        // -1 means no peak message this pass; otherwise the peak, the baby's
                        // battery value and recBabySleepTime go into the history, only while
                        // parentAct is alive.
                        if(peakMsgVal != -1){
                            int babyBattery = sound.GetBabyBatteryValue();
                            Log.d("runThreadParent", "getPeakMessage() = "+peakMsgVal+" babyBattery "+babyBattery);
                            if(sound.parentAct != null) {
                                if(!sound.parentAct.isDestroyed()){
                                    int t = sound.recBabySleepTime();
                                    sound.parentAct.pushHistorySample(peakMsgVal, babyBattery, t);
                                }
                            }
                        }
                        break;
                }

                long current = System.currentTimeMillis();
                // Each keepalive also re-sends registration once streaming (state 10) and calls
                // createAudioPlayer again.
                if(current > sound.keepAliveTime){
                    sound.keepAliveTime = System.currentTimeMillis() + sound.timeoutMs;
                    Log.d("runThreadParent", "SendKeepAlive");
                    sound.readBatteryLevel();
                    sound.SendComKeepAlive(sound.batteryLevel);
                    if(sound.uuidTemp.length()>0 && parent_st==10) sound.SendComRegisterParent(sound.uuidTemp);
                    sound.createAudioPlayer();
                }
                // Every 70 passes the link is checked. If it is up, connectionState is reported to
                // the UI. If it is down, the machine returns to state 0 after a 5 s wait.
                if(--tcp_reset == 0) {
                    if(sound.GetConnectionState() == 1) {
                        if(sound.parentAct != null)
                            if(!sound.parentAct.isDestroyed()){
                                sound.parentAct.updateTcpState(sound.connectionState);
                            }
                    } else {
                        sound.connectionState = 0;
                        parent_st = 0;
                        Log.d("runThreadParent", "parent_st * -> 0");
                        if(sound.parentAct != null)
                            if(!sound.parentAct.isDestroyed()) {
                                sound.parentAct.updateTcpState(sound.connectionState);
                            }
                        // This 5 s sleep stalls the whole thread, including keepalives, before
                        // reconnecting from state 0.
                        sleep(5000);
                    }
                    tcp_reset = 70;
                }
                // Sets the pace of tcp_reset, so 70 passes take about 0.7 s plus the time spent in
                // each pass.
                sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Reached after the exit flag, an interrupt or an error in the loop.
            sound.releaseLocks();
        }
    }
}
