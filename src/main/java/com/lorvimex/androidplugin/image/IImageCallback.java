package com.lorvimex.androidplugin.image;

/**
 * Implemented by the game; receives the outcome of a gallery pick.
 */
public interface IImageCallback {
	void GetImageComplete(String imagePath);
	void GetImageCancel();
	void GetImageFail();
}
