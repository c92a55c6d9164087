/*
 * Shows a full-screen camera QR scanner and returns the first decoded text to the calling activity
 * in the "QR_CODE" extra with RESULT_OK. It also reads the saved id and name lists from "MyPref"
 * and offers them in a popup menu from the action bar, whose clicks and dismissal go to
 * MenuItemClickHandler and MenuDismissHandler. The camera runs only between onResume and onPause.
 */
package com.mitazo.welvetor;

import androidx.appcompat.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import app.welvetor.sound.MenuItemClickHandler;
import app.welvetor.sound.MenuDismissHandler;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * The same '!'-separated lists that MainActivity stores; read once in onCreate and used only
     * to build the popup.
     */
    public String guidsStr = "";
    public String namesStr = "";
    public ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        guidsStr = prefs.getString("mGUIDsStr", "");
        namesStr = prefs.getString("mNamesStr", "");

        ActionBar supportAction = getSupportActionBar();
        if(supportAction!=null){
            supportAction.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            supportAction.setDisplayShowCustomEnabled(true);

            supportAction.setCustomView(R.layout.qr_menu);
            View mCustomView = getSupportActionBar().getCustomView();
            TextView textToDo = (TextView) mCustomView.findViewById(R.id.textMenu);
            if(textToDo!=null)
                textToDo.setText(R.string.parent_mode_todo );
            // With fewer than three characters of ids, such as when none are saved, the
            // saved-entries button is hidden.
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

            // When both lists have the same length, each id is shown by its paired name; otherwise
            // the raw ids are listed. Empty ids are skipped either way.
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

        // A placeholder item keeps the popup from opening empty.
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
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set again on every resume before the camera starts.
        scannerView.setResultHandler(this);
        // pick the first back-facing camera, otherwise the last one found
        scannerView.startCamera();
    }

    // Called when a QR code has been scanned; returns its text to the caller.
    @Override
    public void handleResult(Result rawResult) {
        Log.d("QrCodeScanner","result:" + rawResult.getText());
        Log.d("QrCodeScanner", "result:" + rawResult.getBarcodeFormat().toString());
        // MainActivity reads this extra in onActivityResult under request code 111, where it is
        // checked as id, underscore and hash.
        Intent new_intent = new Intent();
        new_intent.putExtra("QR_CODE",rawResult.getText());
        setResult(RESULT_OK, new_intent);
        finish();
    }
}
