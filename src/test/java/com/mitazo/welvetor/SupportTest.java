/*
 * Checks the food stock of SupportActivity, kept in the RewardsPref preferences. The ad stubs used
 * here load every rewarded ad and treat it as watched to the end. The first test shows that each
 * ad click adds one food, drawn as one child of linearLayout, and that a new activity reads the
 * stock back. The second shows that stored food is used up at one per full hour.
 */
package com.mitazo.welvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void watchedAdAddsFoodThatSurvivesARestart() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertTrue(support.findViewById(R.id.button_showAds).isEnabled());
        support.findViewById(R.id.button_showAds).performClick();
        assertEquals(1, support.foodAvailable);
        assertEquals(1, ((LinearLayout) support.findViewById(R.id.linearLayout)).getChildCount());
        // the next ad is loaded at once
        assertTrue(support.findViewById(R.id.button_showAds).isEnabled());
        // The second click is only possible because the ad was reloaded, and it brings the stock
        // to 2.
        support.findViewById(R.id.button_showAds).performClick();

        // A fresh activity shares the application's preferences, so it must read 2 back from
        // RewardsPref.
        SupportActivity again = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(2, again.foodAvailable);
        assertEquals(2, ((LinearLayout) again.findViewById(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void eachHourUsesOneFood() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RewardsPref", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis() / 1000;
        // A timestamp 7300 s old is 2 h 1 min 40 s, so two hours pass. That leaves 3 − 2 = 1 food,
        // and the two oldest names drop from values_food, leaving ":food3.png".
        prefs.edit().putInt("food_available", 3).putLong("food_ts", now - 7300)
                .putString("values_food", ":food1.png:food2.png:food3.png").commit();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(1, support.foodAvailable);
        assertEquals(":food3.png", prefs.getString("values_food", ""));
        assertEquals(1, ((LinearLayout) support.findViewById(R.id.linearLayout)).getChildCount());
    }
}
