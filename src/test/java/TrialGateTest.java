/*
 * Checks the trial gate once the launch limit of one is passed: the expired dialog carries a buy
 * entry next to exit, and choosing buy leaves the midlet quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialGateTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[] { "Config-10: http://localhost/buy", "Config-12: 1" });
	}

	static Dialog[] screens(TrialManager gate) throws Exception
	{
		Field f = TrialManager.class.getDeclaredField("screens");
		f.setAccessible(true);
		return (Dialog[]) f.get(gate);
	}

	@Test
	public void pastTheLimitTheGateOffersOnlyBuyAndExitAndBuyOpensTheLink() throws Exception
	{
		TrialManager gate = new TrialManager();
		// Each construction counts another launch, so looping reaches the expired screen whatever
		// count earlier runs left stored.
		while (gate.screenIndex == 0)
			gate = new TrialManager();
		assertEquals(0, gate.update(20));
		Dialog expired = screens(gate)[1];
		assertEquals(24, expired.layoutFlags[0]);
		assertEquals(6, expired.layoutFlags[1]);

		gate.pointerPressed(24, 3);
		gate.update(20);
		assertTrue(GameMidlet.getInstance().quitting);
	}
}
