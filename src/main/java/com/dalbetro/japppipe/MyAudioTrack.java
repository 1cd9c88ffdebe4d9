package com.dalbetro.japppipe;

import android.media.AudioTrack;

/**
 * The stream that ADLLAudioEngine's thread writes its interleaved PCM to.
 */
public class MyAudioTrack extends AudioTrack
{
    public MyAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
    {
        // Every argument goes to AudioTrack unchanged, and the subclass adds no behaviour.
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }
}
