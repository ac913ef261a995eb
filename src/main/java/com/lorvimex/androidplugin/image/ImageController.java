package com.lorvimex.androidplugin.image;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.safedk.android.utils.Logger;

/**
 * Helper class to pick image from gallery
 * 
 */
public class ImageController extends Fragment {
	
	/**
	 * Request code for the gallery pick; onActivityResult only treats a result as a pick when its
	 * request code equals this value.
	 */
	private static int RESULT_LOAD_IMG = 1;
	
	private Activity activity;
	private IImageCallback iImageCallback;
	private String imagePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityInstance();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Keeps the last picked path across recreation; it is read back in onActivityCreated.
	    outState.putString("ImagePath", imagePath);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // A null bundle means a fresh creation, so the path keeps its current value.
	    if(savedInstanceState != null) {
	    	imagePath = savedInstanceState.getString("ImagePath");
	    }
	}
	
	private void getActivityInstance() {
		// Caches the host activity once; onActivityResult calls this again in case the result
		// arrives before onCreate has cached it.
		if (activity == null) {
			activity = getActivity();
		}
	}
	
	
	/**
	 * The iImageCallback will get the image path when the image have been retrieved at the open gallery
	 * @param iImageCallback
	 */
	public void setImagePickerCallbackListener(IImageCallback iImageCallback) {
		this.iImageCallback = iImageCallback;
	}
	
	
	/**
	 * Open gallery for user to select images
	 */
	public void GetImage() {
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Goes through the static wrapper below, which logs the call and skips the launch when the
		// intent is null.
		safedkStartActivityForResult(this, galleryIntent, RESULT_LOAD_IMG);
	}
	
	/**
	 * Handles the result of the gallery pick
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ImageController", "onActivityResult");
		getActivityInstance();

    	try {
    		// Anything other than a matching request code, RESULT_OK and non-null data is reported
    		// as a cancel, including results meant for other request codes.
    		if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK && null != data) {
    	        Uri selectedImage = data.getData();
    	        // A null cursor or a missing column throws, and that is reported through GetImageFail.
    	        imagePath = queryImagePath(activity, selectedImage);
    	        
    	        // A null path, as for an image with no local file, is reported through GetImageFail.
    	        if (imagePath != null) {
    	        	Log.d("ImageController", "imagePath " + imagePath);
    	        	if (iImageCallback != null) {
    	        		iImageCallback.GetImageComplete(imagePath);		        		
    	        	}
    	        } else if (iImageCallback != null) {
    	        	iImageCallback.GetImageFail();
    	        }
    	        
    		}else {
	    		if (iImageCallback != null) {
	        		iImageCallback.GetImageCancel();
	        	}
	    	}
    	} catch (Exception e) {
    		if (iImageCallback != null) {
        		iImageCallback.GetImageFail();
        	}
    	}
	}
	
	/**
	 * Reads the file path column of a picked image's content URI from the media store; null when
	 * the image has no local file. A null cursor or a missing column throws.
	 */
	public static String queryImagePath(Context context, Uri selectedImage) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			return cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    public static void safedkStartActivityForResult(ImageController imageController, Intent intent, int requestCode) {
        // Logs the call, then starts the activity for a result only when the intent is non-null.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lorvimex/androidplugin/image/ImageController;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        imageController.startActivityForResult(intent, requestCode);
    }
}
