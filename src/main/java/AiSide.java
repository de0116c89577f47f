/**
 * The computer's side in the campaign. Each unit follows its behaviour: 0 holds, 1 defends its
 * home tile, 2 hunts the nearest enemy, 3 marches to its target and then hunts, 4 takes its target
 * and then holds, 5 holds until an enemy comes within aiAlertRange tiles of its target, 6 holds
 * for aiWaitTurns more turns; 5 and 6 then switch to behaviour aiNextKind. All of them fire at
 * what is in range.
 */
public class AiSide extends Side
{

	/**
	 * Every per-unit array here is indexed by the unit's slot within the side, selUnit -
	 * firstUnit, so a side's unitCount must stay within 20.
	 */
	public GameUnit[] aiUnits = new GameUnit[20];

	public int[] aiKinds = new int[20];

	/**
	 * Target tile as {x, y}; goal can return this very array, so callers only read it.
	 */
	public int[][] aiTargets = new int[20][2];

	/**
	 * Compared through squared distances: at range 3, an enemy 2 across and 2 down (8) wakes the
	 * unit, and one 3 across and 1 down (10) does not.
	 */
	public int[] aiAlertRange = new int[20];

	public int[] aiNextKind = new int[20];

	/**
	 * Counted down once per turn, when the cursor reaches the unit: a value of 2 holds on the
	 * first turn and switches on the second, and the new behaviour already chooses that turn's
	 * move.
	 */
	public int[] aiWaitTurns = new int[20];

	public int aiOrderX;

	public int aiOrderY;

	/**
	 * 0 glide to the unit, 1 move it, 2 look for a target, 3 glide to the target and fire.
	 */
	private int stage;

	public void init(int first, int count, short owner)
	{
		super.init(first, count, owner, true);
		stage = 0;
	}

	/**
	 * Units that keep to a place (behaviours 0 to 2) take the tile they start on as home.
	 */
	public void prepare()
	{
		for(int idx = 0; idx < unitCount; idx++)
			if(aiKinds[idx] <= 2)
			{
				aiTargets[idx][0] = aiUnits[idx].tileX;
				aiTargets[idx][1] = aiUnits[idx].tileY;
			}
	}

	/**
	 * Behaviour changes go into aiKinds, aiWaitTurns and aiTargets as they happen, so there is
	 * nothing to gather before a save.
	 */
	public void pack()
	{
	}

	public void handleKey(short keys)
	{
	}

	public void releaseKey(short keys)
	{
	}

	public int selectNext()
	{
		stage = 0;
		return super.selectNext();
	}

	/**
	 * One step of the computer's turn; the turn ends once no unit is ready.
	 */
	public void advance()
	{
		// Walks, strikes and orders run in Side.advance. The stages below act only while the side
		// waits, one stage per call, so the cursor glides between calls.
		GameView view = GameView.instance;
		if(action != 10)
		{
			super.advance();
			return;
		}
		fastScroll = true;
		if(selUnit < 0)
		{
			placeOrder();
			view.nextTurn();
			return;
		}
		GameUnit unit = view.units[selUnit];
		int idx = selUnit - firstUnit;
		switch(stage)
		{
		case 0:
			// trigger runs once per unit per turn, because every later path back to stage 0 ends
			// in commit, which selects the next unit.
			if(steer(unit.tileX, unit.tileY))
			{
				trigger(idx, unit);
				stage = 1;
			}
			break;

		case 1:
			stage = 2;
			// A unit that already has a target in range does not move; after a walk, Side.step
			// returns action to 10 and stage 2 looks for a target from the new tile.
			int[] goal = goal(idx, unit);
			if(goal != null && view.findNextTarget(view.activeUnits - 1) < 0)
				moveToward(unit, goal[0], goal[1]);
			break;

		case 2:
			view.attackTarget = view.findNextTarget(view.activeUnits - 1);
			if(view.attackTarget >= 0)
			{
				stage = 3;
			}
			else
			{
				stage = 0;
				commit();
			}
			break;

		default:
			GameUnit other = view.units[view.attackTarget];
			view.cursorMode = 2;
			if(steer(other.tileX, other.tileY))
			{
				stage = 0;
				attack(other);
			}
			break;
		}
	}

	/**
	 * Glides the cursor toward a tile; true once it rests there.
	 */
	private boolean steer(int x, int y)
	{
		GameView view = GameView.instance;
		view.steerCursorTo(x, y);
		// Besides resting on the tile, the low four bits of scrollDirs must be clear, so a cursor
		// still gliding across the tile does not count.
		return view.cursorTileX() == x && view.cursorTileY() == y && (view.scrollDirs & 15) == 0;
	}

	private void trigger(int idx, GameUnit unit)
	{
		int kind = aiKinds[idx];
		// kind keeps the behaviour from before this call, so only one rule applies per turn: a 5
		// that switches to 6 starts counting down on the next turn.
		if(kind == 5 && nearestEnemy(aiTargets[idx][0], aiTargets[idx][1], aiAlertRange[idx]) != null)
			aiKinds[idx] = aiNextKind[idx];
		if(kind == 6 && --aiWaitTurns[idx] <= 0)
			aiKinds[idx] = aiNextKind[idx];
		// Arriving at the target ends the march.
		if((kind == 3 || kind == 4) && unit.tileX == aiTargets[idx][0] && unit.tileY == aiTargets[idx][1])
			aiKinds[idx] = kind == 3 ? 2 : 0;
	}

	/**
	 * The tile the unit heads for, or null when it stays.
	 */
	private int[] goal(int idx, GameUnit unit)
	{
		switch(aiKinds[idx])
		{
		case 1:
		{
			GameUnit enemy = nearestEnemy(aiTargets[idx][0], aiTargets[idx][1], unit.sight + 2);
			if(enemy != null)
				return new int[] {enemy.tileX, enemy.tileY};
			return aiTargets[idx];
		}

		case 2:
		{
			// A radius of 99 covers any tile of the 20 by 22 fog grid, whose largest squared
			// distance is 19*19 + 21*21 = 802.
			GameUnit enemy = nearestEnemy(unit.tileX, unit.tileY, 99);
			return enemy == null ? null : new int[] {enemy.tileX, enemy.tileY};
		}

		case 3:
		case 4:
			return aiTargets[idx];

		default:
			return null;
		}
	}

	/**
	 * The nearest live unit of the other side within radius tiles of (x, y), or null.
	 */
	private GameUnit nearestEnemy(int x, int y, int radius)
	{
		GameView view = GameView.instance;
		Side other = opponent();
		GameUnit best = null;
		// Starting one above radius squared admits exactly the units with dx² + dy² ≤ radius², and
		// the strict comparison keeps the lowest-numbered unit on a tie.
		int bestDist = radius * radius + 1;
		for(int k = other.firstUnit; k < other.firstUnit + other.unitCount; k++)
		{
			GameUnit unit = view.units[k];
			int dist = (unit.tileX - x) * (unit.tileX - x) + (unit.tileY - y) * (unit.tileY - y);
			if(!unit.dead && dist < bestDist)
			{
				best = unit;
				bestDist = dist;
			}
		}
		return best;
	}

	/**
	 * Walks to the reached tile nearest the goal, keeping the most points on a tie.
	 */
	private void moveToward(GameUnit unit, int goalX, int goalY)
	{
		GameView view = GameView.instance;
		view.clearReach();
		view.applyUnitMove(unit, true);
		// Starting from the unit's own tile means it stays put when no reachable tile is nearer
		// the goal.
		int bestX = unit.tileX;
		int bestY = unit.tileY;
		int bestDist = (bestX - goalX) * (bestX - goalX) + (bestY - goalY) * (bestY - goalY);
		for(int x = 0; x < view.mapCols; x++)
			for(int y = 0; y < view.mapRows; y++)
			{
				int dist = (x - goalX) * (x - goalX) + (y - goalY) * (y - goalY);
				// Example: goal (5, 5) and unit on (2, 5), at squared distance 9; a reachable (4,
				// 5) at distance 1 wins, and of two equally near tiles the one with more points
				// left wins.
				if(view.distances[x][y] >= 0
						&& (dist < bestDist || dist == bestDist && view.distances[x][y] > view.distances[bestX][bestY]))
				{
					bestX = x;
					bestY = y;
					bestDist = dist;
				}
			}
		moveTo(bestX, bestY);
	}

	/**
	 * At the end of the turn: kind 0 at the nearest enemy unit, kinds 1 and 2 at aiOrderX,
	 * aiOrderY, the first that is unlocked.
	 */
	private void placeOrder()
	{
		GameView view = GameView.instance;
		// At most one order per turn: the loop stops once orderIdx is set, and it never starts
		// while orderDelay runs.
		for(int kind = 0; kind < 3 && orderIdx < 0 && orderDelay <= 0; kind++)
		{
			if(!unlocked[kind])
				continue;
			int x = aiOrderX;
			int y = aiOrderY;
			if(kind == 0)
			{
				GameUnit enemy = nearestEnemy(aiOrderX, aiOrderY, 99);
				if(enemy == null)
					continue;
				x = enemy.tileX;
				y = enemy.tileY;
			}
			placeOrder(view.tileToPixelX(x), view.tileToPixelY(y), kind);
		}
	}

}
