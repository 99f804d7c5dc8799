/*
 * Plays sound resources through a SoundPool with four streams, using a shared speed and left/right
 * volume. setVolume and setBalance work together: each balance change re-derives both channel
 * volumes from the last master volume.
 */
package datamaster.co.uk.easybook;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class ClsAudio
{
	private SoundPool sndPool;
	private Context pContext;
    private float rate = 1.0f;
    private float masterVolume = 1.0f;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private float balance = 1.0f;

	public ClsAudio(Context context)
    {
		// Set up a new sound pool with four streams
		sndPool = new SoundPool(4,AudioManager.STREAM_RING,0);
        pContext=context;
	}
	
	public int load(int resource)
	{
		return sndPool.load(pContext, resource, 1);
	}
	
	public void play(int id)
	{
		sndPool.play(id, leftVolume, rightVolume, 1, 0, rate);
	}

	public void setVolume(float volume)
	{
		masterVolume = volume;
		// A balance below 1 lowers the right channel; for example, volume 0.8 at balance 0.5 gives
		// left 0.8 and right 0.4. At 1 or above the left channel drops instead, so balance 1.5
		// gives right 0.8 and left 0.4.
		if (balance < 1.0f)
		{
			leftVolume = masterVolume;
			rightVolume = masterVolume * balance;
		}
		else
		{
			rightVolume = masterVolume;
			leftVolume = masterVolume * (2.0f - balance);
		}
	}
	
	public void setSpeed(float speed)
	{
		rate = speed;
        // The rate is clamped to 0.01–2.0 before play uses it.
        if (rate < 0.01f) rate = 0.01f;
        if (rate>2.0f) rate=2.0f;
	}
	
	public void setBalance(float bal)
	{
		balance = bal;
		setVolume(masterVolume);
	}
	
	public void unloadAll()
	{
		sndPool.release();
	}
}
