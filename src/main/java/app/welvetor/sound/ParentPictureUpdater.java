/*
 * Posted to the parent activity's UI thread for each decoded picture: it puts the bitmap into the
 * picture view, makes sure the view and the rotate button are visible and sets takingPicture. If
 * the picture view cannot be found nothing happens, and a null bitmap keeps the previous image.
 */
package app.welvetor.sound;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mitazo.welvetor.R;
import com.mitazo.welvetor.parent_act;

public class ParentPictureUpdater implements Runnable {
    public final parent_act activity;
    public final Bitmap bitmap;

    public ParentPictureUpdater(parent_act activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView pictureView = activity.findViewById(R.id.viewPicture);
        if (pictureView != null) {
            if (bitmap != null) {
                pictureView.setImageBitmap(bitmap);
            }
            if (pictureView.getVisibility() != View.VISIBLE) {
                pictureView.setVisibility(View.VISIBLE);
                ImageView imageRotate = activity.findViewById(R.id.imageRotateLeft);
                if (imageRotate != null) {
                    imageRotate.setVisibility(View.VISIBLE);
                }
            }
            // takingPicture is set on every run, even when bitmap is null.
            activity.takingPicture = true;
            // Looked up again so the rotate button is shown even when the picture view was already
            // visible and the earlier branch was skipped.
            ImageView imageRotate = activity.findViewById(R.id.imageRotateLeft);
            if (imageRotate != null) {
                if (imageRotate.getVisibility() != View.VISIBLE) {
                    imageRotate.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
