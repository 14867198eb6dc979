import app.collections.ObjectList;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite
{
	// state values; which slots are used depends on type
	int[] attributes;
	ObjectList path;
	public int effectCount = 0;
	public int[][] effects = new int[10][5];
	public ObjectList effectIcons = new ObjectList();
	int[] roam = new int[]{0,0,0,0};
	// per-tile count of actors standing on it
	public static byte[][] on;
	private Player2 blocker;
	String event = null;
	int type;
	public boolean isPlayer;
	String talkText = "";
	public String mapName = null;
	private Sprite indicator;
	static Player2 nearby;

	final boolean gainExperience(int amount)
	{
		boolean flag = false;
		attributes[8]+= amount;
		// Levels up only when the points strictly exceed levelThreshold(attributes[7]); landing exactly on
		// the threshold does nothing.
		if(attributes[8] > Player2.levelThreshold(attributes[7]))
		{
			++attributes[7];
			if(attributes[7] > 100)
			{
				attributes[7] = 100;
			}

			// Surplus points past the threshold are dropped, so one large gain raises at most one
			// level per call.
			attributes[8] = 0;
			// Every listed slot grows by the matching entry of the rolled array, so that array
			// must hold at least 32 entries.
			int[] gains = Game.rollGains(attributes[38] + 3);
			attributes[10] += gains[10];
			attributes[13] += gains[13];
			attributes[14] += gains[14];
			attributes[16] += gains[16];
			attributes[15] += gains[15];
			attributes[17] += gains[17];
			attributes[18] += gains[18];
			attributes[19] += gains[19];
			attributes[20] += gains[20];
			attributes[21] += gains[21];
			attributes[22] += gains[22];
			attributes[31] += gains[31];
			// Refills HP (slot 9) and MP (slot 12) to their new maximums after the raise.
			attributes[9] = attributes[10];
			attributes[12] = attributes[13];
			flag = true;
		}
		return flag;
	}

	// points needed to go up from the given level
	static int levelThreshold(int level)
	{
		// Cubic growth, for example level 2 needs 8 + 4 + 4 + 100 = 116 and level 10 needs 1000 +
		// 100 + 20 + 100 = 1220.
		return level * level * level + level * level + (level << 1) + 100;
	}

	final void setSlot(int val)
	{
		attributes[23] = val;
	}

	/**
	 * Adds to attributes[12] and clamps it to the range 0 to attributes[13]; negative amounts lower it.
	 */
	final void applyMpDelta(int amount)
	{
		attributes[12] += amount;
		if(attributes[12] > attributes[13])
		{
			attributes[12] = attributes[13];
		}

		if(attributes[12] < 0)
		{
			attributes[12] = 0;
		}

	}

	/**
	 * Adds to attributes[9] and clamps the result to the range 0 to attributes[10].
	 */
	final void applyHpDelta(int amount)
	{
		attributes[9] += amount;
		if(attributes[9] > attributes[10])
		{
			attributes[9] = attributes[10];
		}

		if(attributes[9] < 0)
		{
			attributes[9] = 0;
		}

	}

	final int getMaxHealth()
	{
		// Zero or below in attributes[10] is reported as 100, so callers never get a zero to
		// divide by.
		return attributes[10] <= 0? 100:attributes[10];
	}

	/**
	 * Returns the slot whose id column matches and whose time column is nonzero, or -1 if none
	 * does.
	 */
	public final int findSlotEffect(int id)
	{
		int found = -1;
		int index = 0;

		while(index < effectCount)
		{
			if(effects[index][0] != 0 && effects[index][4] == id)
			{
				found = index;
				break;
			}

			++index;
		}

		return found;
	}

	/**
	 * A slot counts down while its time is positive and is removed once it reaches zero. Removing
	 * shifts the next slot into place, so the index only advances when nothing was removed. A
	 * negative time never reaches zero and never expires.
	 */
	public final void updateEffects()
	{
		int index = 0;

		while(true)
		{
			while(index < effectCount)
			{
				if(effects[index][0] > 0)
				{
					--effects[index][0];
				}

				if(effects[index][0] == 0)
				{
					removeEffect(index);
				}
				else
				{
					++index;
				}
			}

			return;
		}
	}

	/**
	 * Shifts the later rows down and clears the last row, then removes the matching icon.
	 * This keeps effectIcons in step with effects row for row.
	 */
	public final void removeEffect(int index)
	{
		if(index < 10)
		{
			for(int i = index; i < 9; ++i)
			{
				effects[i] = effects[i + 1];
			}

			effects[9] = new int[5];
			effectIcons.removeAt(index);
			--effectCount;
		}
	}

	/**
	 * The table is full at 10 entries and anything past that is ignored. Each entry also gets an
	 * icon at the same position in effectIcons.
	 */
	public final void addEffect(int id, int time, int value, int extra, int anim)
	{
		if(effectCount < 10)
		{
			effects[effectCount] = new int[5];
			effects[effectCount][4] = id;
			effects[effectCount][0] = time;
			effects[effectCount][1] = value;
			effects[effectCount][2] = extra;
			effects[effectCount][3] = anim;
			Sprite icon;
			(icon = new Sprite(Game.spriteSlots[9])).setAnimation(anim);
			effectIcons.add(icon);
			++effectCount;
		}
	}

	public final void stand(int mode)
	{
		attributes[6] = 0;
		setAnimation(attributes[2] + 4);
	}

	public final void setDirection(int dir)
	{
		if(dir == 3)
		{
			attributes[2] = 3;
		}
		else if(dir == 1)
		{
			attributes[2] = 1;
		}
		else if(dir == 0)
		{
			attributes[2] = 0;
		}
		else if(dir == 2)
		{
			attributes[2] = 2;
		}

		stand(0);
	}

	public Player2(SpriteInstance sprite, int x, int y, int type)
	{
		super(sprite);
		this.sprite = sprite;
		mapName = sprite.getName();
		this.type = type;
		// The type decides how large attributes is and what its slots mean, and the getters check type
		// before reading it. Any other type leaves attributes null.
		if(type == 4)
		{
			attributes = new int[2];
			attributes[0] = x;
			attributes[1] = y;
		}

		if(type == 1)
		{
			attributes = new int[51];
			attributes[5] = -1;
			setOffsetX(x);
			setOffsetY(y);
			attributes[14] = Game.randomInt(4) + 1;
			attributes[16] = 0;
			attributes[9] = 100;
			attributes[10] = 100;
			attributes[12] = 50;
			attributes[13] = 50;
			effectIcons.clear();
		}

		if(type == 2)
		{
			attributes = new int[6];
			setOffsetX(x);
			setOffsetY(y);
		}

		if(type == 0)
		{
			attributes = new int[14];
			setOffsetX(x);
			setOffsetY(y);
			// Slots 10 and 11 hold the position in 8.8 fixed point; tryMove moves these and takes the
			// whole-pixel position from them.
			attributes[10] = x << 8;
			attributes[11] = y << 8;
			attributes[8] = x;
			attributes[9] = y;
			attributes[13] = -1;
			attributes[3] = -1;
			attributes[4] = -1;
			attributes[2] = 2;
			attributes[7] = 4;
			attributes[5] = type;
			attributes[12] = -1;
			int[] box;
			// A tile is 16 pixels. Negative box edges are clamped to tile 0 before the occupancy
			// grid is marked.
			int left = (box = getRect(0))[0] >> 4;
			int top = box[1] >> 4;
			int right = box[0] + box[2] - 1 >> 4;
			int bottom = box[1] + box[3] - 1 >> 4;
			int col1 = left > 0?left:0;
			int row1 = top > 0?top:0;
			int col2 = right > 0?right:0;
			int row2 = bottom > 0?bottom:0;
			// The corner tiles are set to 1 rather than incremented, so another actor's count on
			// the same tile is overwritten.
			on[row1][col1] = 1;
			on[row1][col2] = 1;
			on[row2][col1] = 1;
			on[row2][col2] = 1;
		}

	}

	public final void setIndicator(int mark)
	{
		// Only has an effect while attributes[5] is 0; a negative mark clears the indicator without
		// loading an animation.
		if(attributes[5] == 0)
		{
			attributes[12] = mark;
			if(indicator == null)
			{
				indicator = new Sprite(Game.spriteSlots[3]);
			}

			if(mark >= 0)
			{
				indicator.setAnimation(mark);
			}
		}

	}

	public final void setFrame(int anim)
	{
		if(type == 2)
		{
			attributes[5] = anim;
		}

		if(type == 1)
		{
			attributes[5] = anim;
		}

		setAnimation(anim);
		setFrameIndex(0);
	}

	public final void setStepX(int dx)
	{
		if(type == 2)
		{
			attributes[2] = dx;
		}

	}

	public final void setStepY(int dy)
	{
		if(type == 2)
		{
			attributes[3] = dy;
		}

	}

	public final void setStepCount(int steps)
	{
		if(type == 2)
		{
			attributes[4] = steps;
		}

	}

	public final void setOffsetX(int x)
	{
		if(type == 0)
		{
			attributes[0] = x;
		}

		if(type == 1)
		{
			attributes[0] = x;
		}

		if(type == 2)
		{
			attributes[0] = x;
		}

	}

	public final void setOffsetY(int y)
	{
		if(type == 0)
		{
			attributes[1] = y;
		}

		if(type == 1)
		{
			attributes[1] = y;
		}

		if(type == 2)
		{
			attributes[1] = y;
		}

	}

	public final int getX()
	{
		if(type == 0)
		{
			return attributes[0];
		}
		else if(type == 1)
		{
			return attributes[0];
		}
		else
		{
			return type == 2?attributes[0]:-1;
		}
	}

	public final int getY()
	{
		if(type == 0)
		{
			return attributes[1];
		}
		else if(type == 1)
		{
			return attributes[1];
		}
		else
		{
			return type == 2?attributes[1]:-1;
		}
	}

	public final void update()
	{
		// Type 2 moves by attributes[2] and [3] each tick until the step count in attributes[4] runs out.
		if(type == 2 && attributes[4] > 0)
		{
			attributes[0] += attributes[2];
			attributes[1] += attributes[3];
			--attributes[4];
		}

		if(type == 0)
		{
			switch(attributes[6])
			{
			// attributes[6] is 0 when idle and 1 when walking; any other value leaves the actor untouched
			// this tick.
			case 0:
				++timer;
				if(isPlayer)
				{
					if(Game.dialogs.getCount() > 0)
					{
						return;
					}

					// Left, right, up and down are checked in that order, so only the first key
					// held counts. attributes[2] takes the matching direction code 3, 1, 0 or 2.
					if(Game.wasKeyPressed(Game.KEY_LEFT))
					{
						setAnimation(3);
						attributes[6] = 1;
						attributes[2] = 3;
						tryMove(-attributes[7], 0, true);
					}
					else if(Game.wasKeyPressed(Game.KEY_RIGHT))
					{
						setAnimation(1);
						attributes[6] = 1;
						attributes[2] = 1;
						tryMove(attributes[7], 0, true);
					}
					else if(Game.wasKeyPressed(Game.KEY_UP))
					{
						setAnimation(0);
						attributes[6] = 1;
						attributes[2] = 0;
						tryMove(0, -attributes[7], true);
					}
					else if(Game.wasKeyPressed(Game.KEY_DOWN))
					{
						setAnimation(2);
						attributes[6] = 1;
						attributes[2] = 2;
						tryMove(0, attributes[7], true);
					}
					else if(Game.wasKeyPressed(Game.KEY_CONFIRM) && blocker != null)
					{
						// Talking needs the blocking actor within 20 pixels on both axes;
						// otherwise the remembered target is dropped.
						if(Math.abs(blocker.attributes[0] - attributes[0]) < 20 && Math.abs(blocker.attributes[1] - attributes[1]) < 20)
						{
							if(isPlayer != blocker.isPlayer && !blocker.talkText.equals(""))
							{
								Game.talk(blocker.talkText);
							}
						}
						else
						{
							blocker = null;
						}
					}
				}
				else
				{
					attributes[3] = -1;
					attributes[4] = -1;
					// A non-player picks a random tile centre inside the roam rectangle about
					// every 30 ticks. The rectangle must be at least one 16-pixel tile on each
					// side.
					if(timer > 30)
					{
						timer = 0;
						if(roam[2] != 0 && roam[3] != 0)
						{
							int col = roam[0] >> 4;
							int row = roam[1] >> 4;
							int cols = roam[2] >> 4;
							int rows = roam[3] >> 4;
							if(cols > 0 && rows > 0)
							{
								int targetCol = col + Game.randomInt(cols);
								int targetRow = row + Game.randomInt(rows);
								attributes[3] = (targetCol << 4) + 8;
								attributes[4] = (targetRow << 4) + 8;
								attributes[6] = 1;
							}
						}
					}
				}

				setOffsetX(attributes[0]);
				setOffsetY(attributes[1]);
				return;
			case 1:
				break;
			default:
				return;
			}

			if(isPlayer)
			{
				if(Game.dialogs.getCount() > 0)
				{
					return;
				}

				if(Game.isKeyPressed(Game.KEY_LEFT))
				{
					setAnimation(3);
					attributes[2] = 3;
					tryMove(-attributes[7], 0, true);
					return;
				}

				if(Game.isKeyPressed(Game.KEY_RIGHT))
				{
					setAnimation(1);
					attributes[2] = 1;
					tryMove(attributes[7], 0, true);
					return;
				}

				if(Game.isKeyPressed(Game.KEY_UP))
				{
					setAnimation(0);
					attributes[2] = 0;
					tryMove(0, -attributes[7], true);
					return;
				}

				if(Game.isKeyPressed(Game.KEY_DOWN))
				{
					setAnimation(2);
					attributes[2] = 2;
					tryMove(0, attributes[7], true);
					return;
				}

				attributes[6] = 0;
				if(animId < 4)
				{
					setAnimation(animId + 4);
				}
			}
			else
			{
				int stepY = 0;
				int stepX = 0;
				nearby = null;
				// Once the waypoint is reached, the next point is taken from path. An empty path
				// ends the walk and reports event to Game; a null path ends it quietly.
				if(attributes[3] == attributes[0] && attributes[4] == attributes[1])
				{
					if(path != null)
					{
						if(!path.isEmpty())
						{
							attributes[3] = ((Point)path.get(0)).x;
							attributes[4] = ((Point)path.get(0)).y;
							path.removeAt(0);
						}
						else
						{
							timer = 0;
							setAnimation(4 + attributes[2]);
							attributes[6] = 0;
							Game.startBattle(event, 1);
						}
					}
					else
					{
						timer = 0;
						setAnimation(4 + attributes[2]);
						attributes[6] = 0;
					}
				}
				else
				{
					if(attributes[3] < attributes[0])
					{
						stepX = -attributes[7];
					}
					else if(attributes[3] > attributes[0])
					{
						stepX = attributes[7];
					}

					if(attributes[4] < attributes[1])
					{
						stepY = -attributes[7];
					}
					else if(attributes[4] > attributes[1])
					{
						stepY = attributes[7];
					}

					// For a diagonal move, a coin flip picks which axis to try first, and the
					// other axis is dropped if that single move is free. The check runs without
					// commit, so nothing moves yet.
					if(stepX != 0 && stepY != 0)
					{
						if(Math.abs(Game.random.nextInt() % 2) == 0)
						{
							if(tryMove(stepX, 0, false))
							{
								stepY = 0;
							}
							else if(tryMove(0, stepY, false))
							{
								stepX = 0;
							}
						}
						else if(tryMove(0, stepY, false))
						{
							stepX = 0;
						}
						else if(tryMove(stepX, 0, false))
						{
							stepY = 0;
						}
					}

					if(tryMove(stepX, stepY, true))
					{
						if(stepX < 0)
						{
							attributes[2] = 3;
						}
						else if(stepX > 0)
						{
							attributes[2] = 1;
						}

						if(stepY < 0)
						{
							attributes[2] = 0;
						}
						else if(stepY > 0)
						{
							attributes[2] = 2;
						}

						// A value of zero or more in attributes[13] forces the facing direction whatever
						// the direction of travel.
						if(attributes[13] >= 0)
						{
							attributes[2] = attributes[13];
						}

						setAnimation(0 + attributes[2]);
					}
					else
					{
						// When blocked by an actor, it turns to face that actor. It does so only
						// if one side is the player and the other is not, or if the other is
						// walking.
						if(blocker != null)
						{
							if(blocker.isPlayer != isPlayer)
							{
								timer = 0;
								attributes[2] = directionTo(blocker.attributes);
							}
							else if(blocker.attributes[6] == 1)
							{
								timer = 0;
								attributes[2] = directionTo(blocker.attributes);
							}
						}
					}
				}

				setOffsetX(attributes[0]);
				setOffsetY(attributes[1]);
			}
		}

	}

	/**
	 * Returns the direction code toward other along the longer axis; a tie is treated as vertical.
	 */
	private int directionTo(int[] other)
	{
		int distX = Math.abs(attributes[0] - other[0]);
		int distY = Math.abs(attributes[1] - other[1]);
		if(distX > distY)
		{
			if(attributes[0] > other[0])
			{
				return 3;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			if(attributes[1] > other[1])
			{
				return 0;
			}
			else
			{
				return 2;
			}
		}
	}

	public final int[] getRect(int index)
	{
		sprite.setSequence(animId);
		sprite.selectFrame(frameId);
		int[] box = sprite.getEntryTransform(index);
		if(box != null)
		{
			box[0] += attributes[0];
			box[1] += attributes[1];
		}
		return box;
	}

	/**
	 * Tests the four corner tiles of the moved box against the top two bits of each map cell, then
	 * against the other type-0 actors. With commit false it only reports whether the move is free.
	 * With commit true it also moves the actor and updates the occupancy counts.
	 */
	private boolean tryMove(int dx, int dy, boolean commit)
	{
		int[] box;
		int left = (box = getRect(0))[0] + dx >> 4;
		int top = box[1] + dy >> 4;
		int right = box[0] + box[2] + dx - 1 >> 4;
		int bottom = box[1] + box[3] + dy - 1 >> 4;
		if(left >= 0 && right < Game.map[0].length)
		{
			if(top >= 0 && bottom < Game.map.length)
			{
				if((Game.map[top][left] >> 30 & 3) != 0)
				{
					return false;
				}
				else if((Game.map[top][right] >> 30 & 3) != 0)
				{
					return false;
				}
				else if((Game.map[bottom][left] >> 30 & 3) != 0)
				{
					return false;
				}
				else if((Game.map[bottom][right] >> 30 & 3) != 0)
				{
					return false;
				}
				else
				{
					box[0] += dx;
					box[1] += dy;
					blocker = null;

					// Hitting another actor records it in blocker, which update uses for talking and
					// turning.
					for(int i = 0; i < Game.actors.getCount(); ++i)
					{
						if(!(nearby = (Player2)Game.actors.get(i)).equals(this) && nearby.type == 0 && Game.overlaps(box, nearby.getRect(0)))
						{
							blocker = nearby;
							nearby = null;
							return false;
						}
					}

					if(commit)
					{
						// leave the tiles covered at the current position
						int[] cur;
						int oldLeft = (cur = getRect(0))[0] >> 4;
						int oldTop = cur[1] >> 4;
						int oldRight = cur[0] + cur[2] - 1 >> 4;
						int oldBottom = cur[1] + cur[3] - 1 >> 4;
						// The distinct corner tiles are counted once each, so a box lying in one
						// row or one column is not decremented twice.
						if(oldTop != oldBottom && oldLeft != oldRight)
						{
							if(on[oldTop][oldLeft] > 0)
							{
								--on[oldTop][oldLeft];
							}

							if(on[oldTop][oldRight] > 0)
							{
								--on[oldTop][oldRight];
							}

							if(on[oldBottom][oldLeft] > 0)
							{
								--on[oldBottom][oldLeft];
							}

							if(on[oldBottom][oldRight] > 0)
							{
								--on[oldBottom][oldRight];
							}
						}
						else if(oldTop == oldBottom && oldLeft == oldRight)
						{
							if(on[oldTop][oldLeft] > 0)
							{
								--on[oldTop][oldLeft];
							}
						}
						else if(oldTop == oldBottom)
						{
							if(on[oldTop][oldLeft] > 0)
							{
								--on[oldTop][oldLeft];
							}

							if(on[oldTop][oldRight] > 0)
							{
								--on[oldTop][oldRight];
							}
						}
						else
						{
							if(on[oldTop][oldLeft] > 0)
							{
								--on[oldTop][oldLeft];
							}

							if(on[oldBottom][oldLeft] > 0)
							{
								--on[oldBottom][oldLeft];
							}
						}

						// enter the tiles covered at the new position
						int newLeft = cur[0] + dx >> 4;
						int newTop = cur[1] + dy >> 4;
						int newRight = cur[0] + cur[2] + dx - 1 >> 4;
						int newBottom = cur[1] + cur[3] + dy - 1 >> 4;
						if(newLeft < 0 || newRight >= Game.map[0].length)
						{
							return false;
						}

						if(newTop < 0 || newBottom >= Game.map.length)
						{
							return false;
						}

						if(newTop != newBottom && newLeft != newRight)
						{
							if(on[newTop][newLeft] >= 0)
							{
								++on[newTop][newLeft];
							}

							if(on[newTop][newRight] >= 0)
							{
								++on[newTop][newRight];
							}

							if(on[newBottom][newLeft] >= 0)
							{
								++on[newBottom][newLeft];
							}

							if(on[newBottom][newRight] >= 0)
							{
								++on[newBottom][newRight];
							}
						}
						else if(newTop == newBottom && newLeft == newRight)
						{
							if(on[newTop][newLeft] >= 0)
							{
								++on[newTop][newLeft];
							}
						}
						else if(newTop == newBottom)
						{
							if(on[newTop][newLeft] >= 0)
							{
								++on[newTop][newLeft];
							}

							if(on[newTop][newRight] >= 0)
							{
								++on[newTop][newRight];
							}
						}
						else
						{
							if(on[newTop][newLeft] >= 0)
							{
								++on[newTop][newLeft];
							}

							if(on[newBottom][newLeft] >= 0)
							{
								++on[newBottom][newLeft];
							}
						}

						// Moves the fixed-point position and derives whole pixels from it.
						attributes[10] += dx << 8;
						attributes[11] += dy << 8;
						setOffsetX(attributes[10] >> 8);
						setOffsetY(attributes[11] >> 8);
						if(isPlayer)
						{
							Game.moveCamera(getX(), getY());
							Game.refreshView();
						}
					}

					return true;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public final void drawRelative(Graphics g, int viewX, int viewY)
	{
		if(type == 4)
		{
			drawFrame(g, animId, frameId, attributes[0], attributes[1]);
		}

		if(type == 2 && attributes[5] >= 0)
		{
			drawFrame(g, attributes[5], frameId, attributes[0] - viewX, attributes[1] - viewY);
		}

		if(type == 1)
		{
			drawFrame(g, animId, frameId, attributes[0] - viewX, attributes[1] - viewY);
		}

		if(type == 0)
		{
			drawFrame(g, animId, frameId, attributes[0] - viewX, attributes[1] - viewY);
			// The indicator is drawn 50 pixels above the actor when attributes[12] is zero or more.
			if(attributes[12] >= 0)
			{
				if(indicator == null)
				{
					return;
				}

				indicator.setOffsetX(attributes[0] - viewX);
				indicator.setOffsetY(attributes[1] - viewY - 50);
				indicator.nextFrame();
				indicator.draw(g);
			}
		}

	}
}
