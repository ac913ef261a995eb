/*
 * Process-wide holder of the one ringtone that sounds the alarm, shared by AlarmService starts and
 * stops through getInstance. play raises the ring volume if it is low and sounds the default alarm
 * tone; stop silences the tone and drops it.
 */
package com.lorvimex.androidplugin.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmRingManager {
    private static AlarmRingManager instance;
    private Ringtone ringtone;
    private AudioManager audioManager;

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    public static AlarmRingManager getInstance() {
        if (instance == null) {
            instance = new AlarmRingManager();
        }
        return instance;
    }

    public void play(Context context) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Raises the ring stream to its maximum when it sits below half, e.g. with a maximum of 7
        // a level of 3 (0.43) is raised to 7 while 4 (0.57) is kept.
        if ((float) this.audioManager.getStreamVolume(AudioManager.STREAM_RING) / maxVolume < 0.5f) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // The ringtone is created on the first play after a stop, with the context of that play.
        if (this.ringtone == null) {
            this.ringtone = RingtoneManager.getRingtone(context, alarmSound);
        }
        this.ringtone.play();
    }

    public void stop() {
        if (this.ringtone != null) {
            this.ringtone.stop();
            this.ringtone = null;
        }
    }
}
