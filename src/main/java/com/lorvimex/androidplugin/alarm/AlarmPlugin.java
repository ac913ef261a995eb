/*
 * Static entry points for Unity scripts, delegating every alarm call to one shared
 * AlarmController. The constructor must run first: it captures UnityPlayer.currentActivity into
 * static fields that every static method dereferences. Each method posts its work to the
 * activity's UI thread with runOnUiThread, so when called from another thread it returns before
 * the work runs, and posted calls are carried out in the order made. init has to be posted before
 * any alarm call, because the controller needs it for its context and AlarmManager.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AlarmPlugin {
    /**
     * Starts true, so each action shows a toast until SetDebug(0); the flag only decides these
     * toasts and is not passed to the controller.
     */
    private static boolean isDebug = true;
    private static Activity activity;
    private static AlarmController alarmController;

    /**
     * Each new instance replaces the static activity and controller, so a controller already
     * initialised is dropped and init has to be posted again.
     */
    public AlarmPlugin() {
        activity = UnityPlayer.currentActivity;
        alarmController = new AlarmController(activity);
    }

    /**
     * Any nonzero value enables debug and shows that value in a toast; 0 disables it without a
     * toast.
     */
    public static void SetDebug(final int val) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(val == 0) {
                    isDebug = false;
                } else {
                    isDebug = true;
                    Toast.makeText(activity, "[AlarmPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void init() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.init();
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] init ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * hour and minute go to the controller unchanged; its clamping decides what out-of-range
     * values become.
     */
    public static void setOneTimeAlarm (final int hour, final int minute, final String alarmTitle, final String alarmMessage, final String alarmTickerMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setOneTimeAlarm(hour, minute, alarmTitle, alarmMessage, alarmTickerMessage);
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] oneTimeTimer ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setRepeatingAlarm (final int hour, final int minute, final String alarmTitle, final String alarmMessage, final String alarmTickerMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setRepeatingAlarm(hour, minute, alarmTitle, alarmMessage, alarmTickerMessage);
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setRepeatingAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setRepeatingAlarmWithInterval(final int hour, final int minute, final int repeatDelay, final String alarmTitle, final String alarmMessage, final String alarmTickerMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setRepeatingAlarmWithInterval(hour, minute, repeatDelay, alarmTitle, alarmMessage, alarmTickerMessage);
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setRepeatingAlarmWithInterval ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * second is a delay from now, not a clock second; repeatDelay is in milliseconds.
     */
    public static void setQuickRepeatingAlarmWithInterval(final int second, final int repeatDelay, final String alarmTitle, final String alarmMessage, final String alarmTickerMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.setQuickRepeatingAlarmWithInterval(second, repeatDelay, alarmTitle, alarmMessage, alarmTickerMessage);
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] setQuickRepeatingAlarmWithInterval ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void cancelAlarm () {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.cancelAlarm();
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] cancelAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Silences the ringing and removes the notification, but future repeats stay scheduled until
     * cancelAlarm.
     */
    public static void stopAlarm() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.stopAlarm();
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] stopAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void playAlarm (){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alarmController.playAlarm();
                if(isDebug) {
                    Toast.makeText(activity, "[AlarmPlugin] playAlarm ", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
