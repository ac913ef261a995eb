package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records AAC audio into a 3GPP file with MediaRecorder, then plays it back through a SoundPool.
 * Call initAudioRecorder first to set outputFile.
 */
public class MicRecorder
{
    private String outputFile = null;
    private boolean isRecording = false;
    private SoundPool soundPool = null;
    private int soundID, streamID;
    /** The recording's length in milliseconds, and the uptime at which the last play ends. */
    private long duration, playEnds;
    private boolean plays = false, loaded = false;
    private float volume = 1;
    private MediaRecorder myRecorder;

    private Activity activity;
    
    public MicRecorder(Activity activity)
    {
        this.activity = activity;
    }

    public void loadSoundPool()
    {
        loaded = false;

        // Each call creates a new pool, so the previous one is released first.
        if (soundPool != null)
            soundPool.release();
        createOldSoundPool();

        // load is asynchronous. playAudioRecord does nothing until the listener sets loaded to
        // true.
        soundID = soundPool.load(outputFile, 1);

        // SoundPool tells nothing when a sound ends, so the recording's length tells when a play
        // is over.
        MediaPlayer player = MediaPlayer.create(activity, Uri.fromFile(new File(outputFile)));
        duration = 0;
        if (player != null)
        {
            duration = player.getDuration();
            player.release();
        }
    }

    protected void createNewSoundPool()
    {
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();

    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool()
    {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
            {
                loaded = true;
            }
        });
    }

    public void initAudioRecorder(String outputPath, String filename, boolean usePersistentPath)
    {
        if (!usePersistentPath)
        {
            // The path is joined to filename without a separator, so outputPath should end with a
            // slash. For example, "rec/" plus "a" gives ".../rec/a.3gpp".
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + outputPath;
            if (!new File(path).exists())
                new File(path).mkdirs();

            outputFile = path + filename + ".3gpp";
        }
        else
        {
            // A persistent path is used as given, with a slash added before the file name.
            outputFile = outputPath + "/" + filename + ".3gpp";
        }
    }

    public void startAudioRecord()
    {
        if (!isRecording)
        {
            myRecorder = new MediaRecorder();

            try
            {
                //Step 1: set audio source
                myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                //Step 2: set output format and file path for storing the audio
                myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                // MediaRecorder requires setOutputFile after setOutputFormat and before prepare;
                // changing this order throws IllegalStateException.
                myRecorder.setOutputFile(outputFile);

                //Step 3: Set the encoding
                //3.1: audio encoder
                myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                //4. Prepare, start
                try
                {
                    myRecorder.prepare();
                    myRecorder.start();
                    // This flag is set only after start succeeds, so a failed start allows a retry.
                    isRecording = true;
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            // A recorder that did not start is released, so a retry does not leak it.
            if (!isRecording)
            {
                myRecorder.release();
                myRecorder = null;
            }
        }
    }

    public void stopAudioRecord()
    {
        if (isRecording)
        {
            releaseRecorder();
        }
    }

    private void releaseRecorder()
    {
        try
        {
            if (myRecorder != null)
            {
                // stop throws a RuntimeException when no valid data was captured. The recorder
                // is released and the flag reset all the same, below.
                myRecorder.stop();
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (myRecorder != null)
            {
                myRecorder.release();
                myRecorder = null;
            }
            isRecording = false;
        }
    }

    public void releaseAudio()
    {
        releaseRecorder();
        stopAudioRecordPlay();
    }

    public void playAudioRecord(float pitch)
    {
        // A play that has run its length is over, so it no longer blocks the next one.
        if (loaded && (!plays || SystemClock.uptimeMillis() >= playEnds))
        {
            // Pitch is capped at 1.9 because SoundPool accepts rates from 0.5 to 2.0.
            if (pitch >= 2)
                pitch = 1.9f;

            if (soundPool != null)
                streamID = soundPool.play(soundID, volume, volume, 1, 0, pitch);
            playEnds = SystemClock.uptimeMillis() + (long) (duration / Math.max(pitch, 0.5f));
            plays = true;
        }
    }

    public void stopAudioRecordPlay()
    {
        if (plays)
        {
            if (soundPool != null)
            {
                soundPool.stop(streamID);
                // The sound is reloaded after stopping, which resets soundID. The old sound is
                // unloaded, and play waits until the new one has loaded.
                soundPool.unload(soundID);
                loaded = false;
                soundID = soundPool.load(outputFile, 1);
            }
            plays = false;
        }

    }

    public void pauseAudioRecordPlay()
    {
        if (plays)
        {
            if (soundPool != null)
            {
                soundPool.pause(streamID);
                // Pausing also reloads and clears plays, so the next play starts from the
                // beginning rather than resuming.
                soundPool.unload(soundID);
                loaded = false;
                soundID = soundPool.load(outputFile, 1);
            }
            plays = false;
        }
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
    }

}
