/*
 * Plays campaign levels through the Phone helper's simulated keys and checks what units, orders
 * and upgrades leave in GameView and both Sides. Each test loads a level with Phone.campaign, then
 * walks or acts with fireAt and choose, and reads states, tile kinds, health, markers and
 * experience afterwards. Phone.until runs the game until a walk, an attack or an order has
 * finished. GameView.random is set to BattleTest's HIT or MISS wherever a strike's outcome
 * matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The unit menu's actions, markers, orders, upgrades and the stage menu, through the keys.
 */
public class ActionsTest
{

	/**
	 * JUnit makes a new instance for every test, so each test begins from the main menu.
	 */
	GameView view = Phone.mainMenu();

	/** Fire on the unit at (x, y), whose action menu opens, then the action id on tile (toX, toY). */
	void act(int x, int y, int id, int toX, int toY)
	{
		Phone.fireAt(x, y);
		// State 20 is the unit menu, which the walk tests also wait for.
		assertEquals(20, view.state);
		Phone.choose(view.unitMenu, id);
		assertTrue(view.distances[toX][toY] >= 0);
		Phone.fireAt(toX, toY);
	}

	@Test
	public void castFreezesTheLakeThenThawLosesWhatIsOnIt()
	{
		Phone.campaign(5);
		GameUnit wizard = Phone.unit(1);
		Phone.fireAt(1, 4);
		Phone.fireAt(2, 4);
		Phone.until("the menu after the walk", () -> view.state == 20);
		// Move leaves the reach as it is.
		Phone.choose(view.unitMenu, 33);
		assertEquals(10, view.sides[0].action);
		assertEquals(-1, view.distances[3][4]);
		wizard.movePoints = wizard.movement;
		act(2, 4, 34, 3, 4);
		// One cast turns the whole lake to ice, far tiles such as (10, 5) and (5, 1) included.
		assertEquals(4, view.tileKind(10, 5));
		assertEquals(4, view.tileKind(5, 1));
		assertTrue(wizard.moved);
		// The frozen lake can be crossed.
		Phone.fireAt(2, 5);
		assertTrue(view.distances[4][5] >= 0);
		GameUnit enemy = Phone.unit(60);
		// An enemy unit and an enemy marker stand on the ice when it thaws, and both are lost.
		Phone.place(enemy, 6, 4);
		Side them = view.sides[1];
		them.armyPos[0][0] = 7;
		them.armyPos[0][1] = 4;
		them.dead[0] = false;
		wizard.moved = false;
		wizard.movePoints = wizard.movement;
		act(2, 4, 34, 3, 4);
		assertEquals(5, view.tileKind(10, 5));
		assertTrue(enemy.dead);
		assertTrue(them.dead[0]);
	}

	@Test
	public void engineerRepairsAndBuildsAMarkerThatBlocks()
	{
		Phone.campaign(4);
		Side me = view.sides[0];
		Side them = view.sides[1];
		GameUnit engineer = Phone.unit(1);
		GameUnit soldier = Phone.unit(2);
		soldier.health = 2;
		act(1, 9, 36, 2, 9);
		assertEquals(soldier.maxHealth, soldier.health);
		assertTrue(engineer.moved);
		engineer.moved = false;
		engineer.movePoints = engineer.movement;
		// The left soft key leaves the choice of the tile for the menu.
		Phone.fireAt(1, 9);
		Phone.choose(view.unitMenu, 35);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(10, me.action);
		assertEquals(20, view.state);
		Phone.choose(view.unitMenu, 35);
		Phone.fireAt(1, 8);
		// The test takes the new marker to be in the slot just below the one freeMarker now
		// returns.
		int k = me.freeMarker() - 1;
		assertEquals(8, me.armyPos[k][1]);
		assertFalse(me.dead[k]);
		// The marker blocks its own side; the other side only once it has seen it.
		assertTrue(me.isBlocked(1, 8, 0));
		assertFalse(me.isBlocked(1, 8, 1));
		// Side 1 sees (1, 8) from (2, 8) with sight 2, since dx² + dy² = 1 ≤ 4.
		them.clearFog(2, 8, 2);
		assertTrue(me.isBlocked(1, 8, 1));
		// The level's enemy markers stay hidden until a unit sees them.
		assertFalse(them.revealed[0]);
		assertFalse(me.isOccupied(9, 5) || them.isBlocked(9, 5, 0));
		// Moving the soldier to (7, 5) and clearing fog with its sight reveals marker 0, after
		// which (9, 5) reads as status 6.
		Phone.place(soldier, 7, 5);
		me.clearFog(7, 5, soldier.sight);
		assertTrue(them.revealed[0]);
		assertEquals(6, view.tileStatusAt(9, 5));
	}

	@Test
	public void scoutCapturesAVillage()
	{
		Phone.campaign(3);
		Phone.fireAt(1, 8);
		Phone.fireAt(4, 8);
		Phone.until("the menu after the walk", () -> view.state == 20);
		Phone.choose(view.unitMenu, 37);
		// The village at (4, 7) is a straight neighbour of (4, 8), the tile the scout walked to.
		Phone.fireAt(4, 7);
		GameUnit village = Phone.unit(40);
		assertEquals(0, village.owner);
		assertTrue(village.hasFlag);
		assertEquals(1, view.sides[0].score);
		assertFalse(Phone.unit(41).hasFlag);
	}

	@Test
	public void ordersArePlacedOnTheMinimapAndActAtTheirMark()
	{
		Phone.campaign(10);
		Side me = view.sides[0];
		Phone.stage(18);
		assertEquals(23, view.state);
		Phone.choose(view.upgradeMenu, 39);
		assertEquals(32, view.state);
		// In state 32 the cursor picks the mark, and the left soft key places order kind 1 there.
		Phone.cursorTo(12, 9);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, view.state);
		assertEquals(1, me.orderIdx);
		assertEquals(12, me.orderTileX);
		assertEquals(9, me.orderTileY);
		// No second order while one is under way.
		Phone.key(Phone.LEFT_SOFT);
		assertTrue(view.stageMenu.hidden[18 - 15]);
		Phone.choose(view.stageMenu, 15);
		// The flare lights the mark at the start of the next turn, then the delay runs.
		Phone.endTurn(0);
		// The flare clears radius 3 around (12, 9), which reaches (14, 9) at squared distance 4.
		assertFalse(me.fog[14][9]);
		assertEquals(-1, me.orderIdx);
		assertEquals(3, me.orderDelay);
		me.orderDelay = 0;
		// Kind 0 strikes the enemy within a tile of the mark, kind 2 heals own units there.
		GameUnit enemy = Phone.unit(121);
		GameUnit knight = Phone.unit(1);
		Phone.place(enemy, 5, 5);
		Phone.place(knight, 6, 6);
		knight.health = 1;
		me.placeOrder(view.tileToPixelX(5), view.tileToPixelY(5), 0);
		me.selectNext();
		Phone.until("the order", () -> me.action == 10);
		assertEquals(enemy.maxHealth - 4, enemy.health);
		// The knight stands inside the block, at squared distance 2, yet kind 0 hurts only the
		// other side.
		assertEquals(1, knight.health);
		me.placeOrder(view.tileToPixelX(6), view.tileToPixelY(6), 2);
		me.selectNext();
		// selectNext only starts the order; carryOutOrder runs later from advance, so orderIdx is
		// still 2 here.
		assertEquals(2, me.orderIdx);
		me.orderDelay = 0;
		me.orderTimer = 1;
		me.selectNext();
		Phone.until("the order", () -> me.action == 10);
		assertEquals(6, knight.health);
	}

	@Test
	public void upgradesGrowWithPlayShowAndCarryOn()
	{
		Phone.campaign(1);
		Side me = view.sides[0];
		// A forced miss still earns the one aim experience that completes level 1.
		GameView.random = BattleTest.MISS;
		me.upgradeXp[2] = Side.upgradeCost[2][0] - 1;
		Phone.place(Phone.unit(10), 2, 4);
		Phone.fireAt(1, 4);
		Phone.fireAt(2, 4);
		Phone.key(Phone.FIRE);
		Phone.until("the attack", () -> me.action == 10);
		assertEquals(1, me.upgradeLevels[2]);
		assertEquals(0, me.upgradeXp[2]);
		// An attack level adds to the damage dealt.
		GameView.random = BattleTest.HIT;
		me.upgradeLevels[0] = 2;
		Phone.place(Phone.unit(2), 2, 5);
		Phone.fireAt(2, 5);
		Phone.fireAt(2, 4);
		Phone.key(Phone.FIRE);
		Phone.until("the attack", () -> me.action == 10);
		// With attack level 2 the hit deals 5, because the attack level is added to the damage.
		assertEquals(Phone.unit(10).maxHealth - 5, Phone.unit(10).health);
		// Level 5 is the last.
		me.upgradeLevels[1] = 5;
		me.gainXp(1, 100);
		assertEquals(0, me.upgradeXp[1]);
		Phone.stage(21);
		assertEquals(37, view.state);
		Phone.key(Phone.FIRE);
		assertEquals(5, view.state);
		view.units[3].dead = view.units[4].dead = true;
		Phone.stage(16);
		Phone.key(Phone.LEFT_SOFT);
		Phone.key(Phone.FIRE);
		Phone.until(29);
		assertEquals(2, view.level);
		// The aim level earned in level 1 is still set in level 2.
		assertEquals(1, view.sides[0].upgradeLevels[2]);
	}

	@Test
	public void everyStageMenuEntryOpensItsScreen()
	{
		Phone.campaign(7);
		// Entries 15 to 21 lead to states 5, 28, the upgrade menu, 29, 34 and 37 in turn, and
		// upgrade entry 41 leads to state 22.
		Phone.stage(15);
		assertEquals(5, view.state);
		Phone.stage(17);
		assertEquals(28, view.state);
		Phone.key(Phone.FIRE);
		Phone.stage(18);
		Phone.choose(view.upgradeMenu, 41);
		assertEquals(22, view.state);
		Phone.choose(view.stageMenu, 19);
		assertEquals(29, view.state);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, view.state);
		Phone.cursorTo(0, 9);
		Phone.stage(20);
		assertEquals(34, view.state);
		Phone.key(Phone.LEFT_SOFT);
		Phone.stage(21);
		assertEquals(37, view.state);
	}

}
