/*
 * Takes one JPEG with the first front camera and writes it under getFilesDir()/intruder, named by
 * the current time. The static camera field is shared by all calls. It is set while a shot is in
 * progress and cleared by release, so a second call during a shot returns at once. The steps run
 * in order: open the camera, start a preview on an off-screen texture, take the picture. The
 * picture callback saves the data and then releases the camera. Any failure releases it too, so
 * the next call can try again.
 */
package com.evlavio.applock.carema;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the intruder photo: one shot of the front camera, saved in the app's own storage.
 */
public class CameraController {

    private static final String TAG = "CameraController";

    /** Folder under getFilesDir() that holds the photos. */
    public static final String PHOTO_DIR = "intruder";

    private static Camera camera;

    /**
     * Takes a front camera photo when the intruder photo switch ("is_open_camara") is on and the
     * camera permission is granted; does nothing while a shot is still being taken.
     */
    public static void startIfEnabled(Context context) {
        if (!PrefUtils.getBoolean(context, "is_open_camara") || camera != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int cameraId = findFrontCamera();
        if (cameraId < 0) {
            return;
        }
        // The callback runs after this call returns, so it holds the application context rather
        // than the caller's.
        final Context appContext = context.getApplicationContext();
        try {
            camera = Camera.open(cameraId);
            // A preview must run before a picture can be taken; it goes to an unseen texture.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    savePhoto(appContext, data);
                    release();
                }
            });
        } catch (IOException | RuntimeException e) {
            Logger.log(TAG, "intruder photo failed: " + e);
            release();
        }
    }

    /**
     * Id of the first front-facing camera, or -1 when there is none.
     */
    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    private static void savePhoto(Context context, byte[] data) {
        if (data == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), PHOTO_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // The time in milliseconds makes each shot a new file instead of replacing the last one.
        File file = new File(dir, "intruder_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            Logger.log(TAG, "cannot save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void release() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }
}
