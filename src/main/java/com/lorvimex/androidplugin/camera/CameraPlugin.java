package com.lorvimex.androidplugin.camera;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Static bridge for Unity callers to the CameraController fragment. The constructor must run
 * first and initCamera before the other calls; each call is posted to the UI thread.
 */
public class CameraPlugin {
	/**
	 * Static, so the static calls reach the activity captured by the last constructor.
	 */
	private static Activity activity = null;
	private static CameraController cameraController = null;

	public CameraPlugin() {
		activity = UnityPlayer.currentActivity;
	}

	/**
	 * The controller is added as a fragment tagged "myCamera" so it can receive activity results.
	 */
	public static void initCamera() {
		// Posted, so the fragment may not exist yet when this returns; calls posted later run
		// after it, in posting order.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				cameraController = new CameraController();
				activity.getFragmentManager().beginTransaction().add(cameraController, "myCamera").commit();
				// Runs the add at once, so the controller is attached before any later posted call
				// reaches it.
				activity.getFragmentManager().executePendingTransactions();
			}
		});
	}

	public static void setCameraCallbackListener(final ICameraCallback iCameraCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				cameraController.setCameraCallbackListener(iCameraCallback);
			}
		});
	}

	public static void OpenCamera() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				cameraController.OpenCamera();
			}
		});
	}

	public static void addImageToGallery(final String filePath) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				cameraController.addImageToGallery(filePath);
			}
		});
	}
}
