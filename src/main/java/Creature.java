/**
 * One unit on the farm: tier 0–1 hold fixed cost and value, tier 2 runs a timed dialogue state
 * machine, tier 3 and up track six stats scaled 0–100000.
 */
public final class Creature {
	public int  rowIndex, tier, level, slot, homeSlot,
	                  position, idleTimer, kind, cost, value, baseCost, baseValue;
	public int  partnerIndex, matchSlot, state, action, timer, recoveryTimer,
	                  happiness, bonus, bonusRate, frame, animFrame, elapsed, cooldown, cryTimer;
	public boolean  active;
	public int[]      stats, bonusValues;
	public ShopTycoon farm;
	public String     description; // shown in text layout
	public String     name; // shown in inventory or hire list
	public int counter = 0;

	public Creature (ShopTycoon farm, int row, int tier, boolean active, int frame, int cost, int value, int slot, int partnerIndex, int level, String name, int position)
	{
		description = "";
		this.name = name;

		state = -1;
		action = -1;
		animFrame = -1;
		idleTimer = 0;

		this.farm = farm;
		rowIndex = row;
		this.tier = tier;
		this.level = level;
		this.position = position;

		// object units (tier 2 and up) use the base cost and value
		if (this.tier >= 2)
		{
			baseCost = cost;
			baseValue = value;
		}
		else
		{
			this.cost = cost;
			this.value = value;
		}

		this.active = active;
		elapsed = 0;
		this.frame = frame;
		this.slot = slot;
		homeSlot = slot;
		this.partnerIndex = partnerIndex;

		stats = new int[6];

		if (this.tier >= 3)
		{
			state = 0;
			for (int i = 0; i < 6; i++)
			{
				// Table entries are percentages scaled to 0–100000; for example 40 becomes 40000.
				stats[i] = ShopConfig.startNeeds[this.tier - 3][i] * 100000 / 100;
			}
		}
		else if (this.tier == 2)
		{
			// tier 2 units keep zero stats
		}
		else
		{
			// Gives lower tiers stat 5 of 100000, the top of the range.
			stats[5] = 10000 * 10;
		}
	}

	public final boolean[] update (int time, int realTime, boolean[] removeMask)
	{
		if (!active)
		{
			return removeMask;
		}

		if (cooldown > 0)
		{
			cooldown -= time;
		}

		if (recoveryTimer > 0)
		{
			// These timers count up once started, so a positive value means running; they reset to
			// 0 after 3000 and 2000 ms.
			recoveryTimer += time;
			if (recoveryTimer >= 3000)
			{
				recoveryTimer = 0;
			}
		}

		if (cryTimer > 0)
		{
			cryTimer += time;
			if (cryTimer > 2000)
			{
				cryTimer = 0;
			}
		}

		if (tier == 2)
		{
			idleTimer = 0;
			timer += time;
			if (state == -1)
			{
				announce(1, false);
			}
			else if (state == 4)
			{
				// ready
				if (action == 1)
				{
					if (timer > 1000)
					{
						// The partner index is 11 + kind − 3, so kind 3 checks unit 11 and kind 4
						// checks unit 12.
						if (!farm.units[11 + kind - 3].active)
						{
							announce(2, false);
						}
						else
						{
							// Bid is on the same 0–100000 scale as happiness; for example bonus 30
							// plus a roll of 5 gives 35000.
							int bid = (ShopConfig.saleThresholds[kind - 3] + ShopTycoon.nextRandom(10)) * 100000 / 100;
                            matchSlot = -1;
                            // pick the happiest active unit of the same kind
                            for (int candidate = 17; candidate < 28; candidate++)
                            {
                                if (farm.units[candidate] != null && farm.units[candidate].active && farm.units[candidate].tier == kind)
                                {
                                    if (matchSlot == -1 || farm.units[candidate].happiness > farm.units[matchSlot].happiness)
                                    {
                                    	matchSlot = candidate;
                                    }
                                }
                            }

							if (matchSlot != -1)
							{
                                if (farm.units[matchSlot].happiness > bid)
                                {
									if (announce(6, false))
									{
										bonus = ShopConfig.salePrices[kind - 3];
										// With happiness 80000 and bonus 30: 100·(80−30)/70 = 71,
										// clamped to 10..99, then (10+71)/20 = 4.
										bonusRate = (10 + Math.max(Math.min(100 * (farm.units[matchSlot].happiness / 1000 - ShopConfig.saleThresholds[kind - 3]) / (100 - ShopConfig.saleThresholds[kind - 3]), 99), 10)) / 20;
									}
								}
								else
								{
                                    announce(4, false);
								}
							}
							else
							{
                                announce(3, false);
							}
						}
					}
				}
				else if (action == 2 || action == 3 || action == 7
				         || action == 4 || action == 10
				         || action == 15 || action == 11)
				{
					if (timer > 3000)
					{
						announce(9, true);
					}
				}
				else if (action == 6)
				{
					// Higher difficulty shortens the wait by 500 ms per step; at 4 or more it
					// passes on the next tick.
					if (timer > 2000 - farm.difficulty * 500)
					{
						announce(8, false);
					}
				}
				else if (action == 9)
				{
					if (timer > 1000)
					{
						active = false;
						// The caller removes units whose slot is marked in this mask.
						removeMask[slot] = true;
					}
				}
			}
		}
		else if (tier >= 3)
		{
			updateStats(realTime);
			idleTimer = 0;
		}

		return removeMask;
	}

	private void setState (int newState)
	{
		timer = 0;
		state = newState;
	}

	private void updateStats (int realtime)
	{
		// Screens 32 and 25 also change getX and getY to grid positions.
		if (state == -1 || farm.screen == 32 || farm.screen == 25)
		{
			// no stat changes while idle or on screens 32 and 25
			return;
		}

		int change = realtime / 10;
		// Happiness starts at the 50000 midpoint and each stat's distance from 50000 moves it,
		// more strongly at the extremes.
		happiness = 5 * 10000;
		int totalFactor = 100000;
		for (int i = 0; i < 6; i++)
		{
			boolean pause = false;
			boolean halfRate = false;
			boolean doubleBase = false;
			if (state == 5 && i == 3 && stats[i] > 5 * 10000)
			{
				pause = true;
			}
			if (state == 3 && i == 2 && stats[i] > 10000 * 4)
			{
				pause = true;
			}
			if (state == 6 && i == 2 && stats[i] > 10000 * 6)
			{
				pause = true;
			}
			if (state == 2 && i == 1)
			{
				if (slot == homeSlot)
				{
					// halved rate on the home slot
					halfRate = true;
				}
			}
			if (state == 0 && i == 5)
			{
				if (farm.units[partnerIndex].stats[5] < 5 * 10000)
				{
					doubleBase = true;
				}
			}

			if (!pause)
			{

				// Rates come per tier and state; the change is doubled when the partner's stat 5
				// is below half, and halved on the home slot.
				stats[i] += (doubleBase ? (change * 2) : (halfRate ? (change / 2) : change)) * ShopConfig.unitStats[tier - 3][state][i];
			}
			stats[i] = Math.max(0, Math.min(100000, stats[i]));

			// partial scoring
			int statFactor = (i == 1 ? 0 : stats[i] - 5 * 10000);
			if (statFactor > 45000 || statFactor < -40000)
			{
				happiness += statFactor / 2;
			}
			else if (statFactor > 40000 || statFactor < -30000)
			{
				happiness += statFactor / 3;
			}
			else
			{
				happiness += statFactor / 5;
			}

			if (i != 1)
			{
				// Any low stat other than 1 caps happiness at three times that stat, never below
				// 25000.
				totalFactor = Math.max(25000, Math.min(stats[i] * 3, totalFactor));
			}
		}

		happiness = Math.max(0, Math.min(totalFactor, happiness));
	}

	public final void activate()
	{
		active = true;
		// nextRandom(200)/100 gives 0 or 1, so kind is 3 or 4, assuming results below 200.
		kind = 3 + (ShopTycoon.nextRandom(200) / 100);
		bonus = 0;
		matchSlot = -1;
		farm.trainingCounts[kind - 3]++;
		frame = 11 * 4;
		animFrame = 0;
		setState(-1);
		action = -1;

		farm.timeLeft -= 1000;
	}

	public final boolean announce (int newAction, boolean force)
	{
		// A shared farm cooldown keeps units from talking over each other; force skips it.
		if (force || farm.cooldown <= 0)
		{
			farm.cooldown = 2400;
		}
		else
			// busy talking
			return false;

		this.action = newAction;
		setState(4);
		
		String text = "";
		String[] probQualities = {Device.getText(50), Device.getText(51), Device.getText(-2), Device.getText(-2),
        Device.getText(-2), Device.getText(-2)};
		// kind is 3 or 4 here, picking the first two entries.
		String quality = probQualities[this.kind - 3];
		String neighbor = (matchSlot > 0 ? farm.units[matchSlot].description : "");

        if (action == 0)
		{
			if (bonus < 0)
			{
				text = Device.format(Device.getText(-2), new String[] {quality});
			}
			else if (this.kind == 4)
			{
				text = Device.format(Device.getText(88), new String[] {quality});
			}
			else
			{
				text = Device.format(Device.getText(87), new String[] {quality});
			}
		}
        else if (action == 7)
		{
			if (farm.difficulty == 0)
			{
				text = Device.getText(101);
			}
		}
		else if (action == 2)
		{
			if (this.kind == 4)
			{
				text = Device.format(Device.getText(95), new String[] {quality});
			}
			else
			{
				text = Device.format(Device.getText(94), new String[] {quality});
			}
		}
		else if (action == 4)
		{
			if (this.kind == 4)
			{
				text = Device.format(Device.getText(99), new String[] {quality});
			}
			else
			{
				text = Device.format(Device.getText(98), new String[] {quality});
			}
		}
		else if (action == 5)
		{
			text = Device.format(Device.getText(100), new String[] {quality});
		}
        else if (action == 3)
		{
			if (this.kind == 4)
			{
				text = Device.format(Device.getText(97), new String[] {quality});
			}
			else
			{
				text = Device.format(Device.getText(96), new String[] {quality});
			}
		}
		else if	(action == 1)
		{
			if (farm.difficulty == 0)
			{
				text = Device.getText(89);
			}
		}
		else if	(action == 6)
		{
			if (this.kind == 4)
			{
                text = Device.format(Device.getText(91), new String[] {quality});
			}
			else
			{
                text = Device.format(Device.getText(90), new String[] {quality});
			}
		}
        else if	(action == 10)
		{
			if (bonus > 0)
			{
                text = Device.format(Device.getText(92), new String[] {neighbor});
			}
			else
			{
				text = Device.getText(93);
			}
		}
		else if (action == 11 && farm.difficulty <= 1)
		{
			text = Device.format(Device.getText(102), new String[] {neighbor});
		}

		if (text.length() > 0)
		{
			farm.showMessage(text);
			farm.focusSlot = rowIndex;
		}

		return true;
	}

	public final void reset()
	{
		state = 0;
		for (int i = 0; i < 6; i++)
		{
			stats[i] = ShopConfig.startNeeds[tier - 3][i] * 100000 / 100;
		}
		timer = 0;
		active = false;
	}

	public final void halveStats()
	{
		stats[0] /= 2;
		stats[5] /= 2;
		stats[1] /= 2;
		stats[3] = 5 * 10000;
		stats[4] -= 25000;
	}

	public final int getX (int scale)
	{
		// object units use integer values
		if (tier >= 2)
		{
			// -1 tells the caller not to place the unit.
			if ((recoveryTimer > 0 && recoveryTimer < 500) || (tier == 2 && state == -1))
			{
				return -1;
			}

            if (farm.screen == 32 || farm.screen == 25)
			{
				// On screens 32 and 25 the position is mapped onto the grid; for example, with 4
				// columns, position 6 is column 2, row 1.
				return (ShopTycoon.unitBaseX + ((position % ShopTycoon.gridCols) * ShopTycoon.unitStepX[0]) + (position / ShopTycoon.gridCols) * ShopTycoon.unitStepX[1]) / scale;
			}

			if (state == 0)
			{
				int x = 0;
				x += farm.units[partnerIndex].bonusValues[0];
				// In state 0 the unit follows its partner, offset by the partner's bonusValues;
				// this recursion loops if two units point at each other in state 0.
				x += farm.units[partnerIndex].getX(scale);

				return x;
			}

			return baseCost / scale;
		}
		else
		{
			return cost;
		}
	}

	public final int getY (int scale)
	{
		// object units use integer values
		if (tier >= 2)
		{
			if (recoveryTimer > 0 && recoveryTimer < 500)
			{
				return -1;
			}

            if (farm.screen == 32 || farm.screen == 25)
			{
				return (ShopTycoon.unitBaseY + ((position % ShopTycoon.gridCols) * ShopTycoon.unitStepY[0]) + (position / ShopTycoon.gridCols) * ShopTycoon.unitStepY[1]) / scale;
			}

			if (state == 0)
			{
				int y = 0;
				y += farm.units[partnerIndex].bonusValues[1];
				y += farm.units[partnerIndex].getY(scale);
				return y;
			}
			else
			{
				if (tier == 2 && action == 10)
				{
					// bob up and down over a 600 ms cycle
					int swing = 300 - Math.abs(300 - timer % 600);
					return (baseValue / scale) - swing * farm.sprites[56].getHeight() / 600;
				}
				else if (tier == 2 && (action == 14 || action == 11))
				{
					return baseValue / scale;
				}
				else
				{
					return baseValue / scale;
				}
			}
		}
		else
		{
			return value;
		}
	}
}
