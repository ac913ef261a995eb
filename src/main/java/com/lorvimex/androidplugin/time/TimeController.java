/*
 * Reads the current local time from a fresh Calendar on every call and returns it as text, either
 * as one 12-hour clock string or as single fields. Nothing is kept between calls, so two calls can
 * see different seconds.
 */
package com.lorvimex.androidplugin.time;

import android.app.Activity;

import java.util.Calendar;

public class TimeController
{
	private Activity activity;
	
	public TimeController(Activity _activity)
	{
		activity = _activity;
	}
	
	public String getTime() 
	{
	    // For example, 15:04:09 gives "3:4:9 PM" and 00:30:00 gives "12:30:0 AM". The parts are
	    // not zero-padded.
	    Calendar c = Calendar.getInstance();
	    int hours = c.get(Calendar.HOUR_OF_DAY);
	    // HOUR_OF_DAY runs from 0 to 23, so 13 to 23 become 1 to 11, and 12 stays 12 for noon.
	    if (hours > 12) 
	    {
	        hours = hours - 12;
	    }
	    // Hour 0, midnight, reads as 12, as on a 12-hour clock.
	    if (hours == 0)
	    {
	        hours = 12;
	    }
	    int min = c.get(Calendar.MINUTE);
	    int sec = c.get(Calendar.SECOND);
	    //hours in 12 hour format
	    int amPm = c.get(Calendar.AM_PM);
	    if(amPm == Calendar.AM) 
	    {
	    	return hours+":"+min+":"+sec+" AM";
	    }
	        else 
	        {
	        	return hours+":"+min+":"+sec+" PM";
	        }
	}
	
	public String getHour()
	{
	    Calendar c = Calendar.getInstance();
	    // Unlike getTime, this gives the 24-hour value, so 15:04 gives "15".
	    int hours = c.get(Calendar.HOUR_OF_DAY);
		return Integer.toString(hours);
	}
	
	public String getMinute()
	{
	    Calendar c = Calendar.getInstance();
	    int min = c.get(Calendar.MINUTE);
		return Integer.toString(min);
	}
	
	public String getSecond()
	{
	    Calendar c = Calendar.getInstance();
	    int sec = c.get(Calendar.SECOND);
		return Integer.toString(sec);
	}
}
