package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records raw 16-bit stereo PCM from the microphone into a single file on external storage and
 * plays it back. Path and file name arguments are ignored; both record and play use the same fixed
 * file.
 */
public class AudioRecorderController implements IAudioRecorder
{
    private Activity activity;
    private volatile Boolean recording;
    private AudioTrack audioTrack;
    private Integer freqset = 44100;
    private String outputPath = null;
    private float volume = 1f;

    public AudioRecorderController(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void releaseAudio()
    {
    }

    @Override
    public void setVolume(float volume)
    {
        this.volume = volume;
    }

    @Override
    public void startAudioRecord(String outputPath, String filename, boolean usePersistentPath)
    {
        // Recording blocks until stopped, so it runs on its own thread. The output arguments are
        // not used. The flag is set before the thread starts, so a stop that comes first holds.
        recording = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                record();
            }
        }).start();
    }

    public void initAudioRecorder(String outputPath, String filename, boolean usePersistentPath)
    {
    }

    @Override
    public void loadSoundPool()
    {
    }

    private void record()
    {
        // Recording and playback must agree on this file name.
        final File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");

        final String promptStartRecord = "startAudioRecord()\n" + file.getAbsolutePath() + "\n" + freqset;

        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Toast.makeText(activity, promptStartRecord, Toast.LENGTH_LONG).show();

            }
        });

        try
        {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);

            // The minimum buffer size is in bytes, but it is used here as a count of shorts, so
            // each read asks for up to that many samples.
            int bufferSize = AudioRecord.getMinBufferSize(freqset, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            short[] buffer = new short[bufferSize];
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, freqset,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();

            // The loop ends only after stopAudioRecord sets recording to false from another
            // thread; the last read still completes before the check. Recording is volatile, so
            // the change is seen at the next check.
            while (recording)
            {
                int bufferReadResult = recorder.read(buffer, 0, bufferSize);
                // A negative read result means an error; the loop then writes nothing and keeps
                // polling.
                for (int i = 0; i < bufferReadResult; i++)
                {
                    // DataOutputStream writes big-endian shorts, so playback must read them back
                    // with DataInputStream rather than handing raw bytes to AudioTrack.
                    dos.writeShort(buffer[i]);
                }
            }
            recorder.stop();
            recorder.release();
            // Closing the outermost stream flushes the buffered bytes and closes the file too.
            dos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void stopAudioRecord()
    {
        recording = false;

        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Toast.makeText(activity, "stopAudioRecord", Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void playAudioRecord(float pitch)
    {

    }

    @Override
    public void stopAudioRecordPlay()
    {

    }

    @Override
    public void stopAudioRecordPlay(float pitch)
    {

    }

    @Override
    public void playAudioRecord()
    {
        File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");
        int shortSizeInBytes = Short.SIZE / Byte.SIZE;
        // This is a count of shorts, not bytes. For example, a 1000-byte file gives 500 samples;
        // an odd trailing byte is dropped.
        int bufferSizeInBytes = (int) (file.length() / shortSizeInBytes);
        short[] audioData = new short[bufferSizeInBytes];
        try
        {
            InputStream inputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            DataInputStream dis = new DataInputStream(bufferedInputStream);
            int i = 0;
            // available() is used as the end test. It works here because a file stream reports the
            // bytes still unread.
            while (dis.available() > 0)
            {
                audioData[i] = dis.readShort();
                i++;
            }
            dis.close();
            String info = "PlayAudioRecord()\n" + file.getAbsolutePath() + "\n" + freqset;
            // Toast must be shown from a thread with a Looper. Callers run this method on the UI
            // thread.
            Toast.makeText(activity, info, Toast.LENGTH_LONG).show();

            // This passes an input channel mask to an output track, and the sample count is used
            // as the buffer size in bytes. Both must match how the recording was made.
            // The track of the previous play is released before a new one is made.
            if (audioTrack != null)
                audioTrack.release();
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freqset,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes, AudioTrack.MODE_STREAM);
            audioTrack.play();
            // In stream mode, write blocks until all samples are queued. This runs on whatever
            // thread called playAudioRecord.
            audioTrack.write(audioData, 0, audioData.length);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
