/*
 * Indexes one file with the media scanner and needs no further calls once constructed: connecting
 * triggers the scan, and the scan's completion closes the connection.
 */
package com.lorvimex.androidplugin.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient 
{
    private String mFilename;
    private String mMimetype;
    private MediaScannerConnection mConn;

    public MyMediaScannerConnectionClient(Context ctx, File file, String mimetype)
    {
        mFilename = file.getAbsolutePath();
        mMimetype = mimetype;
        // Passing this as the client routes the connected and completed callbacks back here, so
        // the path and type must be stored before connect is called.
        mConn = new MediaScannerConnection(ctx, this);
        mConn.connect();
        Log.d("CameraController", "onMediaScanner connecting...");
    }

    @Override
    public void onMediaScannerConnected()
    {
        Log.d("CameraController", "onMediaScannerConnected...");
        mConn.scanFile(mFilename, mMimetype);
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        Log.d("CameraController", "onScanCompleted...");
        mConn.disconnect();
    }
}
