/*
 * Rings the alarm while running: each start command plays the shared ringtone, and destroying the
 * service, as stopAlarm does, stops it.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmRingManager.getInstance().play(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AlarmRingManager.getInstance().stop();
    }
}
