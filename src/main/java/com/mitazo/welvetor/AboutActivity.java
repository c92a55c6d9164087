/*
 * Shows the about screen, whose back button starts MainActivity, and on Lollipop or newer asks the
 * Play in-app review library for a review flow as soon as the screen is created. A
 * ReviewStartListener gets the request's success and a ReviewCompleteListener its completion, both
 * built with this activity and run on the main thread.
 */
package com.mitazo.welvetor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.welvetor.sound.ReviewStartListener;
import app.welvetor.sound.ReviewCompleteListener;

import java.util.concurrent.Executor;

public class AboutActivity extends AppCompatActivity {
    public ReviewInfo reviewInfo;
    public ReviewManager reviewManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        FloatingActionButton fabBack = findViewById(R.id.fabBack);
        if(fabBack!=null){fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity with a plain intent; this activity is not finished here.
                startActivity(new Intent(AboutActivity.this , MainActivity.class));
            }});
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The review manager uses the application context, and falls back to the activity
            // itself when that context is null.
            Context context = this.getApplicationContext();
            if (context == null) {
                context = this;
            }
            reviewManager = ReviewManagerFactory.create(context);
            Log.d("tryReview","ReviewManagerFactory.create() ok");

            // request the in-app review flow and listen for its result
            Task<ReviewInfo> task = reviewManager.requestReviewFlow();
            ReviewStartListener startListener = new ReviewStartListener(this);
            // Both listeners run on the main thread executor, so they are called on the UI thread.
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, startListener);
            task.addOnCompleteListener(executor, new ReviewCompleteListener(this));
        }
    }
}
