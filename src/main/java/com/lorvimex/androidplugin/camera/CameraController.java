package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvimex.androidplugin.image.ImageController;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Headless fragment that starts the camera or gallery picker and relays the photo taken or the
 * image picked to an ICameraCallback. It must be attached to an activity before OpenCamera or
 * GetImage is called, since both start activities through the fragment.
 */
public class CameraController extends Fragment
{
    private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE        = 100;
    private final static int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE        = 200;
    public static final int MEDIA_TYPE_IMAGE                            = 1;
    public static final int MEDIA_TYPE_VIDEO                            = 2;
    /**
     * Shares the value 1 with MEDIA_TYPE_IMAGE but is used as the gallery pick's request code.
     */
    private static int RESULT_LOAD_IMG                                  = 1;

    private Activity activity;
    private ICameraCallback iCameraCallback;
    /**
     * Set when the capture starts and read back when the result arrives. It is saved in the
     * instance state because the activity may be recreated while the camera app is in front.
     */
    private Uri fileUri                                                 = null;
    private String  mCurrentPhotoPath                                   = null;
    private String  unityPhotoPath                                      = null;

    public String folderName                                            = "AndroidUltimatePluginImage";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onActivityCreated.
        outState.putParcelable("fileDirectory", fileUri);
        outState.putString( "ImagePath", mCurrentPhotoPath );
        outState.putString( "UnityPhotoPath", unityPhotoPath );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Null on a first start; only restore when the fragment is being recreated.
        if(savedInstanceState != null)
        {
            fileUri = savedInstanceState.getParcelable("fileDirectory");
            mCurrentPhotoPath = savedInstanceState.getString("ImagePath");
            unityPhotoPath = savedInstanceState.getString("UnityPhotoPath");
        }
    }

    private void getActivityInstance()
    {
        if(activity == null)
        {
            activity = getActivity();
        }
    }

    public void setCameraCallbackListener( ICameraCallback _iCameraCallback )
    {
        iCameraCallback = _iCameraCallback;
    }

    public void OpenCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Must run before the intent is sent so the output paths are set for onActivityResult. If
        // the directory cannot be created this is null, and the capture fails at once.
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        if (fileUri == null)
        {
            if(iCameraCallback != null) iCameraCallback.CaptureImageFail();
            return;
        }
        intent.putExtra( MediaStore.EXTRA_OUTPUT, fileUri );
        // The wrapper logs the call and silently does nothing when the intent is null.
        safedkStartActivityForResult(this, intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void GetImage()
    {
        Intent galleryIntent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        safedkStartActivityForResult(this, galleryIntent, RESULT_LOAD_IMG);
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private Uri getOutputMediaFileUri(int type)
    {
        // Also sets mCurrentPhotoPath and unityPhotoPath as a side effect; null when no file can
        // be made.
        File file = getOutputMediaFile(type);
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Create a File for saving an image or video
     */

    private File getOutputMediaFile(int type)
    {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists())
        {
            // mkdirs also creates missing parents; false here means nothing usable exists, so
            // callers get null.
            if (! mediaStorageDir.mkdirs())
            {
                Log.d("CameraController", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names use second precision, e.g. IMG_20240101_120000.jpg, so two captures within the
        // same second map to the same file.
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
        else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        }
        else{
            return null;
        }

        // The "file:" form is what updateGallery uses; unityPhotoPath keeps the bare path for the
        // callback.
        mCurrentPhotoPath = "file:" + mediaFile.getAbsolutePath();
        unityPhotoPath = mediaFile.getAbsolutePath();

        return mediaFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CameraController", "onActivityResult");
        // Re-fetches the activity in case the fragment was recreated before the result came back.
        getActivityInstance();
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Log.d("CameraController", "RESULT_OK");

                    // The camera writes to the EXTRA_OUTPUT file, whether or not it also returns
                    // an intent; an intent with no output file set only carries a thumbnail.
                    if (data == null || mCurrentPhotoPath != null)
                    {
                        // Image captured and saved to fileUri specified in the Intent
                        if(mCurrentPhotoPath != null)
                        {
                            // The scan is started before the callback is told, but it finishes
                            // asynchronously.
                            updateGallery( mCurrentPhotoPath );
                            if(iCameraCallback != null)
                            {
                                iCameraCallback.CaptureImageComplete( unityPhotoPath );
                            }
                        }

                        if(fileUri != null)
                        {
                            Log.d("CameraController  data null ",  "Image saved to uri:\n" + fileUri.toString());
                            Log.d("CameraController  data null ",  "Image saved to mCurrentPhotoPath: " + mCurrentPhotoPath );
                        }
                    }
                    else
                    {
                        // getExtras may be null here; any exception falls through to the catch
                        // below and reports a failure.
                        Log.d("CameraController", "Image saved to:\n" + data.getExtras().get("data"));
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    if(iCameraCallback != null) iCameraCallback.CaptureImageCancel();
                }
                else
                {
                    if(iCameraCallback != null) iCameraCallback.CaptureImageFail();
                }
            }
            catch (Exception ex)
            {
                // Any runtime error while handling the result is reported as a failed capture
                // rather than crashing the host.
                if(iCameraCallback != null) iCameraCallback.CaptureImageFail();
            }
        }
        else if (requestCode == RESULT_LOAD_IMG)
        {
            // A gallery pick: the picked image's file path is read from the media store, and a
            // missing one is a failure.
            try
            {
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    String imagePath = ImageController.queryImagePath(activity, data.getData());
                    if (imagePath != null)
                    {
                        if(iCameraCallback != null) iCameraCallback.CaptureImageComplete( imagePath );
                    }
                    else
                    {
                        if(iCameraCallback != null) iCameraCallback.CaptureImageFail();
                    }
                }
                else
                {
                    if(iCameraCallback != null) iCameraCallback.CaptureImageCancel();
                }
            }
            catch (Exception ex)
            {
                if(iCameraCallback != null) iCameraCallback.CaptureImageFail();
            }
        }
    }

    public void addImageToGallery(final String filePath)
    {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Registers the row by raw file path; nothing is copied, so the file must already exist at
        // filePath.
        values.put(MediaStore.MediaColumns.DATA, filePath);

        getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    private void updateGallery(String filename)
    {
        Log.d("CameraController", "updateGallery...");
        Activity activity = getActivity();
        // On KitKat and later a media scanner connection is used instead of the
        // ACTION_MEDIA_MOUNTED broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // KitKat and newer: scan the file through a media scanner connection
            Log.d("CameraController", "updateGallery higher os");
            // filename carries the "file:" prefix, so the plain path is taken from it as a Uri.
            File file = new File(Uri.parse(filename).getPath());
            Context context = activity.getApplicationContext();
            // The client connects and scans by itself; no reference needs to be kept here.
            new MyMediaScannerConnectionClient(context, file, "image/jpeg");
        }
        else
        {
            Log.d("CameraController", "updateGallery lower os");
            // Uri.parse accepts the "file:" prefix as a file scheme URI.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(filename));
            activity.sendBroadcast(mediaScanIntent);
        }
    }


    @Override public void onPause()
    {
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public static void safedkStartActivityForResult(CameraController cameraController, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lorvimex/androidplugin/camera/CameraController;->startActivityForResult(Landroid/content/Intent;I)V");
        if(intent==null)
            return;

        cameraController.startActivityForResult(intent, requestCode);
    }
}
