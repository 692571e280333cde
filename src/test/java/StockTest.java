import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop's stock: enclosures, animals, care, the animal list and cards and the
 * toy shop, each driven from the hub with the carousel keys as a player would.
 */
public class StockTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	static void key(GameScreen game, int code, int type)
	{
		game.queueKeyEvent(code, type);
		game.update(20);
	}

	static void run(GameScreen game, int ms)
	{
		for (int t = 0; t < ms; t += 20)
			game.update(20);
	}

	static int[] actions(GameScreen game) throws Exception
	{
		return (int[]) GameScreenTest.get(game, "actions");
	}

	static int focused(GameScreen game) throws Exception
	{
		return actions(game)[GameScreenTest.field(game, "menuCursor")];
	}

	static boolean offers(GameScreen game, int action) throws Exception
	{
		int[] a = actions(game);
		for (int i = 0; i < a.length; i++)
			if (a[i] == action)
				return true;
		return false;
	}

	/** Waits for a menu to finish sliding in (keys are ignored meanwhile). */
	static void ready(GameScreen game) throws Exception
	{
		for (int i = 0; i < 50 && GameScreenTest.field(game, "dialogFade") > 0; i++)
			game.update(20);
	}

	/** Steps the carousel right onto action and fires it. */
	static void choose(GameScreen game, int action) throws Exception
	{
		ready(game);
		for (int i = 0; i < 12 && focused(game) != action; i++)
			key(game, Canvas.KEY_NUM6, 0);
		assertEquals(action, focused(game));
		key(game, Canvas.KEY_NUM5, 0);
	}

	static void back(GameScreen game) throws Exception
	{
		ready(game);
		key(game, 6788, 3);
	}

	/** The money left once the pending debits are paid. */
	static int money(GameScreen game) throws Exception
	{
		return GameScreenTest.field(game, "balance") - GameScreenTest.field(game, "debitPending");
	}

	static void setMoney(GameScreen game, int money) throws Exception
	{
		GameScreenTest.set(game, "balance", money + GameScreenTest.field(game, "debitPending"));
	}

	/** The message shown at the bottom of the screen, or "" when none. */
	static String message(GameScreen game) throws Exception
	{
		if (GameScreenTest.field(game, "messageTimer") <= 0)
			return "";
		String[] lines = (String[]) GameScreenTest.get(game, "messages");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			s.append(i > 0 ? " " : "").append(lines[i]);
		return s.toString();
	}

	/** Draws the screen offscreen (what the player sees must draw without faults). */
	static void paint(GameScreen game)
	{
		game.paint(Image.createImage(game.screenWidth, game.screenHeight).getGraphics());
	}

	static String price(int coins)
	{
		return " " + Strings.format(Strings.get(131113), new String[] { "" + coins });
	}

	/** A new game on its hub (state 5) with 2500 coins. */
	static GameScreen hub() throws Exception
	{
		return GameScreenTest.newShop(GameScreenTest.titleScreen(), 0);
	}

	/** Buys the kennel (unit 11) from the hub and opens its menu (state 6). */
	static void kennel(GameScreen game) throws Exception
	{
		choose(game, 104);
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(6, game.state);
		assertEquals(11, GameScreenTest.field(game, "selectedItem"));
	}

	@Test
	public void buyingAnEnclosureOpensItAndEnlargingItMakesRoom() throws Exception
	{
		GameScreen game = hub();
		game.units[17].active = true; // a dog is waiting for the kennel
		choose(game, 104);
		assertTrue(game.units[11].active);
		assertEquals(11, focused(game)); // the carousel now shows the kennel itself
		assertEquals(2500 - GameTuning.buildPrices[1], money(game));

		key(game, Canvas.KEY_NUM5, 0);
		ready(game);
		assertFalse(offers(game, 110)); // one dog fills a plain kennel
		String[][] lines = (String[][]) GameScreenTest.get(game, "dialogLines");
		int i = 0;
		while (actions(game)[i] != 104)
			i++;
		StringBuffer label = new StringBuffer();
		for (int j = 0; j < lines[i].length; j++)
			label.append(j > 0 ? " " : "").append(lines[i][j]);
		assertEquals(Strings.get(131084) + price(GameTuning.upgradePrices[1]), label.toString());

		choose(game, 104);
		assertEquals(1, game.units[11].upgradeLevel);
		assertEquals(2500 - GameTuning.buildPrices[1] - GameTuning.upgradePrices[1], money(game));
		assertTrue(((Boolean) GameScreenTest.get(game, "busy")).booleanValue()); // "Enlarged!" once
		key(game, Canvas.KEY_NUM5, 0);
		ready(game);
		assertTrue(offers(game, 110)); // room for a second dog

		choose(game, 104);
		assertEquals(2, game.units[11].upgradeLevel);
		assertFalse(((Boolean) GameScreenTest.get(game, "busy")).booleanValue());
		ready(game);
		assertFalse(offers(game, 104)); // full size
	}

	@Test
	public void aNewAnimalIsNamedAndPlacedAndPaidForOnOk() throws Exception
	{
		GameScreen game = hub();
		choose(game, 104);
		choose(game, 105);
		choose(game, 11);
		int before = money(game);
		choose(game, 110);
		assertEquals(8, game.state);
		assertEquals(17, game.selectedSlot);
		assertTrue(("," + Strings.get(65568) + ",").indexOf("," + game.units[17].name + ",") >= 0);
		assertEquals(before, money(game)); // paid on OK only
		paint(game);

		key(game, '*', 0); // erase the name, then OK: the dialog stays
		key(game, 0, 3);
		game.update(20);
		assertEquals(8, game.state);
		assertFalse(game.units[17].active);

		key(game, 'R', 0);
		key(game, 'e', 0);
		key(game, 'x', 0);
		key(game, 0, 3);
		game.update(20);
		assertEquals(6, game.state);
		assertTrue(game.units[17].active);
		assertEquals("Rex", game.units[17].title);
		assertEquals(1, GameScreenTest.field(game, "pickupCount"));
		assertEquals(before - GameTuning.petPrices[0], money(game));
		ready(game);
		assertTrue(offers(game, 116)); // the kennel's care entries appear
		assertFalse(offers(game, 110)); // and it is full

		// a kitten keeps its default name: no rename is counted
		back(game);
		choose(game, 12);
		before = money(game);
		choose(game, 111);
		assertEquals(20, game.selectedSlot);
		key(game, 0, 3);
		game.update(20);
		assertTrue(game.units[20].active);
		assertEquals(game.units[20].name, game.units[20].title);
		assertEquals(1, GameScreenTest.field(game, "pickupCount"));
		assertEquals(before - GameTuning.petPrices[1], money(game));
	}

	@Test
	public void feedingWashingAndTheRestHouseRefillAndCharge() throws Exception
	{
		GameScreen game = hub();
		game.level = 6; // the rest house is sold from level 6
		game.units[17].active = true;
		kennel(game);
		choose(game, 104); // enlarged once: a bigger bowl
		key(game, Canvas.KEY_NUM5, 0);

		game.units[11].needs[0] = 0;
		game.units[17].needs[0] = 10000;
		int before = money(game);
		choose(game, 116);
		assertEquals(100000 + 25000, game.units[11].needs[0]);
		assertEquals(1, game.units[17].task); // the hungry dog goes to eat
		assertEquals(before - GameTuning.feedPrices[0], money(game));
		choose(game, 116);
		assertEquals(Strings.get(131119), message(game)); // the bowl is full: nothing charged
		assertEquals(before - GameTuning.feedPrices[0], money(game));
		// while the dog eats, each 10 ms takes foodDrainRates from the bowl and gives the dog its rate
		for (int i = 0; i < 200 && game.units[17].mode != 1; i++)
			game.update(20);
		int food = game.units[11].needs[0];
		int fed = game.units[17].needs[0];
		run(game, 200);
		assertEquals(food - 20 * GameTuning.foodDrainRates[0], game.units[11].needs[0]);
		assertEquals(fed + 20 * GameTuning.unitStats[0][1][0], game.units[17].needs[0]);

		game.units[11].needs[5] = 40000;
		game.units[17].needs[5] = 90000;
		before = money(game);
		choose(game, 117);
		assertEquals(100000, game.units[11].needs[5]);
		assertEquals(100000, game.units[17].needs[5], 100); // less the same tick's wear
		assertEquals(before - GameTuning.cleanPrices[0], money(game));
		choose(game, 117);
		assertEquals(Strings.get(131120), message(game));
		assertEquals(before - GameTuning.cleanPrices[0], money(game));

		back(game);
		before = money(game);
		choose(game, 103);
		assertTrue(game.units[10].active);
		assertEquals(10, focused(game));
		assertEquals(before - GameTuning.buildPrices[0], money(game));
		game.units[10].needs[5] = 50000;
		choose(game, 10);
		assertEquals(100000, game.units[10].needs[5]);
		assertEquals(before - GameTuning.buildPrices[0] - 60, money(game));
		choose(game, 10);
		assertEquals(Strings.get(131120), message(game));
		assertEquals(before - GameTuning.buildPrices[0] - 60, money(game));
	}

	@Test
	public void withoutTheMoneyNothingIsBoughtOrDone() throws Exception
	{
		GameScreen game = hub();
		String noMoney = Strings.get(131116);
		setMoney(game, GameTuning.buildPrices[1] - 1);
		choose(game, 104);
		assertFalse(game.units[11].active);
		assertEquals(noMoney, message(game));
		assertEquals(GameTuning.buildPrices[1] - 1, money(game));

		setMoney(game, GameTuning.buildPrices[1]);
		kennel(game);
		setMoney(game, Math.min(GameTuning.petPrices[0], GameTuning.upgradePrices[1]) - 1);
		choose(game, 110); // a puppy
		assertEquals(6, game.state);
		assertFalse(game.units[17].active);
		assertEquals(noMoney, message(game));
		choose(game, 104); // enlarging
		assertEquals(0, game.units[11].upgradeLevel);
		assertEquals(noMoney, message(game));

		game.units[17].active = true;
		game.units[11].needs[0] = 0;
		game.units[11].needs[5] = 40000;
		back(game);
		key(game, Canvas.KEY_NUM5, 0);
		setMoney(game, Math.min(GameTuning.feedPrices[0], GameTuning.cleanPrices[0]) - 1);
		choose(game, 116);
		assertEquals(0, game.units[11].needs[0]);
		assertEquals(noMoney, message(game));
		choose(game, 117);
		assertTrue(game.units[11].needs[5] <= 40000);
		assertEquals(noMoney, message(game));
		assertEquals(Math.min(GameTuning.feedPrices[0], GameTuning.cleanPrices[0]) - 1, money(game));
	}

	@Test
	public void theAnimalListLeadsToAnAnimalsMenuAndItsCard() throws Exception
	{
		GameScreen game = hub();
		game.units[17].active = true;
		game.units[17].title = "Rex";
		game.units[18].active = true;
		game.units[18].title = "Bo";
		choose(game, 104);
		choose(game, 124);
		assertEquals(20, game.state);
		assertTrue(((Boolean) GameScreenTest.get(game, "busy")).booleanValue()); // first visit help
		key(game, Canvas.KEY_NUM5, 0);
		assertArrayEquals(new int[] { 17, 18 }, actions(game));
		assertEquals(17, game.selectedSlot); // the marker is on the first animal
		paint(game);
		key(game, Canvas.KEY_NUM6, 0);
		assertEquals(18, game.selectedSlot);
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(21, game.state);
		assertEquals(18, game.selectedSlot);

		game.units[18].needs[5] = 50000; // washing one animal only
		game.units[17].needs[5] = 50000;
		int before = money(game);
		choose(game, 117);
		assertEquals(95000, game.units[18].needs[5], 100);
		assertTrue(game.units[17].needs[5] <= 50000);
		assertEquals(before - GameTuning.washPrices[0], money(game));

		choose(game, 121);
		assertEquals(10, game.state);
		int[] card = (int[]) GameScreenTest.get(game, "selectableUnits");
		assertArrayEquals(new int[] { 17, 18 }, card);
		assertEquals(1, GameScreenTest.field(game, "selectedChoice"));
		paint(game); // the card with its gauges
		run(game, 2000); // the card's help shows once; keys wait for it
		assertTrue(((Boolean) GameScreenTest.get(game, "busy")).booleanValue());
		key(game, Canvas.KEY_NUM5, 0);
		key(game, Canvas.KEY_NUM6, 0);
		assertEquals(0, GameScreenTest.field(game, "selectedChoice"));
		key(game, 5, 3);
		assertEquals(21, game.state);
		assertEquals(17, game.selectedSlot);
		assertEquals(121, focused(game));

		back(game);
		assertEquals(20, game.state);
		assertEquals(17, focused(game));
		back(game);
		assertEquals(5, game.state);
		assertEquals(124, focused(game));
	}

	@Test
	public void theToyShopSellsByLevelToThePickedAnimal() throws Exception
	{
		GameScreen game = hub();
		game.level = 2;
		game.units[17].active = true;
		game.units[18].active = true;
		kennel(game);
		choose(game, 119);
		assertEquals(22, game.state);
		// kennel row of the layout table: items 0, 1, 9, 10 from level 0, 11 from 2, 12 from 9
		assertArrayEquals(new int[] { 0, 1, 9, 10, 11, 25 }, (int[]) GameScreenTest.get(game, "dialogOptions"));
		String[] captions = (String[]) GameScreenTest.get(game, "captions");
		assertEquals(Strings.get(196631) + price(GameTuning.itemPrices[1]), captions[1]);
		assertEquals(Strings.get(196655), captions[5]);
		key(game, Canvas.KEY_NUM4, 0);
		paint(game); // the locked item in the middle
		key(game, Canvas.KEY_NUM6, 0);

		key(game, Canvas.KEY_NUM6, 0); // the meaty bone
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(9, game.state); // two dogs: pick one
		paint(game);
		key(game, Canvas.KEY_NUM6, 0);
		assertEquals(18, game.selectedSlot);
		int fun = game.units[18].needs[2];
		int before = money(game);
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(10, game.state); // the dog's card, with the bone
		assertEquals(1, game.units[18].lastTreat);
		assertEquals(-1, game.units[17].lastTreat);
		assertEquals(GameTuning.itemBoosts[1], game.units[18].minMorale);
		assertEquals(Math.min(100000, fun + GameTuning.itemBoosts[1]), game.units[18].needs[2]);
		assertEquals(before - GameTuning.itemPrices[1], money(game));
		int[] card = (int[]) GameScreenTest.get(game, "selectableUnits");
		assertEquals(18, card[GameScreenTest.field(game, "selectedChoice")]);
		assertEquals(1, GameScreenTest.field(game, "giftCount"));
	}

	@Test
	public void theToyShopRefusesLockedItemsItemsHeldAndWhatMoneyCannotPay() throws Exception
	{
		GameScreen game = hub();
		game.units[17].active = true;
		game.units[17].lastToy = 9; // the dog already has the tennis ball
		kennel(game);
		choose(game, 119);
		assertArrayEquals(new int[] { 0, 1, 9, 10, 25, 25 }, (int[]) GameScreenTest.get(game, "dialogOptions"));

		key(game, Canvas.KEY_NUM4, 0); // wraps to the last, locked item
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(22, game.state);
		assertEquals(Strings.get(131118), message(game));

		key(game, Canvas.KEY_NUM4, 0);
		key(game, Canvas.KEY_NUM4, 0);
		key(game, Canvas.KEY_NUM4, 0); // the tennis ball
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(22, game.state);
		assertEquals(Strings.get(131133), message(game));

		setMoney(game, GameTuning.itemPrices[10] - 1);
		key(game, Canvas.KEY_NUM6, 0); // the rope toy
		key(game, Canvas.KEY_NUM5, 0);
		assertEquals(22, game.state);
		assertEquals(Strings.get(131116), message(game));
		assertEquals(9, game.units[17].lastToy);
		assertEquals(0, game.units[17].minMorale);
		assertEquals(GameTuning.itemPrices[10] - 1, money(game));

		key(game, 6788, 3);
		assertEquals(6, game.state);
	}
}
