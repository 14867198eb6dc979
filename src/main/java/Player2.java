import app.collections.ObjectList;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite
{
	// state values; which slots are used depends on ty
	int[] at;
	ObjectList path;
	public int ne = 0;
	public int[][] es = new int[10][5];
	public ObjectList ef = new ObjectList();
	int[] roam = new int[]{0,0,0,0};
	// per-tile count of actors standing on it
	public static byte[][] on;
	private Player2 tgt;
	String mi = null;
	int ty;
	public boolean ip;
	String ct = "";
	public String mapName = null;
	private Sprite ind;
	static Player2 t;

	final boolean gainExperience(int am)
	{
		boolean flag = false;
		at[8]+= am;
		// Levels up only when the points in at[8] strictly exceed lx(at[7]); landing exactly on
		// the threshold does nothing.
		if(at[8] > Player2.lx(at[7]))
		{
			int step = 1;
			Player2 self;
			++(self = this).at[7];
			if(self.at[7] > 100)
			{
				self.at[7] = 100;
			}

			// Surplus points past the threshold are dropped, so one large gain raises at most one
			// level per call.
			at[8] = 0;
			// Every listed slot grows by the matching entry of the rolled array, so that array
			// must hold at least 32 entries.
			int[] gains = Game.rn(at[38] + 3);
			at[10] += gains[10];
			at[13] += gains[13];
			at[14] += gains[14];
			at[16] += gains[16];
			at[15] += gains[15];
			at[17] += gains[17];
			at[18] += gains[18];
			at[19] += gains[19];
			at[20] += gains[20];
			at[21] += gains[21];
			at[22] += gains[22];
			at[31] += gains[31];
			// Refills at[9] to the new at[10] and at[12] to the new at[13] after the raise.
			at[9] = at[10];
			at[12] = at[13];
			flag = true;
		}
		return flag;
	}

	// points needed to go up from the given level
	static int lx(int level)
	{
		int lv = level;
		// Cubic growth, for example level 2 needs 8 + 4 + 4 + 100 = 116 and level 10 needs 1000 +
		// 100 + 20 + 100 = 1220.
		return lv * lv * lv + lv * lv + (lv << 1) + 100;
	}

	final void setTimer(int val)
	{
		at[23] = val;
	}

	/**
	 * Adds to at[12] and clamps the result to the range 0 to at[13]; negative amounts lower it.
	 */
	final void applyMpDelta(int amnt)
	{
		at[12] += amnt;
		if(at[12] > at[13])
		{
			at[12] = at[13];
		}

		if(at[12] < 0)
		{
			at[12] = 0;
		}

	}

	/**
	 * Adds to at[9] and clamps the result to the range 0 to at[10].
	 */
	final void applyHpDelta(int amnt)
	{
		at[9] += amnt;
		if(at[9] > at[10])
		{
			at[9] = at[10];
		}

		if(at[9] < 0)
		{
			at[9] = 0;
		}

	}

	final int getMaxHealth()
	{
		// A value of zero or below in at[10] is reported as 100, so callers never get a zero to
		// divide by.
		return at[10] <= 0? 100:at[10];
	}

	/**
	 * Returns the slot whose id column matches and whose time column is nonzero, or -1 if none
	 * does.
	 */
	public final int findSlotEffect(int id)
	{
		int found = -1;
		int index = 0;

		while(index < ne)
		{
			if(es[index][0] != 0 && es[index][4] == id)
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
			while(index < ne)
			{
				if(es[index][0] > 0)
				{
					--es[index][0];
				}

				if(es[index][0] == 0)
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
	 * Shifts the later rows down and clears the last row, then removes the matching icon from ef.
	 * This keeps ef in step with es row for row.
	 */
	public final void removeEffect(int index)
	{
		if(index < 10)
		{
			for(int i = index; i < 9; ++i)
			{
				es[i] = es[i + 1];
			}

			es[9] = new int[5];
			ef.removeAt(index);
			--ne;
		}
	}

	/**
	 * The table is full at 10 entries and anything past that is ignored. Each entry also gets an
	 * icon at the same position in ef.
	 */
	public final void addEffect(int id, int time, int value, int extra, int anim)
	{
		if(ne < 10)
		{
			es[ne] = new int[5];
			es[ne][4] = id;
			es[ne][0] = time;
			es[ne][1] = value;
			es[ne][2] = extra;
			es[ne][3] = anim;
			Sprite icon;
			(icon = new Sprite(Game.spriteSlots[9])).setAnimation(anim);
			ef.add(icon);
			++ne;
		}
	}

	public final void rs(int mode)
	{
		at[6] = 0;
		setAnimation(at[2] + 4);
	}

	public final void sd(int dir)
	{
		if(dir == 3)
		{
			at[2] = 3;
		}
		else if(dir == 1)
		{
			at[2] = 1;
		}
		else if(dir == 0)
		{
			at[2] = 0;
		}
		else if(dir == 2)
		{
			at[2] = 2;
		}

		rs(0);
	}

	public Player2(SpriteInstance sprite, int x, int y, int type)
	{
		super(sprite);
		this.sprite = sprite;
		mapName = sprite.getName();
		ty = type;
		// The type decides how large at is and what its slots mean, and the getters check ty
		// before reading it. Any other type leaves at null.
		if(type == 4)
		{
			at = new int[2];
			at[0] = x;
			at[1] = y;
		}

		if(type == 1)
		{
			at = new int[51];
			at[5] = -1;
			setOffsetX(x);
			setOffsetY(y);
			at[14] = Game.randomInt(4) + 1;
			at[16] = 0;
			at[9] = 100;
			at[10] = 100;
			at[12] = 50;
			at[13] = 50;
			ef.clear();
		}

		if(type == 2)
		{
			at = new int[6];
			setOffsetX(x);
			setOffsetY(y);
		}

		if(type == 0)
		{
			at = new int[14];
			setOffsetX(x);
			setOffsetY(y);
			// Slots 10 and 11 hold the position in 8.8 fixed point; ta moves these and takes the
			// whole-pixel position from them.
			at[10] = x << 8;
			at[11] = y << 8;
			at[8] = x;
			at[9] = y;
			at[13] = -1;
			at[3] = -1;
			at[4] = -1;
			at[2] = 2;
			at[7] = 4;
			at[5] = type;
			at[12] = -1;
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

	public final void po(int mark)
	{
		// Only has an effect while at[5] is 0; a negative mark clears the indicator without
		// loading an animation.
		if(at[5] == 0)
		{
			at[12] = mark;
			if(ind == null)
			{
				ind = new Sprite(Game.spriteSlots[3]);
			}

			if(mark >= 0)
			{
				ind.setAnimation(mark);
			}
		}

	}

	public final void setFrame(int anim)
	{
		if(ty == 2)
		{
			at[5] = anim;
		}

		if(ty == 1)
		{
			at[5] = anim;
		}

		setAnimation(anim);
		setFrameIndex(0);
	}

	public final void setFacing(int dx)
	{
		if(ty == 2)
		{
			at[2] = dx;
		}

	}

	public final void setTargetX(int dy)
	{
		if(ty == 2)
		{
			at[3] = dy;
		}

	}

	public final void setTargetY(int steps)
	{
		if(ty == 2)
		{
			at[4] = steps;
		}

	}

	public final void setOffsetX(int x)
	{
		if(ty == 0)
		{
			at[0] = x;
		}

		if(ty == 1)
		{
			at[0] = x;
		}

		if(ty == 2)
		{
			at[0] = x;
		}

	}

	public final void setOffsetY(int y)
	{
		if(ty == 0)
		{
			at[1] = y;
		}

		if(ty == 1)
		{
			at[1] = y;
		}

		if(ty == 2)
		{
			at[1] = y;
		}

	}

	public final int getX()
	{
		if(ty == 0)
		{
			return at[0];
		}
		else if(ty == 1)
		{
			return at[0];
		}
		else
		{
			return ty == 2?at[0]:-1;
		}
	}

	public final int getY()
	{
		if(ty == 0)
		{
			return at[1];
		}
		else if(ty == 1)
		{
			return at[1];
		}
		else
		{
			return ty == 2?at[1]:-1;
		}
	}

	public final void tu()
	{
		// Type 2 moves by (at[2], at[3]) each tick until the step count in at[4] runs out.
		if(ty == 2 && at[4] > 0)
		{
			at[0] += at[2];
			at[1] += at[3];
			--at[4];
		}

		if(ty == 0)
		{
			Player2 self = this;
			switch(at[6])
			{
			// at[6] is 0 when idle and 1 when walking; any other value leaves the actor untouched
			// this tick.
			case 0:
				++self.timer;
				if(self.ip)
				{
					if(Game.dialogs.getCount() > 0)
					{
						return;
					}

					// Left, right, up and down are checked in that order, so only the first key
					// held counts. at[2] takes the matching direction code 3, 1, 0 or 2.
					if(Game.busy(260))
					{
						self.setAnimation(3);
						self.at[6] = 1;
						self.at[2] = 3;
						self.ta(-self.at[7], 0, true);
					}
					else if(Game.busy(1032))
					{
						self.setAnimation(1);
						self.at[6] = 1;
						self.at[2] = 1;
						self.ta(self.at[7], 0, true);
					}
					else if(Game.busy(65))
					{
						self.setAnimation(0);
						self.at[6] = 1;
						self.at[2] = 0;
						self.ta(0, -self.at[7], true);
					}
					else if(Game.busy(4098))
					{
						self.setAnimation(2);
						self.at[6] = 1;
						self.at[2] = 2;
						self.ta(0, self.at[7], true);
					}
					else if(Game.busy(262656) && self.tgt != null)
					{
						// Talking needs the blocking actor within 20 pixels on both axes;
						// otherwise the remembered target is dropped.
						if(Math.abs(self.tgt.at[0] - self.at[0]) < 20 && Math.abs(self.tgt.at[1] - self.at[1]) < 20)
						{
							if(self.ip != self.tgt.ip && !self.tgt.ct.equals(""))
							{
								Game.talk(self.tgt.ct);
							}
						}
						else
						{
							self.tgt = null;
						}
					}
				}
				else
				{
					self.at[3] = -1;
					self.at[4] = -1;
					// A non-player picks a random tile centre inside the roam rectangle about
					// every 30 ticks. The rectangle must be at least one 16-pixel tile on each
					// side.
					if(self.timer > 30)
					{
						self.timer = 0;
						if(self.roam[2] != 0 && self.roam[3] != 0)
						{
							int col = self.roam[0] >> 4;
							int row = self.roam[1] >> 4;
							int cols = self.roam[2] >> 4;
							int rows = self.roam[3] >> 4;
							if(cols > 0 && rows > 0)
							{
								int targetCol = col + Game.randomInt(cols);
								int targetRow = row + Game.randomInt(rows);
								self.at[3] = (targetCol << 4) + 8;
								self.at[4] = (targetRow << 4) + 8;
								self.at[6] = 1;
							}
						}
					}
				}

				self.setOffsetX(self.at[0]);
				self.setOffsetY(self.at[1]);
				return;
			case 1:
				break;
			default:
				return;
			}

			if(self.ip)
			{
				if(Game.dialogs.getCount() > 0)
				{
					return;
				}

				if(Game.isKeyPressed(260))
				{
					self.setAnimation(3);
					self.at[2] = 3;
					self.ta(-self.at[7], 0, true);
					return;
				}

				if(Game.isKeyPressed(1032))
				{
					self.setAnimation(1);
					self.at[2] = 1;
					self.ta(self.at[7], 0, true);
					return;
				}

				if(Game.isKeyPressed(65))
				{
					self.setAnimation(0);
					self.at[2] = 0;
					self.ta(0, -self.at[7], true);
					return;
				}

				if(Game.isKeyPressed(4098))
				{
					self.setAnimation(2);
					self.at[2] = 2;
					self.ta(0, self.at[7], true);
					return;
				}

				self.at[6] = 0;
				if(self.animId < 4)
				{
					self.setAnimation(self.animId + 4);
				}
			}
			else
			{
				int stepY = 0;
				int stepX = 0;
				t = null;
				// Once the waypoint is reached, the next point is taken from path. An empty path
				// ends the walk and reports mi to Game; a null path ends it quietly.
				if(self.at[3] == self.at[0] && self.at[4] == self.at[1])
				{
					if(self.path != null)
					{
						if(!self.path.isEmpty())
						{
							self.at[3] = ((Point)self.path.get(0)).x;
							self.at[4] = ((Point)self.path.get(0)).y;
							self.path.removeAt(0);
						}
						else
						{
							self.timer = 0;
							self.setAnimation(4 + self.at[2]);
							self.at[6] = 0;
							Game.ie(self.mi, 1);
						}
					}
					else
					{
						self.timer = 0;
						self.setAnimation(4 + self.at[2]);
						self.at[6] = 0;
					}
				}
				else
				{
					if(self.at[3] < self.at[0])
					{
						stepX = -self.at[7];
					}
					else if(self.at[3] > self.at[0])
					{
						stepX = self.at[7];
					}

					if(self.at[4] < self.at[1])
					{
						stepY = -self.at[7];
					}
					else if(self.at[4] > self.at[1])
					{
						stepY = self.at[7];
					}

					// For a diagonal move, a coin flip picks which axis to try first, and the
					// other axis is dropped if that single move is free. The check runs without
					// commit, so nothing moves yet.
					if(stepX != 0 && stepY != 0)
					{
						if(Math.abs(Game.random.nextInt() % 2) == 0)
						{
							if(self.ta(stepX, 0, false))
							{
								stepY = 0;
							}
							else if(self.ta(0, stepY, false))
							{
								stepX = 0;
							}
						}
						else if(self.ta(0, stepY, false))
						{
							stepX = 0;
						}
						else if(self.ta(stepX, 0, false))
						{
							stepY = 0;
						}
					}

					if(self.ta(stepX, stepY, true))
					{
						if(stepX < 0)
						{
							self.at[2] = 3;
						}
						else if(stepX > 0)
						{
							self.at[2] = 1;
						}

						if(stepY < 0)
						{
							self.at[2] = 0;
						}
						else if(stepY > 0)
						{
							self.at[2] = 2;
						}

						// A value of zero or more in at[13] forces the facing direction whatever
						// the direction of travel.
						if(self.at[13] >= 0)
						{
							self.at[2] = self.at[13];
						}

						self.setAnimation(0 + self.at[2]);
					}
					else
					{
						// When blocked by an actor, it turns to face that actor. It does so only
						// if one side is the player and the other is not, or if the other is
						// walking.
						if(self.tgt != null)
						{
							if(self.tgt.ip != self.ip)
							{
								self.timer = 0;
								self.at[2] = self.dp(self.tgt.at);
							}
							else if(self.tgt.at[6] == 1)
							{
								self.timer = 0;
								self.at[2] = self.dp(self.tgt.at);
							}
						}
					}
				}

				self.setOffsetX(self.at[0]);
				self.setOffsetY(self.at[1]);
			}
		}

	}

	/**
	 * Returns the direction code toward other along the longer axis; a tie is treated as vertical.
	 */
	private int dp(int[] other)
	{
		int distX = Math.abs(at[0] - other[0]);
		int distY = Math.abs(at[1] - other[1]);
		if(distX > distY)
		{
			if(at[0] > other[0])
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
			if(at[1] > other[1])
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
			box[0] += at[0];
			box[1] += at[1];
		}
		return box;
	}

	/**
	 * Tests the four corner tiles of the moved box against the top two bits of each map cell, then
	 * against the other type-0 actors. With commit false it only reports whether the move is free.
	 * With commit true it also moves the actor and updates the occupancy counts.
	 */
	private boolean ta(int dx, int dy, boolean commit)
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
					tgt = null;

					// Hitting another actor records it in tgt, which tu uses for talking and
					// turning.
					for(int i = 0; i < Game.actors.getCount(); ++i)
					{
						if(!(t = (Player2)Game.actors.get(i)).equals(this) && t.ty == 0 && Game.Radius(box, t.getRect(0)))
						{
							tgt = t;
							t = null;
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
						at[10] += dx << 8;
						at[11] += dy << 8;
						setOffsetX(at[10] >> 8);
						setOffsetY(at[11] >> 8);
						if(ip)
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

	public final void d1(Graphics g, int viewX, int viewY)
	{
		if(ty == 4)
		{
			drawFrame(g, animId, frameId, at[0], at[1]);
		}

		if(ty == 2 && at[5] >= 0)
		{
			drawFrame(g, at[5], frameId, at[0] - viewX, at[1] - viewY);
		}

		if(ty == 1)
		{
			drawFrame(g, animId, frameId, at[0] - viewX, at[1] - viewY);
		}

		if(ty == 0)
		{
			drawFrame(g, animId, frameId, at[0] - viewX, at[1] - viewY);
			// The indicator is drawn 50 pixels above the actor when at[12] is zero or more.
			if(at[12] >= 0)
			{
				if(ind == null)
				{
					return;
				}

				ind.setOffsetX(at[0] - viewX);
				ind.setOffsetY(at[1] - viewY - 50);
				ind.nextFrame();
				ind.draw(g);
			}
		}

	}
}
