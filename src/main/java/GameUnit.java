/**
 * One unit on the map. Types 0 to 6 fight for a side; 7 is a neutral village and 8 a village that
 * a side has captured, which shows its flag. Text 86 + type names each type.
 */
public class GameUnit
{

	/**
	 * (dx, dy) rows: the even rows are the four straight neighbours, the odd rows the diagonals.
	 */
	public static int[][] offsets = {
			{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
	};

	/**
	 * Per type: maxHealth, movement, sight, accuracy, range, attack, armour, evasion, baseCost,
	 * actionPoints, and the one action it has (0 none, 1 cast, 2 build and repair, 3 capture).
	 * movement stays at most 60: a move is at most 6 steps, the 7 cells of pathBuf.
	 */
	public static final int[][] TYPES = {
			{10, 30, 3, 70, 1, 4, 1, 10, 10, 10, 0},
			{8, 30, 4, 65, 3, 3, 0, 10, 10, 10, 0},
			{14, 50, 3, 75, 1, 5, 2, 5, 10, 20, 0},
			{8, 20, 2, 55, 4, 6, 0, 0, 5, 20, 0},
			{8, 30, 3, 40, 1, 1, 1, 10, 10, 10, 2},
			{8, 30, 4, 60, 2, 3, 0, 15, 10, 10, 1},
			{6, 60, 5, 50, 1, 2, 0, 25, 10, 10, 3},
			{20, 0, 2, 0, 0, 0, 3, 0, 10, 10, 0},
			{20, 0, 2, 0, 0, 0, 3, 0, 10, 10, 0}
	};

	public int id;

	public int tileX;

	public int tileY;

	/**
	 * Map position in pixels; Side.step moves it 4 px per tick until it equals tileToPixelX of the
	 * next tile.
	 */
	public int pixelX;

	public int pixelY;

	public int type;

	/**
	 * 0 standing, 1 stepping, 2 wreck.
	 */
	public int frame;

	/**
	 * The veteran rank from the level file: each rank adds 5 to the chance to hit.
	 */
	public int rank;

	public int health;

	public int maxHealth;

	/**
	 * Points left this turn; selectNext refills it to movement, and attacks and actions need at
	 * least actionPoints of it.
	 */
	public int movePoints;

	public int movement;

	public int sight;

	public int accuracy;

	public int range;

	public int baseCost;

	public int actionPoints;

	public int imageBase;

	public int flagDelay;

	/**
	 * Attack, armour and evasion.
	 */
	public int[] abilities = new int[3];

	/**
	 * Set by Side.loseUnit; dead units stay in the array as wrecks, and searches skip them.
	 */
	public boolean dead;

	/**
	 * Set by commit once the unit has finished for the turn; selectNext clears it.
	 */
	public boolean moved;

	public boolean hasFlag;

	public byte owner;

	/**
	 * setType must run before health and movePoints are set, because they copy its maxHealth and
	 * movement. Example: owner 1 gives imageBase 121.
	 */
	public final void init(byte gridX, byte gridY, byte id, byte variant, byte owner, byte rank)
	{
		GameView view = GameView.instance;
		this.id = id;
		this.owner = owner;
		tileX = gridX;
		tileY = gridY;
		pixelX = view.tileToPixelX(gridX);
		pixelY = view.tileToPixelY(gridY);
		setType(variant);
		this.rank = rank;
		health = maxHealth;
		movePoints = movement;
		frame = 0;
		dead = false;
		moved = false;
		// Sprites come in blocks of 11 per owner: frames 0 to 2, then the flag frames 9 and 10.
		imageBase = 110 + 11 * owner;
	}

	public final void setType(int type)
	{
		int[] stats = TYPES[type];
		this.type = type;
		maxHealth = stats[0];
		movement = stats[1];
		sight = stats[2];
		accuracy = stats[3];
		range = stats[4];
		abilities[0] = stats[5];
		abilities[1] = stats[6];
		abilities[2] = stats[7];
		baseCost = stats[8];
		actionPoints = stats[9];
		// Only type 8 has a flag, so setType(8) on capture sets it and any other type clears it.
		hasFlag = type == 8;
	}

	public final boolean canAttack(GameUnit other)
	{
		int dx = other.tileX - tileX;
		int dy = other.tileY - tileY;
		// Squared Euclidean distance: range 3 reaches a unit 2 across and 2 down (8 ≤ 9) but not
		// one 3 across and 1 down (10); the types with range 0 never attack.
		return range > 0 && dx * dx + dy * dy <= range * range && movePoints >= actionPoints;
	}

	public final boolean canCast()
	{
		return hasTarget(1);
	}

	public final boolean canBuild()
	{
		return hasTarget(2);
	}

	public final boolean canRepair()
	{
		// Repair is kind 4 but checks action 2, so every unit that builds can also repair.
		return hasTarget(4);
	}

	public final boolean canCapture()
	{
		return hasTarget(3);
	}

	/**
	 * Whether the unit has action kind (1 cast, 2 build, 3 capture, 4 repair) and the points for
	 * it, and a straight neighbour is a target.
	 */
	private boolean hasTarget(int kind)
	{
		if(dead || movePoints < actionPoints || TYPES[type][10] != (kind == 4 ? 2 : kind))
			return false;
		// k runs 6, 4, 2, 0, over the even rows only, so diagonal neighbours never count.
		for(int k = offsets.length - 2; k >= 0; k -= 2)
		{
			int x = tileX + offsets[k][0];
			int y = tileY + offsets[k][1];
			if(kind == 1 ? canCastAt(x, y) : kind == 2 ? canBuildAt(x, y) : kind == 3 ? canCaptureAt(x, y) : canRepairAt(x, y))
				return true;
		}
		return false;
	}

	/**
	 * Water freezes and ice thaws.
	 */
	public final boolean canCastAt(int x, int y)
	{
		int kind = GameView.instance.tileKind(x, y);
		return kind == 5 || kind == 4;
	}

	/**
	 * A marker goes on a free tile of open ground or ice while the side has a marker slot left.
	 */
	public final boolean canBuildAt(int x, int y)
	{
		GameView view = GameView.instance;
		Side side = view.sides[owner];
		// freeMarker is -1 once all 15 of the side's marker slots are live.
		return view.tileStatusAt(x, y) < 5 && side.freeMarker() >= 0;
	}

	public final boolean canRepairAt(int x, int y)
	{
		GameUnit unit = GameView.instance.unitAt(x, y);
		return unit != null && unit.owner == owner && unit.health < unit.maxHealth;
	}

	public final boolean canCaptureAt(int x, int y)
	{
		GameUnit unit = GameView.instance.unitAt(x, y);
		// Owner 2 is neither side's index in GameView.sides, so only a unit that belongs to
		// neither side can be captured, never one of the opponent's.
		return unit != null && unit.owner == 2;
	}

}
