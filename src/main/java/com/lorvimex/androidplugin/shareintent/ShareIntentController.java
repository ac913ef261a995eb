package com.lorvimex.androidplugin.shareintent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens the system's send chooser for an image file or a link.
 */
public class ShareIntentController {
	private Activity activity;

	public ShareIntentController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * path is a local image file; it is handed on as a file:// Uri.
	 */
	public void shareImage(String subject, String subjectContent, String path) {
		Intent shareIntent = newShareIntent("image/*", subject, subjectContent);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		// The subject doubles as the chooser's title.
		activity.startActivity(Intent.createChooser(shareIntent, subject));
	}

	/**
	 * The URL follows the text, so receivers that read only the text still get the link.
	 */
	public void shareURL(String subject, String subjectContent, String url) {
		// With subjectContent "Try this" and url u, the text sent is "Try this u".
		Intent shareIntent = newShareIntent("text/plain", subject, subjectContent + " " + url);
		activity.startActivity(Intent.createChooser(shareIntent, subject));
	}

	/**
	 * EXTRA_TEXT is set for image shares too.
	 */
	private Intent newShareIntent(String type, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(type);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
}
