/*
 * Tracks battery charge as a fraction from the system battery broadcast. It starts listening as
 * soon as it is constructed, keeps the latest value for polling and pushes each update to an
 * optional listener.
 */
package com.lorvimex.androidplugin.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

public class BatteryController extends BroadcastReceiver {
	private boolean isDebug = false;
	
	private Activity activity;
	private float batteryLife;
	private IBattery ibattery = null;
	
	public BatteryController(Activity activity){
		this.activity = activity;
		// Battery-change broadcasts are sticky, so registering also delivers the current state
		// soon after construction.
		activity.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	public void setBatteryLifeChangeListener(IBattery mBattery){
		this.ibattery = mBattery;
	}
	
	public void SetDebug(boolean condition){
		this.isDebug = condition;
	}
	
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		
		// The charge is a fraction, not a percentage: level 45 of scale 100 gives 0.45. A missing
		// scale defaults to 0, which makes the float division give NaN or Infinity instead of
		// throwing.
		this.batteryLife = (float)level / scale;
			
		if(this.ibattery != null){
			if(this.isDebug)
				Toast.makeText(activity, "onBatteryLifeChange percent: " + batteryLife, Toast.LENGTH_SHORT).show();
			this.ibattery.BatteryLifeChange(batteryLife);
		}
	}
	
	public float getBatteryLife(){
		return this.batteryLife;
	}
}
