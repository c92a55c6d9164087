package com.mitazo.welvetor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import c.b.c.h;

import d.b.b.a.a.m;
import d.b.b.a.a.x.b_2;
import d.b.b.a.a.x.c_2;
import d.b.b.a.e.a.et;
import d.b.b.a.e.a.ft;
import d.b.b.a.e.a.lb0;
import d.b.b.a.e.a.tp;
import d.b.b.a.e.a.ub0;
import d.b.b.a.e.a.xb0;
import app.welvetor.sound.FullScreenListener;
import app.welvetor.sound.RewardEarnedListener;

import java.io.IOException;
import java.util.Calendar;

/**
 * Support screen; "RewardsPref" stores the food count, the time of the last update in seconds, and
 * a colon-separated list of asset names.
 */
public class SupportActivity extends h {

    public SharedPreferences prefs;
    public d.b.b.a.a.d0.a rewardedAd = null;

    public int foodAvailable = 0;
    public long foodTimestamp = 0;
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

        // The button stays disabled until a rewarded ad has loaded in b().
        setShowAdsEnabled(false);
        c_2 listener = new c_2(){
            public void a(b_2 initializationStatus) {
                // When this method is called, the Mobile Ads SDK and mediation adapters are initialized.
                Log.d("SupportActivity","onInitializationComplete()");
                loadRewardedAd();
            }
        };
        c.v.h.u(this ,listener);
    }

    public void loadRewardedAd() {
        et builder = new et();

        builder.d.add("YOUR_TEST_DEVICE_ID");
        ft adRequest = new ft(builder);
        String adUnitId = getString(R.string.rewards_ad_unit_id_orig);

        d.b.b.a.a.d0.b_2 listener = new d.b.b.a.a.d0.b_2(){
            @Override
            public void a(m mError){
                String text = "ERROR:" + mError.b;
                Log.d("SupportActivity", text);
                // Clearing the ad makes onMyButtonShowAds return early.
                rewardedAd = null;
            }

            @Override
            public void b(Object ad) {
                d.b.b.a.a.d0.a loadeds = (d.b.b.a.a.d0.a) ad;
                rewardedAd = loadeds;
                Log.d("SupportActivity", "Ad was loaded.");
                if (rewardedAd != null) {
                    rewardedAd.a(new FullScreenListener(SupportActivity.this));
                }
                setShowAdsEnabled(true);
            }
        };

        c.v.h.f(this, "Context cannot be null.");
        c.v.h.f(adUnitId, "AdUnitId cannot be null.");
        c.v.h.f(listener, "LoadCallback cannot be null.");
        ub0 loader = new ub0(this, adUnitId);
        try {
            lb0 remoteLoader = loader.a_4;
            // Without a loader no callback fires and the button stays disabled.
            if (remoteLoader != null) {
                remoteLoader.V1(tp.a.a(loader.b, adRequest), new xb0(listener, loader));
            }
        } catch (RemoteException e) {
            d.b.b.a.b.l.a.Q2("#007 Could not call remote method.", e);
        }
    }

    public void onMyButtonShowAds(View v){
        if(rewardedAd==null){
            Log.d("SupportActivity", "The rewarded ad wasn't ready yet.");
            return;
        }
        rewardedAd.b(this, new RewardEarnedListener(this));
    }



    public void loadFoodImages(){
        try {
            // The stored timestamp is in seconds, so 7300 s since the last update gives 2 whole
            // hours.
            long delta_ts = Calendar.getInstance().getTimeInMillis()/1000 - foodTimestamp;
            long tmp_delta = delta_ts / 3600;  // whole hours since food_ts

            // Each elapsed hour uses one food and drops the first valid entry. The timestamp
            // resets to now, so minutes past the last full hour are lost. Example: 2 hours with 3
            // food leaves 1.
            while( tmp_delta>= 1 ){
                tmp_delta --;
                if( foodAvailable==0 ) break;
                foodTimestamp = Calendar.getInstance().getTimeInMillis()/1000;

                Log.d("SupportActivity", "loadImageFromAsset() remove food tmp_delta: " + tmp_delta);
                if(foodAvailable>0) foodAvailable--;

                String[] values_food = foodValues.split(":");
                foodValues = "";
                int count_vf = 0;
                for( String tmp_str : values_food ) {
                    // Entries of 3 characters or fewer are ignored. The rebuilt list starts with
                    // ":", e.g. "a.png:b.png" becomes ":b.png", and the length filter skips the
                    // leading empty part.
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
            // Rows hold images 0–6, 7–12, 13–18 and 19–24, so at most 25 are shown and the rest
            // are ignored.
            int l=0;
            for( String tmp_str : values_loadfood ){
                if (tmp_str.length() > 3) {
                    Log.d("SupportActivity", "loadImageFromAsset() tmp_str: " + tmp_str);
                    if (l > 6) ll = (LinearLayout) findViewById(R.id.linearLayout2);
                    if (l > 12) ll = (LinearLayout) findViewById(R.id.linearLayout3);
                    if (l > 18) ll = (LinearLayout) findViewById(R.id.linearLayout4);
                    if (l <= 24) {
                        // A missing asset throws IOException, which ends loading here, including
                        // the state image below.
                        drawable = Drawable.createFromStream(getAssets().open(tmp_str), null);
                        ImageView view = new ImageView(this);
                        view.setImageDrawable(drawable);
                        ll.addView(view);
                        l++;
                    }
                }
            }
            current_state = findViewById(R.id.imageViewState);
            if(current_state != null){
                // feed_me.png is shown whenever the count is 0 or below.
                if(foodAvailable<1){
                    drawable = Drawable.createFromStream(getAssets().open("feed_me.png"), null);
                } else {
                    drawable = Drawable.createFromStream(getAssets().open("well.png"), null);
                }
                current_state.setImageDrawable(drawable);
            }

        } catch (IOException ex) {

        }
    }

    public void setupFood(){
    }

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

    public void setShowAdsEnabled(boolean isEnabled)
    {
        Button showAdsButton = (Button) findViewById(R.id.button_showAds);
        if(showAdsButton!=null)
            showAdsButton.setEnabled(isEnabled);
    }

    public void onClickBack(View v) {
        startActivity(new Intent(SupportActivity.this , MainActivity.class));
    }
}
