/*
 * Switches the device flashlight and tracks whether it is lit, by one of two paths chosen by API
 * level. Below Android M it opens the legacy Camera, sets torch flash mode and starts or stops
 * preview; releaseProvider frees the camera and blocks switching until openCamera runs again. From
 * M on it sets CameraManager torch mode on the first camera id and keeps isFlashLightOn in step
 * through a TorchCallback, which releaseProvider unregisters and openCamera registers again.
 * isFlashLightOn is shared by both paths and read by checkFlashStatus and isFlashOn.
 */
package com.garvobex.iphonelockscreen.provider;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

public class FlashProvider {

    private static final String TAG = "FlashProvider";
    private Context context;
    public CameraManager cameraManager;
    /**
     * Written by the switch methods and, on M and up, by the torch callback, so torch changes made
     * outside this class also reach it.
     */
    public boolean isFlashLightOn;
    private Camera camera = null;
    private Camera.Parameters parameters;
    /**
     * Set true by releaseProvider below M and false by openCamera; while true, the legacy branches
     * of turnFlashOn, turnFlashOff and checkFlashStatus do nothing to the camera.
     */
    private boolean isCameraReleased;
    /**
     * The same instance is kept so releaseProvider can unregister it and openCamera can register
     * it again.
     */
    private CameraManager.TorchCallback torchCallback;


    public FlashProvider(Context context) {

        this.context = context;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)

            openCamera();
        else {
            if (cameraManager == null) {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                cameraManager.registerTorchCallback(torchCallback = new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String cameraId, boolean enabled) {
                        try {
                            // Only events for the first camera id change the flag, the same id
                            // that turnFlashOn and turnFlashOff switch; torch changes on other
                            // cameras are ignored.
                            if (cameraManager.getCameraIdList()[0].equals(cameraId))
                                isFlashLightOn = enabled;
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        super.onTorchModeChanged(cameraId, enabled);
                    }
                }, null);

            }
        }
    }

    /**
     * On M and up, a CameraAccessException is logged and leaves the flag unchanged. Below M,
     * nothing happens after releaseProvider until openCamera clears the released flag.
     */
    public void turnFlashOn() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (cameraManager != null) {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], true);
                    isFlashLightOn = true;
                }
            } catch (CameraAccessException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            if (!isCameraReleased) {
                // Opens the camera lazily, which also retries when the open in the constructor
                // failed.
                if (camera == null) {
                    openCamera();
                }
                if (camera != null) {
                    try {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        // Torch mode is applied together with a running preview; turnFlashOff
                        // stops that preview again.
                        camera.startPreview();
                        isFlashLightOn = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Below M there is no lazy open: with no camera, the call ends in the catch block and the flag
     * keeps its old value.
     */
    public void turnFlashOff() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (cameraManager != null) {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                    isFlashLightOn = false;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            if (!isCameraReleased) {
                try {
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    isFlashLightOn = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Below M the flag is refreshed from the camera's current flash mode, with any exception, such
     * as a null mode, counted as off, and false is returned after release. On M and up it returns
     * the flag as last set by a switch method or the callback.
     */
    public boolean checkFlashStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!isCameraReleased) {
                try {
                    parameters = camera.getParameters();
                    isFlashLightOn = parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
                } catch (Exception e) {
                    isFlashLightOn = false;
                }

            } else return false;
        }
        return (isFlashLightOn);
    }

    public boolean isFlashOn() {
        return isFlashLightOn;
    }

    public void openCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // Cleared before opening, so even a failed open leaves switching enabled and
                // turnFlashOn will try to open again.
                isCameraReleased = false;
                camera = Camera.open();
            } catch (Exception e) {
                Log.e("Error", "" + e);
            }
        } else if (cameraManager != null) {
            cameraManager.registerTorchCallback(torchCallback, null);
        }
    }

    /**
     * Below M this releases the camera; on M and up it unregisters the torch callback, which
     * openCamera registers again.
     */
    public void releaseProvider() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (camera != null)
                camera.release();
            // Set even when no camera was open, so legacy switching stays blocked until openCamera
            // is called.
            isCameraReleased = true;
        } else if (cameraManager != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }
    }
}
