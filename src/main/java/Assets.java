/**
 * Sprites that stand ready before the game loads its own: GameScreen (state 36) takes
 * baseImages[0..5] into slots 28, 31, 37, 36, 38 and 34, the map sprites of the six animal kinds
 * 3..8 (units 17-19, 20-22, 23, 24, 25, 26-27). Its slot table has no resource for those slots, and
 * nothing else in the program makes walking animals, so they are loaded here from their own
 * resources /sprite/<BASE_IDS[i]>.txt (23 frames each: facing * 4 + step walking, 16 sitting,
 * 17/18 eating, 19/20 sleeping, 21/22 playing, r0 of every frame = the head point).
 * An absent resource leaves its entry null (the slot is then not drawn).
 */
public final class Assets
{
	/** Resource ids of the animal sprites of kinds 3..8, in baseImages order (bank 0x23). */
	public static final int[] BASE_IDS = { 0x230000, 0x230001, 0x230002, 0x230003, 0x230004, 0x230005 };

	public static Sprite[] baseImages = load();

	private Assets()
	{
	}

	private static Sprite[] load()
	{
		Sprite[] sprites = new Sprite[BASE_IDS.length];
		for (int i = 0; i < BASE_IDS.length; i++)
		{
			short[][] frames = Sprite.load(BASE_IDS[i]);
			// pictures load on the first draw, so this class can be touched before the display
			sprites[i] = frames == null ? null : new Sprite(frames, false);
		}
		return sprites;
	}
}
