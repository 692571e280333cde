import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheatTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[] { "Config-16: on" });
	}

	/** Types keys on the main menu and tells whether the game took cheat mode on. */
	static boolean combo(String keys) throws Exception
	{
		ShellTest.waitFor(8);
		ShellTest.key(2, 3);
		ShellTest.waitFor(0);
		for (int i = 0; i < keys.length(); i++)
			ShellTest.key(keys.charAt(i), 0);
		Field f = DCShop.class.getDeclaredField("panel");
		f.setAccessible(true);
		GameScreen game = ((ShopScreen) f.get(GameMidlet.getInstance())).panel;
		f = GameScreen.class.getDeclaredField("active");
		f.setAccessible(true);
		return f.getBoolean(game);
	}

	@Test
	public void theEightKeysTurnCheatModeOnWithConfig16() throws Exception
	{
		assertEquals(true, combo("1273878673"));
	}
}
