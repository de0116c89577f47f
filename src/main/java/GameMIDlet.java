/*
 * Starts the game as a MIDlet. The constructor publishes the instance and its Display in static
 * fields. startApp creates and starts one GameView on its first call and restores that view on
 * later calls, and pause and destroy are passed on to the same view.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It creates the one GameView and hands the host's start, pause and
 * resume on to it.
 */
public class GameMIDlet extends MIDlet
{

	public static GameMIDlet instance;

	public static Display display;

	public GameView view;

	public GameMIDlet()
	{
		instance = this;
		// Fetched here so setDisplayable already works before startApp has run.
		display = Display.getDisplay(this);
	}

	public static GameMIDlet getInstance()
	{
		return instance;
	}

	public static void setDisplayable(Displayable displayable)
	{
		display.setCurrent(displayable);
	}

	public void startApp()
	{
		// The host calls startApp again when it resumes a paused MIDlet.
		if(view == null)
		{
			view = new GameView();
			view.start();
		}
		else
		{
			view.restorePreviousState();
			// Menus draw only on demand, and the host may have drawn over the screen meanwhile.
			view.repaintNeeded = true;
		}
	}

	public void pauseApp()
	{
		view.pauseGame();
	}

	public void destroyApp(boolean unconditional)
	{
		// Ends the game thread when the host closes the MIDlet; state 38 has already done so.
		view.stopRequested = true;
	}

}
