/*
 * Exposes static entry points that pass recording and playback commands to one shared MicRecorder.
 * Each command is posted to the activity's UI thread, so commands run there one at a time in the
 * order they were posted, and each call returns before its work is done. The constructor stores
 * the current Unity activity and the recorder in static fields. It must run before any static
 * method, because each one uses activity. initAudioRecorder sets the file that start and load use,
 * and loadRecordedAudio must finish loading before playAudioRecord plays anything.
 */
package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class AudioRecorderPlugin
{
    /**
     * These are static, so all instances share them. Building a second instance replaces both
     * fields with a new recorder, and any state the old recorder held is no longer reachable.
     */
    private static Activity activity = null;
    private static MicRecorder micRecorder = null;
    /**
     * Debug toasts are on by default. This flag is read and written only inside UI-thread
     * runnables, so only that one thread touches it.
     */
    private static boolean isDebug = true;

    public AudioRecorderPlugin()
    {
        activity = UnityPlayer.currentActivity;
        micRecorder = new MicRecorder(activity);
    }

    /**
     * Any nonzero value turns debug on and shows the value, so 2 shows "enable debug 2". A value
     * of 0 turns it off without a toast. The change applies to commands that run after it on the
     * UI thread.
     */
    public static void SetDebug(final int val)
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (val == 0)
                    isDebug = false;
                else
                {
                    isDebug = true;
                    Toast.makeText(activity, "[AudioRecorderPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets the output file path that startAudioRecord writes to and loadRecordedAudio reads from,
     * so it has to be posted before either of them.
     */
    public static void initAudioRecorder(final String outputPath, final String filename, final boolean usePersistentPath)
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                micRecorder.initAudioRecorder(outputPath, filename, usePersistentPath);
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] initAudioRecorder outputPath " + outputPath + " filename  " + filename + " usePersistentPath " + usePersistentPath, Toast.LENGTH_SHORT).show();
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] initAudioRecorder", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void setVolume(final float volume)
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] setVolume volume " + volume, Toast.LENGTH_SHORT).show();
                micRecorder.setVolume(volume);
            }
        });
    }

    /**
     * Calling this while a recording is running does nothing, because MicRecorder checks its own
     * recording flag.
     */
    public static void startAudioRecord()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                micRecorder.startAudioRecord();
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] start audio recordin", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a new sound pool from the recorded file. playAudioRecord does nothing until that load
     * completes.
     */
    public static void loadRecordedAudio()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                micRecorder.loadSoundPool();
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] loadRecordedAudio", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void stopAudioRecord()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] stop audio recording", Toast.LENGTH_SHORT).show();
                micRecorder.stopAudioRecord();
            }
        });
    }

    /**
     * MicRecorder caps a pitch of 2 or more to 1.9. It ignores a call made while the previous play
     * has not yet run its length.
     */
    public static void playAudioRecord(final float pitch)
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] play audio record, pitch: " + pitch, Toast.LENGTH_SHORT).show();
                micRecorder.playAudioRecord(pitch);
            }
        });
    }

    public static void stopAudioRecordPlay()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] stop audio record play", Toast.LENGTH_SHORT).show();
                micRecorder.stopAudioRecordPlay();
            }
        });
    }

    public static void pauseAudioRecordPlay()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] pause AudioRecord Play", Toast.LENGTH_SHORT).show();
                micRecorder.pauseAudioRecordPlay();
            }
        });
    }

    /**
     * Stops any recording and any playback.
     */
    public static void releaseAudio()
    {
        activity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                micRecorder.releaseAudio();
                if (isDebug)
                    Toast.makeText(activity, "[AudioRecorderPlugin] releaseAudio", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
