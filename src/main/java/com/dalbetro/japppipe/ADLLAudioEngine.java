/*
 * Forwards headset plug and unplug broadcasts to native code. It also runs a high-priority thread
 * that pulls PCM from native code about every 9 ms and streams it to an AudioTrack as 44.1 kHz,
 * 16-bit stereo. The thread starts in the constructor and stops once the deputy is zero at the
 * moment a chunk is due. So setDeputy must give a nonzero handle within roughly 9 ms of
 * construction, and release stops the loop by clearing it.
 */
package com.dalbetro.japppipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ADLLAudioEngine extends BroadcastReceiver 
{
	
	/**
	 * Handle passed to every native call; the audio loop exits when it is zero.
	 */
	public long _audioDeputy = 0;
	public native void nativeHeadphonesDidPlugIn(long deputy);
   	public native void nativeHeadphonesDidUnplug(long deputy);
   	public native void nativeOutput(long deputy,int length, short[] left, short[] right);
   	public native void nativeOutputSingleBuffer(long deputy, int length, short[] buffer);
   	
   	/**
   	 * A state of 0 means unplugged and 1 means plugged in; other values, or a missing extra, are
   	 * ignored.
   	 */
   	public void onReceive(Context context, Intent intent) 
   	{
	    if (intent.hasExtra("state"))
	    {
	    	if (intent.getIntExtra("state", 0) == 0) 
	    		nativeHeadphonesDidUnplug(_audioDeputy);
	    	else if (intent.getIntExtra("state", 0) == 1)
	    		nativeHeadphonesDidPlugIn(_audioDeputy);
	    }
	}
	
	public long _difference;
	public int _latency;	 
  
	MyAudioTrack m_audioTrack=null;
	
	Thread _thread;
	volatile boolean _runThread;
	
	//not being used
	void writeFrames(int size, short[] left, short[] right) { }
	
	private ADLLAudioEngine()
	{		
		_latency = 0;
		_difference = 0;
		_audioDeputy = 0;
		
		ADMainActivity.getMainActivity().registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));		
		_thread = null;
		_runThread = true;
	    _thread = new Thread( new Runnable()
	    {
	    	// 176400 shorts per channel, though at most 650 frames are filled on each pass.
	    	int bufferSize = 44100*2*2;
	    	short[] _left = new short[bufferSize];
	    	short[] _right = new short[bufferSize];
	    	
	    	int framesToWrite = 1024;
	    	// Holds the left and right samples interleaved; 650 frames need 1300 shorts.
	    	short[] _single = new short[200000];
	    	
	    	@Override
    		public void run()
    		{
    			int audioBufferSize = AudioTrack.getMinBufferSize(44100,  AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    			m_audioTrack = new MyAudioTrack(AudioManager.STREAM_MUSIC,44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
    			m_audioTrack.play();	
  
    			long last = System.nanoTime();
    			long diff = 0;
    			long min = 0;
    			long max = 0;
    			while(_runThread)
    			{
	    			long nowns =  System.nanoTime();
	    			
	    			diff = nowns-last;
	    			if(diff<min || min==0)
	    				min = diff;
	    			if(diff>max || max==0)
	    				max = diff;
	    			
	    			// elapsed nanoseconds converted to frames at 44100 Hz
	    			long frames = (long) (diff * 4.41e-05);
	    			//every 10ms
	    			if(frames<400)
	    				continue;
	    			// last is not updated while fewer than 400 frames are due, so time adds up
	    			// until about 9.07 ms have passed; at 10 ms that gives 441 frames. The cap
	    			// limits a long stall, for example 20 ms or 882 frames, to 650 frames.
	    			if(frames>650)
	    				frames=650;
	    			framesToWrite = (int) frames;
	    			
	    			if(framesToWrite>=0)
	    			{
	    				if(_audioDeputy==0)
	    					break;
	    				nativeOutput(_audioDeputy,framesToWrite,_left,_right);
		    			int index = 0;
		    			// Interleaves the samples as left, right, left, right, so write takes
		    			// framesToWrite*2 shorts.
		    			for(int i=0;i<framesToWrite;++i)
		    			{
				    		_single[index] = _left[i];
				    		++index;
				    		_single[index] = _right[i];
				    		++index;
				    	}
		    			if(m_audioTrack==null)
		    				break;
		    			try{
		    				m_audioTrack.write(_single,0,framesToWrite*2);
		    			}catch(Exception e){;}
	    			}
	    			// Updated only after the write, so time spent producing audio counts toward
	    			// the next chunk.
	    			last = nowns;
    			}
    		}
    	});
    	
    	_thread.setPriority(Thread.MAX_PRIORITY);
    	_thread.start(); 
	}
					
	/**
	 * Returns _latency plus _difference, with the latter truncated to an int.
	 */
	int latency(){
		return _latency+(int)_difference;
	}
	      
	public void setDeputy(long deputy)
	{
		_audioDeputy = deputy;
	}
	
	void play(){
		m_audioTrack.play();
	}
	
	void stop(){
		m_audioTrack.pause();
	}
	
	/**
	 * Clears the run flag and the deputy so the loop ends at its next check, then unregisters the
	 * receiver and frees the track.
	 */
	void release(){
		_runThread = false;
		ADMainActivity.getMainActivity().unregisterReceiver(this);
		m_audioTrack.flush();
		m_audioTrack.release();
		m_audioTrack = null;
		_audioDeputy = 0;
	}
}
