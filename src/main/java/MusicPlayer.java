/*
 * Plays one MIDI resource at a time through the single shared instance returned by getInstance.
 * play records the resource and loop count, then hands off to a background thread whose run method
 * builds, prepares and starts the player. stop stops the player, releases it and closes it. The
 * loader field is non-null while that thread is working.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable
{
	private static MusicPlayer instance;
	private Thread loader;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * This is the shared level passed to VolumeControl.setLevel. play starts nothing while it is
	 * zero or below, and the constructor sets it to 1.
	 */
	private static int volume;
	public boolean isLooping = false;
	public String currentMusic;
	private int loopCount;

	private MusicPlayer()
	{
		volume = 1;
	}

	public static MusicPlayer getInstance()
	{
		if(instance == null)
		{
			instance = new MusicPlayer();
		}

		return instance;
	}

	public final boolean isPlaying()
	{
		return this.player == null?false:this.player.getState() == Player.STARTED;
	}

	public final void play(String music, int loops)
	{
		if(this.loader == null)
		{
			while(this.loader != null)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch(Exception e)
				{
				}
			}

			try
			{
				// If this resource is already playing, play returns without restarting it. The
				// check compares references, so an equal string held in a different object still
				// restarts the track.
				if(this.player != null && this.player.getState() == Player.STARTED && this.currentMusic == music)
				{
					return;
				}

				if(this.player != null)
				{
					this.stop();
				}

				this.currentMusic = music;
				// Zero becomes -1, which setLoopCount treats as looping forever. So play(x, 0)
				// sets isLooping to true, while play(x, 3) sets it to false.
				this.loopCount = loops == 0?-1:loops;
				this.isLooping = this.loopCount < 0;
				if(Game.SND)
				{
					if(volume > 0)
					{
						// Loading and starting happen on a separate thread; loader is set until run
						// finishes, and play and stop do nothing meanwhile.
						this.loader = new Thread(this);
						this.loader.start();
					}

					return;
				}
			}
			catch(Exception e)
			{
				return;
			}
		}

	}

	public final void run()
	{
		try
		{
			this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.currentMusic), "audio/midi");
			// Moves through UNREALIZED to REALIZED to PREFETCHED before start.
			if(this.player.getState() == Player.UNREALIZED)
			{
				this.player.realize();
			}

			if(this.player.getState() == Player.REALIZED)
			{
				this.player.prefetch();
			}

			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
			this.volumeControl.setLevel(volume);
			this.player.setLoopCount(this.loopCount);
			this.player.start();
		}
		catch(MediaException e)
		{
		}
		catch(IOException e)
		{
		}
		finally
		{
			// This is cleared whether loading succeeded or threw, so later play and stop calls go
			// through either way. Media and I/O errors are dropped silently.
			this.loader = null;
		}
	}

	public final void stop()
	{
		if(this.loader == null)
		{
			try
			{
				if(this.player != null)
				{
					if(this.player.getState() == Player.STARTED)
					{
						this.player.stop();
					}

					// This is checked after stopping, since a stopped player falls back to
					// PREFETCHED. deallocate releases its resources before close.
					if(this.player.getState() == Player.PREFETCHED)
					{
						this.player.deallocate();
					}

					this.player.close();
					this.player = null;
					this.volumeControl = null;
				}
			}
			catch(Exception e)
			{
			}
		}

	}
}
