package com.lorvimex.androidplugin.image;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Static bridge for Unity callers to the ImageController fragment. The constructor must run first
 * and initImagePicker before the other calls; each call is posted to the UI thread.
 */
public class ImagePlugin {
	/**
	 * Static, so the static calls reach the activity captured by the last constructor.
	 */
	private static Activity activity = null;
	private static ImageController imageController = null;

	public ImagePlugin() {
		activity = UnityPlayer.currentActivity;
	}

	/**
	 * The controller is added as a fragment tagged "myImagePicker" so it can receive activity
	 * results.
	 */
	public static void initImagePicker() {
		// Posted, so the fragment may not exist yet when this returns; calls posted later run
		// after it, in posting order.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				imageController = new ImageController();
				activity.getFragmentManager().beginTransaction().add(imageController, "myImagePicker").commit();
				// Runs the add at once, so the controller is attached before any later posted call
				// reaches it.
				activity.getFragmentManager().executePendingTransactions();
			}
		});
	}

	public static void setImagePickerCallbackListener(final IImageCallback iImageCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				imageController.setImagePickerCallbackListener(iImageCallback);
			}
		});
	}

	public static void GetImage() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				imageController.GetImage();
			}
		});
	}
}
