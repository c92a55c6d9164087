package com.mitazo.welvetor;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import c.b.c.h;
import c.b.c.u;

import d.b.d.l;
import app.welvetor.sound.MenuItemClickHandler;
import app.welvetor.sound.MenuDismissHandler;

import e.a.a.a.c_2;
import e.a.a.a.d_2;

/**
 * Camera scan screen; a decoded code goes back to the caller as the "QR_CODE" extra with
 * RESULT_OK.
 */
public class QrCodeScanner extends h implements e.a.a.b.a.b_2 {
    public String guidsStr = "";
    public String namesStr = "";
    public e.a.a.b.a scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new e.a.a.b.a(this);
        setContentView(scannerView);

        // Reads the lists MainActivity writes to "MyPref"; this screen never changes them.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        guidsStr = prefs.getString("mGUIDsStr", "");
        namesStr = prefs.getString("mNamesStr", "");

        c.b.c.a supportAction = y();
        if(supportAction!=null){
            u abi = (u) supportAction;
            abi.e.w(ActionBar.DISPLAY_SHOW_CUSTOM);
            abi.f(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater _inflater = LayoutInflater.from(abi.b());

            View v = _inflater.inflate(R.layout.qr_menu, abi.e.n(), false);
            abi.e.q(v);
            View mCustomView = ((u)y()).e.i();
            TextView textToDo = (TextView) mCustomView.findViewById(R.id.textMenu);
            if(textToDo!=null)
                textToDo.setText(R.string.parent_mode_todo );
            // The saved-entries button is hidden while the stored id list is shorter than 3
            // characters, e.g. empty.
            if((guidsStr.length()<3)) {
                Button savedBTN = (Button) mCustomView.findViewById(R.id.buttonSaved);
                if(savedBTN!=null) {
                    savedBTN.setVisibility(View.GONE);
                }
            }

            Toast.makeText(getApplicationContext(), R.string.parent_mode_todo, Toast.LENGTH_LONG).show();
        }
    }

    public void onMenu(View v){
        PopupMenu popupMenu = new PopupMenu(this, v);
        Menu menu = popupMenu.getMenu();

        String[] gs = guidsStr.split("!");
        String[] ns = namesStr.split("!");
        if(gs != null && ns !=null) {

            // Names are shown only when both lists have the same count; otherwise the raw ids are
            // listed. Empty ids are skipped either way.
            if(ns.length == gs.length) {
                for (int i = 0; i < gs.length; i++) {
                    if (gs[i].length() > 0)
                        menu.add(ns[i]);
                }
            }
            else {
                for (int i = 0; i < gs.length; i++) {
                    if (gs[i].length() > 0)
                        menu.add(gs[i]);
                }
            }
        }

        // An empty list still gets one placeholder item so the popup is never empty.
        if(menu.size()==0) {
            menu.add("- - -");
        }
        popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(this));

        popupMenu.setOnDismissListener(new MenuDismissHandler(this));

        //showing popup menu
        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("QrCodeScanner", "onOptionsItemSelected() " + item.toString() );
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop the preview, release the camera and quit the camera thread
        e.a.a.a.a view = scannerView;
        // The camera is released only if one is open; the thread is quit and cleared so onResume
        // builds a new one.
        if (view.c != null) {
            view.d_4.e();
            d_2 preview = view.d_4;
            preview.c = null;
            preview.i = null;
            view.c.a.release();
            view.c = null;
        }
        HandlerThread cameraThread = view.g;
        if (cameraThread != null) {
            cameraThread.quit();
            view.g = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        e.a.a.a.a view = scannerView;
        // pick the first back-facing camera, otherwise the last one found
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        int lastCameraId = -1;
        while (true) {
            if (cameraId >= numberOfCameras) {
                cameraId = lastCameraId;
                break;
            }
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            lastCameraId = cameraId;
            cameraId++;
        }
        // onPause clears the thread, so it is recreated on every resume.
        if (view.g == null) {
            view.g = new c_2(view);
        }
        c_2 cameraThread = view.g;
        new Handler(cameraThread.getLooper()).post(new e.a.a.a.b_2(cameraThread, cameraId));
    }

    // Called when a QR code has been scanned; returns its text to the caller.
    @Override
    public void m(l rawResult) {
        Log.d("QrCodeScanner","result:" + rawResult.a);
        Log.d("QrCodeScanner", "result:" + rawResult.d.toString());
        Intent new_intent = new Intent();
        // The key must match the extra read in MainActivity.onActivityResult.
        new_intent.putExtra("QR_CODE",rawResult.a);
        setResult(RESULT_OK, new_intent);
        finish();
    }
}
