/*
 * Plays the first campaign level from the player's side. Before each test, level1 comes through
 * the main menu and the briefing and stops on the opening dialogue, and most tests first leave it
 * with the left soft key. The tests then move the cursor and press fire and soft keys through
 * Phone. HIT and MISS replace GameView.random so that attacks resolve the same way on every run.
 * Checks read the view's fields directly (distances, fog, unit positions, states), with me being
 * the player's side at index 0.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * A campaign battle on level 1: the start, the player's turn and the rules it rests on.
 */
public class BattleTest
{

	/**
	 * HIT's nextInt always returns 0, and the attacks the tests make with it land.
	 */
	static final Random HIT = new Random()
	{
		public int nextInt()
		{
			return 0;
		}
	};

	/**
	 * MISS's nextInt always returns Integer.MAX_VALUE, and the attacks made with it leave the
	 * target's health as it was.
	 */
	static final Random MISS = new Random()
	{
		public int nextInt()
		{
			return Integer.MAX_VALUE;
		}
	};

	GameView view;

	Side me;

	@Before
	public void level1()
	{
		// The path is New game (27), campaign mode (42) and then extras entry 45. State 25, which
		// comes up only when a save exists, is accepted with the left soft key.
		view = Phone.mainMenu();
		Phone.choose(view.mainMenu, 27);
		Phone.choose(view.modeMenu, 42);
		if(view.state == 25)
			Phone.key(Phone.LEFT_SOFT);
		Phone.choose(view.extrasMenu, 45);
		Phone.until("the briefing", () -> view.state == 33);
		Phone.key(Phone.FIRE);
		// State 29 is the opening dialogue, so each test starts before the map takes input.
		Phone.until(29);
		me = view.sides[0];
	}

	@Test
	public void briefingThenOpeningDialogueThenMap()
	{
		assertEquals(1, view.level);
		assertNotNull(view.images[170]);
		assertEquals(1, view.script[1][1]);
		Phone.key(Phone.FIRE);
		assertEquals(29, view.state);
		assertEquals(2, view.script[2][1]);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, view.state);
		// The camera follows the cursor over a map wider than the screen.
		Phone.cursorTo(11, 9);
		assertEquals(view.maxCamX, view.camX);
		assertTrue(view.sides[0].fog[11][9]);
		assertFalse(view.sides[0].fog[1][4]);
	}

	@Test
	public void selectMoveClearsFogAndSpendsPoints()
	{
		Phone.key(Phone.LEFT_SOFT);
		GameUnit soldier = Phone.unit(1);
		assertTrue(me.fog[6][4]);
		Phone.fireAt(1, 4);
		// Road costs 10 a tile: 30 points reach 3 tiles, with 0 left on the third.
		assertEquals(0, view.distances[4][4]);
		assertEquals(-1, view.distances[5][4]);
		Phone.fireAt(3, 4);
		// me.action returns to 10 when the walk is over, so the checks below see the unit at rest.
		Phone.until("the walk", () -> me.action == 10);
		// Two road tiles from (1, 4) cost 20, which leaves 30 - 20 = 10 move points and makes
		// stepCount 2.
		assertEquals(3, soldier.tileX);
		assertEquals(48, soldier.pixelX);
		assertEquals(10, soldier.movePoints);
		assertFalse(me.fog[6][4]);
		assertEquals(2, me.stepCount);
	}

	@Test
	public void attacksHitMissAndKill()
	{
		Phone.key(Phone.LEFT_SOFT);
		GameUnit enemy = Phone.unit(10);
		Phone.place(enemy, 2, 4);
		GameView.random = MISS;
		// The first fire selects the soldier, and the second, on the enemy, puts the cursor in
		// mode 2. A third fire then makes the attack.
		Phone.fireAt(1, 4);
		Phone.fireAt(2, 4);
		assertEquals(2, view.cursorMode);
		Phone.key(Phone.FIRE);
		Phone.until("the attack", () -> me.action == 10);
		assertEquals(enemy.maxHealth, enemy.health);
		assertTrue(Phone.unit(1).moved);
		// Soldier attack 4 against armour 1.
		GameView.random = HIT;
		Phone.place(Phone.unit(2), 2, 5);
		Phone.fireAt(2, 5);
		Phone.fireAt(2, 4);
		Phone.key(Phone.FIRE);
		Phone.until("the attack", () -> me.action == 10);
		// A hit takes 4 - 1 = 3 health.
		assertEquals(enemy.maxHealth - 3, enemy.health);
		enemy.health = 1;
		// The unit at (0, 5) attacks next. At 1 health the hit kills, and the dead unit is left on
		// frame 2, scores 1 for the side and frees tile (2, 4).
		Phone.fireAt(0, 5);
		Phone.fireAt(2, 4);
		Phone.key(Phone.FIRE);
		Phone.until("the attack", () -> me.action == 10);
		assertTrue(enemy.dead);
		assertEquals(2, enemy.frame);
		assertEquals(1, me.score);
		assertNull(view.unitAt(2, 4));
	}

	@Test
	public void rightSoftKeyStepsTargetsEndsUnitsThenTurn()
	{
		Phone.key(Phone.LEFT_SOFT);
		Phone.place(Phone.unit(10), 2, 4);
		Phone.place(Phone.unit(11), 2, 6);
		// The archer reaches both.
		Phone.fireAt(0, 5);
		Phone.cursorTo(0, 0);
		// With the archer selected and two targets in reach, the right soft key is in mode 3. Each
		// press steps to the next target, under action 25.
		assertEquals(3, view.rightSoftKey);
		assertEquals(2, view.attackCount);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(25, me.action);
		int first = view.attackTarget;
		Phone.key(Phone.RIGHT_SOFT);
		assertNotEquals(first, view.attackTarget);
		Phone.until("the glide", () -> view.cursorTileX() == 2 && (view.scrollDirs & 15) == 0);
		// The left soft key leaves target stepping and brings the side back to action 10 on the
		// map.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(10, me.action);
		assertEquals(5, view.state);
		// With both enemies moved out of reach, the right soft key ends the selected unit: it is
		// marked moved, and the selection goes to 0.
		Phone.place(Phone.unit(10), 9, 3);
		Phone.place(Phone.unit(11), 10, 6);
		Phone.cursorTo(0, 0);
		int sel = me.selUnit;
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(view.units[sel].moved);
		assertEquals(0, me.selUnit);
		// Each press ends one more unit until the key reaches mode 4, where one further press ends
		// the turn.
		while(view.rightSoftKey != 4)
			Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, view.turn);
		Phone.until("the player's next turn", () -> view.turn == 0);
		assertEquals(2, view.turnCount);
		// Once the turn comes back, moved has been cleared and turnCount is 2.
		assertFalse(Phone.unit(1).moved);
	}

	@Test
	public void minimapRangeAndUnitInfo()
	{
		Phone.key(Phone.LEFT_SOFT);
		// STAR opens state 28, and fire closes it back to the map.
		Phone.key(Phone.STAR);
		assertEquals(28, view.state);
		Phone.key(Phone.FIRE);
		assertEquals(5, view.state);
		Phone.cursorTo(1, 4);
		// POUND is held across a tick rather than tapped, so bit 128 of keysHeld is seen set.
		view.keyPressed(Phone.POUND);
		Phone.tick();
		assertTrue((view.keysHeld & 128) != 0);
		view.keyReleased(Phone.POUND);
		// ZERO opens unit info, state 34: unitStats[0] holds the unit's movement and unitStats[7]
		// its baseCost, and each DOWN press moves listTop by one.
		Phone.key(Phone.ZERO);
		assertEquals(34, view.state);
		assertEquals(Phone.unit(1).movement, view.unitStats[0]);
		assertEquals(Phone.unit(1).baseCost, view.unitStats[7]);
		Phone.key(Phone.DOWN);
		assertEquals(1, view.listTop);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, view.state);
	}

	@Test
	public void moveCostsRangeAndFog()
	{
		Phone.key(Phone.LEFT_SOFT);
		GameUnit soldier = Phone.unit(1);
		// Forest costs 20; a catapult's base cost 5 adds 5 to every tile.
		assertEquals(20, view.unitMoveCost(soldier, view.costAt(2, 1, true), 2, 1));
		GameUnit catapult = new GameUnit();
		catapult.setType(3);
		// Tile (0, 0) costs 10 on its own, plus the catapult's base cost of 5, for 15.
		assertEquals(15, view.unitMoveCost(catapult, view.costAt(0, 0, true), 0, 0));
		// 1000 marks a tile that cannot be entered: (1, 4) holds the soldier, and (-1, 0) lies off
		// the map.
		assertEquals(1000, view.costAt(1, 4, true));
		assertEquals(1000, view.costAt(-1, 0, true));
		GameUnit enemy = Phone.unit(10);
		Phone.place(enemy, 3, 5);
		// The enemy at (3, 5) is out of the soldier's reach but within unit 3's reach while unit 3
		// has 30 move points, and not at 5.
		assertFalse(soldier.canAttack(enemy));
		assertTrue(Phone.unit(3).canAttack(enemy));
		Phone.unit(3).movePoints = 5;
		assertFalse(Phone.unit(3).canAttack(enemy));
		// A unit in the fog is no target.
		Phone.unit(3).movePoints = 30;
		me.fog[3][5] = true;
		Phone.fireAt(0, 5);
		// Starting from the last active unit, findNextTarget returns -1 when no target can be
		// seen.
		assertEquals(-1, view.findNextTarget(view.activeUnits - 1));
	}

}
