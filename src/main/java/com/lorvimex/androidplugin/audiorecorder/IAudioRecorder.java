/*
 * Start or stop recording to a path, load the take into a sound pool, play or stop it with
 * optional pitch, set volume, and release.
 */
package com.lorvimex.androidplugin.audiorecorder;

/**
 * Recording and playback calls of a microphone recorder.
 */
public interface IAudioRecorder
{
    void releaseAudio();

    void setVolume(float volume);

    void startAudioRecord(String outputPath, String filename, boolean usePersistentPath);

    void loadSoundPool();

    void stopAudioRecord();

    void playAudioRecord(float pitch);

    void playAudioRecord();

    void stopAudioRecordPlay();

    void stopAudioRecordPlay(float pitch);
}
