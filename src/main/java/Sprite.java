/*
 * Wraps a SpriteInstance with its own animation, frame, position and loop state, and steps frames
 * forward or backward. The SpriteInstance is shared state. Each draw or rect query first sets its
 * sequence, frame and offset from this object's fields, so several wrappers can use one instance.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
	SpriteInstance sprite;
	/**
	 * Set when the frame advances or the animation is reset. nextFrame clears it once a limited
	 * loop has run out.
	 */
	boolean dirty;
	private boolean infinite = true;
	int timer = 0;
	int animId = 0;
	int frameId = 0;
	int offsetX;
	int offsetY;
	/**
	 * Remaining passes for a limited loop, read only while infinite is false.
	 */
	private int passes = 0;
	boolean reverse = false;

	public Sprite(SpriteInstance sprite)
	{
		this.sprite = sprite;
	}

	public final void drawAt(Graphics g, int x, int y)
	{
		drawFrame(g, animId, frameId, x, y);
	}

	public final void drawFrame(Graphics g, int anim, int frame, int x, int y)
	{
		sprite.setSequence(anim);
		sprite.selectFrame(frame);
		sprite.setOffsetX(x);
		sprite.setOffsetY(y);
		sprite.paint(g);
	}

	public final void draw(Graphics g)
	{
		drawFrame(g, animId, frameId, offsetX, offsetY);
	}

	public void drawRelative(Graphics g, int viewX, int viewY)
	{
		drawFrame(g, animId, frameId, offsetX - viewX, offsetY - viewY);
	}

	public final void setLoop(int count)
	{
		passes = count;
		infinite = false;
		// A negative count means loop forever.
		if(count < 0)
		{
			infinite = true;
		}

	}

	// reverse runs the sequence backwards
	public final void nextFrame()
	{
		if(reverse)
		{
			if(passes > 0 || infinite || frameId != 0)
			{
				// Adding the length before the modulo wraps frame 0 to the last frame: with length
				// 4, 0 becomes 3.
				frameId = (--frameId + sprite.getSequenceLength(animId)) % sprite.getSequenceLength(animId);
				dirty = true;
				if(frameId == 0 && infinite == false)
				{
					--passes;
				}
			}
			else
			{
				dirty = false;
			}
		}
		else if(passes > 0 || infinite || frameId != sprite.getSequenceLength(animId) - 1)
		{
			frameId = ++frameId % sprite.getSequenceLength(animId);
			dirty = true;
			if(frameId == sprite.getSequenceLength(animId) - 1 && infinite == false)
			{
				--passes;
			}
		}
		else
		{
			dirty = false;
		}
	}

	public final void playAnimation(int animId)
	{
		this.animId = animId;
		if(reverse)
		{
			this.frameId = sprite.getSequenceLength(this.animId) - 1;
		}
		else
		{
			this.frameId = 0;
		}
		dirty = true;
		infinite = true;
	}

	public final void setAnimation(int animId)
	{
		// Unlike playAnimation, reselecting the current animation keeps its frame, so calling this
		// every tick does not restart it. Both return to infinite looping.
		if(animId != this.animId)
		{
			this.animId = animId;
			if(reverse)
			{
				this.frameId = sprite.getSequenceLength(this.animId) - 1;
			}
			else
			{
				this.frameId = 0;
			}
		}

		dirty = true;
		infinite = true;
	}

	public final void setFrameIndex(int index)
	{
		if(index < 0)
		{
			index = 0;
		}

		// Negative indices are clamped to 0 and larger ones wrap by the sequence length.
		frameId = index % sprite.getSequenceLength(animId);
	}

	public int[] getRect(int index)
	{
		return offsetRect(index, offsetX, offsetY);
	}

	public final int[] offsetRect(int index, int x, int y)
	{
		sprite.setSequence(animId);
		sprite.selectFrame(frameId);
		int[] box = sprite.getEntryTransform(index);
		// The box for the current frame is shifted by the given position, and a null box is
		// returned as is.
		if(box != null)
		{
			box[0] += x;
			box[1] += y;
		}
		return box;
	}

	public void setOffsetX(int x)
	{
		this.offsetX = x;
	}

	public void setOffsetY(int y)
	{
		this.offsetY = y;
	}
}
