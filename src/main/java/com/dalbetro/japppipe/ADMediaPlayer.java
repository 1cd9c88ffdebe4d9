/*
 * Plays one audio asset through an Android MediaPlayer, which the constructor opens and prepares
 * synchronously. The _state field mirrors MediaPlayer's state machine. Each control method checks
 * _didInit and then _state, so a call that is not allowed in the current state is skipped.
 * balanceVolume merges _volume and _pan into per-channel gains. When playback ends, onCompletion
 * records the end and reports it to native code if a deputy handle was set.
 */
package com.dalbetro.japppipe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class ADMediaPlayer implements MediaPlayer.OnCompletionListener
{
    /**
     * This state is tracked by hand because the control methods read it to decide which
     * MediaPlayer calls are allowed.
     */
    public enum ADMediaPlayerState
    {
        ADMediaPlayerState_Idle,       // Not initiated
        ADMediaPlayerState_Initialized,
        ADMediaPlayerState_Prepared,
        ADMediaPlayerState_Started,
        ADMediaPlayerState_Stopped,
        ADMediaPlayerState_Paused,
        ADMediaPlayerState_PlaybackCompleted,
        ADMediaPlayerState_End // Released
    }

    ADMediaPlayerState _state;
    MediaPlayer       _player;
    /**
     * This is true only after the constructor has set the data source and prepared the player.
     * releaseResources clears it, after which most methods return early or give 0.
     */
    boolean           _didInit;
    float             _volume;
    float             _pan;
    /**
     * This holds the count as given; only zero versus nonzero reaches the player.
     */
    int               _loops;

    /**
     * This holds the native-side handle set through setDeputy. A value of 0 means none, and
     * onCompletion then skips the native callback.
     */
    long               _mediaPlayerDeputy;

    public ADMediaPlayer(String fileName)
    {
        ADLog.i(this, "asapppipe", "ADMediaPlayer created " + fileName);

        _mediaPlayerDeputy = 0;

        _didInit = false;
        _volume = 1.0f;
        _pan    = 0.0f;
        _loops  = 0;
        _state  = ADMediaPlayerState.ADMediaPlayerState_Idle;

        _player = new MediaPlayer();
        _player.setOnCompletionListener(this);
        AssetFileDescriptor afd;

        try
        {
            // openFd gives a descriptor plus the asset's offset and length, so the player reads
            // just that slice.
            afd = ADMainActivity.getMainActivity().getAssets().openFd(fileName);
            try
            {
                _player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                // The descriptor is closed once setDataSource has taken its offset and length, or failed.
                afd.close();
            }
            _state = ADMediaPlayerState.ADMediaPlayerState_Initialized;

            // An IOException from either step leaves _didInit false, which disables the player for
            // good.
            _player.prepare();
            _state = ADMediaPlayerState.ADMediaPlayerState_Prepared;
            _didInit = true;
        }
        catch (IOException e)
        {
            ADLog.e(this, "asapppipe", "exception during ADMediaPlayer setup");
        }
    }
    
    public void releaseResources()
    {
        // The later _didInit checks keep methods from touching the now-null player.
        _player.release();
        _player = null;
        _didInit = false;

        _state = ADMediaPlayerState.ADMediaPlayerState_End;
    }
    
    public void setDeputy(long id)
    {
        ADLog.i(this, "asapppipe", "setting ADMediaPlayer deputy...");
        _mediaPlayerDeputy = id;
    }

    private void prepare()
    {
        // Only Initialized and Stopped need preparing before start. After a stop, this prepares
        // again and seeks to 0, so the next play begins at the start.
        if (_state == ADMediaPlayerState.ADMediaPlayerState_Initialized || _state == ADMediaPlayerState.ADMediaPlayerState_Stopped)
        {
            try {
                _player.prepare();
                _state = ADMediaPlayerState.ADMediaPlayerState_Prepared;
                setTime(0.0);
            }
            catch (IOException e)
            {
                ADLog.e(this, "asapppipe", "exception during ADMediaPlayer prepare");
            }
        }
    }

    public void play()
    {
        if (!_didInit)
            return;

        prepare();

        if (_state == ADMediaPlayerState.ADMediaPlayerState_Prepared
            || _state == ADMediaPlayerState.ADMediaPlayerState_Paused
            || _state == ADMediaPlayerState.ADMediaPlayerState_Started
            || _state == ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted)
        {
            balanceVolume();
            _player.start();
            _state = ADMediaPlayerState.ADMediaPlayerState_Started;
        }
    }

    public void stop()
    {
        if (!_didInit)
            return;

        // Idle, Initialized and Stopped are skipped, so repeated stop calls do nothing after the
        // first.
        if (_state == ADMediaPlayerState.ADMediaPlayerState_Prepared
                || _state == ADMediaPlayerState.ADMediaPlayerState_Paused
                || _state == ADMediaPlayerState.ADMediaPlayerState_Started
                || _state == ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted)
        {
            _player.stop();
            _state = ADMediaPlayerState.ADMediaPlayerState_Stopped;
        }
    }

    public void pause()
    {
        if (!_didInit)
            return;

        // Paused is included so a second pause does no harm. Pausing from Prepared or
        // PlaybackCompleted is skipped.
        if (_state == ADMediaPlayerState.ADMediaPlayerState_Started || _state == ADMediaPlayerState.ADMediaPlayerState_Paused)
        {
            _player.pause();
            _state = ADMediaPlayerState.ADMediaPlayerState_Paused;
        }
    }

    public boolean playing()
    {
        boolean isPlaying = false;

        if (!_didInit)
            return isPlaying;

        isPlaying = _player.isPlaying();
        return isPlaying;
    }

    public double currentTime()
    {
        double position = 0.0;

        if (!_didInit)
            return position;

        int millis = _player.getCurrentPosition();
        // This converts milliseconds to seconds, e.g. 1500 becomes 1.5.
        position = millis / 1000.0;
        return position;
    }

    public void setTime(double time)
    {
        if (!_didInit)
            return;

        // Stopped and the unprepared states are excluded because seeking is not allowed there.
        if (      _state == ADMediaPlayerState.ADMediaPlayerState_Started
            ||    _state == ADMediaPlayerState.ADMediaPlayerState_Paused
            ||    _state == ADMediaPlayerState.ADMediaPlayerState_Prepared
            ||    _state == ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted)
        {
            // This converts seconds to milliseconds, truncated toward zero, e.g. 1.2505 becomes
            // 1250.
            int millis = (int)(time * 1000);
            _player.seekTo(millis);
        }
    }

    public double duration()
    {
        double duration = 0.0;

        if (!_didInit)
            return duration;

        int millis = _player.getDuration();
        duration = millis / 1000.0;
        return duration;
    }

    public float volume()
    {
        return _volume;
    }

    public void setVolume(float volume)
    {
        if (!_didInit)
            return;

        _volume = volume;
        balanceVolume();
    }

    public float pan()
    {
        return _pan;
    }

    public void setPan(float pan)
    {
        if (!_didInit)
            return;

        _pan = pan;
        balanceVolume();
    }

    /**
     * Splits _volume between the channels by _pan. Pan -1 gives full left, 0 the centre and 1 full
     * right. Channel gains strictly between 0 and 1 are bent onto a log curve; gains over 1, which
     * a pan off centre gives the louder channel at volumes over 0.5, are held at 1.
     */
    private void balanceVolume()
    {
        if (!_didInit)
            return;

        float slider_value = _pan;
        float maxGain = 100.0f;

        // Pan from -1 to 1 becomes a right share from 0 to 1, and left is its complement, e.g. pan
        // 0.5 gives right 0.75 and left 0.25.
        float right = 0.5f + (slider_value / 2.0f);
        float left  = 1.0f - right;

        // Doubling makes the centre give each channel exactly _volume. With volume 1 and pan 0.5
        // this gives l 0.5 and r 1.5.
        float l = left  * _volume * 2.0f;
        float r = right * _volume * 2.0f;

        // map linear gains in (0, 1) onto a logarithmic curve
        if (l > 0.0f && l < 1.0f)
        {
            // Worked example: l 0.9 becomes 90, and log(100-90)/log(100) is 0.5, so l ends at 0.5.
            // An l of 0.5 ends near 0.151.
            l = maxGain * l;
            l = (float)(Math.log(maxGain - l) / Math.log(maxGain));
            l = 1.0f - l;
        }
        if (r > 0.0f && r < 1.0f)
        {
            r = maxGain * r;
            r = (float)(Math.log(maxGain - r) / Math.log(maxGain));
            r = 1.0f - r;
        }

        _player.setVolume(Math.min(l, 1.0f), Math.min(r, 1.0f));
    }

    public int numberOfLoops()
    {
        if (!_didInit)
            return 0;

        return _loops;
    }

    public void setNumberOfLoops(int loops)
    {
        if (!_didInit)
            return;

        _loops = loops;
        
        // Any nonzero count, negative included, makes the player loop without end; the number is
        // kept only for numberOfLoops.
        if (_loops == 0)
        {
            _player.setLooping(false);
        }
        else
        {
            _player.setLooping(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Recording this state lets play call start again.
        _state = ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted;
        
        if (_mediaPlayerDeputy != 0)
        {
            // success is always passed as true here.
            nativeMediaPlayerDidFinishPlaying(_mediaPlayerDeputy, true);
        }
    }

    public native void nativeMediaPlayerDidFinishPlaying(long deputyInstance, boolean success);
}
