import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkChecker implements Runnable {
	static Dialog activeScreen,
			     screens[];
	static String pendingLink;
	static int pendingCode,
		   resultCode,
		   mode;
    static public int visibleCount;
	static String[] labels,
			hints;
    static Dialog primaryScreen,
                        secondaryScreen;
    static Image iconImage,
                 backgroundImage;
	static String[] links;

	/**
	 * resultCode becomes -1 when the link cannot open, and otherwise it keeps its value.
	 */
	public final void run() {
		if (!GameMidlet.openLink(pendingLink))
			resultCode = -1;
	}

	/**
	 * Opens the menu of ShopScreen state 23: a list of the labels. Choosing a label shows its hint
	 * under the label and its icon, or, when linkNames gives the label a link, opens that link on
	 * a thread of its own. linkNames and icons, and any of their entries, may be null.
	 */
	public static void open(String[] items, String[] linkNames, String[] captions, Image[] icons) {
		labels = items;
		hints = captions;
		links = linkNames;
		visibleCount = labels.length;
		resultCode = 0;

		primaryScreen = GameMidlet.instance.createScreen();
		primaryScreen.init(0, visibleCount, 0);
		screens = new Dialog[visibleCount];
		for (int i = 0; i < visibleCount; i++) {
			primaryScreen.addOption(i, 0, labels[i], (Image[]) null, i);

			screens[i] = GameMidlet.instance.createScreen();
			screens[i].init(1, 2, 0);
			screens[i].addLabel(labels[i], icons == null ? null : icons[i], 1);
			screens[i].addOption(0, 1, hints[i], (Image[]) null, -1);
			screens[i].setCommand(5, 1);
			screens[i].setSize(Strings.width(), Strings.height());
			screens[i].setStyle(3);
		}
		primaryScreen.setCommand(0, 0);
		primaryScreen.setCommand(5, 1);
		primaryScreen.setSize(Strings.width(), Strings.height());
		primaryScreen.setStyle(2);

		activeScreen = primaryScreen;
		activeScreen.refresh();
	}

	/**
	 * Returns 0 while the menu is open, 2 once back is chosen on the list, and 1 once a link is
	 * being opened (the caller then leaves the music off).
	 */
	public static int update(int elapsed) {
		int[] ev;
		if (resultCode == 0 && (ev = activeScreen.update(elapsed)) != null) {
			if (ev[0] == 1) {
				if (links != null && links[ev[1]] != null) {
					pendingLink = links[ev[1]];
					resultCode = 1;
					new Thread(new LinkChecker()).start();
				} else {
					activeScreen = screens[ev[1]];
					activeScreen.refresh();
				}
			} else if (ev[1] == 5) {
				// Back leaves a hint for the list, and the list for the caller.
				if (activeScreen == primaryScreen) {
					resultCode = 2;
				} else {
					activeScreen = primaryScreen;
					activeScreen.refresh();
				}
			}
		}
		return resultCode;
	}

	public static void paint(Graphics g) {
		if (activeScreen != null)
			activeScreen.draw(g, 0, 0);
	}

	public static void handleEvent(int key, int type) {
		if (activeScreen != null)
			activeScreen.handleKey(key, type);
	}
}
