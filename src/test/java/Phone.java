/*
 * Lets tests run the game one frame at a time. boot starts the MIDlet in the headless emulator
 * once per JVM and waits for the splash. mainMenu then stops the game's own thread, so tick alone
 * calls update, handleInput and paint. key is a press, a tick, a release and a tick; until ticks
 * until a condition holds and fails after 3000 ticks. choose, campaign, stage and endTurn build
 * menu paths out of these. Every test shares view, so each one begins where the last one left the
 * game, and mainMenu brings it back to state 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless phone, then runs
 * the game's ticks itself (update, handleInput, paint, as GameView.run does) so that each test
 * steps the game exactly, and presses keys as the host does.
 */
public final class Phone
{

	/**
	 * Key codes as keyPressed takes them: negatives for the arrows, fire and soft keys, and
	 * character codes for *, # and 0.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			STAR = 42, POUND = 35, ZERO = 48;

	public static GameView view;

	private static Graphics screen;

	/** Starts the phone with the game running on its own thread, as the host leaves it. */
	public static synchronized GameView boot()
	{
		if(view == null)
		{
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
			long end = System.currentTimeMillis() + 30000;
			// State 3 is the splash, and 30 seconds without it fails the boot.
			while(GameView.instance == null || GameView.instance.state != 3)
			{
				if(System.currentTimeMillis() > end)
					throw new AssertionError("the splash did not come");
				sleep(20);
			}
			view = GameView.instance;
		}
		return view;
	}

	/**
	 * Boots, stops the game's thread so that the test runs the ticks, and opens the main menu;
	 * later calls go back to the main menu from wherever the game is.
	 */
	public static GameView mainMenu()
	{
		boot();
		Thread thread = view.gameThread;
		if(thread != null)
		{
			// gameThread is cleared and the thread joined before the first test tick, so no two
			// threads step the same view.
			view.gameThread = null;
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}
			// paint draws to a 128 by 128 image from then on.
			screen = Image.createImage(128, 128).getGraphics();
			if(view.state == 3)
				key(FIRE);
		}
		else if(view.state != 1)
		{
			view.changeState(1);
		}
		until(1);
		return view;
	}

	public static void tick()
	{
		GameView.frameClock = System.currentTimeMillis();
		// Each tick sets frameClock and nextFrameTime as one 62 ms frame would leave them, and
		// clears soundPending.
		view.soundPending = false;
		view.nextFrameTime = GameView.frameClock + 62L;
		view.update();
		view.handleInput();
		view.paint(screen);
	}

	public static void ticks(int n)
	{
		for(int k = 0; k < n; k++)
			tick();
	}

	public static void key(int keyCode)
	{
		// Ticking both while the key is held and after its release lets the game see the press and
		// the release.
		view.keyPressed(keyCode);
		tick();
		view.keyReleased(keyCode);
		tick();
	}

	public interface Condition
	{
		boolean holds();
	}

	public static void until(String what, Condition condition)
	{
		for(int n = 0; !condition.holds(); n++)
		{
			// 3000 ticks of 62 ms bound every wait at about 186 s of game time.
			if(n > 3000)
				throw new AssertionError("no " + what + " in state " + view.state);
			tick();
		}
	}

	public static void until(int state)
	{
		until("state " + state, () -> view.state == state);
	}

	/** Moves the highlight of menu onto entry id with up and down, then presses fire. */
	public static void choose(Menu menu, int id)
	{
		// The loop steps by comparing ids, and the menu's own adjust skips hidden entries on the
		// way. It gives up after 20 presses.
		for(int n = 0; menu.firstId + menu.selected != id; n++)
		{
			if(n > 20)
				throw new AssertionError("menu entry " + id + " cannot be reached");
			key(menu.firstId + menu.selected < id ? DOWN : UP);
		}
		key(FIRE);
	}

	/** From the main menu: a new campaign at level (1 to 10), through its briefing to the map. */
	public static void campaign(int level)
	{
		mainMenu();
		choose(view.mainMenu, 27);
		choose(view.modeMenu, 42);
		if(view.state == 25)
			key(LEFT_SOFT);
		choose(view.extrasMenu, 45);
		// As the victories before it would leave it.
		view.level = view.savedLevel = level;
		// Level 1's briefing text is 100, and level 2's is 101.
		view.briefingTextId = 99 + level;
		until("the briefing", () -> view.state == 33);
		key(FIRE);
		until(29);
		key(LEFT_SOFT);
		until(5);
	}

	public static void cursorTo(int x, int y)
	{
		view.setCursor(view.tileToPixelX(x), view.tileToPixelY(y));
		view.updateCursorHover();
	}

	/** Fire on tile (x, y) as the player's side sees it. */
	public static void fireAt(int x, int y)
	{
		cursorTo(x, y);
		key(FIRE);
	}

	/** Puts a unit on a tile as a walk would. */
	public static void place(GameUnit unit, int x, int y)
	{
		unit.tileX = x;
		unit.tileY = y;
		unit.pixelX = view.tileToPixelX(x);
		unit.pixelY = view.tileToPixelY(y);
	}

	/** Opens the stage menu with the left soft key and chooses entry id. */
	public static void stage(int id)
	{
		key(LEFT_SOFT);
		choose(view.stageMenu, id);
	}

	/** Ends the player's turn from the stage menu and waits for the next turn of side. */
	public static void endTurn(int side)
	{
		stage(16);
		// Side's turn has come back once its action is 10 and the state is 5, 29 or 35.
		until("turn of side " + side, () -> view.turn == side && view.sides[side].action == 10
				&& (view.state == 5 || view.state == 29 || view.state == 35));
	}

	public static GameUnit unit(int id)
	{
		// unitIndexById maps a unit's id to its index in view.units.
		return view.units[view.unitIndexById(id)];
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
