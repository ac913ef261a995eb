/*
 * Tests the camera and gallery plugins against a ContentProvider registered under the MediaStore
 * authority. The provider records scan requests and inserts, and answers queries with a path the
 * test chooses. Each test starts the camera or the picker, takes the started intent from the
 * shadow activity, feeds a result back with receiveResult, and reads the callback strings from
 * heard in order. The last test recreates the hosting activity to show that the pending photo path
 * survives.
 */
package com.lorvimex.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lorvimex.androidplugin.camera.CameraController;
import com.lorvimex.androidplugin.camera.CameraPlugin;
import com.lorvimex.androidplugin.camera.ICameraCallback;
import com.lorvimex.androidplugin.image.IImageCallback;
import com.lorvimex.androidplugin.image.ImagePlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraImageTest extends PluginTestCase {
	/**
	 * Tests read heard by position, so every callback must add exactly one entry.
	 */
	private final List<String> heard = new ArrayList<String>();

	/** The system's media provider, as far as the camera and gallery use it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Every call returns this Uri under EXTRA_STREAM, which is why the capture intent's output
		 * extra equals it.
		 */
		static final Uri STORED = Uri.parse("content://media/external/images/media/1");
		/**
		 * The list is synchronized because the scan that follows a finished capture is awaited
		 * with waitFor, so the test thread reads the list while the plugin adds to it.
		 */
		static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * The static fields outlive a single test. Each test sets pickedPath before a pick result
		 * needs it.
		 */
		static ContentValues inserted;
		static String pickedPath;

		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Only the "scan_file" method records its argument, the file path. Every method gets
			// the same Bundle back.
			if ("scan_file".equals(method)) scanned.add(arg);
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, STORED);
			return result;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the Uri or selection, the cursor has one row holding pickedPath in the
			// first projected column. A null pickedPath therefore gives a null path.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {pickedPath});
			return cursor;
		}
		/**
		 * The values are kept so the test can check the DATA column that addImageToGallery stored.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return uri; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	class Recorder implements ICameraCallback, IImageCallback {
		public void CaptureImageComplete(String path) { heard.add("CaptureImageComplete:" + path); }
		public void CaptureImageCancel() { heard.add("CaptureImageCancel"); }
		public void CaptureImageFail() { heard.add("CaptureImageFail"); }
		public void GetImageComplete(String path) { heard.add("GetImageComplete:" + path); }
		public void GetImageCancel() { heard.add("GetImageCancel"); }
		public void GetImageFail() { heard.add("GetImageFail"); }
	}

	@Before
	public void mediaProvider() {
		// scanned is static, so it is emptied here. inserted and pickedPath are not reset.
		MediaProvider.scanned.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@Test
	public void photoIsTakenIntoAFileAndScanned() throws Exception {
		new CameraPlugin();
		CameraPlugin.initCamera();
		CameraPlugin.setCameraCallbackListener(new Recorder());
		CameraPlugin.OpenCamera();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Starting it has the system hand the camera the output file as a media Uri.
		assertEquals(MediaProvider.STORED, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The first scan recorded is the new photo file, prepared when the camera was opened. It
		// is removed so that later scans are checked on their own.
		String photo = MediaProvider.scanned.remove(0);
		assertTrue(photo, photo.endsWith(".jpg"));

		// An OK result with no data intent completes with the file path that was prepared before
		// the camera started.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("CaptureImageComplete:" + photo, heard.get(0));
		// A second scan of the same path follows the result, so the test waits for it.
		waitFor(() -> !MediaProvider.scanned.isEmpty());
		assertEquals(photo, MediaProvider.scanned.get(0));

		CameraPlugin.OpenCamera();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("CaptureImageCancel", heard.get(1));
		// A camera app that also returns an intent has still saved the photo to the file.
		CameraPlugin.OpenCamera();
		// The newest scan belongs to the camera just opened, so it is taken from the end of the
		// list.
		final String saved = MediaProvider.scanned.remove(MediaProvider.scanned.size() - 1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("CaptureImageComplete:" + saved, heard.get(2));
		waitFor(() -> MediaProvider.scanned.contains(saved));

		// The camera's own gallery pick tells the camera callback.
		CameraController camera = (CameraController) field(CameraPlugin.class, "cameraController");
		camera.GetImage();
		MediaProvider.pickedPath = "/sdcard/DCIM/dog.jpg";
		// The picked content Uri is resolved through query, which answers with pickedPath.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		assertEquals("CaptureImageComplete:/sdcard/DCIM/dog.jpg", heard.get(3));

		// No folder can be made for the photo: the capture fails and no camera starts.
		File pictures = new File(photo).getParentFile().getParentFile();
		assertTrue(new File(pictures, "blocked").createNewFile());
		camera.folderName = "blocked/photos";
		CameraPlugin.OpenCamera();
		assertEquals("CaptureImageFail", heard.get(4));
		// Since the folder could not be made, no activity was started and the shadow has no intent
		// to give.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		CameraPlugin.addImageToGallery("/sdcard/DCIM/old.jpg");
		assertEquals("/sdcard/DCIM/old.jpg", MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void imageIsPickedFromTheGallery() {
		new ImagePlugin();
		ImagePlugin.initImagePicker();
		ImagePlugin.setImagePickerCallbackListener(new Recorder());
		ImagePlugin.GetImage();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick intent targets the external images collection.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		MediaProvider.pickedPath = "/sdcard/DCIM/cat.jpg";
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("GetImageComplete:/sdcard/DCIM/cat.jpg", heard.get(0));
		// The same pick intent is answered again. The plugin tells results apart by result code
		// and data, so CANCELED gives GetImageCancel.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("GetImageCancel", heard.get(1));
		// An image with no local file.
		MediaProvider.pickedPath = null;
		// The query gives a null path for this image, which is reported as GetImageFail.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("GetImageFail", heard.get(2));
	}

	@Test
	public void aPhotoTakenWhileTheGameIsRecreatedKeepsItsPath() throws Exception {
		// A separate activity is made the current Unity activity, so the one that gets recreated
		// is the one hosting the camera fragment.
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
		UnityPlayer.currentActivity = game.get();
		new CameraPlugin();
		CameraPlugin.initCamera();
		CameraPlugin.OpenCamera();
		String photo = MediaProvider.scanned.remove(0);
		IntentForResult capture = shadowOf(game.get()).getNextStartedActivityForResult();
		// recreate destroys the activity and builds it again, and the controller comes back under
		// the "myCamera" tag.
		game.recreate();
		CameraController restored = (CameraController) game.get().getFragmentManager().findFragmentByTag("myCamera");
		// The restored controller needs a listener of its own before the result is delivered to
		// it.
		restored.setCameraCallbackListener(new Recorder());
		restored.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		// The path prepared before recreation is still reported, so the controller carried it
		// across the restart.
		assertEquals("CaptureImageComplete:" + photo, heard.get(0));
	}
}
