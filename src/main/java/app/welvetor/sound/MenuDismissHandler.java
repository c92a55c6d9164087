package app.welvetor.sound;

import android.util.Log;
import android.widget.PopupMenu;

import com.mitazo.welvetor.QrCodeScanner;

/**
 * Dismiss listener of the scanner's saved-babies menu; the scan goes on.
 */
public class MenuDismissHandler implements PopupMenu.OnDismissListener {
    public final QrCodeScanner activity;

    public MenuDismissHandler(QrCodeScanner activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        Log.d("QrCodeScanner", "onMenu() dismissed");
    }
}
