/*
 * Runs the start screen: it asks for microphone, camera and network permissions, shows an adaptive
 * banner ad and restores state from the "MyPref" shared preferences. It then reopens baby or
 * parent mode as the saved mode says. The state is the current id, the mode and two parallel
 * '!'-separated lists of known ids and names. Parent mode starts QrCodeScanner with request code
 * 111; onActivityResult checks the scanned text, may add the id and a generated name, saves and
 * opens parent mode. savePreferences trims each list to ten entries, and modeOpened keeps onResume
 * from opening a mode twice.
 */
package com.mitazo.welvetor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    public SharedPreferences prefs;
    /**
     * Saved mode: 1 opens baby mode, 2 opens parent mode, and any other value opens nothing.
     */
    public int mode = 0;
    /**
     * Current id, persisted under "UUID" and set from a scanned code in onActivityResult.
     */
    public String uuid = "";
    /**
     * Known ids, newest first, joined by '!'; entry i pairs with entry i of namesStr.
     */
    public String guidsStr = "";
    public String namesStr = "";
    // Set once this screen has opened baby or parent mode, so onResume does not open it again.
    public boolean modeOpened = false;

    public FrameLayout adContainer;
    public AdView adView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
         String new_uuid = "";

        // Check which request we're responding to
        switch (requestCode) {
            case 0:
                return;
            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    // the user has read QR code.
                    if (data == null)
                        return;
                    new_uuid = data.getStringExtra("QR_CODE") ;
                    if (new_uuid.length() > 0) {
                        String tmp_uuid = "";
                        String tmp_id = "";

                        // The limit of 2 keeps any further underscores in the second part, e.g.
                        // "abc_96354_x" gives "abc" and "96354_x", which then fails the hash
                        // check.
                        String[] arr = new_uuid.split("_", 2); // separator, string limit

                        // Text with no underscore starts the scanner again under the same request
                        // code instead of failing.
                        if (arr.length < 2) {
                            Intent myIntent = new Intent(MainActivity.this, QrCodeScanner.class);
                            startActivityForResult(myIntent, 111);
                            return;
                        }
                        // the second part must be the hash code of the first one
                        tmp_id = Integer.toString(arr[0].hashCode()) ;
                        if (!tmp_id.equals(arr[1])) {
                            return;
                        }
                        tmp_uuid = arr[0];
                        uuid = tmp_uuid ;
                        // Only an id equal to a stored entry counts as already known and gets no
                        // new name.
                        if(Arrays.asList(guidsStr.split("!")).contains(tmp_uuid)==false) {
                            guidsStr = uuid + "!" + guidsStr;
                            String newName = "";
                            // Picks the first number from 1 to 999 whose name does not occur
                            // anywhere in namesStr; if all are taken, newName ends as the 999
                            // name. Prepending to both lists together keeps them aligned by index.
                            for (int i = 1; i < 1000; i++) {
                                newName = "Имя ребенка " + i;
                                if (namesStr.contains(newName) == false) {
                                    break;
                                }
                            }
                            namesStr = newName + "!" + namesStr;
                        }
                    }
                    else {
                        return;
                    }
                }
                else if (resultCode == 222) {
                    Log.d("MainActivity", "222");
                    if (data == null)
                        return;
                    new_uuid = data.getStringExtra("QR_CODE");
                    if (new_uuid.length() <= 0)
                        return;
                    uuid = new_uuid;
                }
                else {
                    return;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        };
        // The new id and lists are written before parent mode opens; if the microphone is not
        // allowed, openParentMode only asks for it, but the state is still saved.
        savePreferences();
        openParentMode();
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 33 is shared with requestAudioPermission; on Android M and newer the
            // system screen for exempting the app from battery optimization also opens every time
            // onCreate runs.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Manifest.permission.INTERNET
                    },
                    33);
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.INTERNET
                    },
                    33);
        }
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        TextView tv_version = (TextView) findViewById(R.id.textVersion);
        String text = "Ver: 1.17.4";
        if(tv_version!=null)
            tv_version.setText(text);

        OnInitializationCompleteListener listener = new OnInitializationCompleteListener(){
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        };
        MobileAds.initialize(this ,listener);

        adContainer = findViewById(R.id.ad_view_container);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.adaptive_banner_ad_unit_id));
        adContainer.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();

        if(adView!=null){
            // Determine the screen width (less decorations) to use for the ad width.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // The banner width is in dp, pixels divided by density and truncated, e.g. 1080 px at
            // density 2.75 gives 392.
            int adWidth = (int) (widthPixels / density);

            // Get adaptive ad size and set it on the ad view.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }

        loadPreferences();
        String[] gs = guidsStr.split("!");
        String[] ns = namesStr.split("!");
        // Lists whose counts differ can no longer be paired by index, so both are cleared and
        // saved empty.
        if(gs.length!=ns.length) {

            guidsStr = "";
            namesStr = "";
            savePreferences();
        }

        // Mode 1 opens baby mode only when an id is stored, while mode 2 opens parent mode even
        // without one.
        switch (mode){
            case 1: { //babyMode
                Log.d("RUNRUNRUN", "m_uuid = " + uuid.length());
                if(uuid.length()!=0) {
                    openBabyMode();
                }
                break;
            }
            case 2: //parentMode
                if(uuid.length()!=0){
                    ;
                }
                openParentMode();
                break;
            default:
                break;
        }
    }


    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing this activity.
        Log.d("main_act","public void onBackPressed()");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    public void onMyButtonBaby(View v) {
        openBabyMode();
    }

    public void onMyButtonParent(View v) {
        // The scanned result comes back to onActivityResult under request code 111.
        Intent myIntent = new Intent(MainActivity.this, QrCodeScanner.class);
        startActivityForResult(myIntent, 111);
    }

    public void onSupportButton(View v) {
        startActivity(new Intent(MainActivity.this , SupportActivity.class));
    }

    public void onAboutButton(View v) {
        startActivity(new Intent(MainActivity.this , AboutActivity.class));
    }

    /**
     * Without the microphone permission it only shows a notice and asks again; modeOpened is set
     * only once the mode screen is actually started.
     */
    public void openBabyMode() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.mic_permissions, Toast.LENGTH_LONG).show();
            requestAudioPermission();
        } else {
            startActivity(new Intent(MainActivity.this , baby_act.class));
            modeOpened = true;
        }
    }

    /**
     * Same permission gate as openBabyMode, but starts parent_act.
     */
    public void openParentMode() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.mic_permissions, Toast.LENGTH_LONG).show();
            requestAudioPermission();
        } else {
            startActivity(new Intent(MainActivity.this , parent_act.class));
            modeOpened = true;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("MainActivity","public void onResume()");
        // Preferences are reread on each resume, so values saved while another screen was on top
        // are seen here.
        loadPreferences();
        // The saved mode opens here only if it is not open yet and the microphone is allowed, so a
        // refused permission is not asked for again on every resume.
        if (modeOpened || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Unlike onCreate, mode 1 opens baby mode here even when no id is stored.
        switch (mode){
            default: case 0:
                break;
            case 1: {//babyMode
                Log.d("RUNRUNRUN2", "m_uuid = " + uuid.length());
                if (uuid.length() != 0) {
                    ;
                }
                openBabyMode();
                break;
            }
            case 2: //parentMode
                openParentMode();
                break;
        }
    }

    /**
     * Reads the four keys that savePreferences writes, with empty strings and mode 0 as defaults
     * when nothing is stored.
     */
    public final void loadPreferences() {
        // Restore preferences
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        uuid = prefs.getString("UUID", "");
        mode = prefs.getInt("MODE", 0);
        guidsStr = prefs.getString("mGUIDsStr", "");
        namesStr = prefs.getString("mNamesStr", "");
    }

    public final void savePreferences() {
        // We need an Editor object to make preference changes.
        // All objects are from android.context.Context
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UUID", uuid);
        editor.putInt("MODE", mode);
        // Each list keeps at most ten entries; since new entries are prepended, the first ten are
        // the newest, e.g. eleven stored ids become the first ten joined by '!'. A list of ten or
        // fewer is kept as it is, trailing '!' included.
        final int max_pairs = 10;
        String[] gs = guidsStr.split("!");
        if(gs.length> max_pairs) {
            String tmp_guidsStr = "";
            for(int i=0; i<max_pairs; i++){
                if(i>0) {
                    tmp_guidsStr += "!";
                }
                tmp_guidsStr += gs[i];
            }
            guidsStr = tmp_guidsStr;
        }
        String[] ns = namesStr.split("!");
        if(ns.length> max_pairs) {
            String tmp_namesStr = "";
            for(int i=0; i<max_pairs; i++){
                if(i>0) {
                    tmp_namesStr += "!";
                }
                tmp_namesStr += ns[i];
            }
            namesStr = tmp_namesStr;
        }
        editor.putString("mGUIDsStr", guidsStr);
        editor.putString("mNamesStr", namesStr);
        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    /**
     * Asks again for the microphone alone, with the same request code 33 as onCreate; on M and
     * newer it also opens the battery optimization exemption screen on every call.
     */
    public final void requestAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 33);
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 33);
        }
    }
}
