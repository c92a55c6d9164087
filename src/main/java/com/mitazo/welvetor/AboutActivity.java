package com.mitazo.welvetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import c.b.c.h;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;

import d.b.b.c.a.e.c_2;
import d.b.b.c.a.e.e_2;
import d.b.b.c.a.e.g;
import d.b.b.c.a.g.n;
import d.b.b.c.a.g.r;
import app.welvetor.sound.ReviewStartListener;
import app.welvetor.sound.ReviewCompleteListener;

import java.util.concurrent.Executor;

/**
 * Shows the about screen and, on API 21 and up, starts the in-app review flow as soon as the
 * screen is created.
 */
public class AboutActivity extends h {
    public ReviewInfo reviewInfo;
    public c_2 reviewManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        FloatingActionButton fabBack = findViewById(R.id.fabBack);
        if(fabBack!=null){fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts a new MainActivity instead of finishing this screen.
                startActivity(new Intent(AboutActivity.this , MainActivity.class));
            }});
        }

        // Below API 21 only the layout and back button are set up; no review is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.b.b.b.a.f(getPackageManager(), new ComponentName(getPackageName(),
                    "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"), 1);

            // Falls back to the activity itself when no application context is returned.
            Context context = this.getApplicationContext();
            if (context == null) {
                context = this;
            }
            reviewManager = new c_2(new g(context));
            Log.d("tryReview","ReviewManagerFactory.create() ok");

            // request the in-app review flow and listen for its result
            g reviewService = reviewManager.a;
            g.c.a(4, "requestInAppReview (%s)", new Object[]{reviewService.b});
            n request = new n<>();
            reviewService.a.b(new e_2(reviewService, request, request));
            r task = request.a;
            ReviewStartListener startListener = new ReviewStartListener(this);
            Executor executor = d.b.b.c.a.g.e_2.a;
            task.b.a(new d.b.b.c.a.g.g<>(executor, startListener));
            task.d();
            task.c(executor, new ReviewCompleteListener(this));
        }
    }
}
