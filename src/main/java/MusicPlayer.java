import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable
{
	private static MusicPlayer mp;
	private Thread t;
	private Player pl;
	private VolumeControl vl;
	private static int Vo;
	public boolean isLooping = false;
	public String currentMusic;
	private int looping;

	private MusicPlayer()
	{
		// The second assignment wins, so the volume level starts at 1.
		Vo = 70;
		Vo = 1;
	}

	public static MusicPlayer sp()
	{
		if(mp == null)
		{
			mp = new MusicPlayer();
		}

		return mp;
	}

	public final boolean isPlaying()
	{
		// 400 is the STARTED state of a media Player.
		return this.pl == null?false:this.pl.getState() == 400;
	}

	public final void play(String music, int loops)
	{
		if(this.t == null)
		{
			while(this.t != null)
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
				// The match compares references, so the same tune loaded from an equal but
				// separate string restarts.
				if(this.pl != null && this.pl.getState() == 400 && this.currentMusic == music)
				{
					return;
				}

				if(this.pl != null)
				{
					this.stop();
				}

				this.currentMusic = music;
				// A loop count of 0 means loop forever, which is -1 in setLoopCount.
				this.looping = loops == 0?-1:loops;
				this.isLooping = this.looping < 0;
				if(Game.SND)
				{
					if(Vo > 0)
					{
						// Loading and starting happen on a separate thread; t stays set until run
						// finishes, and play and stop do nothing meanwhile.
						this.t = new Thread(this);
						this.t.start();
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
			this.pl = Manager.createPlayer(this.getClass().getResourceAsStream(this.currentMusic), "audio/midi");
			// Moves through UNREALIZED (100) to REALIZED (200) to PREFETCHED before start.
			if(this.pl.getState() == 100)
			{
				this.pl.realize();
			}

			if(this.pl.getState() == 200)
			{
				this.pl.prefetch();
			}

			this.vl = (VolumeControl)((Controllable)this.pl).getControl("VolumeControl");
			this.vl.setLevel(Vo);
			this.pl.setLoopCount(this.looping);
			this.pl.start();
		}
		catch(MediaException e)
		{
		}
		catch(IOException e)
		{
		}
		finally
		{
			this.t = null;
		}
	}

	public final void stop()
	{
		// Does nothing while the loader thread is still running.
		if(this.t == null)
		{
			try
			{
				if(this.pl != null)
				{
					if(this.pl.getState() == 400)
					{
						this.pl.stop();
					}

					if(this.pl.getState() == 300)
					{
						this.pl.deallocate();
					}

					this.pl.close();
					this.pl = null;
					this.vl = null;
				}
			}
			catch(Exception e)
			{
			}
		}

	}
}
