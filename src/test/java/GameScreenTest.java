/*
 * Drives GameScreen in the headless emulator: each test boots a game onto its title menu from a
 * saved record, queues keys with queueKeyEvent, advances time with update and reads private fields
 * by reflection. Key types follow Strings' canvas: 0 press, 1 release, 3 soft-key command. States
 * seen: 0 title menu, 3 name entry, 36 loading, 5 loaded shop.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	static int field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so these helpers reach fields
		// declared in GameScreen itself, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	/** A game whose owner has seen the intro, so it boots onto its title menu (state 0). */
	static GameScreen titleScreen() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// An empty UTF name followed by two ints; saveRecord keeps it as the only record of store
		// shopone.
		out.writeUTF("");
		out.writeInt(1);
		out.writeInt(0);
		Strings.saveRecord("shopone", bytes.toByteArray(), 0);
		GameScreen game = new GameScreen(new OutlinedFont(Font.getDefaultFont(), 0, 0xffffffff));
		game.update(20);
		assertEquals(0, game.state);
		return game;
	}

	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, int value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	/** Runs the game until it leaves the loading screen. */
	static void load(GameScreen game)
	{
		// At most 400 steps of 20 ms, 8 seconds of game time, before the state must be 5.
		for (int i = 0; i < 400 && game.state == 36; i++)
			game.update(20);
		assertEquals(5, game.state);
	}

	/** Picks title entry (0 new game, 1 quick start), names the owner "An" and loads the shop. */
	static GameScreen newShop(GameScreen title, int entry)
	{
		for (int i = 0; i < entry; i++)
			title.queueKeyEvent(Canvas.KEY_NUM8, 0);
		title.queueKeyEvent(Canvas.KEY_NUM5, 0);
		title.update(20);
		title.queueKeyEvent('A', 0);
		title.queueKeyEvent('n', 0);
		// Type 3 carries a command id instead of a key code; id 0 is the first predefined command.
		title.queueKeyEvent(0, 3); // the left soft key: OK
		title.update(20);
		title.update(20);
		load(title);
		return title;
	}

	@Test
	public void theSaveIsReadBackIntoTheSameShop() throws Exception
	{
		GameScreen game = newShop(titleScreen(), 0);
		set(game, "balance", 4321);
		set(game, "accumulatedPoints", 12345);
		game.level = 3;
		game.units[11].active = true;
		game.units[11].needs[0] = 77000;
		game.units[17].active = true;
		game.units[17].title = "Rex";
		game.units[17].needs[4] = 55000;
		// The fresh GameScreen below must find this save: fire on its title continues as An and
		// loading restores each value set here.
		game.saveState(true);

		GameScreen again = new GameScreen(new OutlinedFont(Font.getDefaultFont(), 0, 0xffffffff));
		again.update(20);
		assertEquals(0, again.state);
		again.queueKeyEvent(Canvas.KEY_NUM5, 0); // continue as An
		again.update(20);
		load(again);
		assertEquals("An", get(again, "playerName"));
		assertEquals(4321, field(again, "balance"));
		assertEquals(12345, field(again, "accumulatedPoints"));
		assertEquals(3, again.level);
		assertEquals(true, again.units[11].active);
		assertEquals(77000, again.units[11].needs[0]);
		assertEquals(true, again.units[17].active);
		assertEquals("Rex", again.units[17].title);
		assertEquals(55000, again.units[17].needs[4]);
		// Unit 18 was never set, so the reload must not mark extra units active.
		assertEquals(false, again.units[18].active);
	}

	@Test
	public void updateRunsWhole20msStepsKeepsTheRestAndCapsACallAt200ms() throws Exception
	{
		GameScreen game = titleScreen();
		int start = field(game, "animTick");
		// 15 ms is under one 20 ms step, so nothing runs; adding 30 gives 45 ms, two steps (tick
		// +40) with 5 left.
		assertEquals(0, game.update(15));
		assertEquals(start, field(game, "animTick"));
		game.update(30);
		assertEquals(start + 40, field(game, "animTick"));
		assertEquals(5, field(game, "timeAccumulator"));
		// This call runs only 200 ms, ten steps (tick +200), and leaves the accumulator at 0.
		game.update(530);
		assertEquals(start + 240, field(game, "animTick"));
		assertEquals(0, field(game, "timeAccumulator"));
	}

	@Test
	public void queuedKeysReachTheHandlerInOrder() throws Exception
	{
		GameScreen game = titleScreen();
		// down, down, fire picks the third entry (tutorial), which loads the world
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.queueKeyEvent(Canvas.KEY_NUM5, 0);
		game.update(20);
		assertEquals(36, game.state);

		game = titleScreen();
		// fire first picks the first entry (new game): the owner's name is asked
		game.queueKeyEvent(Canvas.KEY_NUM5, 0);
		// These downs come after fire has opened name entry, and the state stays 3.
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.update(20);
		assertEquals(3, game.state);
	}

	@Test
	public void aFullQueueKeepsTheLatestKey() throws Exception
	{
		GameScreen game = titleScreen();
		for (int i = 0; i < 4; i++)
			game.queueKeyEvent(Canvas.KEY_NUM8, 1);
		game.queueKeyEvent(Canvas.KEY_NUM2, 0);
		game.queueKeyEvent(Canvas.KEY_NUM5, 0);
		// The four queued releases come first; state 3 shows the fire press was still handled.
		game.update(20);
		assertEquals(3, game.state);
	}
}
