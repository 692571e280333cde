/*
 * Counts launches against a limit of two: each new TrialManager raises the first byte of record
 * pc, and the one past the limit opens on the expired screen, which offers no buy entry when no
 * link is configured.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialManagerTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[] { "Config-10: nolink", "Config-12: 2" });
	}

	@Test
	public void launchesAreCountedInRecordPcAndTheGateOpensOnScreenOnePastTheLimit() throws Exception
	{
		byte[] before = Strings.loadRecord("pc");
		// A missing record means no launch has been counted yet.
		int launches = before == null ? 0 : before[0];
		while (launches < 2)
		{
			assertEquals(0, new TrialManager().screenIndex);
			launches++;
			assertEquals(launches, Strings.loadRecord("pc")[0]);
		}
		TrialManager expired = new TrialManager();
		assertEquals(1, expired.screenIndex);
		assertEquals(launches + 1, Strings.loadRecord("pc")[0]);

		// nolink: the expired screen keeps exit and has no buy command
		expired.update(20);
		Dialog screen = TrialGateTest.screens(expired)[1];
		assertEquals(-1, screen.layoutFlags[0]);
		assertEquals(6, screen.layoutFlags[1]);
	}
}
