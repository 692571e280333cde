/*
 * Checks that a first score of 42 ranks first and is stored in the "hs" record, and that a fresh
 * HighScores reads it back and refuses a lower or equal score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoresTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	@Test
	public void aBestScoreIsKeptInItsRecordAndALowerOneRefused()
	{
		HighScores scores = new HighScores();
		assertEquals(1, scores.submitScore(1, new int[] { 42 }, null));
		assertEquals(8, Strings.loadRecord("hs").length);

		HighScores reread = new HighScores();
		assertEquals(42, reread.getScoreEntry(1, 1)[0]);
		assertEquals(-1, reread.submitScore(1, new int[] { 41 }, null));
		// An equal score is refused too, and the stored 42 stays unchanged.
		assertEquals(-1, reread.submitScore(1, new int[] { 42 }, null));
		assertEquals(42, new HighScores().getScoreEntry(1, 1)[0]);
	}
}
