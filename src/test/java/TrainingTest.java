import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Training: hub action 118 starts StageScreen in the mode of the animal's kind. */
public class TrainingTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	static int field(Object o, String name) throws Exception
	{
		return GameScreenTest.field(o, name);
	}

	static int[][] table(Object o, String name) throws Exception
	{
		return (int[][]) GameScreenTest.get(o, name);
	}

	/** A new game on the hub with money, the dog kennel bought and every other building buyable. */
	static GameScreen shop() throws Exception
	{
		GameScreen game = GameScreenTest.newShop(GameScreenTest.titleScreen(), 0);
		GameScreenTest.set(game, "balance", 100000);
		game.level = 16;
		choose(game, 104); // buys building 11 and rebuilds the hub menu for level 16
		return game;
	}

	static void press(GameScreen game, int key)
	{
		game.queueKeyEvent(key, 0);
		game.update(20);
		game.queueKeyEvent(key, 1);
		game.update(20);
	}

	/** Moves the menu cursor onto the entry doing action, after the menu has faded in. */
	static void focus(GameScreen game, int action) throws Exception
	{
		for (int i = 0; i < 100 && field(game, "dialogFade") > 0; i++)
			game.update(20);
		for (int i = 0; i < 20; i++)
		{
			if (((int[]) GameScreenTest.get(game, "actions"))[field(game, "menuCursor")] == action)
				return;
			press(game, Canvas.KEY_NUM6);
		}
		throw new AssertionError("no menu entry " + action);
	}

	static void choose(GameScreen game, int action) throws Exception
	{
		focus(game, action);
		press(game, Canvas.KEY_NUM5);
	}

	/** Buys building 11 + kind if needed, enters it and buys and names an animal of that kind. */
	static int adopt(GameScreen game, int kind) throws Exception
	{
		if (game.state == 5)
		{
			if (!game.units[11 + kind].active)
				choose(game, 104 + kind);
			choose(game, 11 + kind);
		}
		choose(game, 110 + kind);
		assertEquals(8, game.state);
		game.queueKeyEvent(0, 3); // OK keeps the offered name
		game.update(20);
		game.update(20);
		assertEquals(6, game.state);
		return game.selectedSlot;
	}

	/** Action 118 with the animal's energy set just before the key is handled. */
	static StageScreen train(GameScreen game, int energy) throws Exception
	{
		focus(game, 118);
		game.units[game.selectedSlot].needs[3] = energy;
		press(game, Canvas.KEY_NUM5);
		return (StageScreen) GameScreenTest.get(game, "stage");
	}

	/** Closes the first-visit help and waits out any countdown, up to the first play phase. */
	static void startPlay(GameScreen game, StageScreen stage)
	{
		assertEquals(99, stage.phase);
		press(game, Canvas.KEY_NUM5);
		for (int i = 0; i < 100 && stage.phase == 98; i++)
			game.update(20);
		assertTrue(stage.phase >= 7 && stage.phase <= 8);
	}

	/** Runs the game until the mini game has handed back to the menus. */
	static void finish(GameScreen game)
	{
		for (int i = 0; i < 3000 && game.state == 7; i++)
			game.update(20);
	}

	/** Mode 0/1: waits until the turning pointer heads within 3 degrees of heading, then runs. */
	static boolean run(GameScreen game, StageScreen stage, double heading) throws Exception
	{
		for (int i = 0; i < 100 && Math.abs((field(stage, "angle") - heading + 540) % 360 - 180) > 3; i++)
			game.update(20);
		assertEquals(8, stage.phase);
		press(game, Canvas.KEY_NUM5);
		boolean hit = false;
		for (int i = 0; i < 500 && (stage.phase == 7 || stage.phase == 9); i++)
		{
			hit |= stage.phase == 9;
			if (stage.mode == 1 && hit && stage.phase == 7)
			{
				press(game, Canvas.KEY_NUM5); // stop right after the catch
				break;
			}
			game.update(20);
		}
		return hit;
	}

	static double headingTo(StageScreen stage, int[] target) throws Exception
	{
		double a = Math.toDegrees(Math.atan2(target[2] - field(stage, "posY"), target[1] - field(stage, "posX")));
		return a < 0 ? a + 360 : a;
	}

	@Test
	public void trainingNeedsEnergyAbove30000AndTheAnimalIsChosenWhenThereAreSeveral() throws Exception
	{
		GameScreen game = shop();
		int first = adopt(game, 0);
		choose(game, 104); // a bigger kennel takes a second dog
		press(game, Canvas.KEY_NUM5); // closes the first-time popup
		int second = adopt(game, 0);
		focus(game, 118);
		press(game, Canvas.KEY_NUM5);
		assertEquals(9, game.state); // two dogs: choose one
		press(game, Canvas.KEY_NUM6);
		assertEquals(second, game.selectedSlot);
		game.units[second].needs[3] = 30000;
		press(game, Canvas.KEY_NUM5);
		assertEquals(9, game.state); // too tired
		assertTrue(((String[]) GameScreenTest.get(game, "messages"))[0].startsWith(game.units[second].title));

		game.units[second].needs[3] = 30001;
		press(game, Canvas.KEY_NUM5);
		int training = game.units[second].needs[4];
		StageScreen stage = (StageScreen) GameScreenTest.get(game, "stage");
		assertEquals(7, game.state);
		assertEquals(0, stage.mode);
		assertEquals(second, game.selectedSlot);
		startPlay(game, stage);
		finish(game); // no run: nothing collected in 11 s
		assertEquals(6, game.state);
		assertEquals(118, ((int[]) GameScreenTest.get(game, "actions"))[field(game, "menuCursor")]);
		assertEquals(training, game.units[second].needs[4]);
		assertEquals(10001, game.units[second].needs[3]);

		// the help is shown on the first visit of a mode only
		focus(game, 118);
		press(game, Canvas.KEY_NUM5);
		press(game, Canvas.KEY_NUM5);
		assertEquals(first, game.selectedSlot);
		assertEquals(7, game.state);
		assertTrue(stage.phase != 99);
	}

	@Test
	public void afterTheHelpPlayWaitsOneSecondWithThePointerReset() throws Exception
	{
		GameScreen game = shop();
		adopt(game, 0);
		StageScreen stage = train(game, 90000);
		game.update(20);
		press(game, Canvas.KEY_NUM5); // closes the help
		int ms = 40;
		for (; ms < 2000 && stage.phase == 98; ms += 20)
		{
			assertEquals(0, field(stage, "elapsed"));
			game.update(20);
		}
		assertEquals(1000, ms);
		assertEquals(8, stage.phase);
		finish(game); // the pointer is left turned

		stage = train(game, 90000);
		assertEquals(98, stage.phase); // no help the second time, straight to the countdown
		game.update(20);
		assertEquals(0, field(stage, "angle"));
		assertEquals(0, field(stage, "elapsed"));
		press(game, Canvas.KEY_NUM5); // fire during the countdown does not start a run
		assertEquals(98, stage.phase);
	}

	@Test
	public void mode0ABoneTakesOneHitPerRunAndARunIntoTheWallScoresNothing() throws Exception
	{
		GameScreen game = shop();
		int dog = adopt(game, 0);
		StageScreen stage = train(game, 50000);
		assertEquals(0, stage.mode);
		int training = game.units[dog].needs[4];
		startPlay(game, stage);
		int[][] targets = table(stage, "targets");
		targets[0] = new int[] { 1, 0, 0, -1 }; // one bone needing two hits, at the field centre
		for (int i = 1; i < 5; i++)
			targets[i][0] = -1;

		assertEquals(false, run(game, stage, 315)); // away from the bone, into the wall
		assertEquals(8, stage.phase);
		assertEquals(1, targets[0][0]);
		assertEquals(true, run(game, stage, headingTo(stage, targets[0])));
		assertEquals(0, targets[0][0]); // hit once, still there
		assertEquals(0, stage.progress);
		assertEquals(true, run(game, stage, headingTo(stage, targets[0])));
		assertEquals(1, stage.progress);
		assertTrue(stage.phase <= 6); // all bones collected ends the round early
		finish(game);
		assertEquals(6, game.state);
		assertEquals(training + 1 * 70000 / 5, game.units[dog].needs[4]);
		assertEquals(30000, game.units[dog].needs[3]);
	}

	@Test
	public void mode0ARunWithNoBoneLeftEndsTheRoundEvenWhenItMeetsTheWall() throws Exception
	{
		GameScreen game = shop();
		adopt(game, 0);
		StageScreen stage = train(game, 50000);
		startPlay(game, stage);
		int[][] targets = table(stage, "targets");
		for (int i = 0; i < targets.length; i++)
			targets[i][0] = -1;
		GameScreenTest.set(stage, "posX", 50000); // against the right wall
		assertEquals(false, run(game, stage, 0));
		assertTrue(stage.phase <= 6);
	}

	@Test
	public void mode1ACatchCountsAndAMouseLeftFor4sRunsAwayUncounted() throws Exception
	{
		GameScreen game = shop();
		int cat = adopt(game, 1);
		StageScreen stage = train(game, 50000);
		assertEquals(1, stage.mode);
		int training = game.units[cat].needs[4];
		startPlay(game, stage);
		int[][] mouse = table(stage, "targets");
		assertEquals(true, run(game, stage, headingTo(stage, mouse[0])));
		assertEquals(1, stage.progress);
		assertEquals(2, field(stage, "spawnCount")); // a new mouse
		for (int i = 0; i < 300 && field(stage, "spawnCount") == 2; i++)
			game.update(20);
		assertEquals(3, field(stage, "spawnCount")); // the mouse ran away
		assertEquals(1, stage.progress);
		finish(game); // three more run away: six mice in all end the round
		assertEquals(6, game.state);
		assertEquals(training + 1 * 70000 / 5, game.units[cat].needs[4]);
	}

	@Test
	public void mode2TwoSecondsInsideAZoneClearItAndTimeOutsideDoesNot() throws Exception
	{
		GameScreen game = shop();
		int slot = adopt(game, 2);
		StageScreen stage = train(game, 50000);
		assertEquals(2, stage.mode);
		int training = game.units[slot].needs[4];
		startPlay(game, stage);
		game.queueKeyEvent(Canvas.KEY_NUM5, 0); // hold: the marker stays at the left end, in zone 0
		for (int i = 0; i < 200 && stage.progress == 0; i++)
			game.update(20);
		assertEquals(2020, field(stage, "elapsed")); // more than 2 s inside
		assertEquals(1, stage.progress);
		assertEquals(1, field(stage, "levelIndex"));
		finish(game); // zone 1 starts at 30 %: held at 0 the marker never gets there
		assertEquals(6, game.state);
		assertEquals(training + 1 * 70000 / 5, game.units[slot].needs[4]);
	}

	@Test
	public void mode3PressingOnTheWantedPictureScoresAndOnAnotherIsAMiss() throws Exception
	{
		GameScreen game = shop();
		int slot = adopt(game, 3);
		StageScreen stage = train(game, 50000);
		assertEquals(3, stage.mode);
		int training = game.units[slot].needs[4];
		startPlay(game, stage);
		int iconW = game.sprites[116].getWidth() * 100000 / game.screenWidth;
		int[][] slots = table(stage, "pressSlots");
		for (int round = 0; round < 2; round++)
		{
			int found = -1;
			for (int t = 0; t < 2000 && found < 0; t++)
			{
				int wanted = field(stage, "targetKind");
				for (int i = 0; i < slots.length; i++)
					if (slots[i][0] >= 0 && slots[i][2] == 0 && (slots[i][0] == wanted) == (round == 0)
							&& Math.abs(50000 - slots[i][1]) < iconW * 30 / 100)
						found = i;
				if (found < 0)
					game.update(20);
			}
			int answers = field(stage, "spawnedCount");
			press(game, Canvas.KEY_NUM5);
			assertEquals(round == 0 ? 2 : 1, slots[found][2]);
			assertEquals(1, stage.progress);
			assertEquals(answers + 1, field(stage, "spawnedCount"));
		}
		finish(game); // letting the wanted picture pass is a miss too, up to 10 answers
		assertEquals(10, field(stage, "spawnedCount"));
		assertEquals(6, game.state);
		assertEquals(training + 1 * 70000 / 10, game.units[slot].needs[4]);
	}

	@Test
	public void mode4TimeInsideTheBandCountsAndTimeOutsideDoesNot() throws Exception
	{
		GameScreen game = shop();
		int slot = adopt(game, 4);
		choose(game, 122); // back to the hub, then the animal list
		choose(game, 124);
		press(game, Canvas.KEY_NUM5); // closes the list's first-time popup
		choose(game, slot);
		assertEquals(21, game.state);
		game.units[slot].needs[4] = 95000;
		StageScreen stage = train(game, 50000);
		assertEquals(4, stage.mode);
		startPlay(game, stage);
		boolean held = false;
		for (int i = 0; i < 100; i++)
		{
			boolean hold = field(stage, "gauge") > 50000;
			if (hold != held)
				game.queueKeyEvent(Canvas.KEY_NUM5, hold ? 0 : 1);
			held = hold;
			game.update(20);
		}
		assertEquals(field(stage, "elapsed"), stage.progress); // kept inside all the time
		if (held)
			game.queueKeyEvent(Canvas.KEY_NUM5, 1); // let go: the aim goes to the end, the level out
		for (int i = 0; i < 150; i++)
			game.update(20);
		int progress = stage.progress;
		for (int i = 0; i < 50; i++)
			game.update(20);
		assertEquals(progress, stage.progress);
		assertTrue(progress < field(stage, "elapsed"));
		finish(game);
		assertEquals(21, game.state); // back to the animal menu it came from
		assertEquals(100000, game.units[slot].needs[4]); // 95000 + progress * 7: capped
	}

	/** Mode 5: the nearest open icon to the hit point, and its distance there. */
	static int[] nearest(int[][] slots)
	{
		int best = -1;
		for (int i = 0; i < slots.length; i++)
			if (slots[i][0] >= 0 && (best < 0 || Math.abs(20000 - slots[i][1]) < Math.abs(20000 - slots[best][1])))
				best = i;
		return new int[] { best, best < 0 ? 100000 : slots[best][1] - 20000 };
	}

	@Test
	public void mode5TheRightKeyScores10Or7AndAWrongKeyOrAPassedIconNothing() throws Exception
	{
		GameScreen game = shop();
		int slot = adopt(game, 5);
		StageScreen stage = train(game, 50000);
		assertEquals(5, stage.mode);
		int training = game.units[slot].needs[4];
		startPlay(game, stage);
		int iconW = game.sprites[116].getWidth() * 100000 / game.screenWidth;
		int[][] slots = table(stage, "pressSlots");
		// spot on with the right key, then the wrong key, then nothing, then close with the right key
		int[] low = { 0, 0, 0, 35 }, high = { 30, 30, 100, 55 }, points = { 10, 10, 10, 17 };
		for (int k = 0; k < 4; k++)
		{
			int[] n = nearest(slots);
			for (int t = 0; t < 2000 && !(n[0] >= 0 && slots[n[0]][2] == 0 && n[1] >= iconW * low[k] / 100
					&& n[1] < iconW * high[k] / 100); t++)
			{
				game.update(20);
				n = nearest(slots);
			}
			if (k == 2)
			{
				int icon = n[0];
				for (int t = 0; t < 200 && slots[icon][2] == 0; t++)
					game.update(20);
				assertEquals(1, slots[icon][2]); // passed: a miss
			}
			else
			{
				boolean left = (slots[n[0]][0] == 0) == (k != 1);
				press(game, left ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
				assertEquals(k == 0 ? 3 : k == 1 ? 1 : 2, slots[n[0]][2]);
			}
			assertEquals(points[k], stage.progress);
		}
		finish(game);
		assertEquals(6, game.state);
		assertEquals(training + 17 * 70000 / 150, game.units[slot].needs[4]);
	}

	@Test
	public void mode5IconsScrollAsFarInOne40msStepAsInTwo20msSteps() throws Exception
	{
		GameScreen game = shop();
		adopt(game, 5);
		StageScreen stage = train(game, 50000);
		startPlay(game, stage);
		int[][] slots = table(stage, "pressSlots");
		game.update(20);
		int icon = nearest(slots)[0];
		int x0 = slots[icon][1];
		game.update(20);
		game.update(20);
		int x1 = slots[icon][1];
		game.update(40);
		assertEquals(x0 - x1, x1 - slots[icon][1]);
		assertTrue(x0 - x1 > 0);
	}
}
