/*
 * Runs the baby side of the link on one shared my_sound object: it starts recording and playback,
 * then loops about every 10 ms until babyIdleFlag is set or the thread is interrupted. Each pass
 * runs one step of a connection state machine (connect, wait for the link, request an id when uuid
 * is empty, register, stream). It then handles camera requests from the parent, plays incoming
 * voice and encodes one microphone frame. Encoded frames go into pendingQueue under stateLock, and
 * state 11 takes one per pass to send. acquireLocks is paired with releaseLocks in the finally
 * block, and UI calls go through babyAct only while it exists and is not destroyed.
 */
package app.welvetor.sound;

import android.util.Log;

import com.mitazo.welvetor.my_sound;

public class BabySoundThread extends Thread {

    public final my_sound sound;

    public BabySoundThread(my_sound sound) {
        this.sound = sound;
    }


    @Override
    public void run(){
        Log.d("runThreadBaby", "start thread");
        // start audio operation
        int tcp_trig = 70;
        if(sound.stamp == null) sound.stamp = sound.new CreationStamp();
        sound.stamp.m_creationTime = System.currentTimeMillis();
        sound.createAudioRecorder();
        if(sound.audioRecorder != null){
            try {
                sound.audioRecorder.startRecording();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        sound.createAudioPlayer();
        if(sound.audioPlayer != null){
            try {
                sound.audioPlayer.play();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        sound.acquireLocks();
        try {
            // States: 0 connect, 1 wait for the link, 2 send id request, 3 wait for the id answer,
            // 10 register, 11 stream. Only one state step runs per pass, and the rest of the loop
            // runs in every state.
            int baby_st = 0;
            while(true) {

                // Once babyIdleFlag is set, the recorder and player are stopped and the UI shows -1
                // as the parent count.
                if(sound.babyIdleFlag){
                    Log.d("runThreadBaby", "m_mode_st == 0 -> exit");
                    if(sound.audioRecorder != null){
                        try {
                            // If stop throws, the field is left non-null because the assignment
                            // after it is skipped.
                            sound.audioRecorder.stop();
                            sound.audioRecorder = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if(sound.audioPlayer != null){
                        try {
                            sound.audioPlayer.stop();
                            sound.audioPlayer = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    if(sound.babyAct != null) {
                        if(!sound.babyAct.isDestroyed()){
                            sound.babyAct.updateTcpState(0);
                            sound.babyAct.showParentCount(-1);
                        }
                    }
                    break;
                }

                switch(baby_st){
                    case 0:     // have to create TCP connection
                        sound.keepAliveTime=System.currentTimeMillis()+sound.timeoutMs;
                        sound.initTCP(sound.uuidHash);
                        sleep(300);
                        baby_st=1;
                        tcp_trig=70;
                        break;
                    case 1:     // get connection state
                        // Any other value leaves the machine in state 1 and it is polled again
                        // next pass; a link that never comes up is caught by the tcp_trig check,
                        // which returns to state 0.
                        if(sound.GetConnectionState() == 1){
                            Log.d("runThreadBaby", "baby_st[1]? m_baby_uuid.length()"+sound.uuid.length());
                            if(sound.babyAct != null) {
                                if(!sound.babyAct.isDestroyed()){
                                    sound.babyAct.updateTcpState(1);
                                    // The parent count starts at 0 on each new link; state 11
                                    // later refreshes it from GetParentInTouch.
                                    sound.connectionState = 0;
                                    sound.babyAct.showParentCount(sound.connectionState);
                                }
                            }
                            // Without a stored uuid the baby must first ask for one (state 2);
                            // with one it registers directly (state 10).
                            if(sound.uuid.length() == 0) {
                                sleep(200);
                                baby_st=2;
                                tcp_trig=70;
                            } else {
                                sleep(200);
                                baby_st=10;
                                tcp_trig=70;
                            }
                        }
                        break;
                    case 2:     // send request ID
                        Log.d("runThreadBaby", "baby_st[2] send request ID");
                        // A result of 0 or less keeps the state at 2, so the request is sent again
                        // on the next pass.
                        if(sound.SendComRecvId()>0){
                            sleep(200);
                            baby_st=3;
                        }
                        break;
                    case 3:     // check uuid answer
                        String tu = sound.GetUuidAnswer();
                        // Answers shorter than 8 characters count as no answer yet, and state 3
                        // polls again on the next pass.
                        if(tu.length()>=8) {
                            Log.d("runThreadBaby", "recv uuid answer, uuid is - " + tu);
                            sound.uuid = tu;
                            // The new uuid's String.hashCode becomes uuidHash and initTCP is
                            // called again with it, the same value that state 0 passes on later
                            // reconnects.
                            if(sound.uuid.length()>0)sound.uuidHash = sound.uuid.hashCode();
                            sound.initTCP(sound.uuidHash);
                            if(sound.babyAct != null) {
                                if(!sound.babyAct.isDestroyed()){
                                    sound.babyAct.onUuidReceived(sound.uuid);
                                }
                            }
                            my_sound.saveUuid(sound);
                            baby_st = 10;
                            tcp_trig = 70;
                        }
                        break;
                    case 10:
                        // An empty uuid here sends the machine back to state 0; otherwise
                        // registration repeats each pass until SendComRegisterBaby returns more
                        // than 0.
                        if(sound.uuid.length() == 0) baby_st = 0;
                        else if(sound.SendComRegisterBaby(sound.uuid)>0){
                            baby_st=11;
                            tcp_trig=70;
                        }
                        break;
                    case 11:    // send queued voice packet
                        byte[] arr = null;
                        // The lock covers only the queue access; the send runs after unlock, so
                        // stateLock is not held during the send.
                        sound.stateLock.lock();
                        if(sound.pendingQueue.size()>0){
                            arr = sound.pendingQueue.remove();
                        }
                        sound.stateLock.unlock();
                        // Byte 0 of each queued frame is passed as the second argument; it is the
                        // same byte the capture code checks to be above 2 before queueing.
                        if(arr != null) sound.SendVoiceStream(arr, arr[0]);
                        // Refreshed on every streaming pass and shown as the parent count by the
                        // periodic check.
                        sound.connectionState = sound.GetParentInTouch();
                        break;
                }

                // check camera wish
                int camTrig = sound.tryCameraFromParent();
                if(camTrig != 0){
                    Log.d("baby", "tryCameraFromParent -> true");
                    if(sound.babyAct != null){
                        if(!sound.babyAct.isDestroyed()){
                            sound.babyAct.triggerCameraButton();
                        } else {
                            Log.d("baby", "tryCameraFromParent -> true (act is destroyed");
                        }
                    } else {
                        Log.d("baby", "tryCameraFromParent -> true (bActivity == null");
                    }
                }

                // restore received voice packets
                byte[] smpl = new byte[1024];
                sound.GetVoiceStream(smpl);
                if(smpl[0] > 0){
                    // frameCounter counts frames of the current incoming voice burst. The first
                    // frame switches the UI to radio mode.
                    sound.frameCounter ++;
                    if(sound.frameCounter==1) {
                        Log.d("baby", "RADIO must begin!");

                        if(sound.babyAct != null) {
                            if(!sound.babyAct.isDestroyed()) {
                                // Run handling of receiver state in main thread
                                sound.babyAct.runOnUiThread(new BabyRadioTask(sound.babyAct, 1));
                            }
                        }

                    }
                    // recvCounter is a hang counter. After 30 passes with no packet the burst is
                    // treated as over, which is about 0.3 s or more at 10 ms per pass.
                    sound.recvCounter = 30;
                    int dec_len = sound.opusDecode(smpl, sound.smallBuffer);
                    Log.d("GetVoiceStream()", "len - "+smpl[0]+" dec_len - "+dec_len);
                    if(dec_len > 0 && sound.audioPlayer != null){
                        sound.audioPlayer.write(sound.smallBuffer,0, dec_len*2);
                    }
                } else if(sound.recvCounter>0){
                    sound.recvCounter--;
                    if(sound.recvCounter == 0){
                        sound.frameCounter = 0;
                        Log.d("baby", "RADIO must die");

                        if(sound.babyAct != null) {
                            if(!sound.babyAct.isDestroyed()) {
                                sound.babyAct.runOnUiThread(new BabyRadioTask(sound.babyAct, 0));
                                // Writes 960*20 units of playBuffer after the burst ends. This
                                // happens only when babyAct exists and is not destroyed.
                                if(sound.audioPlayer != null) sound.audioPlayer.write(sound.playBuffer,0, 960*20);
                            }
                        }
                    }
                }


                // Runs every 70 passes, about 0.7 s plus processing time. If the link is up the UI
                // gets the current parent count; if not, the UI shows -1 and the whole thread
                // pauses 5 s, with no capture, playback or keepalive, before reconnecting from
                // state 0.
                if(--tcp_trig == 0) {
                    if(sound.GetConnectionState() == 1) {
                        if(sound.babyAct != null)
                            if(!sound.babyAct.isDestroyed()){
                                sound.babyAct.updateTcpState(1);
                                sound.babyAct.showParentCount(sound.connectionState);
                            }
                    } else {
                        if(sound.babyAct != null)
                            if(!sound.babyAct.isDestroyed()) {
                                sound.babyAct.updateTcpState(0);
                                sound.babyAct.showParentCount(-1);
                            }
                        sleep(5000);
                        baby_st=0;
                    }
                    tcp_trig = 70;
                }

                // Whole seconds since the thread started, e.g. 125400 ms elapsed gives 125; it is
                // sent with each peak report.
                long sound_time=(System.currentTimeMillis()-sound.stamp.m_creationTime)/1000;

                long current = System.currentTimeMillis();
                // Every timeoutMs the baby sends its battery level as a keepalive, re-registers
                // only while streaming and shows the uuid again. A uuid shorter than 3 characters
                // forces an id request (state 2) even mid stream. createAudioRecorder is called
                // again here each time.
                if(current > sound.keepAliveTime){
                    sound.keepAliveTime = System.currentTimeMillis() + sound.timeoutMs;
                    Log.d("runThreadBaby", "SendKeepAlive");
                    sound.readBatteryLevel();
                    Log.d("runThreadBaby", "sleep_time:"+sound_time);
                    sound.SendComKeepAlive(sound.batteryLevel);
                    if(sound.uuid.length()>0 && baby_st==11) sound.SendComRegisterBaby(sound.uuid);
                    if(sound.babyAct != null) {
                        if(!sound.babyAct.isDestroyed()){
                            sound.babyAct.onUuidReceived(sound.uuid);
                        }
                    }
                    if(sound.uuid.length()<3) baby_st = 2;
                    sound.createAudioRecorder();
                }

                try {
                    // Only a full read of soundBufferSize is processed; a short read skips
                    // encoding, the counters and picture sending for this pass.
                    int count = sound.audioRecorder.read(sound.soundBuffer, 0, sound.soundBufferSize);
                    if(count == sound.soundBufferSize) {
                        sound.checkSoundLevel();
                        int buffSize = 0;
                        // A new array per frame is needed because the array itself is queued;
                        // reusing one buffer would make every queued entry the same frame.
                        byte[] encoded = new byte[102400];
                        buffSize = sound.opus_encode(sound.soundBuffer, encoded);
                        // lastPeak tracks the largest frame peak level since the last report and
                        // is sent as the peak value.
                        if(buffSize > sound.lastPeak) sound.lastPeak = buffSize;
                        // Frames whose byte 0 is 2 or less are not queued, but they still count
                        // toward the peak and picture counters below.
                        if(encoded[0] > 2) {
                            sound.stateLock.lock();
                            // While parent voice is playing (frameCounter > 0), the queue is emptied
                            // instead of filled, so nothing captured during talk-back is sent.
                            if(sound.frameCounter>0){
                                if(sound.pendingQueue.size()> 0) sound.pendingQueue.clear();
                            } else {
                                sound.pendingQueue.add(encoded);
                                // Caps the queue at 10: adding an 11th frame drops the oldest, so
                                // at most 10 frames wait for state 11.
                                if(sound.pendingQueue.size()> 10) sound.pendingQueue.remove();
                            }
                            sound.stateLock.unlock();
                        }

                        // Both counters grow by soundBufferSize/32 per frame. With 1280 that adds
                        // 40, so a peak report goes out every 13th frame (520) and a picture every
                        // 15th (600).
                        sound.peakCounter += sound.soundBufferSize / 32;
                        sound.sendCounter += sound.soundBufferSize / 32;
                        if(sound.peakCounter >= 500) {
                            sound.peakCounter = 0;
                            // Sends the largest level seen since the last report along with the
                            // seconds since start, mirrors it into the sleep history when babyAct
                            // is alive, then clears lastPeak for the next window.
                            sound.SendPeakValue(sound.lastPeak, (int) (sound_time));
                            if(sound.babyAct != null) {
                                if(!sound.babyAct.isDestroyed()){
                                    sound.babyAct.updateSleepHistory(sound.lastPeak, (System.currentTimeMillis()-sound.stamp.m_creationTime)/1000);
                                }
                            }
                            sound.lastPeak = 0;
                        }

                        if(sound.sendCounter >= 600) {
                            sound.sendCounter = 0;
                            if(sound.babyAct != null) {
                                if(!sound.babyAct.isDestroyed()){
                                    // A null picture means none is ready; sendCounter is already
                                    // reset, so the next attempt waits another full 600.
                                    sound.encodedBuffer = sound.babyAct.getLatestPicture();
                                    if(sound.encodedBuffer != null){
                                        sound.SendPicture(sound.encodedBuffer);
                                        sound.babyAct.increasePpsCount();
                                        // Counter PPS: Pictures per second
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            sound.releaseLocks();
        }
    }
}
