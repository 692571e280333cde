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
	public void launchesAreCountedInRecordPcAndTheGateOpensOnScreenOnePastTheLimit()
	{
		byte[] before = Strings.loadRecord("pc");
		int launches = before == null ? 0 : before[0];
		while (launches < 2)
		{
			assertEquals(0, new TrialManager().screenIndex);
			launches++;
			assertEquals(launches, Strings.loadRecord("pc")[0]);
		}
		assertEquals(1, new TrialManager().screenIndex);
		assertEquals(launches + 1, Strings.loadRecord("pc")[0]);
	}
}
