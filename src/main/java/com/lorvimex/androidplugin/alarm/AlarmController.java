/*
 * Schedules and clears alarms through the system AlarmManager and starts or stops the ringing
 * service. Each scheduling method builds an ongoing notification and clamps the requested time. It
 * then packs the notification, the one-time flag, the notification id and the debug flag into a
 * broadcast intent for AlarmManagerBroadcastReceiver and registers a wake-up alarm on the wall
 * clock. When the alarm fires, the receiver posts that notification and starts AlarmService;
 * stopAlarm later stops the service and removes the notification. init must run before any
 * scheduling, cancel, stop or play call, because it fills in the context and AlarmManager those
 * calls use.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class AlarmController {
    private boolean isDebug = false;
    private Context context;
    private AlarmManager alarmManager;
    private AudioManager audioManager;
    /**
     * Counts notifications built by this instance; it is incremented before use, so the first
     * notification carries the number 1.
     */
    private int numMessages = 0;
    private Activity activity;
    private Ringtone ringtone;

    /**
     * Only stores the activity; createNotificationSimple works right away, but context and
     * AlarmManager stay null until init.
     */
    public AlarmController(Activity a) {
        this.activity = a;
    }

    public void SetDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Calling it again replaces the context and AlarmManager but keeps an AudioManager already
     * obtained.
     */
    public void init () {
        this.context = this.activity.getApplicationContext();
        this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Builds the notification shown when an alarm fires; every scheduling method here passes false
     * for vibration and sound, so those branches are not taken by them.
     */
    public Notification createNotificationSimple(String alarmTitle, String alarmMessage, String alarmTickerMessage, boolean isVibrate, boolean isSound) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.activity);
        mBuilder.setContentTitle(alarmTitle);
        mBuilder.setContentText(alarmMessage);
        mBuilder.setTicker(alarmTickerMessage);

        Resources res = this.activity.getResources();
        // getIdentifier looks both resources up by name in the app package and yields 0 when one
        // is missing; that 0 then becomes the icon id or the last segment of the sound URI.
        int notificationIconResourceId = res.getIdentifier("ic_launcher", "drawable", this.activity.getPackageName());
        int alarmSoundResourceId = res.getIdentifier("alert", "raw", this.activity.getPackageName());
        mBuilder.setSmallIcon(notificationIconResourceId);
        mBuilder.setNumber(++numMessages);
        // Ongoing and not auto-cancelled, so tapping it leaves it in place; stopAlarm removes it
        // by ALARM_NOTIFICATION_ID.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);

        if (isVibrate) {
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        mBuilder.setLights(Color.RED, 3000, 3000);
        if (isSound) {
            mBuilder.setSound(Uri.parse("android.resource://"
                    + this.activity.getPackageName() + "/" + alarmSoundResourceId));
        }
        Intent resultIntent = new Intent(this.activity, this.activity.getClass());
        resultIntent.putExtra("isOpenByNotification", 1);
        resultIntent.setAction("com.lorvimex.androidplugin.MainActivity");
        resultIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // built, so each build overwrites its extras instead of adding a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.activity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    /**
     * Fires once at the given time of the current date; the notification travels inside the
     * intent, so its content is fixed when the alarm is scheduled.
     */
    public void setOneTimeAlarm(int hourOfDay, int minute, String alarmTitle, String alarmMessage, String alarmTickerMessage) {
        Notification notification = this.createNotificationSimple(alarmTitle, alarmMessage, alarmTickerMessage, false, false);

        // Every alarm uses the same receiver intent and request code 0, so scheduling a new alarm
        // replaces the previous one, FLAG_UPDATE_CURRENT puts in its extras, and cancelAlarm
        // matches it.
        Intent intent = new Intent(this.context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.TRUE);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, AlarmConstants.CODE.ALARM_NOTIFICATION_ID);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG, this.isDebug);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Out-of-range values are bent into range, not rejected: a negative hour becomes 1, a
        // negative minute 0, an hour of 24 or more becomes 24, and a minute of 60 or more becomes
        // minute 0 of the next hour, or hour 1 when the hour was 24. For example 9:75 becomes
        // 10:00 and 30:90 becomes 1:00.
        if (hourOfDay < 0) {
            hourOfDay = 1;
        }
        if (minute < 0) {
            minute = 0;
        }
        if (hourOfDay >= 24) {
            hourOfDay = 24;
        }
        if (minute >= 60) {
            if (hourOfDay != 24) {
                hourOfDay += 1;
            } else {
                hourOfDay = 1;
            }
            minute = 0;
        }

        // Only hour and minute are replaced: the date stays today's, and seconds and milliseconds
        // keep their current values. With the lenient default Calendar, an hour of 24 rolls over
        // to midnight of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        this.alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Same intent and clamping as setOneTimeAlarm, but marked not one-time and repeated about once
     * a day from the first trigger.
     */
    public void setRepeatingAlarm(int hourOfDay, int minute, String alarmTitle, String alarmMessage, String alarmTickerMessage) {
        Notification notification = this.createNotificationSimple(alarmTitle, alarmMessage, alarmTickerMessage, false, false);

        Intent intent = new Intent(this.context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, AlarmConstants.CODE.ALARM_NOTIFICATION_ID);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG, this.isDebug);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (hourOfDay < 0) {
            hourOfDay = 1;
        }
        if (minute < 0) {
            minute = 0;
        }
        if (hourOfDay >= 24) {
            hourOfDay = 24;
        }
        if (minute >= 60) {
            if (hourOfDay != 24) {
                hourOfDay += 1;
            } else {
                hourOfDay = 1;
            }
            minute = 0;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        this.alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY , pendingIntent);
    }

    /**
     * Like setRepeatingAlarm, but repeatDelay is passed straight through as the milliseconds
     * between deliveries, e.g. 60000 for once a minute.
     */
    public void setRepeatingAlarmWithInterval(int hourOfDay, int minute, int repeatDelay, String alarmTitle, String alarmMessage, String alarmTickerMessage) {
        Notification notification = this.createNotificationSimple(alarmTitle, alarmMessage, alarmTickerMessage, false, false);

        Intent intent = new Intent(this.context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, AlarmConstants.CODE.ALARM_NOTIFICATION_ID);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG, this.isDebug);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (hourOfDay < 0) {
            hourOfDay = 1;
        }
        if (minute < 0) {
            minute = 0;
        }
        if (hourOfDay >= 24) {
            hourOfDay = 24;
        }
        if (minute >= 60) {
            if (hourOfDay != 24) {
                hourOfDay += 1;
            } else {
                hourOfDay = 1;
            }
            minute = 0;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        // The interval is an int of milliseconds, so it can be at most Integer.MAX_VALUE, a little
        // under 25 days.
        this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                repeatDelay, pendingIntent);
    }

    public void setQuickRepeatingAlarmWithInterval(int second, int repeatDelay, String alarmTitle, String alarmMessage, String alarmTickerMessage) {
        Notification notification = this.createNotificationSimple(alarmTitle, alarmMessage, alarmTickerMessage, false, false);

        Intent intent = new Intent(this.context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra(AlarmConstants.ACTION.ONE_TIME, Boolean.FALSE);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION_ID, AlarmConstants.CODE.ALARM_NOTIFICATION_ID);
        intent.putExtra(AlarmConstants.ACTION.ALARM_NOTIFICATION, notification);
        intent.putExtra(AlarmConstants.ACTION.ALARM_IS_DEBUG, this.isDebug);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // The delay is clamped to 0..60 seconds and added to the current time, e.g. second = 5
        // triggers at now + 5000 ms and second = 90 at now + 60000 ms.
        if (second < 0) {
            second = 0;
        }
        if (second >= 60) {
            second = 60;
        }

        // The trigger time is wall-clock based, so the RTC clock is used
        this.alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, second * 1000L + calendar.getTimeInMillis(),
                repeatDelay, pendingIntent);
    }

    public void cancelAlarm() {
        Intent intent = new Intent(this.context, AlarmManagerBroadcastReceiver.class);
        // PendingIntent matching ignores extras, so this bare intent finds the broadcast
        // registered by any scheduling method. A ringing alarm or a posted notification is left
        // alone; stopAlarm handles those.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
        this.alarmManager.cancel(pendingIntent);
    }

    /**
     * Stopping a running AlarmService runs its onDestroy, which stops the ringtone; the scheduled
     * alarm itself stays registered.
     */
    public void stopAlarm() {
        Intent intent = new Intent(this.context, AlarmService.class);
        this.context.stopService(intent);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(AlarmConstants.CODE.ALARM_NOTIFICATION_ID);
    }

    /**
     * Plays the ringtone at once through AlarmService, with no notification or scheduled alarm;
     * each call triggers another onStartCommand.
     */
    public void playAlarm() {
        Intent intent = new Intent(context, AlarmService.class);
        this.context.startService(intent);
    }
}
