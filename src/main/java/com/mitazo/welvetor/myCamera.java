/*
 * Wraps the CameraBase preview and keeps only the newest preview frame, compressed to JPEG, in
 * pictureBuffer for one reader. onPreviewFrame fills the buffer under cameraLock and remembers the
 * camera. getPicture takes and clears the buffer under the same lock. getPreviewPic uses the
 * remembered camera to request one more frame and then forgets it, so a frame must arrive before
 * another request can be made.
 */
package com.mitazo.welvetor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import app.welvetor.sound.CameraBase;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.ReentrantLock;

public class myCamera extends CameraBase {

    public ReentrantLock  cameraLock = new ReentrantLock();
    public Camera hwCamera = null;

    public byte[] getPicture() {
        byte[] result = null;

        cameraLock.lock();
        // Returns null if no frame arrived since the last call; otherwise it hands over the array
        // and clears the field, so each frame is returned once.
        if (pictureBuffer == null) {
            cameraLock.unlock();
            return result;
        }

        result = pictureBuffer;

        pictureBuffer = null;
        cameraLock.unlock();
        return result;
    }

    public void getPreviewPic() {
        if (hwCamera != null) {
            try {
                hwCamera.setOneShotPreviewCallback(this);
            }
            catch (RuntimeException er) {

            }

            // Forgetting the camera means a second call before the next frame does nothing.
            hwCamera = null;
        }
    }

    public byte[] pictureBuffer = null;

    static {
        System.loadLibrary("native-lib");
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int width = size.width;
            int height = size.height;

            YuvImage image = null;
            int mPreviewLen = 0;
            // Only NV21 frames are compressed, at JPEG quality 20, outside the lock; other formats
            // leave pictureBuffer unchanged and log encodedLength 0.
            if(parameters.getPreviewFormat() == ImageFormat.NV21)
            {
                image = new YuvImage(data, ImageFormat.NV21,
                        width, height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                image.compressToJpeg(new Rect(0, 0, width, height), 20,
                        stream);

                byte[] encoded = stream.toByteArray();
                cameraLock.lock();
                pictureBuffer = encoded;
                mPreviewLen = encoded.length;
                cameraLock.unlock();
            }

            int cc = data[100];
            hwCamera = camera;
            Log.e("myCamera", "onPreviewFrame() "
                    + "width:" + width + "height:" +  height  + "dataLen:" + data.length + " encodedLength:" + mPreviewLen);

        } catch (RuntimeException er) {
            Log.e("myCamera", er.toString(), er);
        }
    }

    public myCamera(Context context) {
        super(context);
    }

    public int getCameraID() {
        return cameraId;
    }
}
