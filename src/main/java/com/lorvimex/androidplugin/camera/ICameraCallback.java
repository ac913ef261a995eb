package com.lorvimex.androidplugin.camera;

/**
 * Implemented by the game; receives the outcome of OpenCamera.
 */
public interface ICameraCallback
{
    void CaptureImageComplete(String imagePath);
    void CaptureImageCancel();
    void CaptureImageFail();
}
