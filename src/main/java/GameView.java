/*
 * Drives a two-side, turn-based game on a fixed 128 by 128 pixel canvas. A worker thread started
 * by start calls update, handleInput, repaint and serviceRepaints once every 62 ms, while
 * keyPressed and keyReleased only fold keys into the keysHeld bit mask. Each of the three
 * per-frame methods switches on the integer state, and changeState runs the exit work of the old
 * state and the entry work of the new one, sometimes redirecting to another state. Images come
 * from a packed resource file, loaded a slice per frame within the frame's time budget; level
 * files fill the tile grid, units, sides, win and lose rules and a dialogue script, and a flood
 * fill writes the selected unit's remaining move points into the shared distances grid that
 * drawMap outlines and tracePathFrom walks back. Options, and per mode a full game snapshot, are
 * kept in record stores whose writer and reader must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameView extends Canvas implements Runnable
{

	/**
	 * Set by the constructor and returned by getInstance, so the most recently built view is the
	 * shared one.
	 */
	public static GameView instance;

	/**
	 * Seeded with the start-up time, so each run draws a different sequence.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * Splits the signed range of nextInt into steps of Integer.MAX_VALUE / bound and takes the
	 * magnitude of the step number: for bound 10 the step is 214748364, so draws of 1000000000 and
	 * of -1000000000 both give 4. A bound of zero or below returns 0 without dividing.
	 */
	public static final int randomInt(int bound)
	{
		return bound > 0 ? Math.abs(random.nextInt() / (Integer.MAX_VALUE / bound)) : 0;
	}

	/**
	 * Time in ms read at the top of each pass of run; splashUntil, nextRepeatTime and
	 * nextBlinkTime are compared with it, and the loading loops re-read it to know when the
	 * frame's budget is spent.
	 */
	public static long frameClock;

	/**
	 * Screen position of the minimap's top-left corner, set by placeMinimap; every minimap drawing
	 * adds tile coordinates times 10 to it.
	 */
	public int mapOriginX;

	public int mapOriginY;

	/**
	 * 128 minus the minimap's width at 10 px per tile: positive when the minimap fits and is
	 * centred, negative when it is wider, and then the furthest left it pans.
	 */
	public int minimapShiftX;

	public int minimapShiftY;

	/**
	 * True while no game is in progress: set at boot and on the paths that end a game, cleared
	 * when leaving state 4 builds a level. The main menu offers item 26 only while it is false,
	 * and exiting saves the game only while it is false.
	 */
	public boolean finished;

	/**
	 * Set on entering state 27, so that leaving state 4 loads the saved snapshot over the fresh
	 * level; state 4's update clears it again.
	 */
	public boolean resuming = false;

	/**
	 * Campaign level a continue resumes: -1 means none, and also follows a failed save; 100 marks
	 * a store written by a multiplayer game, which the campaign continue treats as level 1.
	 */
	public int savedLevel = -1;

	public int level = 1;

	public int briefingTextId = 0;

	/**
	 * Each resource table row is {offset, length}, both read as longs from the pak header;
	 * RESOURCE_POS and RESOURCE_LEN index the row.
	 */
	private static final int RESOURCE_POS_LEN = 2;

	private static final int RESOURCE_POS = 0;

	private static final int RESOURCE_LEN = 1;

	/**
	 * Byte length of resources 1 to preloadCount - 1, the images loaded during boot; image 0 is
	 * loaded before the bar appears and is not counted.
	 */
	public int preloadSize;

	public int loadTotal;

	/**
	 * run keeps looping only while this is the thread running it, so setting it to null, as state
	 * 38 does, ends the loop as well.
	 */
	public Thread gameThread = null;

	/**
	 * When the next frame may run: run sets it 62 ms ahead before calling update, and the loading
	 * loops stop once frameClock reaches it.
	 */
	public long nextFrameTime;

	public long splashUntil;

	/**
	 * Screen or mode number that paint, update, handleInput and handleKey switch on; changeState
	 * sets it with its exit and entry work, while handleKey's unit menu and pauseGame assign it
	 * directly.
	 */
	public int state;

	/**
	 * State before the last changeState or pauseGame; restorePreviousState puts it back.
	 */
	public int prevState;

	/**
	 * resourceCount rows of {offset, length}; null after closeResources.
	 */
	private long resourceTable[][];

	public short resourceCount;

	public Image[] images;

	private InputStream resourceStream;

	/**
	 * Index of the resource the open stream is positioned at, which is the next one a sequential
	 * read returns.
	 */
	public int resourceIndex;

	public String resourcePath;

	/**
	 * Sum of all resource lengths, used for the progress total while the level images load in
	 * state 11.
	 */
	public int resourceBytes;

	/**
	 * Loading progress in the units of loadTotal: image bytes plus 300 for each boot step or music
	 * track. Starts at 1.
	 */
	public int progress = 1;

	public boolean soundOn = true;

	public boolean vibrateOn = true;

	/**
	 * Held keys as bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 key code -6, 64 key code -7,
	 * 128 '#', 256 '*', 512 '0'. Keypad 1, 3, 7 and 9 set two direction bits at once. Only the key
	 * callbacks write it.
	 */
	public short keysHeld;

	/**
	 * keysHeld as handleInput last saw it; the XOR of the two gives the bits that changed.
	 */
	public short keysPrev;

	public Side[] sides;

	/**
	 * Only one of multiSide and aiSide is used in a level: readLevelFile puts it into sides[1]
	 * according to multiplayer.
	 */
	public Side multiSide;

	public AiSide aiSide;

	/**
	 * Index into sides of the side now moving; nextTurn alternates it between 0 and 1.
	 */
	public int turn;

	/**
	 * Side whose fog and markers drawMap shows and whose turn enables the menus: always 0 in
	 * single player, the owner of the moving side in multiplayer.
	 */
	public int mySide;

	public Menu mainMenu;

	public Menu stageMenu;

	public Menu unitMenu;

	public Menu upgradeMenu;

	public Menu modeMenu;

	public Menu settingsMenu;

	public Menu extrasMenu;

	/**
	 * Kind 0 to 2 picked in the upgrade menu (items 38 to 40); placeOrder receives it when the
	 * position is confirmed in state 32.
	 */
	public int pendingKind = 0;

	/**
	 * Turns taken in this level; turnCount >> 1 is the round matched against script rows, so turns
	 * 2 and 3 are both round 1.
	 */
	public int turnCount;

	/**
	 * Columns drawn by drawMap, 128 / tileW + 1: nine for 16 px tiles, the extra one covering a
	 * column that is partly scrolled in.
	 */
	public int visibleCols;

	public int visibleRows;

	/**
	 * 200 by 220 picture of the whole map at 10 px per tile, painted once by readLevelFile and
	 * drawn as the minimap background; the size matches the 20 by 22 tile arrays.
	 */
	public Image buffer;

	public int mapRows;

	public int mapCols;

	public int mapPixelW;

	public int mapPixelH;

	public byte tileW;

	public byte tileH;

	public int camX;

	public int camY;

	/**
	 * Largest camera position, map size minus the 128 px screen: 192 for a 20-column map of 16 px
	 * tiles.
	 */
	public int maxCamX;

	public int maxCamY;

	/**
	 * Directions (1, 2, 4, 8) in which the cursor is moving. A bit can stay set after its key is
	 * released, until moveCursor reaches a tile boundary on that axis.
	 */
	public short scrollDirs = 0;

	/**
	 * Direction keys seen held the last time; moveCursor reads any difference from scrollDirs as a
	 * released key, and steerCursorTo writes it as if keys were held.
	 */
	public short scrollDirsPrev = 0;

	/**
	 * Pixels the cursor moves next frame on each axis; grows by one per frame while moving, capped
	 * at moveCursor's maxStep, and is recalculated to brake near a tile boundary.
	 */
	public int scrollAccX = 6;

	public int scrollAccY = 6;

	/**
	 * Keep-in band set by loadLevel: setCursor moves the camera so the cursor stays between
	 * marginLeft and marginRight pixels from its left edge, and likewise vertically.
	 */
	public int marginLeft;

	public int marginRight;

	public int marginTop;

	public int marginBottom;

	/**
	 * Indexed [x][y]; each byte is an image index, which tileKind also maps to a terrain kind.
	 */
	public byte[][] tiles;

	/**
	 * Indexed [x][y]: remaining move points of the selected unit on arriving at each tile, -1
	 * where it cannot go. The unit menu also writes actionPoints here to mark action targets.
	 */
	public byte[][] distances;

	/**
	 * True whenever distances does not hold a finished flood fill; tracePathFrom does nothing
	 * while it is set.
	 */
	public boolean reachDirty = true;

	/**
	 * When held up or down next repeats a text scroll; a fresh press sets it to 0 so the repeat
	 * can begin on the next frame without a key change.
	 */
	public long nextRepeatTime = 0;

	public int cursorX;

	public int cursorY;

	/**
	 * How drawMap draws the cursor: 0 not at all, 2 target mark, 3 spinning arcs, any other value
	 * corner brackets.
	 */
	public byte cursorMode = 1;

	public int halfW;

	public int quarterW;

	public int quarterH;

	/**
	 * 0 or 1, flipped every 100 ms by moveCursor; it widens the cursor brackets and the selected
	 * minimap dot, and the selection mark is drawn only while it is 0.
	 */
	public int blink = 0;

	public long nextBlinkTime = 0;

	/**
	 * Counts 0 to 11 per frame of the spinning cursor; every two steps turn the arcs 15 degrees.
	 */
	public int spinPhase = 0;

	/**
	 * First of the eight stat rows shown in state 34, kept between 0 and 5.
	 */
	public byte listTop = 0;

	/**
	 * Copied from the hovered unit on entering state 34, in row order for labels 53 to 60.
	 */
	public int[] unitStats = new int[8];

	public GameUnit[] units = null;

	/**
	 * All units in the level; indices from activeUnits up are the level's third group (owner 2),
	 * which hovering and targeting skip.
	 */
	public int unitCount;

	public int activeUnits;

	/**
	 * Seven path cells {x, y, spare} allocated on leaving state 4 and filled by tracePathFrom from
	 * the end tile back to the unit.
	 */
	public int[][] pathBuf = new int[7][];

	public int pathIndex = -1;

	/**
	 * Pool of int[3] cells {x, y, state} for the flood fill in applyUnitMove; state 1 means free,
	 * so obtainSlot can reuse it.
	 */
	public Vector openList = new Vector(10);

	public int scriptLen;

	/**
	 * Up to 25 rows of {round, speaker, text offset}. Round is compared with turnCount >> 1 (0
	 * rows belong to the intro, -2 starts the dialogue of state 40 after a win), speaker 1 picks
	 * the left portrait, and the text id is offset + 111. Row 0 is filled in by readLevelFile.
	 */
	public int[][] script = new int[25][3];

	/**
	 * Current row of script; readLevelFile starts it at 1.
	 */
	private int scriptPos;

	public TextRenderer font;

	/**
	 * Row to resume at after the intro is replayed from the stage menu, or -1 when no replay is
	 * running.
	 */
	private int returnPos;

	/**
	 * Code of the icon drawLeftKey shows; the right code also chooses what key bit 64 does in play
	 * (2 commit, 3 cycle targets, 4 end turn).
	 */
	public int leftSoftKey;

	public int rightSoftKey;

	public int extraSoftKey;

	public boolean multiplayer;

	public boolean newGame = true;

	/**
	 * flagFrame is the image offset added to units with flags, shared by all of them;
	 * flagFrameSaved remembers which end of the 0 and 10 swing came last.
	 */
	public int flagFrameSaved;

	public int flagFrame;

	/**
	 * How many presses of the current key sequence in state 34 have matched.
	 */
	public int comboIndex;

	/**
	 * Masks that must be pressed in order: 2 right, 6 keypad 3, 10 keypad 9, 8 down.
	 */
	public int winLevelCombo[] = {
			2, 6, 10, 8
	};

	/**
	 * 10 keypad 9, then keypad 1 twice (5).
	 */
	public int revealMapCombo[] = {
			10, 5, 5
	};

	/**
	 * Which extras item started the campaign; saved with the game and choosing text 78 onward on
	 * the ending screen.
	 */
	public int extrasChoice = 0;

	public boolean stopRequested;

	/**
	 * Stage of loadStep reached during boot, 0 to 4.
	 */
	public int bootStep = 0;

	public int resultTextId = 0;

	/**
	 * Set by changeState and menu actions; menu screens 1, 21, 24, 36 and the stage menu draw only
	 * when it is set, then clear it.
	 */
	public boolean repaintNeeded;

	/**
	 * 0: every opponent unit dead; 1: at least winTarget of winUnits dead; 2: at least winTarget
	 * of winUnits inside the rectangle winMin to winMax; 3: any live army marker of mySide inside
	 * it.
	 */
	public byte winCondition;

	public byte winTarget;

	public byte winUnitCount;

	/**
	 * Resolved from condUnitIds by readLevelFile; the first winUnitCount entries are used.
	 */
	public GameUnit winUnits[] = new GameUnit[20];

	public byte winMinX;

	public byte winMinY;

	public byte winMaxX;

	public byte winMaxY;

	/**
	 * Same meaning as winCondition's 1 and 2 with the lose fields, checked only in single player.
	 */
	public byte loseCondition;

	public byte loseTarget;

	public byte loseUnitCount;

	public GameUnit loseUnits[] = new GameUnit[20];

	public byte loseMinX;

	public byte loseMinY;

	public byte loseMaxX;

	public byte loseMaxY;

	/**
	 * Unit ids read from the level file, shared scratch for the win list and then the lose list.
	 */
	public byte condUnitIds[] = new byte[20];

	/**
	 * Unit whose action menu is open in state 20.
	 */
	public GameUnit selectedUnit;

	/**
	 * Index of the live, visible active unit under the cursor, or -1.
	 */
	public int hoverUnit = -1;

	/**
	 * Index of the current attack candidate of the selected unit, or -1; attackCount counts all
	 * candidates and is shown in the corner of the map.
	 */
	public int attackTarget = -1;

	public int attackCount = 0;

	/**
	 * Images 0 to 8 are loaded during boot; tile bytes in level files are offset by this count, so
	 * a file value 0 becomes image 9.
	 */
	public static int preloadCount = 9;

	/**
	 * Index in music of the current track; during boot it also counts the tracks loaded.
	 */
	public int musicTrack = 0;

	public Player music[] = new Player[8];

	/**
	 * Cleared at the start of each pass of run and set by playTrack, so at most one track start
	 * and one vibration happen per frame.
	 */
	public boolean soundPending;

	/**
	 * State 0 has no case in paint or update, so nothing happens until start is called.
	 */
	public GameView()
	{
		instance = this;
		prevState = 0;
		state = 0;
	}

	/**
	 * Enters state 19, which opens the resource file and loads image 0, before the thread starts,
	 * so the first frame finds the table and logo ready. Errors are swallowed.
	 */
	public final void start()
	{
		try
		{
			changeState(19);
			gameThread = new Thread(this);
			gameThread.start();
			stopRequested = false;
			setFullScreenMode(true);
			GameMIDlet.setDisplayable(this);
		}
		catch(Exception e)
		{
		}
	}

	public final void restorePreviousState()
	{
		state = prevState;
	}

	/**
	 * State 15 has no case in paint, update or handleInput, so play stops until
	 * restorePreviousState.
	 */
	public final void pauseGame()
	{
		prevState = state;
		state = 15;
	}

	/**
	 * Polls every 10 ms but runs a frame only once 62 ms have passed, about 16 a second.
	 * nextFrameTime is set before update so the loading states can treat the time up to it as
	 * their budget; serviceRepaints makes paint finish before the next update changes anything.
	 */
	public final void run()
	{
		Thread thread = Thread.currentThread();
		stopRequested = false;
		while(thread == gameThread && !stopRequested)
		{
			frameClock = System.currentTimeMillis();
			soundPending = false;
			if(frameClock >= nextFrameTime)
			{
				nextFrameTime = frameClock + 62L;
				update();
				handleInput();
				repaint();
				serviceRepaints();
			}
			try
			{
				Thread.sleep(10L);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Forgets the table and rewinds the index; openResourceFile calls it before opening another
	 * file.
	 */
	public final void closeResources() throws Exception
	{
		resourceStream.close();
		resourceStream = null;
		resourceTable = null;
		resourceCount = 0;
		resourceIndex = 0;
	}

	/**
	 * Header: a short count, then per resource two longs, offset and length. The stream stays just
	 * after the header, at resource 0, matching resourceIndex, which is 0 initially and after
	 * closeResources.
	 */
	public final void openResourceFile(String resourceName) throws Exception
	{
		if(resourceStream != null)
			closeResources();
		resourcePath = resourceName;
		resourceStream = getClass().getResourceAsStream(resourcePath);
		DataInputStream input = new DataInputStream(resourceStream);
		resourceCount = input.readShort();
		resourceBytes = 0;
		resourceTable = new long[resourceCount][RESOURCE_POS_LEN];
		for(int n = 0; n < resourceCount; n++)
		{
			resourceTable[n][RESOURCE_POS] = input.readLong();
			resourceTable[n][RESOURCE_LEN] = input.readLong();
			resourceBytes += resourceTable[n][RESOURCE_LEN];
		}

	}

	/**
	 * Decodes count images from first on into images and returns the index after the last. The
	 * stream only moves forward: going back reopens the file and skips to first's offset, going
	 * forward skips the gap between the two offsets. count is cut at the end of the table, so
	 * first 10 and count 5 with 12 resources loads 10 and 11.
	 */
	public final int loadImageRange(int first, int count) throws Exception
	{
		if(resourceIndex != first)
			if(resourceIndex > first)
			{
				if(resourceStream != null)
					resourceStream.close();
				resourceStream = getClass().getResourceAsStream(resourcePath);
				resourceStream.skip(resourceTable[first][RESOURCE_POS]);
			}
			else
			{
				resourceStream.skip(resourceTable[first][RESOURCE_POS] - resourceTable[resourceIndex][RESOURCE_POS]);
			}
		// One buffer serves all entries and is replaced only by a larger one.
		byte bufferData[] = new byte[(int)resourceTable[first][RESOURCE_LEN]];
		if(first + count > resourceCount)
			count = resourceCount - first;
		resourceIndex = first + count;
		for(int n = first; n < resourceIndex; n++)
		{
			if(bufferData.length < (int)resourceTable[n][RESOURCE_LEN])
				bufferData = new byte[(int)resourceTable[n][RESOURCE_LEN]];
			// One read may hand out fewer bytes than asked for, as a jar's stream does.
			new DataInputStream(resourceStream).readFully(bufferData, 0, (int)resourceTable[n][RESOURCE_LEN]);
			images[n] = Image.createImage(bufferData, 0, (int)resourceTable[n][RESOURCE_LEN]);
		}

		return resourceIndex;
	}

	/**
	 * Record layout is two booleans (sound, vibration) then the int savedLevel, matching
	 * saveOptions. On the first run the store is empty: it is closed again and the defaults stay.
	 */
	public final void loadOptions()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("options", true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if(!recordEnum.hasNextElement())
			{
				recordStore.closeRecordStore();
				return;
			}
			ByteArrayInputStream byteInput = new ByteArrayInputStream(recordEnum.nextRecord());
			DataInputStream dataInput = new DataInputStream(byteInput);
			soundOn = dataInput.readBoolean();
			vibrateOn = dataInput.readBoolean();
			savedLevel = dataInput.readInt();
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Replaces every record with a single one in the layout loadOptions reads. The store is opened
	 * without creating it, so before loadOptions has created it the open fails and nothing is
	 * written; all errors are swallowed.
	 */
	public final void saveOptions()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("options", false);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			while(recordEnum.hasNextElement())
				recordStore.deleteRecord(recordEnum.nextRecordId());
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			dataOutput.writeBoolean(soundOn);
			dataOutput.writeBoolean(vibrateOn);
			dataOutput.writeInt(savedLevel);
			recordStore.addRecord(byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Only sets bits; the frame loop acts on them. Codes -6 and -7 return early and are never
	 * passed to getGameAction.
	 */
	public final void keyPressed(int keyCode)
	{
		if(-6 == keyCode)
		{
			keysHeld |= 32;
			return;
		}
		if(-7 == keyCode)
		{
			keysHeld |= 64;
			return;
		}
		if(KEY_POUND == keyCode)
			keysHeld |= 128;
		if(KEY_STAR == keyCode)
			keysHeld |= 256;
		if(KEY_NUM0 == keyCode)
			keysHeld |= 512;
		int gameCode = 0;
		// getGameAction may throw for a code it does not know, which leaves gameCode at 0 and sets
		// no game bit.
		try
		{
			gameCode = getGameAction(keyCode);
		}
		catch(Exception e)
		{
		}
		if(LEFT == gameCode)
			keysHeld |= 1;
		if(RIGHT == gameCode)
			keysHeld |= 2;
		if(UP == gameCode)
			keysHeld |= 4;
		if(DOWN == gameCode)
			keysHeld |= 8;
		if(FIRE == gameCode)
			keysHeld |= 16;
		// Keypad 1 sets left and up (1 | 4), 3 right and up, 7 left and down, 9 right and down.
		if(KEY_NUM1 == keyCode)
			keysHeld |= 5;
		if(KEY_NUM3 == keyCode)
			keysHeld |= 6;
		if(KEY_NUM7 == keyCode)
			keysHeld |= 9;
		if(KEY_NUM9 == keyCode)
			keysHeld |= 10;
	}

	public final void keyReleased(int keyCode)
	{
		if(-6 == keyCode)
		{
			// Each mask in this method is the complement of the bit set in keyPressed.
			keysHeld &= ~32;
			return;
		}
		if(-7 == keyCode)
		{
			keysHeld &= ~64;
			return;
		}
		if(KEY_POUND == keyCode)
			keysHeld &= ~128;
		if(KEY_STAR == keyCode)
			keysHeld &= ~256;
		if(KEY_NUM0 == keyCode)
			keysHeld &= ~512;
		int gameCode = 0;
		try
		{
			gameCode = getGameAction(keyCode);
		}
		catch(Exception e)
		{
		}
		if(LEFT == gameCode)
			keysHeld &= ~1;
		if(RIGHT == gameCode)
			keysHeld &= ~2;
		if(UP == gameCode)
			keysHeld &= ~4;
		if(DOWN == gameCode)
			keysHeld &= ~8;
		if(FIRE == gameCode)
			keysHeld &= ~16;
		// Releasing keypad 1 clears both left and up, even if the left key itself is still held.
		if(KEY_NUM1 == keyCode)
			keysHeld &= ~5;
		if(KEY_NUM3 == keyCode)
			keysHeld &= ~6;
		if(KEY_NUM7 == keyCode)
			keysHeld &= ~9;
		if(KEY_NUM9 == keyCode)
			keysHeld &= ~10;
	}

	/**
	 * Draws the current state only. The menu screens 1, 21, 24 and 36 draw only when repaintNeeded
	 * is set and draw nothing on other frames.
	 */
	public final void paint(Graphics g)
	{
		switch(state)
		{
		case 1:
			if(repaintNeeded)
			{
				drawPanel(g, mainMenu, 0, 0, 128, 128);
				repaintNeeded = false;
			}
			break;

		case 2:
		case 19:
			g.setColor(16777215);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(images[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			// State 19 shows the logo alone; state 2 adds the percentage and bar: progress 500 of
			// loadTotal 2000 reads 25% and fills 16 of 64 px.
			if(state != 2)
				break;
			g.setColor(0);
			g.drawString("" + ((progress * 100) / loadTotal) + "%", 51, 106, 0);
			g.drawRect(30, 96, 67, 7);
			g.setColor(187);
			g.fillRect(32, 98, (64 * progress) / loadTotal, 4);
			break;

		case 3:
			g.drawImage(images[1], 0, 0, 0);
			break;

		case 4:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawCenteredLabel(g, 62, 64, 64);
			break;

		case 5:
			drawMap(g);
			// The moving side draws its own layer over the map.
			sides[turn].draw(g, images);
			break;

		case 6:
		case 7:
			drawTitledPanel(g, 0, 0, 128, 128, Graphics.HCENTER);
			drawRightKey(g, rightSoftKey);
			break;

		case 11:
		{
			// Briefing text with the level images' load bar below it, 108 px at full.
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawTitledPanel(g, 0, 0, 128, 118, Graphics.LEFT);
			g.setColor(16777215);
			g.drawRect(8, 120, 111, 7);
			g.setColor(187);
			g.fillRect(10, 122, (108 * progress) / loadTotal, 4);
			break;
		}

		case 20:
			drawMenu(g, unitMenu, 10, 10);
			drawRightKey(g, 2);
			break;

		case 21:
			if(repaintNeeded)
			{
				drawPanel(g, mainMenu, 0, 0, 128, 128);
				drawMenu(g, settingsMenu, 10, 32);
				repaintNeeded = false;
			}
			break;

		case 22:
			drawLeftKey(g, leftSoftKey);
			if(repaintNeeded)
			{
				drawMenu(g, stageMenu, 0, 0);
				repaintNeeded = false;
			}
			break;

		case 23:
			// The upgrade menu is drawn over the stage menu and the map.
			drawMap(g);
			g.setColor(10526880);
			drawMenu(g, stageMenu, 0, 0);
			drawMenu(g, upgradeMenu, 0, 20);
			break;

		case 24:
			if(repaintNeeded)
			{
				drawPanel(g, mainMenu, 0, 0, 128, 128);
				drawMenu(g, modeMenu, 10, 32);
				repaintNeeded = false;
			}
			break;

		case 25:
			drawPanel(g, mainMenu, 0, 0, 128, 128);
			g.setClip(0, 0, 128, 128);
			drawCaption(g, 64, 64);
			g.setClip(0, 0, 128, 128);
			drawLeftKey(g, leftSoftKey);
			drawRightKey(g, rightSoftKey);
			break;

		case 26:
			drawMap(g);
			drawCenteredLabel(g, 61, 64, 64);
			break;

		case 28:
			drawMinimap(g, 10, mapOriginX, mapOriginY);
			g.setColor(16777215);
			// Camera frame on the minimap at 10 px per tile: a 128 px view of 16 px tiles is 8
			// tiles, an 80 px box drawn 79 wide.
			g.drawRect(mapOriginX + ((camX * 10) / tileW), mapOriginY + ((camY * 10) / tileH), ((1280 / tileW) - 1),
					((1280 / tileH) - 1));
			drawLeftKey(g, leftSoftKey);
			break;

		case 29:
			drawMap(g);
			drawSpeakerPortrait(g);
			drawLeftKey(g, leftSoftKey);
			drawRightKey(g, rightSoftKey);
			break;

		case 31:
			drawMap(g);
			drawCenteredLabel(g, 84, 64, 64);
			g.setClip(0, 0, 128, 128);
			drawRightKey(g, rightSoftKey);
			drawLeftKey(g, leftSoftKey);
			break;

		case 32:
			drawMinimap(g, 10, mapOriginX, mapOriginY);
			g.setColor(16777215);
			// A 9 by 9 box marks the cursor's tile on the minimap.
			g.drawRect(mapOriginX + ((cursorX * 10) / tileW), mapOriginY + ((cursorY * 10) / tileH), 9, 9);
			drawLeftKey(g, leftSoftKey);
			drawRightKey(g, extraSoftKey);
			break;

		case 33:
			drawTitledPanel(g, 0, 0, 128, 128, Graphics.LEFT);
			drawLeftKey(g, 2);
			break;

		case 34:
		{
			drawPanelBox(g, 0, 0, 128, 128);
			font.drawMessage(g, 64, 7, Graphics.HCENTER);
			int baseY = 7 + font.pageHeight() + 2;
			g.setColor(0);
			g.setClip(0, 0, 128, 128);
			g.fillRect(15, baseY, 98, 1);
			int firstEntry = listTop;
			int lastEntry;
			// Four of the eight rows show at a time, 12 px apart, each label (text ids 53 to 60)
			// right-aligned against its value at x 98.
			if((lastEntry = listTop + 4) > 8)
				lastEntry = 8;
			for(int n = firstEntry; n < lastEntry; n++)
			{
				font.drawTextAligned(g, 53 + n, 98, baseY + 14 + ((n - listTop) * 12), Graphics.RIGHT);
				font.drawNumber(g, unitStats[n], 98, baseY + 14 + ((n - listTop) * 12), Graphics.LEFT);
			}

			g.setClip(0, 0, 128, 128);
			// Up arrow when rows are scrolled off above, down arrow while listTop is below 5.
			if(listTop > 0)
			{
				g.drawLine(64, baseY + 12, 64, baseY + 5);
				g.drawLine(64, baseY + 3, 61, baseY + 8);
				g.drawLine(64, baseY + 3, 67, baseY + 8);
			}
			if(listTop < 5)
			{
				g.drawLine(64, baseY + 14 + 48, 64, baseY + 21 + 48);
				g.drawLine(64, baseY + 23 + 48, 61, baseY + 18 + 48);
				g.drawLine(64, baseY + 23 + 48, 67, baseY + 18 + 48);
			}
			drawLeftKey(g, leftSoftKey);
			break;
		}

		case 35:
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawCaption(g, 64, 64);
			break;

		case 36:
			if(repaintNeeded)
			{
				drawPanel(g, mainMenu, 0, 0, 128, 128);
				drawMenu(g, extrasMenu, 10, 32);
				repaintNeeded = false;
			}
			break;

		case 37:
			drawPanelBox(g, 0, 0, 128, 128);
			g.setColor(0);
			font.drawTextAligned(g, 9, 64, 10, Graphics.HCENTER);
			for(int n = 0; n < 4; n++)
			{
				font.drawTextAligned(g, 10 + n, 10, 30 + (n * 21), Graphics.LEFT);
				int wLen = font.widthOf(10 + n);
				font.drawNumber(g, sides[turn].upgradeLevels[n], 10 + wLen, 30 + (n * 21), Graphics.LEFT);
				font.drawTextAligned(g, 14, 10 + wLen + font.charWidth + font.spacing, 30 + (n * 21), Graphics.LEFT);
				if(sides[turn].upgradeLevels[n] < 5)
				{
					// Progress to the next level in thousandths: xp 30 against cost 120 gives 250,
					// filling 26 of the bar's 106 px. No bar is drawn at level 5.
					int ratio = sides[turn].upgradeXp[n] * 1000 / Side.upgradeCost[n][sides[turn].upgradeLevels[n]];
					g.setClip(0, 0, 128, 128);
					g.setColor(0, 0, 0);
					g.fillRect(10, 43 + (n * 21), 108, 6);
					g.setColor(233, 210, 169);
					g.fillRect(11, 44 + (n * 21), 106, 4);
					g.setColor(0, 255, 0);
					g.fillRect(11, 44 + (n * 21), (106 * ratio) / 1000, 4);
				}
			}

			drawLeftKey(g, leftSoftKey);
			break;

		case 39:
		case 42:
			drawMap(g);
			drawCaption(g, 64, 64);
			g.setClip(0, 0, 128, 128);
			drawRightKey(g, rightSoftKey);
			drawLeftKey(g, leftSoftKey);
			break;

		case 40:
		case 41:
			drawMap(g);
			drawSpeakerPortrait(g);
			drawRightKey(g, 1);
			break;

		case 43:
			drawMap(g);
			drawCaption(g, 64, 64);
			drawRightKey(g, 1);
			break;

		case 44:
			g.setColor(16776960);
			g.fillRect(0, 0, 128, 128);
			// Ending screen on a yellow ground: picture 170, text 77 and the line chosen by
			// extrasChoice.
			g.drawImage(images[170], 0, 0, 0);
			font.drawTextAligned(g, 77, 64, 111, Graphics.HCENTER);
			font.drawTextAligned(g, 78 + extrasChoice, 64, 119, Graphics.HCENTER);
			break;

		default:
			break;
		}
	}

	/**
	 * Per-frame work that needs no key change: loading, timed switches and cursor motion.
	 */
	public final void update()
	{
		switch(state)
		{
		case 2:
			bootStep = loadStep(bootStep);
			break;

		case 3:
			if(splashUntil < frameClock)
				changeState(1);
			break;

		// Label 62 is painted for a frame before this runs; the changeState call below leaves
		// state 4, and leaving it is what builds the level, so the label stays up during the load.
		case 4:
			if(multiplayer)
				changeState(35);
			else if(resuming)
				changeState(5);
			else
				changeState(29);
			resuming = false;
			break;

		// Fast scrolling raises the cursor's top speed from 6 to 12 px a frame. The side advances
		// twice per frame, the second time only if the first left the game in state 5.
		case 5:
			if(sides[turn].fastScroll)
				moveCursor(12);
			else
				moveCursor(6);
			sides[turn].advance();
			if(state == 5)
				sides[turn].advance();
			break;

		case 11:
			// Loads one resource per pass while the frame's 62 ms last, adding its byte length to
			// progress first; when the table is exhausted the briefing opens in state 33.
			for(; frameClock < nextFrameTime; frameClock = System.currentTimeMillis())
			{
				if(resourceIndex >= resourceCount)
				{
					changeState(33);
					return;
				}
				progress += resourceTable[resourceIndex][RESOURCE_LEN];
				try
				{
					loadImageRange(resourceIndex, 1);
				}
				catch(Exception e)
				{
				}
			}

			break;

		case 19:
			// State 19 lasts one frame so the logo is painted before loading starts.
			changeState(2);
			break;

		case 26:
			// Leaving state 26 saves the game, so this saves and returns to play after one painted
			// frame.
			changeState(5);
			break;

		case 28:
		case 32:
			if(sides[turn].fastScroll)
				moveCursor(12);
			else
				moveCursor(6);
			break;

		default:
			break;
		}
	}

	/**
	 * Acts on changes of keysHeld since the last frame: newly pressed bits first, then released
	 * bits, then keysPrev catches up. With no change, held keys drive text auto-repeat and minimap
	 * panning.
	 */
	public final void handleInput()
	{
		if(keysPrev != keysHeld)
		{
			short mask;
			// Newly pressed bits: keysPrev 1 (left) and keysHeld 17 (left and fire) give 16.
			if((mask = (short)((keysPrev ^ keysHeld) & keysHeld)) != 0)
			{
				switch(state)
				{
				case 1:
				case 21:
				case 22:
				case 23:
				case 24:
				case 36:
					handleKey(mask);
					break;

				case 3:
					changeState(1);
					break;

				case 5:
					// The side gets the whole held mask; the soft key bits below act only while
					// turn equals mySide and the side's action is 10.
					sides[turn].handleKey(keysHeld);
					if((mask & 32) != 0 && turn == mySide && sides[turn].action == 10)
					{
						changeState(22);
						break;
					}
					if((mask & 64) != 0 && turn == mySide && sides[turn].action == 10)
					{
						switch(rightSoftKey)
						{
						case 2:
							sides[turn].commit();
							break;

						case 3:
							// Starting one index below the current target steps to the next
							// candidate each press.
							attackTarget = findNextTarget(attackTarget - 1);
							cursorMode = 2;
							sides[turn].fastScroll = true;
							sides[turn].action = 25;
							break;

						case 4:
							nextTurn();
							break;

						default:
							break;
						}
						break;
					}
					// '*' opens the scrolling map view; '0' opens the stats of the hovered unit.
					if((mask & 256) != 0 && mySide == turn)
					{
						changeState(28);
						break;
					}
					if((mask & 512) != 0 && mySide == turn && hoverUnit >= 0)
						changeState(34);
					break;

				case 6:
				case 7:
					// Text screens 6 and 7: up and down scroll a line, fire or key 64 returns to
					// the main menu.
					if((mask & 16) == 0 && (mask & 64) == 0)
					{
						if((mask & 8) != 0)
							font.scrollDown(1);
						else if((mask & 4) != 0)
							font.scrollUp(1);
						nextRepeatTime = 0L;
					}
					else
					{
						changeState(1);
					}
					break;

				case 11:
					// Up and down scroll the briefing two lines while the level images load.
					if((mask & 8) != 0)
						font.scrollDown(2);
					else if((mask & 4) != 0)
						font.scrollUp(2);
					nextRepeatTime = 0L;
					break;

				case 20:
					if((mask & 64) != 0)
					{
						changeState(5);
						sides[turn].commit();
					}
					else
					{
						handleKey(mask);
					}
					break;

				case 25:
					if((mask & 64) != 0)
					{
						changeState(1);
						break;
					}
					if((mask & 32) != 0)
					{
						level = 1;
						changeState(36);
					}
					break;

				case 28:
				case 37:
					// The map view and upgrade screen close on fire, '*' or key 32.
					if((mask & 16) != 0 || (mask & 256) != 0 || (mask & 32) != 0)
						changeState(5);
					break;

				case 41:
					if((mask & 64) != 0)
					{
						finished = true;
						newGame = true;
						changeState(39);
						break;
					}
					if((mask & 8) == 0 && (mask & 4) == 0)
						break;
					// fall through: scroll the closing dialogue like case 29

				case 29:
					if((mask & 8) != 0)
						font.scrollDown(1);
					else if((mask & 4) != 0)
						font.scrollUp(1);
					nextRepeatTime = 0L;
					if((mask & 16) == 0 && (mask & 64) == 0)
					{
						if((mask & 32) != 0)
						{
							// Without a replay, skipping passes every intro row and every row of
							// the current round: in round 2 it stops at the first row whose round
							// is neither 0 nor 2.
							if(returnPos < 0)
							{
								while(script[scriptPos][0] == 0 || turnCount >> 1 == script[scriptPos][0])
									scriptPos++;
							}
							else
							{
								scriptPos = returnPos;
								returnPos = -1;
							}
							changeState(5);
						}
						break;
					}
					// Fire or key 64 goes to the next row. The dialogue ends at a row whose round
					// is neither 0 nor the current one or, during a replay, at any row whose round
					// is not 0, and a replay then restores returnPos.
					scriptPos++;
					if(script[scriptPos][0] != 0 && (returnPos >= 0 || turnCount >> 1 != script[scriptPos][0]))
					{
						if(returnPos >= 0)
						{
							scriptPos = returnPos;
							returnPos = -1;
						}
						changeState(5);
						break;
					}
					font.showMessage(script[scriptPos][2] + 111, 118, 33);
					font.resetPage(0);
					break;

				case 31:
					if((mask & 64) != 0)
					{
						changeState(5);
						break;
					}
					// State 38 saves and shuts the application down.
					if((mask & 32) != 0)
						changeState(38);
					break;

				case 32:
					// Direction presses steer the cursor across the minimap; key 32 places an
					// order at the cursor unless one is pending, key 64 returns to the stage menu.
					setScrollKeys(keysHeld);
					if((mask & 64) != 0)
					{
						changeState(22);
						break;
					}
					if((mask & 32) != 0)
					{
						if(sides[turn].orderIdx < 0)
							sides[turn].placeOrder(cursorX, cursorY, pendingKind);
						changeState(5);
					}
					break;

				case 33:
					// Fire or either soft key starts the level through state 4; up and down scroll
					// two lines.
					if((mask & 16) == 0 && (mask & 32) == 0 && (mask & 64) == 0)
					{
						if((mask & 8) != 0)
							font.scrollDown(2);
						else if((mask & 4) != 0)
							font.scrollUp(2);
						nextRepeatTime = 0L;
					}
					else
					{
						changeState(4);
					}
					break;

				case 34:
					if((mask & 512) != 0 && mySide == turn)
					{
						changeState(5);
						break;
					}
					if((mask & 32) != 0)
					{
						comboIndex = 0;
						changeState(5);
						break;
					}
					if((mask & 8) != 0)
					{
						// listTop stops at 5, so the last position shows rows 5 to 7.
						if(++listTop > 5)
							listTop = 5;
					}
					else if((mask & 4) != 0 && --listTop < 0)
					{
						listTop = 0;
					}
					// key sequences typed on the unit info screen act as cheat codes
					if(!multiplayer && comboIndex < winLevelCombo.length && mask == winLevelCombo[comboIndex])
					{
						comboIndex++;
						if(comboIndex == winLevelCombo.length)
							changeState(40);
						break;
					}
					if(!multiplayer && comboIndex < revealMapCombo.length && mask == revealMapCombo[comboIndex])
					{
						comboIndex++;
						if(revealMapCombo.length == comboIndex)
						{
							for(int i = 0; i < mapCols; i++)
								for(int j = 0; j < mapRows; j++)
									sides[turn].fog[i][j] = false;

							// The opponent's army markers are flagged revealed, so drawMap shows
							// them too.
							Side side = sides[turn].opponent();
							for(int i = 0; i < 15; i++)
								side.revealed[i] = true;

							changeState(5);
						}
						break;
					}
					// Any other press resets the count to 0.
					comboIndex = 0;
					break;

				case 35:
					if((mask & 16) != 0)
						changeState(5);
					break;

				case 39:
					// Key 32 returns to the briefing of the current level; key 64 ends the game
					// and goes to the main menu.
					if((mask & 32) != 0)
					{
						changeState(33);
						break;
					}
					if((mask & 64) != 0)
					{
						finished = true;
						changeState(1);
					}
					break;

				case 40:
					// Dialogue after a won level: rows run until scriptLen, then, or on key 32,
					// nextLevel.
					if((mask & 8) != 0)
						font.scrollDown(1);
					else if((mask & 4) != 0)
						font.scrollUp(1);
					nextRepeatTime = 0L;
					if((mask & 16) == 0 && (mask & 64) == 0)
					{
						if((mask & 32) != 0)
							nextLevel();
						break;
					}
					scriptPos++;
					if(scriptPos < scriptLen)
					{
						font.showMessage(script[scriptPos][2] + 111, 118, 33);
						font.resetPage(0);
						break;
					}
					nextLevel();
					break;

				case 42:
					// Key 32 ends the game, saves, and shows the multiplayer result or the
					// dialogue nextTurn uses for a lost level; key 64 returns to play.
					if((mask & 32) != 0)
					{
						finished = true;
						saveProgress();
						if(multiplayer)
							changeState(43);
						else
							changeState(41);
						break;
					}
					if((mask & 64) != 0)
						changeState(5);
					break;

				case 43:
					if((mask & 64) != 0)
						changeState(1);
					break;

				case 44:
					if((mask & 16) != 0)
						changeState(1);
					break;

				default:
					break;
				}
			}
			// The released bits. The byte cast keeps only the low eight bits, so releasing '*' (256)
			// or '0' (512) never reaches these handlers.
			if((byte)((keysPrev ^ keysHeld) & keysPrev) != 0)
				switch(state)
				{
				case 5:
					// The side learns which keys remain held.
					sides[turn].releaseKey(keysHeld);
					break;

				case 32:
					// Recording the held keys as scrollDirsPrev tells moveCursor the key is up, so
					// the cursor glides on to the next tile boundary.
					scrollDirsPrev = keysHeld;
					break;

				default:
					break;
				}
			keysPrev = keysHeld;
		}
		else
		{
			switch(state)
			{
			case 6:
			case 7:
			case 29:
			case 40:
			case 41:
				// While up or down stays held, text scrolls one step every 150 ms.
				if(frameClock >= nextRepeatTime)
				{
					nextRepeatTime = frameClock + 150L;
					if((keysHeld & 8) != 0)
					{
						font.scrollDown(1);
						return;
					}
					if((keysHeld & 4) != 0)
						font.scrollUp(1);
				}
				break;

			case 11:
			case 33:
				if(frameClock >= nextRepeatTime)
				{
					nextRepeatTime = frameClock + 150L;
					if((keysHeld & 8) != 0)
					{
						font.scrollDown(2);
						return;
					}
					if((keysHeld & 4) != 0)
					{
						font.scrollUp(2);
						return;
					}
				}
				break;

			case 28:
				// Pans the camera 10 px a frame, then moves the cursor to the tile under the
				// middle of the keep-in band: with camX 100 that is pixel 100 + (32 + 80) / 2 =
				// 156, tile 9, cursorX 144.
				if((keysHeld & 1) != 0)
				{
					camX -= 10;
				}
				else if((keysHeld & 2) != 0)
				{
					camX += 10;
				}
				if((keysHeld & 4) != 0)
				{
					camY -= 10;
				}
				else if((keysHeld & 8) != 0)
				{
					camY += 10;
				}
				camX = snapCamX(camX);
				camY = snapCamY(camY);
				cursorX = tileToPixelX(pixelToTileX(camX + (marginLeft + marginRight >> 1)));
				cursorY = tileToPixelY(pixelToTileY(camY + (marginTop + marginBottom >> 1)));

			// State 28 falls through so the minimap follows the camera.
			case 32:
				placeMinimap();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs exit work for the current state, then entry work for next; either may swap next for
	 * another state (leaving 4 in multiplayer goes to 35, entering 27 goes to 24, entering 33
	 * before the level images are loaded goes to 11). Both passes run while state still holds the
	 * old value; prevState and state change last, and the state entered is returned.
	 */
	public final int changeState(int next)
	{
		repaintNeeded = true;
		switch(state)
		{
		case 3:
			// Images 0 and 1 are only drawn by the logo and splash screens.
			images[0] = null;
			images[1] = null;
			break;

		case 4:
			// Leaving state 4 builds the level: the level file first, then, when resuming, the
			// saved snapshot over it.
			finished = false;
			// Allocates the 7 path cells used by tracePathFrom and expandPath.
			for(int n = 0; n < pathBuf.length; n++)
				pathBuf[n] = new int[3];

			if(multiplayer)
				loadLevel("/levelm", (byte)16, (byte)16);
			else
				loadLevel("/level" + level, (byte)16, (byte)16);
			newGame = false;
			visibleCols = 128 / tileW + 1;
			visibleRows = 128 / tileH + 1;
			turn = 0;
			mySide = 0;
			turnCount = 0;
			if(resuming)
			{
				if(!finished)
				{
					if(multiplayer)
						loadGame("MultiPlLevel");
					else
						loadGame("CompanyLevel");
				}
				// A campaign snapshot saved in turn 0 steps past the round 0 rows, so the intro is
				// not shown again.
				if(!multiplayer && turnCount == 0)
					while(script[scriptPos][0] == 0)
						scriptPos++;
				sides[turn].restoreFrom(sides[turn].firstUnit);
			}
			else
			{
				sides[turn].selectNext();
				// A fresh level is saved at once, so a continue from the menu finds it.
				saveProgress();
			}
			if(!multiplayer)
			{
				font.showMessage(script[scriptPos][2] + 111, 118, 33);
				font.resetPage(0);
			}
			else
			{
				// Multiplayer shows no script and goes to state 35 instead of the requested state.
				next = 35;
			}
			break;

		case 26:
			saveProgress();
			break;

		case 29:
			leftSoftKey = 5;
			updateCursorHover();
			break;

		case 39:
		case 40:
			// Leaving either screen stops the current track.
			stopTrack(musicTrack);
			break;

		default:
			break;
		}
		switch(next)
		{
		case 1:
			// Item 26 shows while a game is in progress; item 28 shows only when none is and a
			// save exists.
			if(!finished)
				mainMenu.setHidden(26, false);
			else
				mainMenu.setHidden(26, true);
			if(finished && savedLevel >= 0)
				mainMenu.setHidden(28, false);
			else
				mainMenu.setHidden(28, true);
			layoutMenu(mainMenu);
			mainMenu.rebuild();
			break;

		case 2:
			bootStep = 0;
			// Fixed storage for the largest level: 20 by 22 tiles and 20 units.
			buffer = Image.createImage(200, 220);
			tiles = new byte[20][22];
			distances = new byte[20][22];
			units = new GameUnit[20];
			for(int n = 0; n < 20; n++)
			{
				units[n] = new GameUnit();
			}

			sides = new Side[2];
			for(int n = 0; n < 2; n++)
			{
				sides[0] = new Side();
			}

			multiSide = new Side();
			aiSide = new AiSide();
			break;

		case 3:
			// The splash ends after 10 s in update or at any key press in handleInput.
			splashUntil = System.currentTimeMillis() + 10000L;
			break;

		case 5:
			visibleCols = 128 / tileW + 1;
			visibleRows = 128 / tileH + 1;
			if(turn == mySide)
				leftSoftKey = 5;
			else
				leftSoftKey = 0;
			updateCursorHover();
			break;

		case 6:
			font.showMessage(82, 112, 96);
			font.resetPage(0);
			rightSoftKey = 6;
			break;

		case 7:
			font.showMessage(83, 112, 96);
			font.resetPage(0);
			rightSoftKey = 6;
			break;

		case 19:
			try
			{
				openResourceFile("/resources.pak");
				images = new Image[resourceCount];
				loadImageRange(0, 1);
			}
			catch(Exception e)
			{
			}
			preloadSize = 0;
			// Image 0 is already loaded, so the boot bar counts resources 1 to preloadCount - 1.
			// 3600 is 300 for each of the four boot steps plus 300 for each of the eight music
			// tracks.
			for(int n = 1; n < preloadCount; n++)
				preloadSize += resourceTable[n][RESOURCE_LEN];

			loadTotal = preloadSize + 3600;
			break;

		case 22:
			// Every stage item is hidden first; on the other side's turn the menu stays empty.
			for(int n = 0; n < stageMenu.count; n++)
				stageMenu.hidden[n] = true;

			if(mySide != turn)
				break;

			// With nothing hovered, the selected unit stands in, so the stats item still has a
			// unit.
			if(hoverUnit < 0 && sides[mySide].selUnit >= 0)
				hoverUnit = sides[mySide].selUnit;
			stageMenu.setHidden(16, false);
			stageMenu.setHidden(17, false);
			if(!multiplayer)
				stageMenu.setHidden(19, false);
			stageMenu.setHidden(22, false);
			stageMenu.setHidden(23, false);
			stageMenu.setHidden(15, false);
			if(!multiplayer)
				stageMenu.setHidden(21, false);
			stageMenu.setHidden(24, false);
			if(hoverUnit >= 0)
				stageMenu.setHidden(20, false);
			stageMenu.setHidden(25, false);
			// Item 18 appears only with no order pending or waiting and a kind unlocked; the
			// submenu then lists just the unlocked kinds.
			if(sides[turn].orderIdx < 0 && sides[turn].orderDelay <= 0
					&& (sides[turn].unlocked[0] || sides[turn].unlocked[1] || sides[turn].unlocked[2]))
			{
				stageMenu.setHidden(18, false);
				upgradeMenu.setHidden(38, !sides[turn].unlocked[0]);
				upgradeMenu.setHidden(39, !sides[turn].unlocked[1]);
				upgradeMenu.setHidden(40, !sides[turn].unlocked[2]);
				layoutMenu(upgradeMenu);
				upgradeMenu.rebuild();
			}
			stageMenu.rebuild();
			layoutMenu(stageMenu);
			leftSoftKey = 6;
			break;

		case 25:
			leftSoftKey = 7;
			rightSoftKey = 8;
			font.showMessage(85, 85, 0);
			break;

		case 27:
			resuming = true;
			next = 24;
			break;

		case 28:
			// Negative when the 10 px-per-tile minimap is wider than the screen. For 20 columns,
			// 128 - 200 = -72, the range placeMinimap pans across.
			minimapShiftX = 128 - 10 * mapCols;
			minimapShiftY = 128 - 10 * mapRows;
			placeMinimap();
			leftSoftKey = 6;
			break;

		case 29:
			leftSoftKey = 1;
			rightSoftKey = 9;
			break;

		case 42:
			// Falls through to share the soft keys of state 31.
			font.showMessage(63, 106, 0);

		case 31:
			leftSoftKey = 7;
			rightSoftKey = 8;
			break;

		case 32:
			minimapShiftX = 128 - 10 * mapCols;
			minimapShiftY = 128 - 10 * mapRows;
			placeMinimap();
			leftSoftKey = 10;
			rightSoftKey = 11;
			extraSoftKey = 11;
			break;

		case 33:
			// The level images, from preloadCount on, load first in state 11 with the briefing
			// shown, their bytes forming the new progress total; music track 0 is closed before
			// that.
			if(images[preloadCount] == null)
			{
				font.showMessage(briefingTextId, 113, 83);
				font.resetPage(0);
				next = 11;
				loadTotal = resourceBytes - preloadSize;
				progress = 1;
				musicTrack = 1;
				if(music[0] != null)
				{
					music[0].close();
					music[0] = null;
				}
			}
			else
			{
				font.showMessage(briefingTextId, 113, 92);
				font.resetPage(0);
			}
			break;

		case 34:
		{
			// Copies the hovered unit's eight values for the list; the title is text 86 + type.
			GameUnit unit = units[hoverUnit];
			listTop = 0;
			unitStats[0] = unit.movement;
			unitStats[1] = unit.sight;
			unitStats[2] = unit.accuracy;
			unitStats[3] = unit.range;
			unitStats[4] = unit.abilities[0];
			unitStats[5] = unit.abilities[1];
			unitStats[6] = unit.abilities[2];
			unitStats[7] = unit.baseCost;
			font.showMessage(86 + unit.type, 108, 40);
			font.resetPage(0);
			leftSoftKey = 6;
			break;
		}

		case 35:
			if(sides[turn].owner == 0)
				font.showMessage(65, 106, 1);
			else
				font.showMessage(66, 106, 1);
			break;

		case 37:
			leftSoftKey = 6;
			break;

		case 38:
			// Saves the game when one is in progress, otherwise only the options, then destroys
			// the application; clearing gameThread ends run.
			if(!finished)
				saveProgress();
			else
				saveOptions();
			stopRequested = true;
			GameMIDlet.getInstance().destroyApp(true);
			GameMIDlet.getInstance().notifyDestroyed();
			gameThread = null;
			break;

		case 39:
			font.showMessage(64, 106, 0);
			leftSoftKey = 7;
			rightSoftKey = 8;
			break;

		case 40:
			playTrack(1);
			// Skips to the row marked -2, where the dialogue after a win begins.
			for(; script[scriptPos][0] != -2; scriptPos++);
			font.showMessage(script[scriptPos][2] + 111, 118, 33);
			font.resetPage(0);
			leftSoftKey = 1;
			rightSoftKey = 9;
			break;

		case 41:
			playTrack(2);
			scriptPos = 0;
			font.showMessage(110, 118, 33);
			font.resetPage(0);
			rightSoftKey = 15;
			break;

		case 43:
			// Text 68 when the game ended on side 0's turn, 67 otherwise.
			if(turn == 0)
				resultTextId = 68;
			else
				resultTextId = 67;
			finished = true;
			rightSoftKey = 9;
			try
			{
				font.showMessage(resultTextId, 84, 0);
				font.resetPage(0);
			}
			catch(Exception e)
			{
			}
			break;

		default:
			break;
		}
		prevState = state;
		state = next;
		return next;
	}

	/**
	 * Adds a 10 px frame around the menu's content size and moves the panel 10 px in; drawPanel
	 * removes the same frame before laying out the items.
	 */
	public final void drawMenu(Graphics g, Menu menu, int x, int y)
	{
		drawPanel(g, menu, x + 10, y + 10, menu.width + 20, menu.height + 20);
	}

	/**
	 * Content size: widest visible label plus 10, and 15 px per row plus 5, rows capped at
	 * maxVisible. Four rows give 65 px, drawn as an 85 px panel.
	 */
	public final void layoutMenu(Menu menu)
	{
		int rows;
		if((rows = menu.fitRows(0, menu.count - 1)) > menu.maxVisible)
			rows = menu.maxVisible;
		int maxWidth = 0;
		for(int k = 0; k < menu.count; k++)
		{
			int width;
			if(!menu.hidden[k] && (width = font.widthOf(menu.firstId + k)) > maxWidth)
				maxWidth = width;
		}

		menu.width = maxWidth + 10;
		menu.height = rows * 15 + 5;
	}

	/**
	 * Items from scrollTop on are laid out 15 px apart, skipping hidden ones and drawing at most
	 * maxVisible rows. Arrows show when rendered + scrollTop exceeds maxVisible: 8 visible items
	 * with scrollTop 0 and maxVisible 6 give 8 > 6.
	 */
	public final void drawPanel(Graphics g, Menu menu, int x, int y, int w, int h)
	{
		g.setClip(0, 0, 128, 128);
		drawPanelBox(g, x, y, w, h);
		x += 10;
		y += 10;
		w -= 20;
		h -= 20;
		int itemX = x + 5;
		int itemY = y + 5;
		int itemGap = 15;
		int k = menu.scrollTop;
		int rendered = 0;
		// The body runs once before the count test, so a menu needs at least one item from
		// scrollTop on.
		do
		{
			if(menu.hidden[k])
				continue;
			if(k == menu.selected)
			{
				g.setColor(16776960);
				g.setClip(0, 0, 128, 128);
				g.fillRect(x + 5, itemY - 2, w - 10, 15);
			}
			if(rendered < menu.maxVisible)
			{
				font.drawTextAligned(g, menu.firstId + k, itemX, itemY, Graphics.LEFT);
				itemY += itemGap;
			}
			rendered++;
		}
		while(++k < menu.count);
		if(rendered + menu.scrollTop > menu.maxVisible)
		{
			g.setClip(0, 0, 128, 128);
			g.drawImage(images[7], x + w, y, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(images[4], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Judged for mySide: case 0 looks at its opponent's units, case 3 at its own army markers. An
	 * opponent with no units counts as beaten at once.
	 */
	public final boolean checkWinCondition()
	{
		Side side = sides[mySide].opponent();
		int count = 0;
		int matched = 0;
		switch(winCondition)
		{
		case 0:
			for(int k = side.firstUnit; k < side.firstUnit + side.unitCount; k++)
				if(!units[k].dead)
					return false;

			return true;

		case 1:
			for(int k = 0; k < winUnitCount; k++)
				if(winUnits[k].dead)
					count++;

			if(count >= winTarget)
				return true;
			break;

		case 2:
			for(int k = 0; k < winUnitCount; k++)
				if(winUnits[k].tileX >= winMinX && winUnits[k].tileX <= winMaxX && winUnits[k].tileY >= winMinY
						&& winUnits[k].tileY <= winMaxY)
					count++;

			if(count >= winTarget)
				return true;
			break;

		case 3:
			for(int k = 0; k < 15; k++)
				if(!sides[mySide].dead[k] && sides[mySide].armyPos[k][0] >= winMinX && sides[mySide].armyPos[k][0] <= winMaxX
						&& sides[mySide].armyPos[k][1] >= winMinY && sides[mySide].armyPos[k][1] <= winMaxY)
					return true;
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Level rules apply only in single player; in any mode mySide loses once every unit in its
	 * range is dead, which a side with no units meets at once.
	 */
	public final boolean checkLoseCondition()
	{
		int count = 0;
		if(!multiplayer)
			switch(loseCondition)
			{
			case 1:
				for(int k = 0; k < loseUnitCount; k++)
					if(loseUnits[k].dead)
						count++;

				if(count >= loseTarget)
					return true;
				break;

			case 2:
				for(int k = 0; k < loseUnitCount; k++)
					if(loseUnits[k].tileX >= loseMinX && loseUnits[k].tileX <= loseMaxX && loseUnits[k].tileY >= loseMinY
							&& loseUnits[k].tileY <= loseMaxY)
						count++;

				if(count >= loseTarget)
					return true;
				break;

			default:
				break;
			}
		for(int k = sides[mySide].firstUnit; k < sides[mySide].firstUnit + sides[mySide].unitCount; k++)
			if(!units[k].dead)
				return false;

		return true;
	}

	/**
	 * Win is tested before loss, so if both hold the level counts as won. Otherwise the turn
	 * passes, the old reach is cleared and, in single player, a script row for the new round opens
	 * the dialogue.
	 */
	public final void nextTurn()
	{
		if(checkWinCondition())
		{
			if(multiplayer)
				changeState(43);
			else
				changeState(40);
			return;
		}
		if(checkLoseCondition())
		{
			if(multiplayer)
				changeState(43);
			else
				changeState(41);
			return;
		}
		turn = (turn + 1) % 2;
		clearReach();
		if(multiplayer)
			mySide = sides[turn].owner;
		else
			mySide = 0;
		turnCount++;
		int sel;
		if((sel = sides[turn].selectNext()) >= 0)
			selectUnit(sel, true);
		if(!multiplayer)
		{
			if(turnCount >> 1 == script[scriptPos][0] && script[scriptPos][0] >= 0)
			{
				font.showMessage(script[scriptPos][2] + 111, 118, 33);
				font.resetPage(0);
				changeState(29);
				return;
			}
			changeState(5);
		}
		else
		{
			changeState(35);
		}
	}

	/**
	 * Menu keys for the states listed. keys must be exactly one bit: 4 up, 8 down, 16 fire, 32
	 * back; a diagonal press matches no case.
	 */
	public final void handleKey(short keys)
	{
		Menu menu = mainMenu;
		switch(state)
		{
		case 1:
			break;

		case 20:
			menu = unitMenu;
			break;

		case 21:
			menu = settingsMenu;
			break;

		case 22:
			menu = stageMenu;
			break;

		case 23:
			menu = upgradeMenu;
			break;

		case 24:
			menu = modeMenu;
			break;

		case 36:
			menu = extrasMenu;
			break;

		default:
			return;
		}
		switch(keys)
		{
		case 4:
			menu.adjust(true);
			repaintNeeded = true;
			return;

		case 8:
			menu.adjust(false);
			repaintNeeded = true;
			return;

		case 16:
			// Track 7 plays as feedback unless track 0 is current. The settings toggles change the
			// menu in place, so the screen is redrawn.
			if(musicTrack != 0)
				playTrack(7);
			repaintNeeded = true;
			switch(state)
			{
			case 1:
				// The chosen item is firstId + selected, the number each case tests.
				switch(mainMenu.firstId + mainMenu.selected)
				{
				case 26:
					changeState(5);
					break;

				case 27:
					changeState(24);
					break;

				case 28:
					changeState(27);
					break;

				case 29:
					changeState(6);
					break;

				case 30:
					changeState(21);
					break;

				case 31:
					changeState(7);
					break;

				case 32:
					changeState(38);
					break;

				default:
					break;
				}
				return;

			case 20:
			{
				boolean acted = false;
				int action = 0;
				// Except for item 33, the selected unit's reach is wiped first, so the marks
				// written below stand alone in distances.
				if(unitMenu.firstId + unitMenu.selected != 33)
					applyUnitMove(selectedUnit, false);
				switch(unitMenu.firstId + unitMenu.selected)
				{
				case 34:
					// Each action marks the neighbours where it is allowed with the unit's
					// actionPoints, using every second entry of GameUnit.offsets from the end;
					// recordMove runs only if one qualified.
					for(int k = GameUnit.offsets.length - 2; k >= 0; k -= 2)
					{
						int adjX = selectedUnit.tileX + GameUnit.offsets[k][0];
						int adjY = selectedUnit.tileY + GameUnit.offsets[k][1];
						if(selectedUnit.canCastAt(adjX, adjY))
						{
							acted = true;
							setDistance(adjX, adjY, (byte)selectedUnit.actionPoints);
						}
					}

					action = 20;
					break;

				case 35:
					for(int k = GameUnit.offsets.length - 2; k >= 0; k -= 2)
					{
						int adjX = selectedUnit.tileX + GameUnit.offsets[k][0];
						int adjY = selectedUnit.tileY + GameUnit.offsets[k][1];
						if(selectedUnit.canBuildAt(adjX, adjY))
						{
							acted = true;
							setDistance(adjX, adjY, (byte)selectedUnit.actionPoints);
						}
					}

					action = 19;
					break;

				case 36:
					for(int k = GameUnit.offsets.length - 2; k >= 0; k -= 2)
					{
						int adjX = selectedUnit.tileX + GameUnit.offsets[k][0];
						int adjY = selectedUnit.tileY + GameUnit.offsets[k][1];
						if(selectedUnit.canRepairAt(adjX, adjY))
						{
							acted = true;
							setDistance(adjX, adjY, (byte)selectedUnit.actionPoints);
						}
					}

					action = 17;
					break;

				case 37:
					for(int k = GameUnit.offsets.length - 2; k >= 0; k -= 2)
					{
						int adjX = selectedUnit.tileX + GameUnit.offsets[k][0];
						int adjY = selectedUnit.tileY + GameUnit.offsets[k][1];
						if(selectedUnit.canCaptureAt(adjX, adjY))
						{
							acted = true;
							setDistance(adjX, adjY, (byte)selectedUnit.actionPoints);
						}
					}

					action = 18;
					break;

				default:
					break;
				}
				if(acted)
					sides[turn].recordMove(selectedUnit, action);
				// Assigned directly, not through changeState, so none of state 5's entry work runs
				// and prevState is left as it was.
				state = 5;
				return;
			}

			case 21:
				switch(settingsMenu.firstId + settingsMenu.selected)
				{
				case 48:
				case 49:
					// Exactly one item of each pair shows. With sound on, 48 shows; choosing it
					// hides 48, shows 49 and moves the selection one down onto 49.
					settingsMenu.setHidden(48, soundOn);
					soundOn = !soundOn;
					stopTrack(musicTrack);
					settingsMenu.setHidden(49, soundOn);
					if(soundOn)
						settingsMenu.selected--;
					else
						settingsMenu.selected++;
					layoutMenu(settingsMenu);
					break;

				case 50:
				case 51:
					settingsMenu.setHidden(50, vibrateOn);
					vibrateOn = !vibrateOn;
					settingsMenu.setHidden(51, vibrateOn);
					if(vibrateOn)
						settingsMenu.selected--;
					else
						settingsMenu.selected++;
					layoutMenu(settingsMenu);
					break;

				case 52:
					changeState(1);
					break;

				default:
					break;
				}
				return;

			case 22:
				switch(stageMenu.firstId + stageMenu.selected)
				{
				case 15:
					changeState(5);
					break;

				case 16:
					nextTurn();
					break;

				case 17:
					changeState(28);
					break;

				case 18:
					changeState(23);
					break;

				case 19:
					// Replays the intro from row 1; returnPos brings the dialogue back to the
					// current row.
					returnPos = scriptPos;
					scriptPos = 1;
					font.showMessage(script[scriptPos][2] + 111, 118, 33);
					font.resetPage(0);
					changeState(29);
					break;

				case 20:
					changeState(34);
					break;

				case 21:
					changeState(37);
					break;

				case 22:
					changeState(26);
					break;

				case 23:
					changeState(1);
					break;

				case 24:
					changeState(42);
					break;

				case 25:
					changeState(31);
					break;

				default:
					break;
				}
				return;

			case 23:
				switch(upgradeMenu.firstId + upgradeMenu.selected)
				{
				case 38:
					pendingKind = 0;
					changeState(32);
					break;

				case 39:
					pendingKind = 1;
					changeState(32);
					break;

				case 40:
					pendingKind = 2;
					changeState(32);
					break;

				case 41:
					changeState(22);
					break;

				default:
					break;
				}
				return;

			case 24:
				switch(modeMenu.firstId + modeMenu.selected)
				{
				case 42:
					multiplayer = false;
					if(resuming)
					{
						// No campaign level saved, or only a multiplayer store, resumes at level
						// 1; the briefing of level n is text 100 + n - 1.
						if(savedLevel < 0 || savedLevel == 100)
							savedLevel = 1;
						level = savedLevel;
						// Briefing text ids are 100 for level 1 and 99 for multiplayer.
						briefingTextId = 100 + level - 1;
						changeState(33);
					}
					else
					{
						level = 1;
						newGame = true;
						// A saved campaign level routes through the prompt of state 25 before
						// starting over.
						if(savedLevel >= 1)
							changeState(25);
						else
							changeState(36);
					}
					break;

				case 43:
					multiplayer = true;
					briefingTextId = 99;
					changeState(33);
					break;

				case 44:
					resuming = false;
					changeState(1);
					break;

				default:
					break;
				}
				return;

			case 36:
				// Any extras item starts level 1's briefing; the pick is kept for saving and for
				// the ending screen.
				savedLevel = 1;
				briefingTextId = 100;
				changeState(33);
				extrasChoice = extrasMenu.selected;
				return;

			default:
				return;
			}

		case 32:
			// Key 32 backs out: stage menu to play, upgrade menu to stage menu.
			if(state == 22)
			{
				changeState(5);
				return;
			}
			if(state == 23)
			{
				changeState(22);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sets tile size, reads the level, then derives sizes from the map: 20 columns of 16 px give
	 * mapPixelW 320 and maxCamX 192. The cursor starts on tile (5, 5).
	 */
	public final void loadLevel(String path, byte width, byte height)
	{
		tileW = width;
		tileH = height;
		readLevelFile(path);
		halfW = width >> 1;
		quarterW = width / 4;
		quarterH = height / 4;
		mapPixelW = mapCols * width;
		mapPixelH = mapRows * height;
		maxCamX = mapPixelW - 128;
		maxCamY = mapPixelH - 128;
		// With 16 px tiles the cursor is kept 32 to 80 px from the camera's left and top edges.
		marginLeft = marginTop = 2 * width;
		marginRight = 5 * width;
		marginBottom = 5 * width;
		cursorX = 5 * width;
		cursorY = 5 * height;
	}

	/**
	 * Layers, bottom to top: tiles with reach outlines, fog, dead units, army markers, live units,
	 * health bars, order markers, the '#' range view, the target count and the cursor. Tiles go
	 * column by column, drawY restarting at 0 each column.
	 */
	public final void drawMap(Graphics g)
	{
		int firstCol = camX / tileW;
		int firstRow = camY / tileH;
		int cols = visibleCols;
		int rows = visibleRows;
		int offsetX = camX % tileW;
		int offsetY = camY % tileH;
		// The tile range stops at the map's edge.
		if(firstCol + cols >= mapCols)
			cols = mapCols - firstCol;
		if(firstRow + rows >= mapRows)
			rows = mapRows - firstRow;
		int drawY = 0;
		Side viewer = sides[mySide];
		Side current = sides[turn];
		int drawX = 0;
		for(int col = 0; col < cols; col++)
		{
			for(int row = 0; row < rows; row++)
			{
				g.drawImage(images[tiles[firstCol + col][firstRow + row]], drawX - offsetX, drawY - offsetY, 0);
				if(current.selUnit < 0)
				{
					drawY += tileH;
				}
				else
				{
					// outline the border of the reachable area of the selected unit
					if(distances[firstCol + col][firstRow + row] > -1 && turn == mySide)
					{
						int limit;
						// Tiles with fewer remaining points than actionPoints are edged in red
						// where the neighbour is unreachable (-1 < 0); the others are edged in
						// green where the neighbour has fewer than actionPoints left. Red thus
						// bounds all of the reach, green the part where at least actionPoints
						// remain.
						if(distances[firstCol + col][firstRow + row] < units[sides[turn].selUnit].actionPoints)
						{
							g.setColor(16711680);
							limit = 0;
						}
						else
						{
							g.setColor(65280);
							limit = units[sides[turn].selUnit].actionPoints;
						}
						if(distanceAt(firstCol + col - 1, firstRow + row) < limit)
							g.drawLine(drawX - offsetX, drawY - offsetY, drawX - offsetX, drawY - offsetY + tileH - 1);
						if(distanceAt(firstCol + col + 1, firstRow + row) < limit)
							g.drawLine(drawX + tileW - offsetX - 1, drawY - offsetY, drawX + tileW - offsetX - 1,
									drawY - offsetY + tileH - 1);
						if(distanceAt(firstCol + col, firstRow + row - 1) < limit)
							g.drawLine(drawX - offsetX, drawY - offsetY, drawX + tileW - offsetX - 1, drawY - offsetY);
						if(distanceAt(firstCol + col, firstRow + row + 1) < limit)
							g.drawLine(drawX - offsetX, drawY - offsetY + tileH - 1, drawX - offsetX + tileW - 1,
									drawY - offsetY + tileH - 1);
					}
					drawY += tileH;
				}
			}
			drawY = 0;
			drawX += tileW;
		}

		int fogX = 0;
		for(int col = 0; col < cols; col++)
		{
			for(int row = 0; row < rows; row++)
			{
				// A true fog[x][y] means the tile is hidden from that side. Fog is drawn there,
				// and units on such tiles are skipped by every drawing and targeting loop.
				if(viewer.fog[firstCol + col][firstRow + row])
					g.drawImage(images[166], fogX - offsetX - 4, drawY - offsetY - 4, 0);
				drawY += tileH;
			}
			drawY = 0;
			fogX += tileW;
		}

		for(int k = unitCount - 1; k >= 0; k--)
		{
			GameUnit unit;
			// Dead units go first so live ones cover them; the selected index is skipped.
			if(k != current.selUnit && (unit = units[k]).dead && !viewer.fog[unit.tileX][unit.tileY])
				g.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - camX, unit.pixelY - camY, 0);
		}

		Side opponent = viewer.opponent();
		for(int k = 14; k >= 0; k--)
		{
			drawArmyMarker(g, viewer, k, firstCol, firstRow, cols, rows);
			if(opponent.revealed[k])
				drawArmyMarker(g, opponent, k, firstCol, firstRow, cols, rows);
		}

		for(int k = unitCount - 1; k >= 0; k--)
		{
			GameUnit unit = units[k];
			if(!units[k].dead && !viewer.fog[unit.tileX][unit.tileY])
			{
				if(unit.hasFlag && unit.flagDelay == 0)
				{
					// One step of the shared swing per flagged unit drawn: the offsets run 9, 10,
					// 9, 0, 9, 10 and so on.
					if(flagFrame != 0 && flagFrame != 10)
					{
						if(flagFrameSaved == 0)
							flagFrame = 10;
						else
							flagFrame = 0;
					}
					else
					{
						flagFrameSaved = flagFrame;
						flagFrame = 9;
					}
					g.drawImage(images[unit.imageBase + unit.frame + flagFrame], unit.pixelX - camX, unit.pixelY - camY, 0);
				}
				else
				{
					g.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - camX, unit.pixelY - camY, 0);
				}
				if(turn == mySide && unit.owner == mySide && !unit.hasFlag)
				{
					// Own units that have not moved get image 82; the selected one gets image 81
					// while blink is 0.
					if(!unit.moved && k != viewer.selUnit)
						g.drawImage(images[82], unit.pixelX - camX + tileW,
								unit.pixelY - camY, Graphics.TOP | Graphics.RIGHT);
					if(k == viewer.selUnit && blink % 2 == 0)
						g.drawImage(images[81], unit.pixelX - camX + tileW,
								unit.pixelY - camY, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}

		g.setColor(0);
		// A black full-width bar under each unit, then a bar in its group's colour scaled to
		// health: blue for side 0's range from 0, red for side 1's, grey for the third group.
		for(int k = unitCount - 1; k >= 0; k--)
			drawHealthBar(g, viewer, k, tileW - 1);

		g.setColor(172);
		for(int k = sides[0].unitCount - 1; k >= 0; k--)
			drawHealthBar(g, viewer, k, -1);

		g.setColor(11272192);
		for(int k = sides[1].firstUnit; k < sides[1].firstUnit + sides[1].unitCount; k++)
			drawHealthBar(g, viewer, k, -1);

		g.setColor(11184810);
		for(int k = activeUnits; k < unitCount; k++)
			drawHealthBar(g, viewer, k, -1);

		for(int k = 0; k <= 1; k++)
		{
			Side side;
			if((side = sides[k]).orderIdx >= 0 && (mySide == k || !viewer.fog[side.orderTileX][side.orderTileY]))
			{
				// A visible order shows image 108 or 109 while its timer runs and 155 or 156
				// after; order 1 sits 1 px right.
				if(side.orderTimer > 0)
				{
					if(side.orderIdx == 1)
						g.drawImage(images[109], side.orderPixelX + halfW + 1 - camX,
								side.orderPixelY + tileH / 2 - camY, Graphics.HCENTER | Graphics.VCENTER);
					else
						g.drawImage(images[108], side.orderPixelX + halfW - camX,
								side.orderPixelY + tileH / 2 - camY, Graphics.HCENTER | Graphics.VCENTER);
				}
				else if(side.orderIdx == 1)
				{
					g.drawImage(images[156], side.orderPixelX + halfW + 1 - camX,
							side.orderPixelY + tileH / 2 - camY, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					g.drawImage(images[155], sides[k].orderPixelX + halfW - camX,
							sides[k].orderPixelY + tileH / 2 - camY, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		// '#' held: show the attack range of the hovered or selected unit
		if((keysHeld & 128) != 0 && turn == mySide)
		{
			int shown;
			if((shown = hoverUnit) < 0)
				shown = sides[turn].selUnit;
			GameUnit unit;
			if(shown >= 0 && !(unit = units[shown]).dead && !viewer.fog[unit.tileX][unit.tileY])
			{
				int range = unit.range;
				g.setColor(16711680);
				for(int k = 0; k < activeUnits; k++)
				{
					GameUnit other;
					if(k != shown && !(other = units[k]).dead && unit.owner != other.owner
							&& !viewer.fog[other.tileX][other.tileY] && unit.canAttack(other))
						drawTargetMark(g, other.pixelX, other.pixelY);
				}

				// Range is in tiles: range 3 with 16 px tiles is a circle of radius 48 around the
				// unit's centre.
				int radius = range * tileW;
				g.drawArc(unit.pixelX - camX + (tileW >> 1) - radius, unit.pixelY - camY + (tileH >> 1) - radius,
						radius + radius, radius + radius, 0, 360);
			}
		}
		if(attackTarget >= 0 && turn == mySide)
		{
			// The candidate count sits in a black square at the bottom right.
			g.setColor(0);
			g.fillRect(113, 88, 15, 15);
			g.setColor(16711680);
			g.drawString("" + attackCount, 115, 90, 0);
		}
		g.setColor(16777215);
		if(turn == mySide || cursorMode == 2)
		{
			switch(cursorMode)
			{
			case 0:
				return;

			case 2:
				g.setColor(16711680);
				drawTargetMark(g, cursorX, cursorY);
				return;

			case 3:
			{
				// Four 25-degree arcs, black copies 1 px down-right under white ones, turning 15
				// degrees every two frames.
				spinPhase = (spinPhase + 1) % 12;
				int phase = spinPhase / 2 * 15;
				g.setColor(0);
				for(int angle = 0; angle < 360; angle += 90)
					g.drawArc(cursorX - camX + 1, cursorY - camY + 1, tileW, tileH, angle + phase, 25);

				g.setColor(16777215);
				for(int angle = 0; angle < 360; angle += 90)
					g.drawArc(cursorX - camX, cursorY - camY, tileW, tileH, angle + phase, 25);

				return;
			}

			default:
				// Corner brackets a quarter tile long, pushed 1 px outward while blink is 1.
				g.drawLine(cursorX - camX - blink, cursorY - camY - blink, cursorX - camX + quarterW - blink,
						cursorY - camY - blink);
				g.drawLine(cursorX - camX - blink, cursorY - camY - blink, cursorX - camX - blink,
						cursorY - camY - blink + quarterH);
				g.drawLine(cursorX - camX - blink, cursorY - camY + blink + tileH, cursorX - camX + quarterW - blink,
						cursorY - camY + blink + tileH);
				g.drawLine(cursorX - camX - blink, cursorY - camY + blink + tileH, cursorX - camX - blink,
						cursorY - camY + blink - quarterH + tileH);
				g.drawLine(cursorX - camX + blink + tileW, cursorY - camY - blink, cursorX - camX + tileW - quarterW + blink,
						cursorY - camY - blink);
				g.drawLine(cursorX - camX + blink + tileW, cursorY - camY - blink, cursorX - camX + tileW + blink,
						cursorY - camY - blink + quarterH);
				g.drawLine(cursorX - camX + blink + tileW, cursorY - camY + blink + tileH,
						cursorX - camX + tileW - quarterW + blink, cursorY - camY + tileH + blink);
				g.drawLine(cursorX - camX + blink + tileW, cursorY - camY + blink + tileH, cursorX - camX + tileW + blink,
						cursorY - camY + blink + tileH - quarterH);
				break;
			}
		}
	}

	/**
	 * Draws a live marker centred on its tile if the tile lies in the drawn range.
	 */
	public final void drawArmyMarker(Graphics g, Side side, int index, int firstCol, int firstRow, int cols, int rows)
	{
		if(!side.dead[index])
		{
			int tx = side.armyPos[index][0];
			int ty = side.armyPos[index][1];
			if(tx >= firstCol && tx < firstCol + cols && ty >= firstRow && ty < firstRow + rows)
				g.drawImage(images[145], tileToPixelX(tx) - camX + (tileW >> 1),
						tileToPixelY(ty) - camY + (tileH >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * A negative width means scale to health: 16 px tiles, health 30 of 60, give 15 * 30 / 60 = 7
	 * px. Dead or fogged units get no bar.
	 */
	public final void drawHealthBar(Graphics g, Side side, int index, int width)
	{
		GameUnit unit;
		if(!(unit = units[index]).dead && !side.fog[unit.tileX][unit.tileY])
		{
			if(width < 0)
				width = (tileW - 1) * unit.health / unit.maxHealth;
			g.fillRect(unit.pixelX - camX + 1, unit.pixelY - camY - 3, width, 3);
		}
	}

	public final void drawTargetMark(Graphics g, int x, int y)
	{
		g.drawImage(images[92], x - camX, y - camY, 0);
	}

	/**
	 * keys XOR scrollDirsPrev are the changed direction bits, pressed or released; both kinds are
	 * added to scrollDirs, so a released key keeps the cursor gliding until moveCursor stops it on
	 * a boundary. Holding only direction keys resets cursorMode to 1.
	 */
	public final void setScrollKeys(short keys)
	{
		applyScrollDirs((short)(scrollDirsPrev ^ keys));
		if(keys <= 15)
			cursorMode = 1;
		scrollDirsPrev = keys;
	}

	/**
	 * Moves the cursor by the step on each active axis, the step growing by one per frame up to
	 * maxStep, and moves the camera with it. Once scrollDirs and scrollDirsPrev differ, an axis
	 * whose key is up brakes: from 10 px into a 16 px tile going right the steps are 3, 2, 1,
	 * landing on 13, 15 and 16, where the axis stops.
	 */
	public final void moveCursor(int maxStep)
	{
		if(frameClock > nextBlinkTime)
		{
			blink = (blink + 1) % 2;
			nextBlinkTime = frameClock + 100L;
		}
		if((scrollDirs & 15) != 0)
		{
			if((scrollDirs & 1) != 0)
				cursorX -= scrollAccX++;
			else if((scrollDirs & 2) != 0)
				cursorX += scrollAccX++;
			if((scrollDirs & 4) != 0)
				cursorY -= scrollAccY++;
			else if((scrollDirs & 8) != 0)
				cursorY += scrollAccY++;
			setCursor(cursorX, cursorY);
			// once the keys are released, decelerate so the cursor stops on a tile boundary
			if(scrollDirs != scrollDirsPrev)
			{
				if(cursorX % tileW == 0 && scrollDirs != 0)
				{
					scrollDirs &= ~1;
					scrollDirs &= ~2;
					if(scrollDirs == 0)
						updateCursorHover();
				}
				else if((scrollDirsPrev & 1) == 0 && (scrollDirsPrev & 2) == 0)
				{
					if((scrollDirs & 2) != 0)
						scrollAccX = (tileW - cursorX % tileW) / 3 + 1;
					else if((scrollDirs & 1) != 0)
						scrollAccX = cursorX % tileW / 3 + 1;
				}
				if(cursorY % tileH == 0 && scrollDirs != 0)
				{
					scrollDirs &= ~4;
					scrollDirs &= ~8;
					if(scrollDirs == 0)
						updateCursorHover();
				}
				else if((scrollDirsPrev & 4) == 0 && (scrollDirsPrev & 8) == 0)
				{
					if((scrollDirs & 8) != 0)
						scrollAccY = (tileH - cursorY % tileH) / 3 + 1;
					else if((scrollDirs & 4) != 0)
						scrollAccY = cursorY % tileH / 3 + 1;
				}
			}
			if(scrollAccX > maxStep)
				scrollAccX = maxStep;
			if(scrollAccY > maxStep)
				scrollAccY = maxStep;
		}
	}

	/**
	 * Clamps the cursor to the map, pulls the camera to keep it inside the band, then clamps and
	 * evens the camera. With marginRight 80, cursorX 200 and camX 100, the camera moves to 120.
	 */
	public final void setCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
		cursorX = clampCursorX(cursorX);
		cursorY = clampCursorY(cursorY);
		if(cursorX - camX < marginLeft)
			camX = cursorX - marginLeft;
		if(cursorX > camX + marginRight)
			camX = cursorX - marginRight;
		if(cursorY - camY < marginTop)
			camY = cursorY - marginTop;
		if(cursorY > camY + marginBottom)
			camY = cursorY - marginBottom;
		camX = snapCamX(camX);
		camY = snapCamY(camY);
	}

	/**
	 * Adds the given direction bits; each one also drops its opposite, so the latest of left and
	 * right wins.
	 */
	private void applyScrollDirs(short dirs)
	{
		scrollDirs |= (short)(dirs & 15);
		if((dirs & 1) != 0)
			scrollDirs &= ~2;
		if((dirs & 2) != 0)
			scrollDirs &= ~1;
		if((dirs & 4) != 0)
			scrollDirs &= ~8;
		if((dirs & 8) != 0)
			scrollDirs &= ~4;
	}

	/**
	 * Steers the cursor one frame toward a tile by posing as held keys. Moving right or down, the
	 * floored tile lags behind where the glide will stop, so that axis counts one less. Within a
	 * tile the step drops to 3; at zero difference that axis's held bit is cleared and the cursor
	 * glides to a stop. Returns scrollDirs, 0 once both axes have stopped.
	 */
	public final short steerCursorTo(int tileX, int tileY)
	{
		int dx = tileX - cursorTileX();
		int dy = tileY - cursorTileY();
		if((scrollDirs & 2) != 0)
			dx--;
		if((scrollDirs & 8) != 0)
			dy--;
		if(Math.abs(dx) < 2 && scrollAccX > 3)
			scrollAccX = 3;
		if(Math.abs(dy) < 2 && scrollAccY > 3)
			scrollAccY = 3;
		if(dx > 0)
			scrollDirsPrev |= 2;
		else if(dx < 0)
			scrollDirsPrev |= 1;
		else
			scrollDirsPrev &= ~3;
		if(dy < 0)
			scrollDirsPrev |= 4;
		else if(dy > 0)
			scrollDirsPrev |= 8;
		else
			scrollDirsPrev &= ~12;
		applyScrollDirs(scrollDirsPrev);
		return scrollDirs;
	}

	/**
	 * Keeps the whole cursor tile on the map: the largest x is mapPixelW - tileW.
	 */
	public final int clampCursorX(int x)
	{
		if(x < 0)
			x = 0;
		else if(x > mapPixelW - tileW)
			x = mapPixelW - tileW;
		return x;
	}

	public final int clampCursorY(int y)
	{
		if(y < 0)
			y = 0;
		else if(y > mapPixelH - tileH)
			y = mapPixelH - tileH;
		return y;
	}

	/**
	 * Clamps to 0 to maxCamX and rounds an odd value up to even: 121 becomes 122.
	 */
	public final int snapCamX(int x)
	{
		if(x < 0)
			x = 0;
		else if(x > maxCamX)
			x = maxCamX;
		else if(x % 2 != 0)
			x++;
		return x;
	}

	public final int snapCamY(int y)
	{
		if(y < 0)
			y = 0;
		else if(y > maxCamY)
			y = maxCamY;
		else if(y % 2 != 0)
			y++;
		return y;
	}

	public final int clampTileX(int x)
	{
		if(x < 0)
			x = 0;
		else if(x >= mapCols)
			x = mapCols - 1;
		return x;
	}

	public final int clampTileY(int y)
	{
		if(y < 0)
			y = 0;
		else if(y >= mapRows)
			y = mapRows - 1;
		return y;
	}

	public final int tileToPixelX(int x)
	{
		return x * tileW;
	}

	public final int tileToPixelY(int y)
	{
		return y * tileH;
	}

	public final int pixelToTileX(int x)
	{
		return x / tileW;
	}

	public final int pixelToTileY(int y)
	{
		return y / tileH;
	}

	public final int tileToScreenX(int x)
	{
		return x * tileW - camX;
	}

	public final int tileToScreenY(int y)
	{
		return y * tileH - camY;
	}

	public final int cursorTileX()
	{
		return cursorX / tileW;
	}

	public final int cursorTileY()
	{
		return cursorY / tileH;
	}

	public final boolean inBounds(int x, int y)
	{
		return x >= 0 && x < mapCols && y >= 0 && y < mapRows;
	}

	/**
	 * Turns the connected area of kind 5 tiles containing (x, y) into kind 4 (images 9 to 11
	 * become 12 to 14). Each tile is converted before its neighbours are visited, so none is
	 * entered twice and the recursion ends; it runs as deep as the area is large.
	 */
	public final void freezeRegion(int x, int y)
	{
		if(tileKind(x, y) != 5)
			return;
		switch(tiles[x][y])
		{
		case 9:
			tiles[x][y] = 12;
			break;

		case 10:
			tiles[x][y] = 13;
			break;

		case 11:
			tiles[x][y] = 14;
			break;

		default:
			break;
		}
		freezeRegion(x + 1, y);
		freezeRegion(x - 1, y);
		freezeRegion(x, y - 1);
		freezeRegion(x, y + 1);
	}

	/**
	 * After thawing, every unit on a kind 5 tile, dead or not, goes to loseUnit of the moving
	 * side, and every live army marker on one is marked dead.
	 */
	public final void thawAndDrown(int x, int y)
	{
		thawRegion(x, y);

		for(int k = 0; k < unitCount; k++)
			if(tileKind(units[k].tileX, units[k].tileY) == 5)
				sides[turn].loseUnit(units[k]);

		for(int k = 0; k < sides.length; k++)
			for(int j = 0; j < 15; j++)
				if(!sides[k].dead[j] && tileKind(sides[k].armyPos[j][0], sides[k].armyPos[j][1]) == 5)
					sides[k].dead[j] = true;

	}

	/**
	 * Inverse of freezeRegion over a connected kind 4 area.
	 */
	public final void thawRegion(int x, int y)
	{
		if(tileKind(x, y) != 4)
			return;
		switch(tiles[x][y])
		{
		case 12:
			tiles[x][y] = 9;
			break;

		case 13:
			tiles[x][y] = 10;
			break;

		case 14:
			tiles[x][y] = 11;
			break;

		default:
			break;
		}
		thawRegion(x - 1, y);
		thawRegion(x + 1, y);
		thawRegion(x, y - 1);
		thawRegion(x, y + 1);
	}

	/**
	 * 6 means not enterable: off the map, reported by the moving side's isOccupied or the
	 * opponent's isBlocked, or, with checkUnits, holding a live unit. Otherwise the terrain kind.
	 */
	public final byte tileStatus(int x, int y, boolean checkUnits)
	{
		if(inBounds(x, y))
		{
			if(sides[turn].isOccupied(x, y))
				return 6;
			Side side = sides[turn].opponent();
			if(side.isBlocked(x, y, sides[turn].owner))
				return 6;
			if(checkUnits)
				for(int k = 0; k < unitCount; k++)
				{
					GameUnit unit;
					if(!(unit = units[k]).dead && x == unit.tileX && y == unit.tileY)
						return 6;
				}

			return tileKind(x, y);
		}
		else
		{
			return 6;
		}
	}

	public final byte tileStatusAt(int x, int y)
	{
		return tileStatus(x, y, true);
	}

	/**
	 * Image ranges to kinds: 9-11 kind 5, 12-14 kind 4, 15-27 kind 0, 28-31 kind 7, 32-42 kind 1,
	 * 43-55 kind 3, 56-66 kind 2, 67 kind 9, 68 kind 8, anything else or off the map 6.
	 */
	public final byte tileKind(int x, int y)
	{
		if(!inBounds(x, y))
			return 6;
		if(tiles[x][y] >= 9 && tiles[x][y] <= 11)
			return 5;
		if(tiles[x][y] >= 12 && tiles[x][y] <= 14)
			return 4;
		if(tiles[x][y] >= 15 && tiles[x][y] <= 25)
			return 0;
		if(tiles[x][y] >= 26 && tiles[x][y] <= 27)
			return 0;
		if(tiles[x][y] >= 28 && tiles[x][y] <= 31)
			return 7;
		if(tiles[x][y] >= 32 && tiles[x][y] <= 42)
			return 1;
		if(tiles[x][y] >= 43 && tiles[x][y] <= 55)
			return 3;
		if(tiles[x][y] >= 56 && tiles[x][y] <= 66)
			return 2;
		if(tiles[x][y] == 68)
			return 8;
		return (byte)(67 != tiles[x][y] ? 6 : 9);
	}

	/**
	 * First live unit at the tile in index order, the third group included; null if none.
	 */
	public final GameUnit unitAt(int x, int y)
	{
		for(int k = 0; k < unitCount; k++)
		{
			GameUnit unit;
			if(!(unit = units[k]).dead && x == unit.tileX && y == unit.tileY)
				return unit;
		}

		return null;
	}

	/**
	 * Resets all reach and frees every pool cell, leaving reachDirty set until the next fill.
	 */
	public final void clearReach()
	{
		reachDirty = true;
		for(int x = mapCols - 1; x >= 0; x--)
		{
			for(int y = mapRows - 1; y >= 0; y--)
				distances[x][y] = -1;

		}

		for(int k = openList.size() - 1; k >= 0; k--)
		{
			((int[])openList.elementAt(k))[2] = 1;
		}

	}

	/**
	 * Off-map tiles read as unreachable, which lets drawMap edge the map border.
	 */
	public final byte distanceAt(int x, int y)
	{
		if(inBounds(x, y))
			return distances[x][y];
		else
			return -1;
	}

	/**
	 * Level file layout, read in this order: columns and rows, tile bytes row by row, unit counts,
	 * own, enemy and neutral unit records, army markers, 3 + 3 unlock flags, optional AI order tile,
	 * win and lose blocks, then the script. A read error stops loading silently at that point.
	 */
	public final void readLevelFile(String path)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			mapCols = dis.readByte();
			mapRows = dis.readByte();
			Graphics g = buffer.getGraphics();
			g.setColor(6973010);
			g.fillRect(0, 0, 200, 220);
			int buildingAcc = 0;
			// Tile bytes come row by row but are stored [x][y]; each also paints a 10 px square of
			// the minimap picture with its kind's image.
			for(int y = 0; y < mapRows; y++)
			{
				for(int x = 0; x < mapCols; x++)
				{
					tiles[x][y] = (byte)(dis.readByte() + preloadCount);
					distances[x][y] = -1;
					int tileIdx;
					switch(tileKind(x, y))
					{
					case 0:
						tileIdx = 72;
						break;

					case 1:
						tileIdx = 78;
						break;

					case 2:
						tileIdx = 71;
						break;

					case 3:
						tileIdx = 79;
						break;

					case 4:
						tileIdx = 70;
						break;

					case 5:
						tileIdx = 80;
						break;

					case 7:
						tileIdx = 73;
						break;

					default:
						tileIdx = 72;
						break;
					}
					g.drawImage(images[tileIdx], x * 10, y * 10, 0);
				}

			}

			unitCount = dis.readByte();
			byte ownCount = dis.readByte();
			byte enemyCount = dis.readByte();
			// This byte is read and not used.
			dis.readByte();
			sides[0].init(0, ownCount, (short)0, newGame);
			if(multiplayer)
			{
				multiSide.init(ownCount, enemyCount, (short)1, newGame);
				sides[1] = multiSide;
			}
			else
			{
				aiSide.init(ownCount, enemyCount, (short)1);
				sides[1] = aiSide;
			}
			int k;
			// Own units take owner 0 and clear side 0's fog around them by their sight.
			for(k = 0; k < ownCount; k++)
			{
				byte id = dis.readByte();
				byte gridX = dis.readByte();
				byte gridY = dis.readByte();
				byte variant = dis.readByte();
				byte rank = dis.readByte();
				units[k].init(gridX, gridY, id, variant, (byte)0, rank);
				sides[0].clearFog(units[k].tileX, units[k].tileY, units[k].sight);
			}

			AiSide ai = null;
			if(!multiplayer)
				ai = (AiSide)sides[1];
			for(; k < ownCount + enemyCount; k++)
			{
				byte id = dis.readByte();
				byte gridX = dis.readByte();
				byte gridY = dis.readByte();
				byte variant = dis.readByte();
				byte rank = dis.readByte();
				units[k].init(gridX, gridY, id, variant, (byte)1, rank);
				// Position within side 1's units, the index into the AI tables.
				int idx = k - sides[1].firstUnit;
				if(!multiplayer)
					ai.aiUnits[idx] = units[k];
				byte behaviour = dis.readByte();
				if(!multiplayer)
					ai.aiKinds[idx] = behaviour;
				// Behaviours 3 and 4 carry a target tile, 5 an alert range, next kind and target
				// tile, 6 a wait count, next kind and target tile; others carry nothing more.
				switch(behaviour)
				{
				case 3:
				case 4:
					ai.aiTargets[idx][0] = dis.readByte();
					ai.aiTargets[idx][1] = dis.readByte();
					break;

				case 5:
					ai.aiAlertRange[idx] = dis.readByte();
					ai.aiNextKind[idx] = dis.readByte();
					ai.aiTargets[idx][0] = dis.readByte();
					ai.aiTargets[idx][1] = dis.readByte();
					break;

				case 6:
					ai.aiWaitTurns[idx] = dis.readByte();
					ai.aiNextKind[idx] = dis.readByte();
					ai.aiTargets[idx][0] = dis.readByte();
					ai.aiTargets[idx][1] = dis.readByte();
					break;

				default:
					break;
				}
				sides[1].clearFog(units[k].tileX, units[k].tileY, units[k].sight);
			}

			// Units from here on are the third group (owner 2), which hover and targeting skip.
			activeUnits = k;
			if(!multiplayer)
				ai.prepare();
			for(; k < unitCount; k++)
			{
				byte id = dis.readByte();
				byte gridX = dis.readByte();
				byte gridY = dis.readByte();
				byte variant = dis.readByte();
				byte rank = dis.readByte();
				units[k].init(gridX, gridY, id, variant, (byte)2, rank);
			}

			byte markerCount = dis.readByte();
			// Army markers are read for side 1 only.
			for(k = 0; k < markerCount; k++)
			{
				sides[1].armyPos[k][0] = dis.readByte();
				sides[1].armyPos[k][1] = dis.readByte();
				sides[1].dead[k] = false;
			}

			for(k = 0; k < 3; k++)
			{
				if(dis.readByte() != 0)
					sides[0].unlocked[k] = true;
				else
					sides[0].unlocked[k] = false;
			}

			for(k = 0; k < 3; k++)
			{
				if(dis.readByte() != 0)
					sides[1].unlocked[k] = true;
				else
					sides[1].unlocked[k] = false;
			}

			// The AI order tile is present only in single-player levels whose AI side has kind 1
			// or 2 unlocked.
			if(!multiplayer && (sides[1].unlocked[1] || sides[1].unlocked[2]))
			{
				ai.aiOrderX = dis.readByte();
				ai.aiOrderY = dis.readByte();
			}
			winCondition = dis.readByte();
			winUnitCount = 0;
			winTarget = 0;
			switch(winCondition)
			{
			case 1:
				winTarget = dis.readByte();
				winUnitCount = dis.readByte();
				for(k = 0; k < winUnitCount; k++)
					condUnitIds[k] = dis.readByte();

				break;

			case 2:
				winTarget = dis.readByte();
				winUnitCount = dis.readByte();
				for(k = 0; k < winUnitCount; k++)
					condUnitIds[k] = dis.readByte();

				winMinX = dis.readByte();
				winMinY = dis.readByte();
				winMaxX = dis.readByte();
				winMaxY = dis.readByte();
				break;

			case 3:
				winMinX = dis.readByte();
				winMinY = dis.readByte();
				winMaxX = dis.readByte();
				winMaxY = dis.readByte();
				break;

			default:
				break;
			}
			// Win ids are resolved before the lose ids overwrite condUnitIds.
			for(k = 0; k < winUnitCount; k++)
				winUnits[k] = units[unitIndexById(condUnitIds[k])];

			loseCondition = dis.readByte();
			loseUnitCount = 0;
			loseTarget = 0;
			switch(loseCondition)
			{
			case 1:
				loseTarget = dis.readByte();
				loseUnitCount = dis.readByte();
				for(k = 0; k < loseUnitCount; k++)
					condUnitIds[k] = dis.readByte();

				break;

			case 2:
				loseTarget = dis.readByte();
				loseUnitCount = dis.readByte();
				for(k = 0; k < loseUnitCount; k++)
					condUnitIds[k] = dis.readByte();

				loseMinX = dis.readByte();
				loseMinY = dis.readByte();
				loseMaxX = dis.readByte();
				loseMaxY = dis.readByte();
				break;

			default:
				break;
			}
			for(k = 0; k < loseUnitCount; k++)
				loseUnits[k] = units[unitIndexById(condUnitIds[k])];

			// The stored count excludes row 0.
			scriptLen = dis.readByte();
			scriptLen++;
			// Row 0 is added here: speaker 1, text offset 110, round -1 so no turn matches it.
			script[0][0] = -1;
			script[0][1] = 1;
			script[0][2] = 110;
			for(k = 1; k < scriptLen; k++)
			{
				script[k][0] = dis.readByte();
				script[k][1] = dis.readByte();
				script[k][2] = dis.readByte();
			}

			scriptPos = 1;
			returnPos = -1;
			is.close();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Searches from the end; -1 when no unit has the id.
	 */
	public final int unitIndexById(int id)
	{
		for(int k = unitCount - 1; k >= 0; k--)
			if(units[k].id == id)
				return k;

		return -1;
	}

	/**
	 * Traces from (x, y) back to the selected unit into pathBuf: pathBuf[0] is (x, y) and
	 * pathBuf[pathIndex] the unit's tile. Nothing is traced while reachDirty is set or the tile is
	 * unreachable.
	 */
	public final boolean tracePathFrom(int x, int y)
	{
		pathIndex = -1;
		if(!reachDirty && distances[x][y] != -1)
		{
			pathBuf[++pathIndex][0] = x;
			pathBuf[pathIndex][1] = y;
			return expandPath(pathBuf[pathIndex]);
		}
		return false;
	}

	/**
	 * Each step moves to the neighbour with the highest distance above the current one. In a
	 * finished fill only the unit's own tile has no higher neighbour, since every other cell was
	 * reached from a neighbour at least 10 higher.
	 */
	public final boolean expandPath(int[] cell)
	{
		byte bestCost = -1;
		int bestDir = 0;
		byte currentDist = distances[cell[0]][cell[1]];
		for(int d = GameUnit.offsets.length - 2; d >= 0; d -= 2)
		{
			int checkX = cell[0] + GameUnit.offsets[d][0];
			int checkY = cell[1] + GameUnit.offsets[d][1];
			if(inBounds(checkX, checkY) && distances[checkX][checkY] > bestCost && distances[checkX][checkY] > currentDist)
			{
				bestCost = distances[checkX][checkY];
				bestDir = d;
			}
		}

		if(bestCost != -1)
		{
			pathBuf[++pathIndex][0] = cell[0] + GameUnit.offsets[bestDir][0];
			pathBuf[pathIndex][1] = cell[1] + GameUnit.offsets[bestDir][1];
			return expandPath(pathBuf[pathIndex]);
		}
		else
		{
			return false;
		}
	}

	public final void selectUnit(int index, boolean select)
	{
		applyUnitMove(units[index], select);
	}

	/**
	 * With select false, wipes the reach square around the unit. With select true, when turn
	 * equals mySide outside state 4, first opens the action menu (state 20) if the unit has any
	 * action, then floods distances from the unit's tile.
	 */
	public final void applyUnitMove(GameUnit unit, boolean select)
	{
		if(select && turn == mySide && state != 4)
		{
			boolean hasAction = false;
			if(unit.canCapture())
			{
				hasAction = true;
				unitMenu.setHidden(37, false);
			}
			else
			{
				unitMenu.setHidden(37, true);
			}
			if(unit.canRepair())
			{
				hasAction = true;
				unitMenu.setHidden(36, false);
			}
			else
			{
				unitMenu.setHidden(36, true);
			}
			if(unit.canCast())
			{
				hasAction = true;
				unitMenu.setHidden(34, false);
			}
			else
			{
				unitMenu.setHidden(34, true);
			}
			if(unit.canBuild())
			{
				hasAction = true;
				unitMenu.setHidden(35, false);
			}
			else
			{
				unitMenu.setHidden(35, true);
			}
			if(hasAction)
			{
				selectedUnit = unit;
				unitMenu.rebuild();
				layoutMenu(unitMenu);
				changeState(20);
			}
		}
		int sX = pixelToTileX(unit.pixelX);
		int sY = pixelToTileY(unit.pixelY);
		// movement 50 gives radius 5, an 11 by 11 square around the unit.
		int radius = unit.movement / 10;
		if(!select)
		{
			// Deselecting resets the square around the unit to -1 and marks the cached reach stale
			// for tracePathFrom.
			reachDirty = true;
			for(int x = sX - radius; x <= sX + radius; x++)
				for(int y = sY - radius; y <= sY + radius; y++)
					setDistance(x, y, (byte)-1);

			return;
		}
		// Every pool cell is freed before the fill starts.
		for(int k = openList.size() - 1; k >= 0; k--)
		{
			((int[])openList.elementAt(k))[2] = 1;
		}

		int[] firstCell = obtainSlot(openList, 3);
		firstCell[0] = sX;
		firstCell[1] = sY;
		reachDirty = false;
		distances[sX][sY] = (byte)unit.movePoints;
		// flood fill: keep expanding open cells while any neighbour gets a better remaining distance
		int expanded;
		do
		{
			expanded = 0;
			for(int k = openList.size() - 1; k >= 0; k--)
			{
				int[] cell;
				if((cell = (int[])openList.elementAt(k))[2] == 1)
					continue;
				boolean added = false;
				for(int d = GameUnit.offsets.length - 2; d >= 0; d -= 2)
				{
					int checkX = cell[0] + GameUnit.offsets[d][0];
					int checkY = cell[1] + GameUnit.offsets[d][1];
					if(!inBounds(checkX, checkY))
						continue;
					byte fromDist = distances[cell[0]][cell[1]];
					// A neighbour's value is this cell's minus the unit's step cost: 60 points
					// minus a step costing 10 leave 50. It is written when better than before and
					// not negative; tiles costing 1000 never are.
					int dist = fromDist - pathCost(unit, checkX, checkY);
					if((distances[checkX][checkY] == -1 || distances[checkX][checkY] < dist) && dist >= 0)
					{
						expanded++;
						added = true;
						distances[checkX][checkY] = (byte)dist;
						int[] next = obtainSlot(openList, 3);
						next[0] = checkX;
						next[1] = checkY;
					}
				}

				// A cell that improved no neighbour is closed; the fill ends once a pass improves
				// nothing.
				if(!added)
					cell[2] = 1;
			}
		}
		while(expanded != 0);
	}

	/**
	 * Returns a free cell from the pool, searching from the end, or appends a new one, and marks
	 * it in use; size must be at least 3 for the flag at index 2.
	 */
	public static final int[] obtainSlot(Vector slots, int size)
	{
		int[] slot = null;
		for(int k = slots.size() - 1; k >= 0; k--)
		{
			int[] cell;
			if((cell = (int[])slots.elementAt(k))[2] != 1)
				continue;
			slot = cell;
			break;
		}

		if(slot == null)
		{
			slot = new int[size];
			slots.addElement(slot);
		}
		slot[2] = 0;
		return slot;
	}

	public final void setDistance(int x, int y, byte val)
	{
		if(inBounds(x, y))
			distances[x][y] = val;
	}

	public final int moveCost(int x, int y)
	{
		return costAt(x, y, true);
	}

	/**
	 * Step cost per tileStatus kind: 0 costs 10, 1 costs 0, 2 costs 20, 3 and 5 cost 100, 4 costs
	 * 5, 6 to 9 cost 1000, which exceeds any byte distance.
	 */
	public final int costAt(int x, int y, boolean checkUnits)
	{
		int tc = 10;
		switch(tileStatus(x, y, checkUnits))
		{
		case 0:
			tc = 10;
			break;

		case 1:
			tc = 0;
			break;

		case 2:
			tc = 20;
			break;

		case 3:
		case 5:
			tc = 100;
			break;

		case 4:
			tc = 5;
			break;

		case 6:
		case 7:
		case 8:
		case 9:
			tc = 1000;
			break;

		default:
			break;
		}
		return tc;
	}

	public final int pathCost(GameUnit unit, int x, int y)
	{
		return unitMoveCost(unit, moveCost(x, y), x, y);
	}

	/**
	 * Adds 10 - baseCost and never goes below 10: cost 20 with baseCost 4 gives 26; cost 0 with
	 * baseCost 15 gives -5, raised to 10.
	 */
	public final int unitMoveCost(GameUnit unit, int cost, int x, int y)
	{
		return (cost += 10 - unit.baseCost) >= 10 ? cost : 10;
	}

	/**
	 * Dialogue panel over the lower map, with the speaker's portrait standing on its top edge:
	 * image 2 at the left for speaker 1, image 3 at the right otherwise.
	 */
	private void drawSpeakerPortrait(Graphics g)
	{
		drawTitledPanel(g, -5, 47, 138, 75, Graphics.LEFT);
		if(script[scriptPos][1] == 1)
		{
			g.drawImage(images[2], 5, 48, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		g.drawImage(images[3], 123, 48, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Black shadow 5 px down-right, dark frame, light inner fill inset 4 px.
	 */
	private void drawPanelBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		g.fillRoundRect(x + 5, y + 5, w, h, 4, 4);
		g.setColor(4341034);
		g.fillRoundRect(x, y, w, h, 4, 4);
		g.setColor(233, 210, 169);
		g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 4, 4);
	}

	/**
	 * Arrows at the right show text above (image 7) or below (image 4) the visible page.
	 */
	public final void drawTitledPanel(Graphics g, int x, int y, int w, int h, int align)
	{
		drawPanelBox(g, x, y, w, h);
		if(align == Graphics.HCENTER)
			font.drawMessage(g, x + w / 2, y + 20, Graphics.HCENTER);
		else
			font.drawMessage(g, x + 10, y + 20, Graphics.LEFT);
		g.setClip(0, 0, 128, 128);
		if(font.scrollPos > 0)
			g.drawImage(images[7], x + w - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
		if(font.scrollPos < font.scrollMax)
			g.drawImage(images[4], x + w - 10, y + h - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Panel padded 7 px each side and 12 px above and below the text.
	 */
	public final void drawCenteredLabel(Graphics g, int textId, int centerX, int centerY)
	{
		int width = font.widthOf(textId);
		int height = font.charHeight;
		drawPanelBox(g, centerX - width / 2 - 7, centerY - height / 2 - 12, width + 14, height + 24);
		font.drawTextAligned(g, textId, centerX - width / 2, centerY - height / 2, Graphics.LEFT);
	}

	/**
	 * Same padding around the whole current message, drawn centred.
	 */
	public final void drawCaption(Graphics g, int centerX, int centerY)
	{
		int width = font.textWidth;
		int height = font.pageHeight();
		drawPanelBox(g, centerX - width / 2 - 7, centerY - height / 2 - 12, width + 14, height + 24);
		font.drawLines(g, centerX, centerY - height / 2, 0, font.lineCount, Graphics.HCENTER);
	}

	/**
	 * Finds the unit under the cursor and derives cursor and soft key from it. With a unit
	 * selected: an attackable enemy gives mode 2, another enemy 3, an own unit 1, an empty
	 * unreachable tile 3, and an empty reachable tile keeps the mode; with none selected, 1. The
	 * right key becomes 4 when nextReady returns a negative value, and 3 when there is any target.
	 */
	public final void updateCursorHover()
	{
		int tileX = pixelToTileX(cursorX);
		int tileY = pixelToTileY(cursorY);
		int sel = sides[turn].selUnit;
		hoverUnit = -1;
		rightSoftKey = 2;
		for(int k = 0; k < activeUnits; k++)
		{
			if(hoverUnit < 0 && !units[k].dead && units[k].tileX == tileX && units[k].tileY == tileY
					&& !sides[mySide].fog[tileX][tileY])
			{
				hoverUnit = k;
				break;
			}
		}

		if(sel >= 0)
		{
			if(hoverUnit >= 0)
			{
				if(units[hoverUnit].owner != turn)
				{
					if(units[sel].canAttack(units[hoverUnit]))
						cursorMode = 2;
					else
						cursorMode = 3;
				}
				else
				{
					cursorMode = 1;
				}
			}
			else if(distanceAt(tileX, tileY) == -1)
			{
				cursorMode = 3;
			}
		}
		else
		{
			cursorMode = 1;
		}
		if(sides[turn].nextReady(sel) < 0)
			rightSoftKey = 4;
		// Counts the candidates by cycling from the current one until it returns: with candidates
		// at 7, 5 and 2, the calls give 5, 2 and 7, so attackCount is 3.
		attackTarget = findNextTarget(attackTarget);
		attackCount = 0;
		int target = attackTarget;
		if(attackTarget >= 0)
		{
			do
			{
				attackCount++;
				target = findNextTarget(target - 1);
			}
			while(attackTarget != target);
			rightSoftKey = 3;
		}
	}

	/**
	 * Walks down from from, wrapping below 0 to activeUnits - 1, through at most activeUnits
	 * indices, and returns the first live, visible enemy the selected unit can attack; -1 when
	 * none or nothing is selected.
	 */
	public final int findNextTarget(int from)
	{
		int sel;
		if((sel = sides[turn].selUnit) < 0)
			return -1;
		int tried = 0;
		do
		{
			if(from < 0)
				from = activeUnits - 1;
			if(units[sel].owner != units[from].owner && !units[from].dead
					&& !sides[mySide].fog[units[from].tileX][units[from].tileY] && units[sel].canAttack(units[from]))
				return from;
			from--;
			tried++;
		}
		while(tried < activeUnits);
		return -1;
	}

	/**
	 * Map picture, then orders with a cross at mySide's mark, then a dot per visible live unit in
	 * its owner's colour; the selected unit's dot grows by blink.
	 */
	public final void drawMinimap(Graphics g, int cell, int originX, int originY)
	{
		int drawn = 0;
		g.setColor(6973010);
		g.fillRect(0, 0, 128, 128);
		g.drawImage(buffer, originX, originY, 0);
		for(int k = 0; k <= 1; k++)
		{
			if(sides[k].orderIdx >= 0 && (k == mySide || !sides[mySide].fog[sides[k].orderTileX][sides[k].orderTileY]))
			{
				g.drawImage(images[75 + sides[k].orderTimer + k], originX + cell * sides[k].orderTileX,
						originY + cell * sides[k].orderTileY, 0);
				if(k == mySide)
				{
					if(k == 0)
						g.setColor(255);
					else
						g.setColor(16711680);
					int markX = originX + cell * pixelToTileX(sides[mySide].markX);
					int markY = originY + cell * pixelToTileY(sides[mySide].markY);
					g.drawLine(markX, markY, markX + cell, markY + cell);
					g.drawLine(markX + cell, markY, markX, markY + cell);
				}
			}
		}

		for(int k = 0; k < unitCount; k++)
		{
			if(!sides[mySide].fog[units[k].tileX][units[k].tileY] && !units[k].dead)
			{
				if(units[k].owner == 0)
					g.setColor(255);
				else if(units[k].owner == 1)
					g.setColor(16711680);
				else
					g.setColor(12303291);
				if(k == sides[turn].selUnit)
					g.fillArc(originX + cell * units[k].tileX - blink, originY + cell * units[k].tileY - blink,
							cell - 1 + blink + blink, cell - 1 + blink + blink, 0, 360);
				else
					g.fillArc(originX + cell * units[k].tileX, originY + cell * units[k].tileY, cell - 1, cell - 1, 0, 360);
			}
		}

	}

	/**
	 * A minimap that fits is centred: 10 columns give (128 - 100) / 2 = 14. A wider one shifts in
	 * proportion to the camera and reaches minimapShiftX at maxCamX. minimapShiftX is only negative
	 * from 13 columns of 16 px up, where maxCamX is at least 80, so the divisor is non-zero.
	 */
	public final void placeMinimap()
	{
		if(minimapShiftX > 0)
			mapOriginX = 128 - 10 * mapCols >> 1;
		else
			mapOriginX = camX * minimapShiftX / maxCamX;
		if(minimapShiftY > 0)
		{
			mapOriginY = 128 - 10 * mapRows >> 1;
			return;
		}
		mapOriginY = camY * minimapShiftY / maxCamY;
	}

	/**
	 * Replaces the store's records with one snapshot: four header ints, changeable tiles, units,
	 * both sides, then single-player extras or the multiplayer level marker, then the cursor.
	 * loadGame reads the same order, so both must change together.
	 */
	public final void saveGame(String storeName)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			while(recordEnum.hasNextElement())
				recordStore.deleteRecord(recordEnum.nextRecordId());
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			dataOutput.writeInt(turnCount);
			dataOutput.writeInt(scriptPos);
			dataOutput.writeInt(turn);
			dataOutput.writeInt(extrasChoice);
			// only tiles that can change during play are stored
			for(int y = 0; y < mapRows; y++)
			{
				for(int x = 0; x < mapCols; x++)
				{
					byte kind;
					if((kind = tileKind(x, y)) == 4 || kind == 5)
					{
						dataOutput.writeInt(x);
						dataOutput.writeInt(y);
						dataOutput.writeByte(tiles[x][y]);
					}
				}
			}

			// -666 ends the tile list; no tile column can take that value.
			dataOutput.writeInt(-666);
			for(int k = 0; k < unitCount; k++)
			{
				dataOutput.writeInt(units[k].id);
				dataOutput.writeInt(units[k].tileX);
				dataOutput.writeInt(units[k].tileY);
				dataOutput.writeInt(units[k].type);
				dataOutput.writeInt(units[k].frame);
				dataOutput.writeInt(units[k].rank);
				dataOutput.writeInt(units[k].health);
				dataOutput.writeInt(units[k].movePoints);
				dataOutput.writeBoolean(units[k].dead);
				dataOutput.writeByte(units[k].owner);
				dataOutput.writeBoolean(units[k].moved);
			}

			for(int k = 0; k < 2; k++)
			{
				dataOutput.writeInt(sides[k].firstUnit);
				dataOutput.writeInt(sides[k].unitCount);
				dataOutput.writeInt(sides[k].selUnit);
				dataOutput.writeBoolean(sides[k].fastScroll);
				for(int x = 0; x < mapCols; x++)
				{
					for(int y = 0; y < mapRows; y++)
						dataOutput.writeBoolean(sides[k].fog[x][y]);

				}

				for(int j = 0; j < 15; j++)
				{
					dataOutput.writeInt(sides[k].armyPos[j][0]);
					dataOutput.writeInt(sides[k].armyPos[j][1]);
					dataOutput.writeBoolean(sides[k].dead[j]);
					dataOutput.writeBoolean(sides[k].revealed[j]);
				}

				dataOutput.writeInt(sides[k].score);
				dataOutput.writeInt(sides[k].orderIdx);
				dataOutput.writeInt(sides[k].orderTileX);
				dataOutput.writeInt(sides[k].orderTileY);
				dataOutput.writeInt(sides[k].orderPixelX);
				dataOutput.writeInt(sides[k].orderPixelY);
				dataOutput.writeInt(sides[k].markX);
				dataOutput.writeInt(sides[k].markY);
				dataOutput.writeInt(sides[k].orderTimer);
				dataOutput.writeInt(sides[k].orderDelay);
				dataOutput.writeInt(sides[k].action);
				dataOutput.writeInt(sides[k].stepCount);
			}

			if(!multiplayer)
			{
				for(int k = 0; k < sides[0].upgradeXp.length; k++)
				{
					dataOutput.writeInt(sides[0].upgradeXp[k]);
					dataOutput.writeByte(sides[0].upgradeLevels[k]);
				}

				AiSide ai = (AiSide)sides[1];
				ai.pack();
				for(int k = 0; k < ai.unitCount; k++)
				{
					dataOutput.writeInt(ai.aiKinds[k]);
					dataOutput.writeInt(ai.aiAlertRange[k]);
					dataOutput.writeInt(ai.aiTargets[k][0]);
					dataOutput.writeInt(ai.aiTargets[k][1]);
					dataOutput.writeInt(ai.aiWaitTurns[k]);
				}

			}
			else if(savedLevel < 0)
			{
				// A multiplayer save with no campaign level sets savedLevel to 100, so main menu
				// item 28 can appear.
				savedLevel = 100;
			}
			dataOutput.writeInt(cursorX);
			dataOutput.writeInt(cursorY);
			recordStore.addRecord(byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			// Any failure leaves savedLevel -1, which hides main menu item 28.
			savedLevel = -1;
		}
	}

	/**
	 * Reads a saveGame snapshot over a level already built by loadLevel, whose units and tile
	 * arrays it matches by id and position. An empty store leaves the fresh level; other errors
	 * stop reading where they occur.
	 */
	public final void loadGame(String storeName)
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			// Nothing saved yet (a duel loaded after only a campaign was saved): the level stays new.
			if(!recordEnum.hasNextElement())
			{
				recordStore.closeRecordStore();
				return;
			}
			ByteArrayInputStream byteInput = new ByteArrayInputStream(recordEnum.nextRecord());
			DataInputStream dataInput = new DataInputStream(byteInput);
			turnCount = dataInput.readInt();
			scriptPos = dataInput.readInt();
			turn = dataInput.readInt();
			extrasChoice = dataInput.readInt();
			if(multiplayer)
				mySide = turn;
			else
				mySide = 0;
			int tileX;
			while((tileX = dataInput.readInt()) != -666)
			{
				int tileY = dataInput.readInt();
				tiles[tileX][tileY] = dataInput.readByte();
			}

			for(int k = 0; k < unitCount; k++)
			{
				int slot;
				// units are stored by id; swap the matching one into this slot
				if((slot = unitIndexById(dataInput.readInt())) != k)
				{
					// If the saved id sits in slot 3 when slot 0 is read, the two swap, so units
					// end up in saved order.
					GameUnit swap = units[k];
					units[k] = units[slot];
					units[slot] = swap;
					slot = k;
				}
				// Pixel positions are rebuilt from the tile.
				units[slot].tileX = dataInput.readInt();
				units[slot].tileY = dataInput.readInt();
				units[slot].pixelX = tileToPixelX(units[slot].tileX);
				units[slot].pixelY = tileToPixelY(units[slot].tileY);
				units[slot].type = dataInput.readInt();
				// setType runs before the saved frame, rank and health are read, so any of those
				// it sets are overwritten.
				units[slot].setType(units[slot].type);
				units[slot].frame = dataInput.readInt();
				units[slot].rank = dataInput.readInt();
				units[slot].health = dataInput.readInt();
				units[slot].movePoints = dataInput.readInt();
				units[slot].dead = dataInput.readBoolean();
				units[slot].owner = dataInput.readByte();
				units[slot].moved = dataInput.readBoolean();
			}

			// Rebuilt from the two sides' counts.
			activeUnits = 0;
			for(int k = 0; k < 2; k++)
			{
				sides[k].firstUnit = dataInput.readInt();
				sides[k].unitCount = dataInput.readInt();
				activeUnits += sides[k].unitCount;
				sides[k].selUnit = dataInput.readInt();
				sides[k].fastScroll = dataInput.readBoolean();
				for(int x = 0; x < mapCols; x++)
				{
					for(int y = 0; y < mapRows; y++)
						sides[k].fog[x][y] = dataInput.readBoolean();

				}

				for(int j = 0; j < 15; j++)
				{
					sides[k].armyPos[j][0] = dataInput.readInt();
					sides[k].armyPos[j][1] = dataInput.readInt();
					sides[k].dead[j] = dataInput.readBoolean();
					sides[k].revealed[j] = dataInput.readBoolean();
				}

				sides[k].score = dataInput.readInt();
				sides[k].orderIdx = dataInput.readInt();
				sides[k].orderTileX = dataInput.readInt();
				sides[k].orderTileY = dataInput.readInt();
				sides[k].orderPixelX = dataInput.readInt();
				sides[k].orderPixelY = dataInput.readInt();
				sides[k].markX = dataInput.readInt();
				sides[k].markY = dataInput.readInt();
				sides[k].orderTimer = dataInput.readInt();
				sides[k].orderDelay = dataInput.readInt();
				sides[k].action = dataInput.readInt();
				sides[k].stepCount = dataInput.readInt();
			}

			if(!multiplayer)
			{
				for(int k = 0; k < sides[0].upgradeXp.length; k++)
				{
					sides[0].upgradeXp[k] = dataInput.readInt();
					sides[0].upgradeLevels[k] = dataInput.readByte();
				}

				AiSide ai = (AiSide)sides[1];
				for(int k = 0; k < ai.unitCount; k++)
				{
					ai.aiKinds[k] = dataInput.readInt();
					ai.aiAlertRange[k] = dataInput.readInt();
					ai.aiTargets[k][0] = dataInput.readInt();
					ai.aiTargets[k][1] = dataInput.readInt();
					ai.aiWaitTurns[k] = dataInput.readInt();
				}

			}
			cursorX = dataInput.readInt();
			cursorY = dataInput.readInt();
			// With the data in place, the selected unit's reach is filled again and the camera is
			// brought to the cursor.
			clearReach();
			if(sides[turn].selUnit >= 0)
				applyUnitMove(units[sides[turn].selUnit], true);
			setCursor(cursorX, cursorY);
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Icon by code: 1, 4, 8, 11 image 6; 2, 3, 9 image 5; 0 and others none.
	 */
	public final void drawRightKey(Graphics g, int key)
	{
		g.setClip(0, 0, 128, 128);
		switch(key)
		{
		case 0:
			return;

		case 1:
		case 4:
		case 8:
		case 11:
			g.drawImage(images[6], 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
			return;

		case 2:
		case 3:
		case 9:
			g.drawImage(images[5], 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
			break;

		default:
			break;
		}
	}

	/**
	 * Codes 1, 5, 6 image 4; 2, 3, 9 image 5; 7, 10 image 8; 0 and others none.
	 */
	public final void drawLeftKey(Graphics g, int key)
	{
		g.setClip(0, 0, 128, 128);
		switch(key)
		{
		case 0:
			return;

		case 1:
		case 5:
		case 6:
			g.drawImage(images[4], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
			return;

		case 2:
		case 3:
		case 9:
			g.drawImage(images[5], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
			break;

		case 7:
		case 10:
			g.drawImage(images[8], 2, 126, Graphics.BOTTOM | Graphics.LEFT);
			return;

		default:
			break;
		}
	}

	/**
	 * Past level 10 the campaign ends on the screen of state 44; otherwise the next briefing opens
	 * and its level becomes the saved one.
	 */
	public final void nextLevel()
	{
		level++;
		briefingTextId++;
		if(level > 10)
		{
			finished = true;
			changeState(44);
		}
		else
		{
			changeState(33);
			savedLevel = level;
		}
	}

	/**
	 * Prepares a MIDI player for one play-through; on failure prints the trace and returns null.
	 */
	public final Player loadMusic(String path)
	{
		Player result = null;
		try
		{
			result = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			result.realize();
			result.prefetch();
			result.setLoopCount(1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A track that is already playing is not restarted. Vibration below does not depend on soundOn.
	 */
	public final void playTrack(int track)
	{
		if(soundOn)
		{
			// The check uses the old musicTrack, so a different track always starts while the same
			// one restarts only when stopped; a second call in the same frame does nothing.
			if((musicTrack != track || music[musicTrack].getState() != Player.STARTED) && !soundPending)
			{
				musicTrack = track;
				try
				{
					music[musicTrack].setLoopCount(1);
					music[musicTrack].setMediaTime(0L);
				}
				catch(Exception e)
				{
				}
				try
				{
					music[musicTrack].start();
				}
				catch(Exception e)
				{
				}
			}
		}
		// Track 3 also flashes the backlight and vibrates for 1 s.
		if(vibrateOn && track == 3 && !soundPending)
		{
			Display display = GameMIDlet.display;
			display.flashBacklight(1000);
			display.vibrate(1000);
		}
		soundPending = true;
	}

	/**
	 * Errors, including a track that never loaded, are swallowed.
	 */
	public final void stopTrack(int track)
	{
		try
		{
			music[track].stop();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Game snapshot to the mode's store, then options, so a savedLevel changed by saveGame is kept
	 * too.
	 */
	public final void saveProgress()
	{
		if(multiplayer)
			saveGame("MultiPlLevel");
		else
			saveGame("CompanyLevel");
		saveOptions();
	}

	/**
	 * One boot stage per call, returning the stage for the next frame. Stage 0 loads images up to
	 * preloadCount within the frame budget, 1 reads options and the font, 2 and 3 build the menus,
	 * 4 loads one music track per call and then moves to the splash.
	 */
	public final int loadStep(int step)
	{
		switch(step)
		{
		case 0:
			for(; frameClock < nextFrameTime; frameClock = System.currentTimeMillis())
			{
				if(resourceIndex >= preloadCount)
				{
					step = 1;
					progress += 300;
					break;
				}
				progress += resourceTable[resourceIndex][RESOURCE_LEN];
				try
				{
					loadImageRange(resourceIndex, 1);
				}
				catch(Exception e)
				{
				}
			}
			break;

		case 1:
			loadOptions();
			// finished starts true: at boot no game is in progress.
			finished = true;
			try
			{
				Image fontImage = Image.createImage("/font_image.png");
				font = new TextRenderer("/text.res", fontImage, 30);
				font.setSpan(0, 203);
			}
			catch(Exception e)
			{
			}
			step = 2;
			progress += 300;
			break;

		case 2:
			mainMenu = new Menu(7, 26);
			// Item 26 is hidden until a game is running, item 28 unless a save exists.
			mainMenu.setHidden(26, true);
			if(savedLevel < 0)
				mainMenu.setHidden(28, true);
			mainMenu.addItem(27);
			mainMenu.maxVisible = 6;
			layoutMenu(mainMenu);

			step = 3;
			progress += 300;
			break;

		case 3:
			unitMenu = new Menu(5, 33);
			upgradeMenu = new Menu(4, 38);
			layoutMenu(upgradeMenu);
			modeMenu = new Menu(3, 42);
			layoutMenu(modeMenu);
			settingsMenu = new Menu(5, 48);
			settingsMenu.setHidden(50, !vibrateOn);
			settingsMenu.setHidden(51, vibrateOn);
			settingsMenu.setHidden(48, !soundOn);
			settingsMenu.setHidden(49, soundOn);
			layoutMenu(settingsMenu);
			// Selection starts on the last item.
			settingsMenu.selected = settingsMenu.count - 1;
			extrasMenu = new Menu(3, 45);
			layoutMenu(extrasMenu);
			stageMenu = new Menu(11, 15);
			stageMenu.maxVisible = 6;
			layoutMenu(stageMenu);
			step = 4;
			progress += 300;
			break;

		case 4:
			if(musicTrack < 8)
			{
				music[musicTrack] = loadMusic("/" + musicTrack + ".mid");
				musicTrack++;
				progress += 300;
			}
			else
			{
				musicTrack = 0;
				// All eight tracks loaded: track 0 starts and the splash screen follows.
				playTrack(0);
				changeState(3);
			}
			break;

		default:
			break;
		}
		return step;
	}

	public static final GameView getInstance()
	{
		return instance;
	}

}
