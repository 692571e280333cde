import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start(new String[0]);
	}

	static void run(GameScreen game, int ms)
	{
		for (int t = 0; t < ms; t += 20)
			game.update(20);
	}

	@Test
	public void theFirstStepsAdvanceOnTheKeysTheyWaitFor() throws Exception
	{
		GameScreen game = GameScreenTest.titleScreen();
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.queueKeyEvent(Canvas.KEY_NUM8, 0);
		game.queueKeyEvent(Canvas.KEY_NUM5, 0); // Tutorial
		game.update(20);
		GameScreenTest.load(game);
		run(game, 1000);
		assertEquals(0, game.tutorialStage); // the welcome caption waits

		game.queueKeyEvent(6786, 3); // Skip
		run(game, 200);
		assertEquals(1, game.tutorialStage); // the shop's demo
		game.queueKeyEvent(Canvas.KEY_NUM5, 0); // fire skips too
		run(game, 200);
		assertEquals(2, game.tutorialStage); // buy a kennel
		assertEquals(false, game.units[11].active);

		run(game, 1000);
		game.queueKeyEvent(Canvas.KEY_NUM5, 0); // buy the dog kennel from the menu strip
		run(game, 200);
		assertEquals(true, game.units[11].active);
		assertEquals(3, game.tutorialStage); // now buy a puppy
	}
}
