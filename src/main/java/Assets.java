/**
 * Sprites that stand ready before the game loads its own: GameScreen takes slots 28, 31, 37, 36, 38
 * and 34 from here. Nothing fills them yet, so those slots stay empty and are not drawn.
 */
public final class Assets
{
	public static Sprite[] baseImages = new Sprite[6];
}
