package app.welvetor.sound;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview surface. startPreview opens camera cameraId and asks it for one preview frame,
 * which reaches the subclass's onPreviewFrame; stopPreview releases the camera.
 */
public abstract class CameraBase extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public int cameraId = 0;
    public int cameraCount = 0;
    public Camera camera = null;

    public CameraBase(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void startPreview() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
            Log.d("CameraBase", "startPreview() camera " + cameraId);
        } catch (IOException | RuntimeException er) {
            // No camera with this id, or it is in use: the preview stays off.
            Log.e("CameraBase", "startPreview() " + er);
            stopPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            Log.d("CameraBase", "stopPreview()");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A preview started before the surface existed is shown once it is there.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException er) {
                Log.e("CameraBase", "surfaceCreated() " + er);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
