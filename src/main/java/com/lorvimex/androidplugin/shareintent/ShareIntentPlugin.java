/*
 * Unity-facing entry points for sharing an image or URL; each one moves onto the UI thread of the
 * current Unity activity before calling the share controller. The constructor fills the static
 * activity and controller, so an instance must exist before any static method runs. Debug toasts
 * echo each request until SetDebug turns them off.
 */
package com.lorvimex.androidplugin.shareintent;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ShareIntentPlugin  {
	private static Activity activity;
	private static ShareIntentController shareIntentController;	
	/**
	 * Starts true, so every share shows a debug toast until SetDebug(0) runs.
	 */
	private static boolean isDebug = true;
	
	public ShareIntentPlugin(){
		ShareIntentPlugin.activity = UnityPlayer.currentActivity;
		shareIntentController =  new ShareIntentController(ShareIntentPlugin.activity);
	}
	
	public static void shareImage(final String subject, final String subjectContent, final String path){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				shareIntentController.shareImage(subject,subjectContent,path);		
				if(ShareIntentPlugin.isDebug)
				   Toast.makeText(ShareIntentPlugin.activity, "start sharing image intent " + "subject"+ subject +  " subjectContent " + " " + subjectContent +  " path " + path, Toast.LENGTH_SHORT).show();
			}
	    });
	}
	
	public static void shareUrl(final String subject, final String subjectContent, final String url){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				shareIntentController.shareURL(subject,subjectContent,url);
				if(ShareIntentPlugin.isDebug)
				  Toast.makeText(ShareIntentPlugin.activity, "start sharing image intent " + "subject"+ subject +  " subjectContent " + " " + subjectContent + " url " + url, Toast.LENGTH_SHORT).show();
			}
	    });	
	}

	public void ShowMessage(final String message) {					
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
	    });
	}
	
	/**
	 * Zero disables the toasts and any other value enables them. The flag is written on the UI
	 * thread, so a share already queued there still sees the old value.
	 */
	public static void SetDebug(final int val){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(val == 0)
					isDebug = false;
				else 
				{
					isDebug = true;
					Toast.makeText(activity, "enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});   
	}
	
}
