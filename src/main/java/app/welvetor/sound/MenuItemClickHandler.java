package app.welvetor.sound;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.mitazo.welvetor.QrCodeScanner;

/**
 * Saved-babies menu of the scanner. The picked entry goes back to the caller as its id in the
 * "QR_CODE" extra with result code 222; the "- - -" placeholder matches no entry and does nothing.
 */
public class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
    public final QrCodeScanner activity;

    public MenuItemClickHandler(QrCodeScanner activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String title = item.getTitle().toString();
        String[] gs = activity.guidsStr.split("!");
        String[] ns = activity.namesStr.split("!");
        // The menu shows names only when both lists have the same count, otherwise the ids.
        String[] shown = (ns.length == gs.length) ? ns : gs;
        for (int i = 0; i < gs.length; i++) {
            if (gs[i].length() > 0 && shown[i].equals(title)) {
                Intent intent = new Intent();
                intent.putExtra("QR_CODE", gs[i]);
                activity.setResult(222, intent);
                activity.finish();
                return true;
            }
        }
        return false;
    }
}
