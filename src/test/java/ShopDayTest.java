import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shop days and progress: open days, the bail-out, level-ups, statistics and the high scores, driven by keys. */
public class ShopDayTest
{
	private static Graphics screen;

	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
		screen = Image.createImage(240, 320).getGraphics();
	}

	// ------------------------------------------------------------------ driving helpers

	private static int field(Object o, String name) throws Exception
	{
		return GameScreenTest.field(o, name);
	}

	private static void set(Object o, String name, int value) throws Exception
	{
		GameScreenTest.set(o, name, value);
	}

	private static boolean busy(GameScreen game) throws Exception
	{
		return ((Boolean) GameScreenTest.get(game, "busy")).booleanValue();
	}

	/** One 20 ms step, painted as the shell would. */
	private static void step(GameScreen game)
	{
		game.update(20);
		game.paint(screen);
	}

	private static void key(GameScreen game, int code, int type)
	{
		game.queueKeyEvent(code, type);
		step(game);
	}

	/** One step; a popup in the way is closed with fire first. */
	private static void stepOn(GameScreen game) throws Exception
	{
		if (busy(game))
			game.queueKeyEvent(Canvas.KEY_NUM5, 0);
		step(game);
	}

	/** The title, text and detail rows of a Dialog, joined by '|'. */
	private static String text(Dialog d) throws Exception
	{
		StringBuffer out = new StringBuffer(String.valueOf(GameScreenTest.get(d, "title")));
		Object[] rows = (Object[]) GameScreenTest.get(d, "rows");
		for (int i = 0; i < field(d, "count"); i++)
			out.append('|').append(GameScreenTest.get(rows[i], "text"));
		return out.toString();
	}

	/** A quick-start shop owned by "An": enclosures 11 and 12, a puppy (17) and a kitten (20), 1250 coins. */
	private static GameScreen quickStart() throws Exception
	{
		GameScreen game = GameScreenTest.titleScreen();
		set(game, "randomSeed", 1234); // the same customers on every run
		GameScreenTest.newShop(game, 1);
		assertTrue(game.units[17].active && game.units[20].active);
		return game;
	}

	/** Moves along the menu strip to the entry doing action and fires it. */
	private static void pick(GameScreen game, int action) throws Exception
	{
		for (int i = 0; i < 30; i++)
		{
			while (field(game, "dialogFade") > 0)
				step(game);
			if (((int[]) GameScreenTest.get(game, "actions"))[field(game, "menuCursor")] == action)
			{
				key(game, Canvas.KEY_NUM5, 0);
				return;
			}
			key(game, Canvas.KEY_NUM6, 0);
		}
		fail("no menu entry " + action);
	}

	/**
	 * Steps until state stop (for 14 an offer with a price) or the day's summary (13), at most 10
	 * simulated minutes; on the way other offers are refused, complaints paid and popups closed.
	 */
	private static void run(GameScreen game, int stop) throws Exception
	{
		for (int i = 0; i < 30000 && game.state != 13; i++)
		{
			if (game.state == stop && (stop != 14 || game.units[game.customerIndex].offer > 0))
				return;
			if (game.state == 14 || game.state == 19)
				game.queueKeyEvent(game.state == 14 ? 7 : 2, 3);
			stepOn(game);
		}
		if (stop != 14 && stop != 19) // those may not come today
			assertEquals(stop, game.state);
	}

	/** Waits out the day cooldown in the hub, opens the shop and says yes. */
	private static void openShop(GameScreen game) throws Exception
	{
		for (int i = 0; i < 2000 && game.timeLimit > 0; i++)
			stepOn(game);
		pick(game, 8);
		assertEquals(11, game.state);
		key(game, 2, 3);
		assertEquals(12, game.state);
	}

	/** The pets are content (morale 70000) when the shop opens: no complaints, no bonus stars. */
	private static void care(GameScreen game)
	{
		for (int i = 17; i <= 27; i++)
			for (int n = 0; n < 6; n++)
				game.units[i].needs[n] = 70000;
	}

	/** Plays days with content pets (for 14) until the shop shows a paid offer (14) or a complaint (19). */
	private static void playUntil(GameScreen game, int wanted) throws Exception
	{
		for (int day = 0; day < 10; day++)
		{
			if (wanted == 14)
				care(game);
			openShop(game);
			run(game, wanted);
			if (game.state == wanted)
				return;
			key(game, 1, 3);
			assertEquals(5, game.state);
		}
		fail("no state " + wanted + " in 10 days");
	}

	/** Lets the day run out and confirms its summary. */
	private static void endDay(GameScreen game) throws Exception
	{
		run(game, 13);
		key(game, 1, 3);
	}

	/** What the shell's high-score screen shows for topic, through its topic menu. */
	private static String shownScore(int topic) throws Exception
	{
		HighScores scores = ShopScreen.highScores;
		scores.setOrientation(0);
		scores.handleInput(20);
		for (int i = 0; i < topic; i++)
			scores.handleKey(Canvas.KEY_NUM8, 0);
		scores.handleKey(Canvas.KEY_NUM5, 0);
		scores.handleInput(20);
		scores.handleInput(20);
		String shown = text((Dialog) GameScreenTest.get(scores, "screen"));
		scores.handleKey(5, 3); // back to the topics
		scores.handleInput(20);
		scores.handleInput(20);
		scores.handleKey(5, 3); // back out: the shell leaves its high-score row
		assertEquals(1, scores.handleInput(20));
		return shown;
	}

	// ------------------------------------------------------------------ open the shop for a day

	@Test
	public void aShopDaySellsAPetAndEndsWithItsSummary() throws Exception
	{
		GameScreen game = quickStart();
		playUntil(game, 14);
		Settler customer = game.units[game.customerIndex];
		Settler pet = game.units[customer.targetIndex];
		int price = customer.offer;
		int rating = customer.rating; // the customer's slot is reused by later customers
		assertTrue(text(game.board).indexOf("buy " + pet.title + " for " + price + " coins") > 0);
		int balance = field(game, "balance");
		int sold = field(game, "saleCount");
		int stars = field(game, "accumulatedPoints");
		key(game, 2, 3); // Yes: sell
		assertEquals(12, game.state);
		assertFalse(pet.active);
		assertEquals(sold + 1, field(game, "saleCount"));
		int[] kinds = (int[]) GameScreenTest.get(game, "counters");
		assertEquals(1, kinds[pet.kind - 3]); // sold per kind
		assertEquals(1, kinds[6]); // kinds sold today
		assertEquals(rating, field(game, "chainCount")); // one spark per rating star
		run(game, 13);
		assertEquals(balance + price, field(game, "balance"));
		assertEquals(stars + rating * 1512, field(game, "accumulatedPoints"));
		assertTrue(text(game.board).indexOf("again in 35 seconds") > 0);
		int best = ShopScreen.highScores.getScoreEntry(1, 1)[0];
		int day = field(game, "day");
		key(game, 1, 3);
		assertEquals(5, game.state);
		assertEquals(day + 1, field(game, "day"));
		assertEquals(35000, game.timeLimit + 20); // the cooldown restarted (one step ran since)
		assertEquals(best + rating, ShopScreen.highScores.getScoreEntry(1, 1)[0]);
		assertEquals("Total sale stars|1. " + (best + rating) + " ", shownScore(1));
		for (int i = 0; i < 200; i++)
			step(game);
		assertEquals(0, game.level); // too few stars for the first level
	}

	@Test
	public void refusingAnOfferLetsTheCustomerGoAndKeepsThePet() throws Exception
	{
		GameScreen game = quickStart();
		playUntil(game, 14);
		Settler customer = game.units[game.customerIndex];
		Settler pet = game.units[customer.targetIndex];
		int balance = field(game, "balance");
		key(game, 7, 3); // No
		assertEquals(12, game.state);
		assertEquals(7, customer.action);
		for (int i = 0; i < 500 && customer.active; i++)
			step(game);
		assertFalse(customer.active);
		assertTrue(pet.active);
		assertEquals(0, field(game, "saleCount"));
		assertEquals(balance, field(game, "balance"));
	}

	@Test
	public void aComplaintIsPaidToKeepThePetOrRefusedToLoseIt() throws Exception
	{
		GameScreen game = quickStart();
		for (int i = 0; i < 6; i++)
		{
			game.units[17].needs[i] = 0; // both pets are miserable
			game.units[20].needs[i] = 0;
		}
		playUntil(game, 19);
		Settler customer = game.units[game.customerIndex];
		Settler pet = game.units[customer.targetIndex];
		assertEquals(-GameTuning.compensations[pet.kind - 3], customer.offer);
		assertTrue(text(game.board).indexOf("Pay " + -customer.offer + " coins") > 0);
		assertEquals(1, field(game, "experience")); // complaints, for "Spotless Record"
		int balance = field(game, "balance");
		set(game, "balance", -customer.offer - 1);
		key(game, 2, 3); // Yes, without the money
		assertEquals(19, game.state);
		assertEquals("Not enough money!", ((String[]) GameScreenTest.get(game, "messages"))[0]);
		set(game, "balance", balance);
		key(game, 2, 3); // Yes: pay
		assertEquals(12, game.state);
		assertTrue(pet.active);
		assertEquals(50000, pet.needs[0]);
		assertEquals(50000, pet.needs[5]);
		for (int i = 0; i < 250; i++)
			step(game);
		assertEquals(balance + customer.offer, field(game, "balance"));

		endDay(game);
		playUntil(game, 19);
		customer = game.units[game.customerIndex];
		pet = game.units[customer.targetIndex];
		balance = field(game, "balance");
		key(game, 7, 3); // No: the customer takes the pet
		assertEquals(12, game.state);
		assertEquals(15, customer.action);
		assertFalse(pet.active);
		for (int i = 0; i < 250; i++)
			step(game);
		assertEquals(balance, field(game, "balance"));
	}

	// ------------------------------------------------------------------ bankruptcy bail-out

	@Test
	public void aDayEndingWithoutMoneyStartsTheBailOutThatPays600Or500() throws Exception
	{
		GameScreen game = quickStart();
		care(game);
		openShop(game);
		runDayTo(game, 100); // 100 coins with pets left: not bankrupt
		assertEquals(5, game.state);

		int[] scores = { 5, 2 }; // all 5 bones, then 2 of 5
		int[] pays = { 600, 500 };
		for (int round = 0; round < 2; round++)
		{
			care(game);
			openShop(game);
			runDayTo(game, 99);
			assertEquals(33, game.state);
			assertTrue(text(game.board).indexOf("all 5 bones for 600 coins") > 0);
			int day = field(game, "day");
			key(game, 1, 3); // OK: the training job
			assertEquals(7, game.state);
			assertTrue(game.autoPlay);
			assertTrue(game.selectedSlot >= 17 && game.selectedSlot <= 19);
			StageScreen stage = (StageScreen) GameScreenTest.get(game, "stage");
			assertEquals(0, stage.mode);
			if (round == 0)
			{
				step(game); // mode 0's help comes first
				assertEquals(99, stage.phase);
				key(game, Canvas.KEY_NUM5, 0);
			}
			stage.progress = scores[round]; // the bones the player reached
			run(game, 5);
			assertFalse(game.autoPlay);
			assertEquals(day + 1, field(game, "day"));
			for (int i = 0; i < 600; i++)
				step(game);
			assertEquals(99 + pays[round], field(game, "balance"));
		}
	}

	/** Lets the day run out and leaves it with the given money. */
	private static void runDayTo(GameScreen game, int money) throws Exception
	{
		run(game, 13);
		set(game, "balance", money);
		set(game, "meterIncrease", 0);
		set(game, "debitPending", 0);
		key(game, 1, 3);
		assertFalse(busy(game));
	}

	// ------------------------------------------------------------------ level-ups and the ending

	@Test
	public void starsRaiseTheShopFromLevel1To18AndTheEndingFollows() throws Exception
	{
		GameScreen game = quickStart();
		set(game, "accumulatedPoints", 190000); // a full star bar
		set(game, "starCount", 100); // stars earned on 20 days so far
		set(game, "day", 20);
		playUntil(game, 14);
		key(game, 2, 3); // a sale: its sparks reach the star bar
		endDay(game);
		for (int level = 1; level <= 18; level++)
		{
			run(game, 17);
			assertEquals(level, game.level);
			assertTrue(text(game.board).startsWith("null|Level up!"));
			if (level == 18)
			{
				int best = field(game, "starCount") / field(game, "day");
				assertEquals(best, ShopScreen.highScores.getScoreEntry(0, 1)[0]);
				assertEquals("Stars per day|1. " + best + " ", shownScore(0));
			}
			key(game, 1, 3);
			int[] actions = (int[]) GameScreenTest.get(game, "actions");
			if (level == 1)
			{
				assertEquals(18, game.state); // the decoration choice, with its popup
				assertTrue(busy(game));
				key(game, Canvas.KEY_NUM5, 0);
				key(game, Canvas.KEY_NUM6, 0); // preview the second style
				assertEquals(1, game.units[0].frame);
				key(game, Canvas.KEY_NUM5, 0);
				assertEquals(5, game.state);
				assertEquals(1, game.units[0].frame);
			}
			else if (level == 6 || level == 12)
			{
				assertEquals(level / 6, game.expansionLevel); // the shop grows
				assertTrue(game.units[level == 6 ? 7 : 6].active);
			}
			else if (level == 7 || level == 10 || level == 13 || level == 15)
			{
				assertEquals(5, game.state); // the new building's entry is focused
				int building = level == 7 ? 106 : level == 10 ? 107 : level == 13 ? 108 : 109;
				assertEquals(building, actions[field(game, "menuCursor")]);
			}
			else if (level == 3 || level == 5 || level == 8 || level == 11 || level == 14 || level == 17)
			{
				assertEquals(18, game.state);
				key(game, Canvas.KEY_NUM5, 0);
			}
			assertEquals(level == 18 ? 32 : 5, game.state);
		}
		key(game, 1, 3); // ignored for the first 10 s
		assertEquals(32, game.state);
		for (int i = 0; i < 500; i++)
			step(game);
		while (busy(game)) // the achievements of the top level
			key(game, Canvas.KEY_NUM5, 0);
		assertTrue(((boolean[]) GameScreenTest.get(game, "achievementUnlocked"))[16]);
		assertTrue(((boolean[]) GameScreenTest.get(game, "achievementUnlocked"))[20]);
		assertFalse(((boolean[]) GameScreenTest.get(game, "achievementUnlocked"))[21]); // day 21 is too late
		for (int i = 0; i < 60; i++) // the notices held the overview back for 1 s
			step(game);
		key(game, 1, 3);
		assertEquals(5, game.state);
		assertTrue(busy(game));
		assertEquals(10, field(game, "popupType"));
	}

	// ------------------------------------------------------------------ statistics and achievements

	@Test
	public void statisticsAndTheAchievementsBrowserShowTheShopsProgress() throws Exception
	{
		GameScreen game = quickStart();
		set(game, "saleCount", 7); // a longer play: 7 pets sold, 1 achievement, day 4
		set(game, "unlockedAchievements", 1);
		set(game, "day", 4);
		((boolean[]) GameScreenTest.get(game, "achievementUnlocked"))[1] = true;
		pick(game, 9);
		assertEquals(4, game.state);
		pick(game, 102);
		assertEquals(15, game.state);
		assertEquals("An|Shop day: 4|Pets sold: 7\\nAchievements: 1 of 24", text(game.board));
		step(game);
		key(game, 5, 3);
		assertEquals(4, game.state);

		pick(game, 126);
		assertEquals(31, game.state);
		assertTrue(busy(game)); // the first visit explains achievements
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(0, field(game, "achievementIndex"));
		key(game, Canvas.KEY_NUM6, 0);
		assertEquals("2. First Sale||Sell your first pet.\\nPets sold: 7\\nUnlocked!", text(game.board));
		key(game, Canvas.KEY_NUM6, 0);
		assertTrue(text(game.board).endsWith("Not unlocked yet"));
		StringBuffer visited = new StringBuffer();
		for (int i = 0; i < 23; i++)
		{
			key(game, Canvas.KEY_NUM6, 0);
			visited.append(field(game, "achievementIndex")).append(' ');
		}
		assertEquals("3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 24 0 1 ", visited.toString());
		key(game, Canvas.KEY_NUM4, 0);
		key(game, Canvas.KEY_NUM4, 0);
		assertEquals(24, field(game, "achievementIndex"));
		assertTrue(text(game.board).startsWith("24. Name Giver|"));
		key(game, 5, 3);
		assertEquals(4, game.state);
	}

	@Test
	public void anAchievementUnlocksOnlyWhenItsConditionIsMet() throws Exception
	{
		GameScreen game = quickStart();
		boolean[] unlocked = (boolean[]) GameScreenTest.get(game, "achievementUnlocked");
		set(game, "cleanCount", 13); // 13 cleanings so far; "Squeaky Clean" needs 15
		pick(game, 11);
		assertEquals(6, game.state);
		game.units[11].needs[5] = 40000;
		pick(game, 117); // the 14th cleaning
		assertEquals(14, field(game, "cleanCount"));
		assertFalse(busy(game));
		assertFalse(unlocked[4]);

		game.units[11].needs[5] = 40000;
		pick(game, 117); // the 15th: the first unlock ever is explained first
		assertEquals(15, field(game, "cleanCount"));
		assertTrue(busy(game));
		assertEquals(9, field(game, "popupType"));
		assertFalse(unlocked[4]);
		key(game, Canvas.KEY_NUM5, 0);
		assertTrue(busy(game)); // then the notice
		assertTrue(unlocked[4]);
		assertEquals("null|Achievement unlocked!\\nSqueaky Clean|", text(game.board));
		assertEquals(1, field(game, "unlockedAchievements"));
		key(game, Canvas.KEY_NUM5, 0);
		assertFalse(busy(game));
	}

	// ------------------------------------------------------------------ high scores

	@Test
	public void noHighScoreIsSubmittedInCheatOrTrialMode() throws Exception
	{
		for (int mode = 0; mode < 2; mode++)
		{
			GameScreen game = quickStart();
			if (mode == 0)
				game.enableCheats(); // what the shell's cheat combo calls
			else
				ShopScreen.premium = true; // a trial build
			try
			{
				game.level = 17;
				set(game, "accumulatedPoints", 190000);
				set(game, "starCount", 1000);
				int top = ShopScreen.highScores.getScoreEntry(0, 1)[0];
				int sparks = ShopScreen.highScores.getScoreEntry(1, 1)[0];
				playUntil(game, 14);
				key(game, 2, 3);
				endDay(game);
				assertTrue(field(game, "chainCount") > 0);
				run(game, 17);
				assertEquals(18, game.level);
				assertEquals(top, ShopScreen.highScores.getScoreEntry(0, 1)[0]);
				assertEquals(sparks, ShopScreen.highScores.getScoreEntry(1, 1)[0]);
			}
			finally
			{
				ShopScreen.premium = false;
			}
		}
	}
}
