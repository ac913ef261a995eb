/*
 * Runs when a scheduled alarm fires: it holds a partial wake lock while it posts the notification
 * carried in the broadcast and starts AlarmService to ring. The notification and its id come from
 * the extras AlarmController packs into the intent. It is shown under that id only when both are
 * present and the id is nonzero, so a broadcast without them still starts the ringing.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        //Acquire the lock
        wl.acquire();

        Bundle extras = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();

        if (extras != null && extras.getBoolean(AlarmConstants.ACTION.ONE_TIME, false)) {
            //Prefix messages from one-time alarms.
            msgStr.append("One time Timer : ");
        }
        Format formatter = new SimpleDateFormat("hh:mm:ss a zzz yyyy");
        msgStr.append(formatter.format(new Date()));

        Notification notification = intent.getParcelableExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION);
        boolean isDebug = intent.getIntExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG, 0) != 0;
        int alarmNotificationId = intent.getIntExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null && alarmNotificationId != 0) {
            nm.notify(alarmNotificationId, notification);
        }

        Intent serviceIntent = new Intent(context, AlarmService.class);
        context.startService(serviceIntent);
        //Release the lock
        wl.release();
    }

}
