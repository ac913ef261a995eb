package com.lorvimex.androidplugin.flashlight;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import com.lorvimex.androidplugin.utils.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the legacy Camera API to drive the torch; one instance holds the camera open from
 * construction until stopCamera.
 */
public class Flashlight {
	
	private boolean isFlashlightOn = false;
	private Activity activity;
	private Utils utils;

    private Camera camera;
    private Parameters params;
    private SurfaceTexture previewTexture;
    
    public Flashlight(Activity activity){
    	this.activity = activity;
    	utils = new Utils(activity);
    	
        getCamera();
    }
    
    /**
     * Opens the camera only when none is held; on failure camera and params stay null and the
     * error is only logged.
     */
    private void getCamera(){
        if(camera == null){
            try {
    			camera = Camera.open();
    			params = camera.getParameters();
            } catch (RuntimeException e){
            	Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
            }
        }
    }
    
    public void onOffFlashLight(){
    	
    	// Checks the flash feature before touching the camera, so devices without a flash get a
    	// popup instead.
    	if (activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
	    	getCamera();
	    	if(isFlashlightOn) setFlashlightOff();
	    	else setFlashlightOn();
    	}
    	else {
    		utils.showNativePopup("Error:", "Flash light is not available in this android device");
    	}
    }
    
    public void setFlashlightOn(){
    	// Reopens the camera after stopCamera; if opening fails, camera stays null and the torch
    	// stays off.
    	if(camera == null || params == null) {
            getCamera();
        }
    	if(!isFlashlightOn && camera != null) {
	    	// Parameters are reread so that changes made elsewhere on the camera are not
	    	// overwritten.
	    	params = camera.getParameters();
	        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
	        List<Size> sizes = params.getSupportedPreviewSizes();
	        // Takes the first supported preview size; the torch only needs a running preview, not
	        // a particular size.
	        Size s = sizes.get(0);
	        params.setPreviewSize(s.width, s.height);
	    	camera.setParameters(params);
	    	try {
	            // A preview needs a target surface; a texture with name 0 serves as a target that
	            // is never shown. It is made once and kept for every later preview.
	            if (previewTexture == null) previewTexture = new SurfaceTexture(0);
	            camera.setPreviewTexture(previewTexture);
	            camera.startPreview();
	    		// The on flag is set only after the preview starts, so a failed start leaves the
	    		// state as off.
	    		isFlashlightOn = true;
	    		System.out.println("turn on flashlight!");
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
    }
    
    public void setFlashlightOff(){
    	// Does nothing if the camera was never opened or is already off.
    	if(camera != null && params != null) {
    		if(isFlashlightOn) {
    			params.setFlashMode(Parameters.FLASH_MODE_OFF);
    			camera.setParameters(params);
    			camera.stopPreview();
    			isFlashlightOn = false;
    			System.out.println("turn off flashlight!");
    		}
    	}
    }

    /**
     * Releases the camera for other apps, which turns the torch off; a later setFlashlightOn opens
     * it again.
     */
    public void stopCamera(){
        if(camera != null){
            camera.release();
            camera = null;
            isFlashlightOn = false;
        }
    }
}
