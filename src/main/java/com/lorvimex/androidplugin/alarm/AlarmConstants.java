/*
 * Shared intent extra keys and the single notification id used when scheduling, delivering and
 * cancelling the alarm notification.
 */
package com.lorvimex.androidplugin.alarm;

public class AlarmConstants {
    public interface ACTION {
        String ALARM_NOTIFICATION_ID = "alarmNotificationId";
        String ALARM_NOTIFICATION = "alarmNotification";
        String ALARM_IS_DEBUG = "alarmNotificationDebug";
        String ACTIVITY = "activity";
        String ONE_TIME = "onetime";
    }
    public interface CODE {
        int ALARM_NOTIFICATION_ID = 301;
    }
}
