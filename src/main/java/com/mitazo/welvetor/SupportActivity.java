/*
 * Runs a support screen where the user can watch a rewarded ad, beside a food display built from
 * state in the "RewardsPref" preferences: a food count, a timestamp in seconds and a ':'-separated
 * list of asset image names. On creation it loads that state, removes one item per whole hour
 * elapsed, draws the remaining images and a status picture, then initializes Mobile Ads. A
 * rewarded ad is loaded only after initialization, and the show button is enabled only once it has
 * loaded; reward and full-screen events go to RewardEarnedListener and FullScreenListener.
 */
package com.mitazo.welvetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import app.welvetor.sound.FullScreenListener;
import app.welvetor.sound.RewardEarnedListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class SupportActivity extends AppCompatActivity {

    public SharedPreferences prefs;
    public RewardedAd rewardedAd = null;

    public int foodAvailable = 0;
    /**
     * Seconds since the epoch when food was last removed; 0 when nothing is stored.
     */
    public long foodTimestamp = 0;
    /**
     * Asset file names joined by ':'; entries of three characters or fewer are ignored when
     * drawing and dropped when food is removed.
     */
    public String foodValues = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        try {
            prefs = getSharedPreferences("RewardsPref", MODE_PRIVATE);
            foodAvailable = prefs.getInt("food_available",0);
            foodValues = prefs.getString("values_food", "");
            foodTimestamp = prefs.getLong("food_ts", 0);
        } catch (Error error) {
            ;
        }
        setupFood();
        loadFoodImages();

        // The button stays disabled until a rewarded ad has loaded in onAdLoaded().
        setShowAdsEnabled(false);
        OnInitializationCompleteListener listener = new OnInitializationCompleteListener(){
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // When this method is called, the Mobile Ads SDK and mediation adapters are initialized.
                Log.d("SupportActivity","onInitializationComplete()");
                loadRewardedAd();
            }
        };
        MobileAds.initialize(this ,listener);
    }

    /**
     * Called from the Mobile Ads initialization callback. A failed load sets rewardedAd to null,
     * so onMyButtonShowAds then does nothing.
     */
    public void loadRewardedAd() {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder.build();
        String adUnitId = getString(R.string.rewards_ad_unit_id_orig);

        RewardedAdLoadCallback listener = new RewardedAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError mError){
                String text = "ERROR:" + mError.getMessage();
                Log.d("SupportActivity", text);
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                Log.d("SupportActivity", "Ad was loaded.");
                if (rewardedAd != null) {
                    rewardedAd.setFullScreenContentCallback(new FullScreenListener(SupportActivity.this));
                }
                setShowAdsEnabled(true);
            }
        };

        RewardedAd.load(this, adUnitId, adRequest, listener);
    }

    /**
     * The null check covers taps before a load finishes or after a failed one.
     */
    public void onMyButtonShowAds(View v){
        if(rewardedAd==null){
            Log.d("SupportActivity", "The rewarded ad wasn't ready yet.");
            return;
        }
        rewardedAd.show(this, new RewardEarnedListener(this));
    }



    /**
     * Applies the elapsed time to the food state and saves it, then redraws; an asset that fails
     * to open ends the redraw at that point without any message.
     */
    public void loadFoodImages(){
        try {
            // Each whole hour since food_ts removes one food item and the first kept image name,
            // stopping once no food is left. E.g. food_ts two hours ago, foodAvailable 3 and
            // ":a.png:b.png:c.png" give two passes, leaving 1 and ":c.png". A stored timestamp of
            // 0 gives a huge delta, but with no food the loop stops at once.
            long delta_ts = Calendar.getInstance().getTimeInMillis()/1000 - foodTimestamp;
            long tmp_delta = delta_ts / 3600;  // whole hours since food_ts

            while( tmp_delta>= 1 ){
                tmp_delta --;
                if( foodAvailable==0 ) break;
                // The timestamp is reset to now on each pass, so any part hour left over is not
                // carried forward.
                foodTimestamp = Calendar.getInstance().getTimeInMillis()/1000;

                Log.d("SupportActivity", "loadImageFromAsset() remove food tmp_delta: " + tmp_delta);
                if(foodAvailable>0) foodAvailable--;

                String[] values_food = foodValues.split(":");
                foodValues = "";
                int count_vf = 0;
                // Keeps every entry longer than three characters except the first such one.
                for( String tmp_str : values_food ) {
                    if (tmp_str.length() > 3) {
                        count_vf++;
                        if (count_vf > 1) {
                            foodValues += ":" + tmp_str;
                        }
                    }
                }
                saveFoodState();
            }

            ImageView current_state;
            Drawable drawable;

            LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
            if(ll!=null) ll.removeAllViews();

            LinearLayout ll2 = (LinearLayout) findViewById(R.id.linearLayout2);
            if(ll2!=null) ll2.removeAllViews();

            String[] values_loadfood = foodValues.split(":");
            Log.d("SupportActivity", "loadImageFromAsset() m_values_food: " + values_loadfood.length);
            int l=0;
            for( String tmp_str : values_loadfood ){
                if (tmp_str.length() > 3) {
                    Log.d("SupportActivity", "loadImageFromAsset() tmp_str: " + tmp_str);
                    // Images fill rows by count: 0-6 go in linearLayout, 7-12 in linearLayout2,
                    // 13-18 in linearLayout3 and 19-24 in linearLayout4, so at most 25 are drawn.
                    if (l > 6) ll = (LinearLayout) findViewById(R.id.linearLayout2);
                    if (l > 12) ll = (LinearLayout) findViewById(R.id.linearLayout3);
                    if (l > 18) ll = (LinearLayout) findViewById(R.id.linearLayout4);
                    if (l <= 24) {
                        InputStream stream = getAssets().open(tmp_str);
                        drawable = Drawable.createFromStream(stream, null);
                        stream.close();
                        ImageView view = new ImageView(this);
                        view.setImageDrawable(drawable);
                        ll.addView(view);
                        l++;
                    }
                }
            }
            current_state = findViewById(R.id.imageViewState);
            if(current_state != null){
                InputStream stream;
                // With no food left the status shows feed_me.png, otherwise well.png.
                if(foodAvailable<1){
                    stream = getAssets().open("feed_me.png");
                } else {
                    stream = getAssets().open("well.png");
                }
                drawable = Drawable.createFromStream(stream, null);
                stream.close();
                current_state.setImageDrawable(drawable);
            }

        } catch (IOException ex) {

        }
    }

    public void setupFood(){
    }

    /**
     * Writes all three food keys with a synchronous commit.
     */
    public final void saveFoodState() {
        // We need an Editor object to make preference changes.
        // All objects are from android.context.Context
        prefs = getSharedPreferences("RewardsPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("food_available", foodAvailable);
        editor.putLong("food_ts", foodTimestamp);
        editor.putString("values_food", foodValues);
        editor.commit();
    }

    /**
     * Looks the button up on each call and does nothing if the layout has no such view.
     */
    public void setShowAdsEnabled(boolean isEnabled)
    {
        Button showAdsButton = (Button) findViewById(R.id.button_showAds);
        if(showAdsButton!=null)
            showAdsButton.setEnabled(isEnabled);
    }

    /**
     * Starts MainActivity with a plain intent; this screen is not finished here.
     */
    public void onClickBack(View v) {
        startActivity(new Intent(SupportActivity.this , MainActivity.class));
    }
}
