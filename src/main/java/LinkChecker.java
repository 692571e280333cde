import javax.microedition.lcdui.Image;

public final class LinkChecker implements Runnable {
	static Dialog activeScreen,
			     screens[];
	static String pendingName;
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

	/**
	 * resultCode becomes -1 when the link cannot open, and otherwise it keeps its value.
	 */
	public final void run() {
		boolean available;
		if (!(available = App.openLink(pendingName)))
			resultCode = -1;
	}
}
