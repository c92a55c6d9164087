/*
 * Parent-side screen of a baby monitor. It starts and binds the my_sound service, registers itself
 * with the service and, once bound, starts the parent link from the stored uuid. Its public
 * methods updateTcpState and pushHistorySample take connection state and sound-level samples, and
 * they post their view changes through runOnUiThread. A one-second Timer task reads the shared
 * fields serverState, secondsCount, videoOn and takingPicture to animate the status icon and to
 * close the picture view after a timeout. The id list, name list, speaker flag and mode are kept
 * in the "MyPref" SharedPreferences through savePrefs.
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
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.welvetor.sound.ParentSoundThread;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTouchListener only for the hold-to-talk radio button registered in onCreate.
 */
public class parent_act extends AppCompatActivity implements View.OnTouchListener
{

    /**
     * Layout container for the banner; the AdView itself is created in code and added to it.
     */
    public FrameLayout adContainer;
    public AdView adView;

    public Intent serviceIntent;

    public SharedPreferences prefs;
    /**
     * Kept in three places: the field, the "isSpeakerOn" preference and soundService.speakerOn
     * (once the service is bound).
     */
    public boolean speakerOn=true;
    /**
     * Cycles through 0, 90, 180 and 270 on each press of the rotate button.
     */
    public int videoRotation=90;

    public String babyName="";
    /**
     * guidsStr and namesStr are parallel "!"-separated lists, where name i belongs to id i. For
     * example "a1!b2" with "Ann!Bob" gives b2 the name Bob.
     */
    public String guidsStr="";
    public String namesStr="";

    public String  uuid="";
    /**
     * Persisted as "MODE". onCreate sets it to 2 and the stop button resets it to 0.
     */
    public int mode=0;

    /**
     * Null until onServiceConnected runs, so every use below checks for null first.
     */
    public my_sound soundService = null;
    /**
     * 100x100 level graph, created on the first sample and redrawn on every sample.
     */
    public Bitmap historyBitmap=null;
    /**
     * Counts consecutive quiet samples (level bucket 2 or less) in pushHistorySample.
     */
    public int silentCount=0;
    /**
     * Level history with the newest sample at index 0 and the oldest at index 99.
     */
    public int[] historyValues = new int[100];
    public Timer mTimer = null;
    public mTimerTask mTask = null;

    public Timer tryCameraTimer = null;
    public TryCameraTask tryCameraTask = null;

    /**
     * updateTcpState sets 1, and the next timer tick promotes 1 to 2 after it shows the OK icon.
     */
    public int serverState=0;  // 0 - no connection, 1 - just connected, 2 - connected and shown

    /**
     * Frame counter for the five-step searching animation shown while serverState is 0.
     */
    public int countAnimBabyScreen=0;
    /**
     * Incremented once per timer tick, and the picture view closes when it reaches exactly 15.
     * TryCameraTask sets it to 13, so the close happens two ticks later.
     */
    public int secondsCount=0;
    public boolean videoOn=false;
    public boolean takingPicture=false;

    public ServiceConnection serviceConnection;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().hide();

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The completion callback is empty, so loading the ad below does not wait for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) 
            {

            }
        });

        adContainer = findViewById(R.id.mReklama);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.addView(adView);

        ImageButton ib = (ImageButton) findViewById(R.id.imageButtonRadio);
        if (ib != null)
            ib.setOnTouchListener(this);

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        if (adView != null)
        {
            // Получить defaultDisplay
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density  = outMetrics.density;

            // Adaptive banner width in dp. For example, 1080 px at density 2.75 gives 392 after
            // truncation.
            int adWidth = (int) (outMetrics.widthPixels / density);

            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            // Устанавливаем размер рекламы.
            adView.setAdSize(adSize);
            // Загружаем рекламу.
            adView.loadAd(adRequest);
        }


        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        uuid=prefs.getString("UUID", "");
        speakerOn = prefs.getBoolean("isSpeakerOn", true);
        mode=prefs.getInt("MODE", 0);
        guidsStr=prefs.getString("mGUIDsStr", "");
        namesStr=prefs.getString("mNamesStr", "");

        // Finds the uuid in the id list and takes the name at the same index. If the uuid appears
        // more than once, the last match wins.
        String gs1[]=guidsStr.split("!");
        String ns1[]=namesStr.split("!");
        for (int i = 0; i < gs1.length; i++)
        {
            if ( (gs1[i].equals(uuid))  )
            {
                babyName=ns1[i];
            }
        }
        Log.d("ParentAct", "onCreate: baby name is: "+babyName);
        EditText eb = findViewById(R.id.textBabyName);
        if (eb != null)
        {
            eb.setText(babyName);
        }

        // soundService is still null here, so only the button image follows the stored speaker
        // setting.
        updateSpeaker();
        mode=2;
        savePrefs();

        serviceIntent = new Intent(this, my_sound.class);

        // Because the service is started as well as bound, it keeps running after unbindService in
        // onDestroy.
        if (serviceIntent!=null)
            startService(serviceIntent);

        serviceConnection=new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) 
            {
                Log.d("ParentAct", "MainActivity onServiceConnected");
                // The binder is the service's LocalBinder, which works only when the service runs
                // in this process.
                my_sound.LocalBinder b = (my_sound.LocalBinder) binder;
                soundService= b.getService();
                // parentAct is assigned under the service's stateLock, so readers that take the
                // same lock see a complete assignment.
                soundService.stateLock.lock();
                soundService.parentAct=parent_act.this;
                soundService.stateLock.unlock();

                // The parent link starts only for an id longer than 2 characters. parentIdleFlag
                // keeps a second ParentSoundThread from starting when the thread was not stopped.
                if (uuid.length()>2)
                {
                    // start the parent side of the connection
                    my_sound service = soundService;
                    Log.d("my_service", "startParent() uuid = " + uuid);
                    service.uuidTemp = uuid;
                    // The link is keyed by the String hashCode of the uuid, and that value is
                    // passed to initTCP.
                    service.uuidHash = uuid.hashCode();
                    service.initTCP(service.uuidHash);
                    if (service.parentIdleFlag)
                    {
                        service.parentIdleFlag = false;
                        service.babyIdleFlag = true;
                        new ParentSoundThread(service).start();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.d("ParentAct", "MainActivity onServiceDisconnected");
            }
        };
        // onServiceConnected runs later on the main thread, so soundService stays null for the
        // rest of onCreate.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (mTimer!=null)
        {
            mTimer.cancel();
            mTimer=null;
        }
        mTimer = new Timer();
        mTask = new mTimerTask();
        // First tick after one second, then one every second. Each tick posts its work to the UI
        // thread.
        mTimer.schedule(mTask, 1000, 1000);

        // The rotate hint starts hidden and the timer's picture timeout hides it again.
        ImageView check = findViewById(R.id.imageRotateLeft);
        if (check!=null)
            check.setVisibility(View.INVISIBLE);

        final EditText editTextName = (EditText)findViewById(R.id.textBabyName);
        if (editTextName != null)
        {
            editTextName.clearFocus();
            // On Done, validates the edited name, writes it into namesStr at this uuid's index and
            // saves the preferences.
            editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() 
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
                {
                    String s1="";
                    Log.d("parent_act", "public void onEditName() EditorInfo.IME_ACTION_DONE:"+editTextName.getText());
                    if (actionId == EditorInfo.IME_ACTION_DONE) 
                    {
                        // Names shorter than 3 characters are rejected with the same toast used
                        // for a duplicate. Returning true consumes Done, so the keyboard stays
                        // open.
                        if (editTextName.length()<3)
                        {
                            Toast toast = Toast.makeText(parent_act.this, R.string.name_already_used, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return true;
                        }
                        boolean nameOK=true;
                        EditText eb = findViewById(R.id.textBabyName);
                        if (eb != null)
                        {
                            eb.setSelection(0);
                        }
                        int i;
                        String name="";
                        name+=editTextName.getText();
                        String gs1[]=guidsStr.split("!");
                        String ns1[]=namesStr.split("!");
                        if ( (gs1!=null) && (ns1!=null) )
                        {
                            for (i = 0; i < gs1.length; i++)
                            {
                                // A name is taken only if another id already uses it. Keeping this
                                // uuid's own current name passes.
                                if ( (ns1[i].equals(name))&&(!gs1[i].equals(uuid)) )
                                {
                                    Toast toast = Toast.makeText(parent_act.this, R.string.name_already_used, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    nameOK = false;
                                    break;
                                }
                            }
                            if (nameOK)
                            {
                                // Replaces the name at this uuid's index. If the uuid is not in
                                // the list, nothing is replaced, but the list is still saved and
                                // the saved toast still shows.
                                for (i = 0; i < gs1.length; i++)
                                {
                                    if (gs1[i].equals(uuid))
                                    {
                                        ns1[i] = name;
                                        break;
                                    }
                                }

                                // Rejoins the names with "!", so ["Ann","Cat"] becomes "Ann!Cat".
                                // String.split drops trailing empty entries, so those are lost on
                                // rejoin.
                                for (i = 0; i < gs1.length; i++)
                                {
                                    if (i != 0)
                                    {
                                        s1 = s1 + "!";
                                    }
                                    s1=s1+ns1[i];
                                }
                                namesStr = s1;
                                savePrefs();
                                Toast toast = Toast.makeText(parent_act.this, R.string.name_saved, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                        // Returning false after a valid name lets the default Done handling run. A
                        // rejected name returns true.
                        if (nameOK)
                        {
                            editTextName.setCursorVisible(false);
                            editTextName.clearFocus();
                            hideSoftKeyboard();
                            return false;
                        }
                        return true;

                    }
                    return false;
                }
            });
        }

    }

    /**
     * Stop button: ends the parent link and returns to MainActivity. This activity is not
     * finished.
     */
    public void onMyButtonStop(View view)
    {
        if (soundService!=null)
        {
            // stop the parent side of the connection
            Log.d("my_service", "stopParent()");
            soundService.stopTCP();
            // Both sides are marked idle, so a later bind passes the parentIdleFlag check and can
            // start a new ParentSoundThread.
            soundService.babyIdleFlag = true;
            soundService.parentIdleFlag = true;
            soundService.uuidHash = 0;
            try {
                // Blocks the UI thread for 300 ms after stopTCP before the screen changes.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
        mode=0;
        // Clearing the uuid and saving it means the next onCreate finds an id too short to start
        // the parent link.
        uuid="";
        savePrefs();
        Intent myIntent=new Intent(this,MainActivity.class);
        this.startActivity(myIntent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        ImageButton ib = findViewById(R.id.imageButtonRadio);
        ImageView iv = findViewById(R.id.imageView2);

        switch (motionevent.getAction()) 
        {
        // Radio state is 1 only while the button is held, and a cancelled gesture also turns it
        // off.
        case MotionEvent.ACTION_DOWN:
            if (ib != null) ib.setImageResource(R.mipmap.radio_1);
            if (iv != null) iv.setImageResource(R.mipmap.radio_0_foreground);
            if (soundService != null)
            {
                Log.d("my_service", "startRadio()");
                soundService.radioState = 1;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            Log.d("MainActivity", "ACTION_MOVE");
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (ib != null) ib.setImageResource(R.mipmap.radio_0);
            if (iv != null) iv.setImageResource(R.mipmap.parent_but_foreground);
            if (soundService !=null)
            {
                Log.d("my_service", "stopRadio()");
                soundService.radioState = 0;
            }
            break;
        }

        // Consuming every event keeps the whole gesture on this handler, so the view's own press
        // and click handling does not run.
        return true;
    }

    /**
     * Writes all five keys every time. commit() writes synchronously on the calling thread, which
     * is the UI thread for the callers in this class.
     */
    public final void savePrefs()
    {
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UUID", uuid);
        editor.putInt("MODE", mode);
        editor.putBoolean("isSpeakerOn", speakerOn);
        editor.putString("mGUIDsStr", guidsStr);
        editor.putString("mNamesStr", namesStr);
        editor.commit();
    }

    /**
     * Takes View visibility values: VISIBLE shows the controls and GONE removes them from the
     * layout.
     */
    public void setControlsVisibility(int mode)
    {
        // Every lookup is null-checked, so a layout that lacks any of these views is skipped
        // rather than failing.
        ImageView iv = findViewById(R.id.imageView2);
        if (iv!=null)
            iv.setVisibility(mode);

        iv = findViewById(R.id.imageStatus);
        if (iv!=null)
            iv.setVisibility(mode);

        iv = findViewById(R.id.imageHistory);
        if (iv!=null)
            iv.setVisibility(mode);

        iv = findViewById(R.id.imageButtonTryCamera);
        if (iv!=null)
            iv.setVisibility(mode);

        iv = findViewById(R.id.stopButton);
        if (iv!=null)
            iv.setVisibility(mode);

        ImageButton ib=findViewById(R.id.speakerButton);
        if (ib!=null)
            ib.setVisibility(mode);

        ib=findViewById(R.id.imageButtonRadio);
        if (ib!=null)
            ib.setVisibility(mode);

        View vw = findViewById(R.id.imageView5);
        if (vw!=null)
            vw.setVisibility(mode);

        vw = findViewById(R.id.textBabyName);
        if (vw!=null)
            vw.setVisibility(mode);

        vw = findViewById(R.id.textView5);
        if (vw!=null)
            vw.setVisibility(mode);

        vw = findViewById(R.id.textViewBabyBattery);
        if (vw!=null)
            vw.setVisibility(mode);
    }

    /**
     * The bitmap is built on the calling thread and only the view updates are posted to the UI
     * thread.
     */
    public void pushHistorySample(int v, int battery, int sleepTime)
    {
        int t=0;
        int k=99;
        int l;
        int i,x;
        int px;

        // Moves every sample one slot older and drops the value at index 99.
        for (i = k; i>0; i-- ) historyValues[i]=historyValues[i-1];

        // Integer bucket of the level. For example, v=2100 gives 3, which resets the quiet
        // counter, while v=1400 gives 2, which counts as quiet.
        t=v/700;
        if (t>2)
            silentCount=0;
        else
            silentCount++;
        // On the 20th consecutive quiet sample, the stored value is raised to 2 and the counter
        // starts over.
        if (silentCount==20)
        {
            silentCount=0;
            t=2;
        }
        historyValues[0]=t;

        if (historyBitmap==null)
        {
            // RGB_565 has no alpha channel, so the colours below are drawn opaque.
            historyBitmap = Bitmap.createBitmap(100,100, Bitmap.Config.RGB_565);
        }
        if ((historyBitmap!=null)&&(historyValues!=null))
        {
            k=99;
            l=0;
            // Column 99 shows the newest sample and column 0 shows the oldest.
            for (x=k; x>=0; x--)
            {
                // Clamps each stored value to 1..50 in place, so the array itself keeps the
                // clamped value.
                if (historyValues[l]<1)
                    historyValues[l]=1;
                if (historyValues[l]>50)
                    historyValues[l]=50;
                // Draws a white bar 2h pixels tall, centred vertically, on a teal background. For
                // h=3, rows 47..49 are white and are mirrored to rows 50..52.
                for (i = 0; i<50; i++)
                {
                    if (historyValues[l]<50-i)
                        px = 0xff009688;
                    else
                        px = Color.WHITE;
                    historyBitmap.setPixel(x,i,px);
                    historyBitmap.setPixel(x,100-i-1,px);
                }
                l++;
            }
        }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        TextView t;
                        long hours, minutes, seconds;
                        ImageView iv = findViewById(R.id.imageHistory);
                        if (iv != null) {
                            iv.setImageBitmap(historyBitmap);
                        }
                        t = (TextView) findViewById(R.id.textViewBabyBattery);
                        if (t != null) {
                            // Only 1..100 is shown as a percentage. Any other value, including 0,
                            // shows "...".
                            if ((battery > 0) && (battery <= 100)) {
                                t.setText(String.valueOf(battery) + "%");
                            } else t.setText("...");
                        }
                        t = (TextView) findViewById(R.id.textViewSleepTime);
                        if (t != null) {
                            // sleepTime is in seconds. For example, 3725 gives 3725/3600=1 hour,
                            // 125/60=2 minutes and 5 seconds, shown as 01:02:05.
                            hours = sleepTime / 3600;
                            minutes = (sleepTime % 3600) / 60;
                            seconds = sleepTime % 60;

                            t.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                        }
                    }
                });
    }

    /**
     * State 0 means disconnected and any non-zero state means connected.
     */
    public void updateTcpState(int state)
    {
        Log.d("parent_act", "updateTCPState() -> "+state);
        if (state==0)
        {
            // serverState is set at once on the calling thread, then set again when the posted
            // runnable runs.
            serverState=0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView t;
                    serverState=0;
                    // Child 0 of android.R.id.content is the root view inflated from
                    // activity_parent by setContentView.
                    View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                    if (view!=null)
                    {
                        view.setBackgroundColor(Color.RED);
                        t=(TextView) findViewById(R.id.textViewBabyBattery);
                        if (t!=null)
                        {
                            // Battery text is cleared only when the root view exists.
                            t.setText("...");
                        }
                    }
                    t=(TextView) findViewById(R.id.textServerState);
                    if (t!=null)
                    {
                        t.setText(R.string.parent_baby_act_no_server_connection);
                    }
                }
            });
        }
        else
        {
            // The next timer tick sees state 1, shows the OK icon and moves the state to 2.
            serverState=1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView t;
                    serverState=1;
                    View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                    if (view!=null)
                    {
                        view.setBackgroundColor(0xff009688);
                    }
                    t=(TextView) findViewById(R.id.textServerState);
                    if (t!=null)
                    {
                        t.setText(R.string.parent_baby_act_server_connected);
                    }

                }
            });
        }

    }

    /**
     * One-shot task that runs one second after the try-camera button. It restores the camera icon
     * and sets secondsCount to 13.
     */
    public class TryCameraTask extends TimerTask
    {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton ib=findViewById(R.id.imageButtonTryCamera);
                    if (ib!=null)
                    {
                        ib.setImageResource(R.mipmap.camera_on);
                    }
                    secondsCount=13;
                }
            });
        }
    }

    /**
     * Runs every second, and all of its work is posted to the UI thread. This covers the picture
     * timeout and the status icon.
     */
    public class mTimerTask extends TimerTask 
    {
        @Override
        public void run() 
        {
         runOnUiThread(new Runnable() 
          {
            @Override
            public void run()
            {
                secondsCount++;
                // The check is for equality, so the close happens once when the count passes 15
                // and not again until secondsCount is set back below 15.
                if (secondsCount==15)
                {
                    videoOn = false;
                    takingPicture=false;
                    ImageView iv= findViewById(R.id.viewPicture);
                    if (iv!=null)
                    {
                        // Controls are restored only if the picture was visible. This undoes the
                        // GONE state set by onMyPicture.
                        if (iv.getVisibility()!=View.INVISIBLE)
                        {
                            iv.setVisibility(View.INVISIBLE);
                            setControlsVisibility(View.VISIBLE);
                        }
                        iv= findViewById(R.id.imageRotateLeft);
                        if (iv!=null)
                        {
                            if (iv.getVisibility()!=View.INVISIBLE)
                            {
                                iv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                int k;
                ImageView iv= findViewById(R.id.imageStatus);
                if (iv!=null)
                    {
                        // States 1 and 2 show the same icon. The only difference is that state 1
                        // also moves the state to 2.
                        if (serverState==1)
                        {
                            iv.setImageResource(R.mipmap.baby_ok_foreground);
                            serverState=2;
                        }
                        else
                        if (serverState==2)
                        {
                            iv.setImageResource(R.mipmap.baby_ok_foreground);
                        }
                        else
                        if (serverState==0)
                        {
                            // Shows frames 1 to 4, then frame 5 and resets the counter, so one
                            // cycle takes five ticks.
                            k=countAnimBabyScreen;
                            k++;
                            countAnimBabyScreen=k;
                            if (k==1)        iv.setImageResource(R.mipmap.seaching_1_foreground);
                            else
                                if (k==2)    iv.setImageResource(R.mipmap.seaching_2_foreground);
                                else
                                if (k==3)    iv.setImageResource(R.mipmap.seaching_3_foreground);
                                else
                                if (k==4)    iv.setImageResource(R.mipmap.seaching_4_foreground);
                                else
                                {    iv.setImageResource(R.mipmap.seaching_5_foreground);
                                         countAnimBabyScreen=0;}
                        }
                    }
            }
          });
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so the activity and its service
     * binding stay alive.
     */
    @Override
    public void onBackPressed()
    {
        Log.d("parent_act", "public void onBackPressed()");
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Makes the name field editable and focused, with a visible cursor. It is hidden again after a
     * valid Done.
     */
    public void onEditName(View view)
    {
        Log.d("parent_act", "public void onEditName() view: "+view);
        EditText et = findViewById(R.id.textBabyName);
        if (et != null)
        {
            et.setCursorVisible(true);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            et.setEnabled(true);
        }
    }

    public void onEditNamePicture(View view)
    {
        EditText et = findViewById(R.id.textBabyName);
        if (et != null)
        {
            // callOnClick runs the field's click listener if it has one. selectAll makes the next
            // typing replace the whole name.
            et.callOnClick();
            et.selectAll();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    public void hideSoftKeyboard()
    {
        Log.d("parent_act", "hideSoftKeyboard()");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        EditText et = findViewById(R.id.textBabyName);
        if (et != null)
        {
            // The keyboard is hidden through the name field's window token, so nothing happens if
            // that field is missing.
            inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the speaker, saves the new value and then pushes it to the button and the service.
     */
    public void onMyButtonSpeaker(View view)
    {
        speakerOn = !speakerOn;
        savePrefs();
        updateSpeaker();
    }

    public void updateSpeaker()
    {
        ImageButton ib = findViewById(R.id.speakerButton);
        if (ib!=null)
            {
                int m=speakerOn?R.mipmap.speaker_on_but:R.mipmap.speaker_off_but;
                ib.setImageResource(m);
            }
        if (soundService!=null)
        {
            // The log shows the service's previous value, because the new one is assigned on the
            // next line.
            Log.d("my_sound", "updateSpeaker() isSpeakerOn:" + soundService.speakerOn);
            soundService.speakerOn = speakerOn;
        }
    }

    public void onMyPicture(View view)
    {
        int m=View.VISIBLE;
        Log.d("parent_act","onMyPicture()");
        // Toggling works only while takingPicture is set. Turning video on hides the controls, and
        // turning it off shows them again.
        if (!takingPicture)
            return;
        if (videoOn)
        {
            m=View.VISIBLE;
            videoOn=false;
        }
        else
        {
            m=View.GONE;
            videoOn=true;
        }
        setControlsVisibility(m);
    }

    public void onRadioClick(View view)
    {
        Log.d("parent_act","onRadioClick()");
    }

    @Override
    public void onStop()
    {
        // The Timer is cancelled here and set to null.
        Log.d("parent_act","public void onStop()");
        // Cancels the per-second task, so the status animation and picture timeout stop while the
        // activity is stopped; onRestart starts a new one.
        if (mTimer!=null)
        {
            mTimer.cancel();
            mTimer=null;
        }

        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // A new Timer is needed because a cancelled Timer cannot schedule tasks again.
        mTimer = new Timer();
        mTask = new mTimerTask();
        mTimer.schedule(mTask, 1000, 1000);
    }

    @Override
    public void onDestroy()
    {
        // Unbinds the connection made in onCreate. The started service keeps running.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public void onVideoRotateButton(View view)
    {
        // Steps 90 -> 180 -> 270 -> 0.
        videoRotation+=90;
        if (videoRotation>=360) videoRotation=0;
        Log.d("parent_act","onVideoRotateButton()");
    }

    public void onVideoTryButton(View view)
    {
        Log.d("parent_act","onVideoTryButton()");
        // Sends the try-camera request with argument 1 to the service, if it is bound.
        if (soundService!=null)
            soundService.sendTryCameraFromParent(1);

        ImageButton ib = findViewById(R.id.imageButtonTryCamera);
        if (ib!=null)
        {
            ib.setImageResource(R.mipmap.camera_on_foreground);
            // Cancels any pending try-camera timer, so repeated taps restart the one-second delay
            // and leave at most one task pending. No timer is scheduled if the button is missing
            // from the layout.
            if (tryCameraTimer != null)
            {
                tryCameraTimer.cancel();
                tryCameraTimer=null;
            }
            tryCameraTimer = new Timer();
            tryCameraTask = new TryCameraTask();
            tryCameraTimer.schedule(tryCameraTask, 1000);
        }
    }

}
