import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	static int selected() throws Exception
	{
		Field f = DCShop.class.getDeclaredField("selectedIndex");
		f.setAccessible(true);
		return f.getInt(GameMidlet.getInstance());
	}

	/** Waits up to 20 s for the shell to select item. */
	static void waitFor(int item) throws Exception
	{
		for (int i = 0; i < 400 && selected() != item; i++)
			Thread.sleep(50);
		assertEquals(item, selected());
	}

	/** A key press (type 0) or soft-key command (type 3), on the thread of the game loop. */
	static void key(final int code, final int type) throws Exception
	{
		Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable()
		{
			public void run()
			{
				GameMidlet.getInstance().handleKey(code, type);
			}
		});
		Thread.sleep(300);
	}

	/** Types keys on the shell and tells whether its game took cheat mode on. */
	static boolean cheatModeAfter(String keys) throws Exception
	{
		for (int i = 0; i < keys.length(); i++)
			key(keys.charAt(i), 0);
		Field f = DCShop.class.getDeclaredField("panel");
		f.setAccessible(true);
		GameScreen game = ((ShopScreen) f.get(GameMidlet.getInstance())).panel;
		f = GameScreen.class.getDeclaredField("active");
		f.setAccessible(true);
		return f.getBoolean(game);
	}

	@Test
	public void a_startUpReachesTheMainMenu() throws Exception
	{
		waitFor(8); // the sound prompt, after the loading steps
		key(2, 3); // Yes
		waitFor(19); // logo splash
		waitFor(0); // after the second splash: the main menu
	}

	@Test
	public void b_withoutConfig16TheCheatKeysDoNothing() throws Exception
	{
		waitFor(0);
		assertEquals(false, cheatModeAfter("73878673"));
		key('2', 0); // the two 8s moved the menu down: back to Play
		key('2', 0);
		waitFor(0);
	}

	@Test
	public void c_backFromARowReturnsToTheCellItCameFrom() throws Exception
	{
		waitFor(0);
		key(Canvas.KEY_NUM5, 0); // Play
		waitFor(27);
		for (int i = 0; i < 10 && selected() == 27; i++)
			key(9, 3); // the game's Menu soft key, once the game has its soft keys
		waitFor(1); // the in-game menu
		key(Canvas.KEY_NUM8, 0);
		key(Canvas.KEY_NUM8, 0);
		key(Canvas.KEY_NUM5, 0); // Help
		waitFor(23);
		key(5, 3); // Back
		waitFor(1);
		key(5, 3); // Back again: the game
		waitFor(27);
	}

	@Test
	public void d_pauseStopsTheLoopAndResumeOpensThePauseMenu() throws Exception
	{
		waitFor(27);
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
		host.pauseApp();
		Thread.sleep(500);
		assertEquals(27, selected()); // nothing runs while paused
		host.startApp();
		waitFor(1); // the game asks for its pause menu
	}
}
