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
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	/** A game whose owner has seen the intro, so it boots onto its title menu (state 0). */
	static GameScreen titleScreen() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		out.writeInt(1);
		out.writeInt(0);
		Strings.saveRecord("shopone", bytes.toByteArray(), 0);
		GameScreen game = new GameScreen(new OutlinedFont(Font.getDefaultFont(), 0, 0xffffffff));
		game.update(20);
		assertEquals(0, game.state);
		return game;
	}

	@Test
	public void updateRunsWhole20msStepsKeepsTheRestAndCapsACallAt200ms() throws Exception
	{
		GameScreen game = titleScreen();
		int start = field(game, "animTick");
		assertEquals(0, game.update(15));
		assertEquals(start, field(game, "animTick"));
		game.update(30);
		assertEquals(start + 40, field(game, "animTick"));
		assertEquals(5, field(game, "timeAccumulator"));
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
		game.update(20);
		assertEquals(3, game.state);
	}
}
