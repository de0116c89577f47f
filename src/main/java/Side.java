/*
 * Keeps one player's side of a battle and runs its turn as a state machine on action. handleKey
 * and releaseKey start walks, attacks and tile actions from the keys. advance then drives the
 * chosen action one tick per call, finish returns the side to waiting, and commit also spends the
 * unit and selects the next ready one. The units, the reach in distances and the walk in pathBuf
 * live in GameView.instance, shared with the other side, which opponent() returns. Markers sit in
 * the parallel arrays armyPos, dead and revealed, and gainXp raises the four upgrade levels that
 * strike, step and clearFog read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player's side: its units units[firstUnit .. firstUnit + unitCount - 1], its fog, markers,
 * order and upgrades, and its turn. action says what the side is doing: 10 waiting for the
 * player, 1 moving the selected unit along pathBuf, 2 attacking, 25 choosing an attack target,
 * 17 to 20 choosing the tile of a repair, capture, build or cast, 30 carrying out its order.
 */
public class Side
{

	/**
	 * Experience each upgrade level costs, per upgrade: attack (damage dealt), armour (damage
	 * taken), aim (attacks made) and scouting (steps and unit actions).
	 */
	public static int[][] upgradeCost = {
			{8, 16, 24, 32, 40}, {8, 16, 24, 32, 40}, {3, 6, 9, 12, 15}, {15, 30, 45, 60, 75}
	};

	public short owner;

	public int firstUnit;

	public int unitCount;

	public int selUnit = -1;

	/**
	 * Enemy units destroyed and villages captured.
	 */
	public int score;

	/**
	 * Kind of the pending order, 0 to 2, or -1 when there is none; it stays set from placeOrder
	 * until carryOutOrder, and no second order can be placed while it is set.
	 */
	public int orderIdx = -1;

	public int orderTileX;

	public int orderTileY;

	/**
	 * The tile's snapped pixel position; markX and markY keep the cursor's exact pixels, which
	 * carryOutOrder turns back into the tile it acts on.
	 */
	public int orderPixelX;

	public int orderPixelY;

	public int markX;

	public int markY;

	/**
	 * Turns until the order acts; placeOrder sets it to 1, so the next selectNext counts it down
	 * to 0 and starts the order.
	 */
	public int orderTimer;

	/**
	 * Turns before another order can be placed: 3 after an order has acted, counted down in
	 * selectNext.
	 */
	public int orderDelay;

	public int action = 10;

	/**
	 * Tiles its units have walked.
	 */
	public int stepCount;

	public boolean fastScroll;

	/**
	 * true where the tile is hidden from this side.
	 */
	public boolean[][] fog = new boolean[20][22];

	/**
	 * 15 marker slots as {x, y}; dead[k] true means slot k is free, and revealed[k] that the other
	 * side has seen the marker.
	 */
	public int[][] armyPos = new int[15][2];

	public boolean[] dead = new boolean[15];

	public boolean[] revealed = new boolean[15];

	public boolean[] unlocked = new boolean[3];

	public int[] upgradeXp = new int[4];

	/**
	 * Ranges from 0 to 5; gainXp stops at 5.
	 */
	public byte[] upgradeLevels = new byte[4];

	/**
	 * Ticks left of the attack or order being shown.
	 */
	private int timer;

	private GameUnit target;

	public void init(int first, int count, short owner, boolean newGame)
	{
		firstUnit = first;
		unitCount = count;
		this.owner = owner;
		selUnit = -1;
		score = 0;
		stepCount = 0;
		orderIdx = -1;
		orderTimer = 0;
		orderDelay = 0;
		action = 10;
		fastScroll = false;
		for(int x = 0; x < 20; x++)
			for(int y = 0; y < 22; y++)
				fog[x][y] = true;
		for(int k = 0; k < 15; k++)
		{
			dead[k] = true;
			revealed[k] = false;
		}
		// The campaign carries upgrades from level to level.
		if(newGame)
			for(int k = 0; k < 4; k++)
			{
				upgradeXp[k] = 0;
				upgradeLevels[k] = 0;
			}
	}

	/**
	 * Clears the fog within sight of (x, y) and reveals the opposing markers there.
	 */
	public void clearFog(int x, int y, int sight)
	{
		GameView view = GameView.instance;
		// Clears a disc: sight 2 clears the 13 tiles with dx² + dy² ≤ 4 when none of them falls
		// off the map.
		for(int i = x - sight; i <= x + sight; i++)
			for(int j = y - sight; j <= y + sight; j++)
				if(view.inBounds(i, j) && (i - x) * (i - x) + (j - y) * (j - y) <= sight * sight)
					fog[i][j] = false;
		Side other = opponent();
		// The markers are tested against the same disc but need no bounds check, since only their
		// positions are compared.
		for(int k = 0; k < 15; k++)
		{
			int dx = other.armyPos[k][0] - x;
			int dy = other.armyPos[k][1] - y;
			if(!other.dead[k] && dx * dx + dy * dy <= sight * sight)
				other.revealed[k] = true;
		}
	}

	public Side opponent()
	{
		return GameView.instance.sides[1 - owner];
	}

	public boolean isOccupied(int x, int y)
	{
		return isBlocked(x, y, owner);
	}

	/**
	 * A live marker blocks its own side's units, and the other side's once they have seen it.
	 */
	public boolean isBlocked(int x, int y, int owner)
	{
		for(int k = 0; k < 15; k++)
			if(!dead[k] && armyPos[k][0] == x && armyPos[k][1] == y && (revealed[k] || owner == this.owner))
				return true;
		return false;
	}

	public int freeMarker()
	{
		// Returns the lowest free slot, or -1 when all 15 are live.
		for(int k = 0; k < 15; k++)
			if(dead[k])
				return k;
		return -1;
	}

	/**
	 * keys is every key held; only the keys newly pressed act.
	 */
	public void handleKey(short keys)
	{
		GameView view = GameView.instance;
		// keysPrev is taken as the keys held before this call, so a held key acts only once.
		int pressed = keys & ~view.keysPrev;
		if(action == 25)
		{
			// Directions and the right soft key step to the next target.
			if((pressed & 79) != 0)
				view.attackTarget = view.findNextTarget(view.attackTarget - 1);
			else if((pressed & 16) != 0 && view.attackTarget >= 0)
				attack(view.units[view.attackTarget]);
			return;
		}
		view.setScrollKeys(keys);
		if((pressed & 16) == 0)
			return;
		int x = view.cursorTileX();
		int y = view.cursorTileY();
		if(action >= 17 && action <= 20)
		{
			if(view.distanceAt(x, y) >= 0)
				act(x, y);
			return;
		}
		if(action != 10)
			return;
		// Fire on a ready own unit selects it, even while another unit is selected.
		for(int k = firstUnit; k < firstUnit + unitCount; k++)
		{
			GameUnit unit = view.units[k];
			if(!unit.dead && !unit.moved && unit.tileX == x && unit.tileY == y)
			{
				view.clearReach();
				selUnit = k;
				view.selectUnit(k, true);
				view.updateCursorHover();
				return;
			}
		}
		if(selUnit < 0)
			return;
		if(view.cursorMode == 2 && view.hoverUnit >= 0)
		{
			attack(view.units[view.hoverUnit]);
			return;
		}
		// Only tiles the reach fill marked, with distanceAt 0 or more, can be walked to.
		if(view.distanceAt(x, y) >= 0)
			moveTo(x, y);
	}

	/**
	 * Releasing the left soft key leaves the choice of a target or of an action's tile; acting on
	 * its press would also open the stage menu.
	 */
	public void releaseKey(short keys)
	{
		GameView view = GameView.instance;
		if(action != 25)
			view.scrollDirsPrev = keys;
		// keysPrev & ~keys picks the keys held before and released now.
		if((action == 25 || action >= 17 && action <= 20) && (view.keysPrev & ~keys & 32) != 0)
			finish();
	}

	/**
	 * Starts the selected unit's walk to a reached tile; pathBuf runs from the tile back to the unit.
	 */
	protected void moveTo(int x, int y)
	{
		GameView view = GameView.instance;
		view.tracePathFrom(x, y);
		// An empty path leaves the side waiting.
		if(view.pathIndex > 0)
			action = 1;
	}

	protected void attack(GameUnit other)
	{
		target = other;
		// Eight ticks pass before strike.
		timer = 8;
		action = 2;
		GameView.instance.cursorMode = 2;
	}

	/**
	 * Carries out action 17 to 20 on a marked tile; the unit is then spent.
	 */
	private void act(int x, int y)
	{
		GameView view = GameView.instance;
		// Only repair and capture use other.
		GameUnit other = view.unitAt(x, y);
		switch(action)
		{
		case 17:
			other.health = other.maxHealth;
			break;

		case 18:
			other.owner = (byte)owner;
			other.setType(8);
			score++;
			break;

		case 19:
		{
			int k = freeMarker();
			armyPos[k][0] = x;
			armyPos[k][1] = y;
			dead[k] = false;
			revealed[k] = false;
			break;
		}

		default:
			if(view.tileKind(x, y) == 5)
				view.freezeRegion(x, y);
			else
				view.thawAndDrown(x, y);
			break;
		}
		// Every action earns 3 scouting experience and spends the unit.
		gainXp(3, 3);
		commit();
	}

	public void advance()
	{
		GameView view = GameView.instance;
		switch(action)
		{
		case 1:
			step();
			break;

		case 2:
			if(--timer <= 0)
				strike();
			break;

		case 25:
			if(view.attackTarget >= 0)
				view.steerCursorTo(view.units[view.attackTarget].tileX, view.units[view.attackTarget].tileY);
			break;

		case 30:
			if(--timer <= 0)
				carryOutOrder();
			break;

		default:
			break;
		}
	}

	/**
	 * Moves the selected unit 4 px toward the next cell of pathBuf. Each tile reached clears fog;
	 * at the end the unit keeps the points the fill left on that tile.
	 */
	private void step()
	{
		GameView view = GameView.instance;
		GameUnit unit = view.units[selUnit];
		// pathBuf runs from the end tile back toward the unit, so the cell just below pathIndex is
		// the next step.
		int[] next = view.pathBuf[view.pathIndex - 1];
		int toX = view.tileToPixelX(next[0]);
		int toY = view.tileToPixelY(next[1]);
		unit.pixelX += toX > unit.pixelX ? 4 : toX < unit.pixelX ? -4 : 0;
		unit.pixelY += toY > unit.pixelY ? 4 : toY < unit.pixelY ? -4 : 0;
		// Arrival needs exact pixel equality, so the tile spacing in pixels must be a multiple of
		// 4.
		if(unit.pixelX != toX || unit.pixelY != toY)
			return;
		unit.tileX = next[0];
		unit.tileY = next[1];
		// Toggles between frames 0 and 1 on each tile reached; the walk ends on 0.
		unit.frame = 1 - unit.frame;
		stepCount++;
		gainXp(3, 1);
		clearFog(unit.tileX, unit.tileY, unit.sight + upgradeLevels[3]);
		if(--view.pathIndex > 0)
			return;
		unit.frame = 0;
		unit.movePoints = view.distances[unit.tileX][unit.tileY];
		finish();
	}

	/**
	 * Hit or miss by accuracy, rank and aim against the target's evasion; damage is attack less
	 * armour, at least 1. The attack spends the unit.
	 */
	private void strike()
	{
		GameView view = GameView.instance;
		GameUnit unit = view.units[selUnit];
		Side other = opponent();
		// Aim experience comes from every strike, hit or miss.
		gainXp(2, 1);
		// Example: accuracy 70, rank 1 and aim level 2 give 70 + 5 + 8 = 83; less an evasion of
		// 10, the strike hits when randomInt(100) is below 73.
		if(GameView.randomInt(100) < unit.accuracy + 5 * unit.rank + 4 * upgradeLevels[2] - target.abilities[2])
		{
			// Example: attack 4 and attack level 1 against armour 1 and armour level 0 deal 4; any
			// total below 1 still deals 1.
			int damage = unit.abilities[0] + upgradeLevels[0] - target.abilities[1] - other.upgradeLevels[1];
			if(damage < 1)
				damage = 1;
			gainXp(0, damage);
			// The defending side earns armour experience equal to the damage taken.
			other.gainXp(1, damage);
			target.health -= damage;
			if(target.health <= 0)
			{
				score++;
				loseUnit(target);
			}
			else
			{
				view.playTrack(4);
			}
		}
		else
		{
			view.playTrack(5);
		}
		commit();
	}

	/**
	 * Kind 0 strikes the other side's units within a tile of the mark, 1 clears the fog around it,
	 * 2 restores health to own units within a tile.
	 */
	private void carryOutOrder()
	{
		GameView view = GameView.instance;
		// The tile under the exact mark is the centre of the order.
		int x = view.pixelToTileX(markX);
		int y = view.pixelToTileY(markY);
		if(orderIdx == 1)
			clearFog(x, y, 3);
		// Kinds 0 and 2 touch the 3 by 3 block around the mark, where dx² + dy² ≤ 2, and check the
		// units of both sides.
		for(int k = 0; k < view.activeUnits && orderIdx != 1; k++)
		{
			GameUnit unit = view.units[k];
			int dx = unit.tileX - x;
			int dy = unit.tileY - y;
			if(unit.dead || dx * dx + dy * dy > 2)
				continue;
			if(orderIdx == 0 && unit.owner != owner)
			{
				unit.health -= 4;
				if(unit.health <= 0)
					loseUnit(unit);
			}
			else if(orderIdx == 2 && unit.owner == owner)
			{
				unit.health = Math.min(unit.health + 5, unit.maxHealth);
			}
		}
		view.playTrack(6);
		// Clearing orderIdx ends the order; a new one can be placed once orderDelay runs out.
		orderIdx = -1;
		orderDelay = 3;
		finish();
	}

	/**
	 * Back to waiting, with the selected unit's reach filled again.
	 */
	private void finish()
	{
		GameView view = GameView.instance;
		action = 10;
		fastScroll = false;
		view.clearReach();
		if(selUnit >= 0)
			view.selectUnit(selUnit, true);
		view.updateCursorHover();
	}

	public void gainXp(int upgrade, int xp)
	{
		// At most one level per call, with leftover experience carried: at aim level 0 with 2
		// experience, gaining 1 reaches the cost of 3, which gives level 1 with 0 left.
		if(upgradeLevels[upgrade] >= 5)
			return;
		upgradeXp[upgrade] += xp;
		if(upgradeXp[upgrade] >= upgradeCost[upgrade][upgradeLevels[upgrade]])
		{
			upgradeXp[upgrade] -= upgradeCost[upgrade][upgradeLevels[upgrade]];
			upgradeLevels[upgrade]++;
		}
	}

	/**
	 * The selected unit is done; the next ready one is selected.
	 */
	public void commit()
	{
		GameView view = GameView.instance;
		if(selUnit >= 0)
			view.units[selUnit].moved = true;
		selUnit = nextReady(selUnit);
		// The cursor follows only on the turn of view.mySide.
		if(selUnit >= 0 && view.turn == view.mySide)
			view.setCursor(view.units[selUnit].pixelX, view.units[selUnit].pixelY);
		finish();
	}

	/**
	 * The next own unit after sel, round the side's range, that is alive and has not moved.
	 */
	public int nextReady(int sel)
	{
		GameUnit[] units = GameView.instance.units;
		for(int i = 1; i <= unitCount; i++)
		{
			// The double modulo keeps the offset in 0 .. unitCount - 1 when sel is below
			// firstUnit: with first 10, count 5 and sel 9, i = 1 gives k = 10.
			int k = firstUnit + ((sel - firstUnit + i) % unitCount + unitCount) % unitCount;
			// The last round lands on sel itself, which is skipped, so the unit just committed is
			// never chosen again.
			if(k != sel && !units[k].dead && !units[k].moved)
				return k;
		}
		return -1;
	}

	/**
	 * Start of this side's turn: units ready with full points, fog cleared round them, the order
	 * and its delay one turn on.
	 */
	public int selectNext()
	{
		GameView view = GameView.instance;
		for(int k = firstUnit; k < firstUnit + unitCount; k++)
		{
			GameUnit unit = view.units[k];
			if(unit.dead)
				continue;
			unit.moved = false;
			unit.movePoints = unit.movement;
			clearFog(unit.tileX, unit.tileY, unit.sight + upgradeLevels[3]);
		}
		if(orderDelay > 0)
			orderDelay--;
		action = 10;
		// The order starts once the timer reaches 0; action 30 then waits 16 advance calls while
		// the cursor shows the mark.
		if(orderIdx >= 0 && --orderTimer <= 0)
		{
			orderTimer = 0;
			action = 30;
			timer = 16;
			view.setCursor(markX, markY);
		}
		selUnit = nextReady(firstUnit - 1);
		// The cursor jumps to the first ready unit only when no order is under way.
		if(selUnit >= 0 && action == 10 && view.turn == view.mySide)
			view.setCursor(view.units[selUnit].pixelX, view.units[selUnit].pixelY);
		return selUnit;
	}

	/**
	 * After loadGame: a waiting turn on the saved selection, or on the first ready unit.
	 */
	public void restoreFrom(int first)
	{
		action = 10;
		if(selUnit < 0)
			selUnit = nextReady(first - 1);
	}

	public void placeOrder(int cursorX, int cursorY, int kind)
	{
		GameView view = GameView.instance;
		orderIdx = kind;
		markX = cursorX;
		markY = cursorY;
		orderTileX = view.pixelToTileX(cursorX);
		orderTileY = view.pixelToTileY(cursorY);
		orderPixelX = view.tileToPixelX(orderTileX);
		orderPixelY = view.tileToPixelY(orderTileY);
		orderTimer = 1;
	}

	public void recordMove(GameUnit unit, int action)
	{
		this.action = action;
	}

	public void loseUnit(GameUnit unit)
	{
		// Losing a unit that is already dead changes nothing.
		if(unit.dead)
			return;
		unit.dead = true;
		unit.health = 0;
		unit.frame = 2;
		GameView.instance.playTrack(3);
	}

	/**
	 * The path still to walk, the target of an attack and the tiles an action can take.
	 */
	public void draw(Graphics g, Image[] images)
	{
		GameView view = GameView.instance;
		// 16777215 is 0xFFFFFF, white.
		g.setColor(16777215);
		// The fog hides the other side's path.
		if(action == 1)
			for(int k = 0; k < view.pathIndex; k++)
				if(!view.sides[view.mySide].fog[view.pathBuf[k][0]][view.pathBuf[k][1]])
					g.fillRect(view.tileToScreenX(view.pathBuf[k][0]) + 6, view.tileToScreenY(view.pathBuf[k][1]) + 6, 4, 4);
		// The target mark blinks, drawn on every second of the attack's 8 ticks.
		if(action == 2 && timer % 2 == 0)
			view.drawTargetMark(g, target.pixelX, target.pixelY);
		if(action >= 17 && action <= 20)
			for(int x = 0; x < view.mapCols; x++)
				for(int y = 0; y < view.mapRows; y++)
					if(view.distances[x][y] >= 0)
						g.drawImage(images[92], view.tileToScreenX(x), view.tileToScreenY(y), 0);
	}

}
