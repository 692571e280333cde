import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * Main interface for any application based on the GameMidlet framework. This class handles the
 * following tasks: > Deals with the application state; > Provides fundamental I/O tasks (pointer
 * and keyboard); > Controls the frequency of the timer tick generation; > Renders graphics to the
 * display. This is an abstract class, so when extending GameMidlet you must implement the
 * following methods:
 *    paint, tick, handleKey, notifyState, loadLabels and getLabel.
 */

public abstract class GameMidlet extends MIDlet implements Runnable {
	/**
	 * Keeps the single instance and runs the game loop as repeated callSerially steps on the UI
	 * thread.
	 */
	private long     lastTime;
	private int      frameIndex, totalFrameTime;
	private int[]    frameTimes;
	private boolean  started, initialized, paused,
	                 resumePending, stepQueued, unconditional;
	public  boolean  quitting;
	public static GameMidlet instance;
	private static Thread gameThread;
	private static boolean redrawRequested;

	public GameMidlet()
	{
		instance = this;
		Strings.setMidlet(this);
		Strings.setActive(true);
	}
	
	public static GameMidlet getInstance()
	{
		return instance;
	}

	// One step of the game loop, rescheduled through Display.callSerially.
	public void run()
	{
		try
		{
			if (!initialized)
			{
				frameTimes = new int[8];
				initFrameTimer();
				Strings.init();
				notifyState(2);

				initialized = true;
			}

			if (resumePending)
			{
				notifyState(1);
				Strings.setState(1);
				paused = false;
				resumePending = false;
				Strings.repaint();
			}

			// update only while running
			if (!paused && !quitting)
			{
				int  interval  = getAverageFrameTime();

				// pass on how long the last frame took, unless a redraw was requested
				if (!redrawRequested)
				{
					// A requested redraw advances the animator by nothing, so a redraw does not
					// count as elapsed time.
					Strings.getAnimator().advance(getLastFrameTime());
				}
				redrawRequested = false;

				tick(interval);
				Strings.setState(2);
				Strings.repaint();
			}
			
			// let other threads run
			Thread.yield();
		}
		catch (Exception e)
		{
		}
		finally // schedule the next step unless paused or quitting
		{
			// Once paused or quitting, no step is queued; startApp queues one again on resume.
			if (quitting || paused)
			{
				synchronized (this) { stepQueued = false; }
			}
			else
			{
				Display.getDisplay(this).callSerially(this);
			}
		}

		// exit when quitting without a forced destroy
		if (quitting && !unconditional)
		{
			Strings.stopAll();
			Strings.release();
			notifyState(3);
			notifyDestroyed();
		}
	}

	// Releases resources and marks the application as quitting.
	public void destroyApp (boolean unconditional) throws MIDletStateChangeException
	{
		Strings.stopAll();
		Strings.release();

		this.unconditional = unconditional;
		quitting = true;

		if (unconditional)
		{
			notifyState(3);
			try
			{
				if (gameThread != null)
				{
					gameThread.join();
					gameThread = null;
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// Application's event of pause.
	public void pauseApp()
	{
		if (!paused)
		{
            Strings.suspend();
			Strings.stopAll();
			notifyState(0);
			Strings.setState(0);
			paused = true;
		}
	}

	// Starts the game loop, or resumes it after a pause.
	public void startApp() throws MIDletStateChangeException
	{
		if (started)
		{
			lastTime = System.currentTimeMillis();
			resumePending = true;
			synchronized (this)
			{
				// stepQueued ensures only one step is queued, so resuming twice does not start
				// two loops.
				if (paused && !stepQueued)
				{
					stepQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		}
		else
		{
			synchronized (this)
			{
				if (!stepQueued)
				{
					stepQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
            
			started = true;
		}
	}

	public abstract void paint (Graphics g);
	public abstract void tick (int realTime);	
	public abstract void notifyState (int state);
	public abstract String[][] loadLabels();	
	public abstract String getLabel (int index);
	public abstract void handleKey(int key, int type); 

	public Dialog createScreen()
	{
		return new Dialog();
	}

	public final void initFrameTimer()
	{
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++)
		{
			frameTimes[i] = 200 / 5; // assume 40 ms per frame to start
		}

		totalFrameTime = 200 * 8 / 5; // assume 40 ms per frame to start
	}

	public final int getAverageFrameTime()
	{
		// find time elapsed since last frame
		long now = System.currentTimeMillis();
		int  frameTime = (int)(now - lastTime);
		lastTime = now;

		// Each frame counts at most 500 ms in the sum, so a long stall cannot dominate the
		// average; the raw time is still stored for getLastFrameTime.
		totalFrameTime  -= Math.min(frameTimes[frameIndex], 500);
		totalFrameTime  += Math.min(frameTime, 500);
		frameTimes[frameIndex] = frameTime;
		// The mask wraps the index only because the ring size 8 is a power of two; >>3 below also
		// depends on size 8.
		frameIndex = (frameIndex + 1) & (8 - 1);

		return totalFrameTime >> 3;
	}

	public final int getLastFrameTime()
	{
		int prevIndex = frameIndex - 1;
		if (prevIndex < 0)
		{
			prevIndex = 8 - 1;
		}

		return frameTimes[prevIndex];
	}
	
	public static void showScreen (Displayable d)
	{
		Display.getDisplay(instance).setCurrent(d);
	}

	// Hands the route to the platform, then asks the application to close.
	// Returns false if the request failed.
	public static boolean openLink (String route)
	{
		boolean loaded;
		try
		{
            instance.platformRequest(route);
			// Asks the application to close right after the request; on any exception it reports
			// false.
			instance.destroyApp(false);
			loaded = true;
		}
		catch (Exception e)
		{
			loaded = false;
		}
        
		return loaded;
	}    

	public static void requestRedraw()
	{
		redrawRequested = true;
	}
}
