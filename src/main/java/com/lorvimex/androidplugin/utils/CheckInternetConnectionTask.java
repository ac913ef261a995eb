package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a URL off the UI thread and reports through IFinishCheckInternet whether it answered
 * HTTP 200.
 */
public class CheckInternetConnectionTask extends AsyncTask<String, Void, Boolean>
{
    private Activity activity;
    private Exception exception;
    private boolean result;
    private IFinishCheckInternet iFinishCheckInternet;
    public CheckInternetConnectionTask(Activity _activity, IFinishCheckInternet ifcic)
    {
    	activity = _activity;
    	iFinishCheckInternet = ifcic;
    }
    //This contains the code that we want to be executed in the background.
    //The first parameter is the URL to request.
    @Override
    protected Boolean doInBackground(String... url)
    {
    	// Only url[0] is used. Any IOException, such as a timeout, an unknown host or no route,
    	// counts as no connection.
    	try {
            HttpURLConnection urlc = (HttpURLConnection) 
                    (new URL(url[0]).openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect phase is limited to 1500 ms. Reading the response code uses the
            // default read timeout.
            urlc.setConnectTimeout(1500); 
            urlc.connect();
            System.out.println("urlc.getResponseCode() " + urlc.getResponseCode());
            // Redirects and any other status code other than 200 count as no connection.
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
            	result = true;
            }
            else
            {
            	result = false;	
            }
            urlc.disconnect();
            	
            return result;
    	} 
    	catch (IOException e) 
    	{
        	result = false;
        	return false;
    	}
    }
    
    //following method to load the progress bar.
    @Override
    protected void onPreExecute()
    {
    	// The dialog cannot be cancelled, so it stays up until onPostExecute runs.
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setMessage("checking...");
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    }
    
    //This will dismiss the progress bar.
    //This will also be executed in the UI thread.
    @Override
    protected void onPostExecute(Boolean result)
    {
    	// Runs on the UI thread, so the callback may touch views.
    	progressDialog.cancel();
    	this.result = result;
    	iFinishCheckInternet.checkInternetComplete(this.result);
    }
    
    private ProgressDialog progressDialog;
}
