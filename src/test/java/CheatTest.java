/*
 * Starts the emulator with config value 16 set to on, then checks through ShellTest that cheat
 * mode is on after the key input.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheatTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[] { "Config-16: on" });
	}

	@Test
	public void theEightKeysTurnCheatModeOnWithConfig16() throws Exception
	{
		ShellTest.waitFor(8);
		ShellTest.key(2, 3);
		ShellTest.waitFor(0);
		assertEquals(true, ShellTest.cheatModeAfter("1273878673"));
	}
}
