/*
 * Wraps common Activity tasks for the plugin layer: network checks, dialogs, toasts, opening a
 * URL, a loading spinner, and switching the system bars for immersive or full-screen display. Each
 * instance holds one Activity, which serves as the Context for its dialogs and system services. It
 * also holds the API level, read once in the constructor. Dialog and system-UI methods touch
 * views, so they belong on the UI thread, and UtilsPlugin posts its calls there. mProgress links
 * showNativeLoading to hideNativeLoading, and isConnectedToInternet carries a finished check's
 * result into later hasActiveInternetConnection calls.
 */
package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

public class Utils
{
	private Activity activity;
	public final String LOG_TAG = "AndroidPluginUtils";
	public int currentApiVersion; 
	private boolean isConnectedToInternet = false;
	public boolean isImmersiveMode = false;
	
	public Utils(Activity _activity)
	{
		activity = _activity;
		// hideSystemUI and showSystemUI compare this value against KITKAT (API 19) and do nothing
		// below it.
		currentApiVersion = android.os.Build.VERSION.SDK_INT;
	}
	
	private boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager)
	    	activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network (null) and a network that is not yet connected both count as
	    // unavailable.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The URL that CheckInternetConnectionTask requests.
	 */
	public static String checkInternetUrl = "http://www.google.com";

	/**
	 * Returns false at once when no network is available, and forgets the last result. Otherwise
	 * it returns what the last finished check found, false before any, and starts a new
	 * CheckInternetConnectionTask, which has to be executed from the UI thread; its callback
	 * updates isConnectedToInternet later, on the UI thread.
	 */
	public boolean hasActiveInternetConnection()
	{
		if (isNetworkAvailable())
		{
			// The callback runs in the task's onPostExecute, on the UI thread, after the request
			// finishes. It only stores the result for later calls.
			IFinishCheckInternet ifcic = new IFinishCheckInternet()
			{
				@Override
				public void checkInternetComplete(boolean _result)
				{
					if (_result) 
					{
						isConnectedToInternet = true;
					}
					else
					{
						isConnectedToInternet = false;
					}
				}
			};
			
			new CheckInternetConnectionTask(activity, ifcic).execute(checkInternetUrl);
				
			return isConnectedToInternet;
		}
		isConnectedToInternet = false;
	    return isConnectedToInternet;
	}
	
	/**
	 * A view that is not a ViewGroup comes back as a one-element list holding itself. A ViewGroup
	 * is walked depth-first by recursion into each child, and a ViewGroup with no children gives
	 * an empty list.
	 */
	public static ArrayList<View> getAllChildrenOfView(View v) 
	{

	    if (!(v instanceof ViewGroup)) 
	    {
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        return viewArrayList;
	    }

	    ArrayList<View> result = new ArrayList<View>();

	    ViewGroup vg = (ViewGroup) v;
	    for (int i = 0; i < vg.getChildCount(); i++) 
	    {
	        View child = vg.getChildAt(i);

	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        viewArrayList.addAll(getAllChildrenOfView(child));

	        result.addAll(viewArrayList);
	    }
	    return result;
	}
	
	public void showNativePopup(String _title, String _message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(_title);
    	builder.setMessage(_message);
    	
    	// The OK listener does nothing; pressing the button just closes the dialog, since
    	// AlertDialog buttons dismiss it by default.
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
			{
			}
    	});
    	
    	final AlertDialog alertDialog = builder.create();
    	alertDialog.show();
	}
	
	public void showRatePopup(String _title, String _message, final String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(_title);
    	builder.setMessage(_message);
    	// Only Yes acts: it opens url through openUrl with the activity as Context. No and Cancel
    	// only close the dialog.
    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
			{
    			openUrl(activity, url);
			}
    	});
    	
    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
			{
			}
    	});
    	
    	builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int id) 
			{
			}
    	});
    	
    	final AlertDialog alertDialog = builder.create();
    	alertDialog.show();
	}
	
	/**
	 * _waitTime is in milliseconds. The hide is posted to a Handler bound to the calling thread's
	 * Looper, so the caller needs one, normally the UI thread.
	 */
	public void immerseMode(int _waitTime)
	{
		delayHideSystemUI(_waitTime);
	}
	
	private void delayHideSystemUI(int _waitTime)
	{
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
            	hideSystemUI();
            }
        }, _waitTime);
	}
	
    private void hideSystemUI() 
	{
    	if( currentApiVersion >= Build.VERSION_CODES.KITKAT )
    	{
    	    // IMMERSIVE_STICKY keeps the bars hidden while letting a swipe show them briefly. The
    	    // LAYOUT flags lay content out as if the bars were absent.
    	    this.activity.getWindow().getDecorView().setSystemUiVisibility(
    	            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    	          	| View.SYSTEM_UI_FLAG_FULLSCREEN
    	          	| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    	            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    	    this.isImmersiveMode = true;
    	}
	}
    
    public void showSystemUI() 
	{
    	if( currentApiVersion >= Build.VERSION_CODES.KITKAT )
    	{
    	    // Keeps the same LAYOUT flags as hideSystemUI so content does not move, but drops the
    	    // hide flags so the bars come back.
    	    this.activity.getWindow().getDecorView().setSystemUiVisibility(
    	            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    	    this.isImmersiveMode = false;
    	}
	}
    
    public void fullScreenMode()
    {
    	// requestWindowFeature only takes effect before the activity's content is set, so this
    	// must be called early in the activity's setup.
    	activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    public void openUrl(Context _context, String _url)
    {
    	Uri uri = Uri.parse(_url); 
    	// Hands the URI to whichever app handles ACTION_VIEW; if none does, startActivity throws
    	// ActivityNotFoundException.
    	_context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    
    private ProgressDialog mProgress;

    public void showNativeLoading(Context _context, String _message, boolean _enableTouchOutside)
    {
        // Each call replaces mProgress, so hideNativeLoading dismisses only the latest dialog.
        // setCancelable also decides whether the back key can close it.
        mProgress = new ProgressDialog(_context);
        mProgress.setCancelable(_enableTouchOutside);
        mProgress.setMessage(_message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.show();
    }

    public void hideNativeLoading()
    {
        // Needs an earlier showNativeLoading, since mProgress starts null.
        mProgress.dismiss();
    }
    
    public void showToastMessage(String _message)
    {
    	Toast.makeText(activity, _message, Toast.LENGTH_SHORT).show();
    }
}
