/*
 * Plays campaign levels through to their endings and through the menus around them: victory,
 * defeat, surrender, saving, loading, the ending and exit. The methods run in name order because
 * they share the one view that Phone keeps. The levels of b_ to h_ are started after a_'s, and z_
 * runs last because it leaves the game without its thread. killSide marks every unit of a side
 * dead, which meets the win and lose checks without any fighting.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign's flows from start to end: victory, defeat, save, load, continue, surrender, exit,
 * and the win and lose rules and the script rounds they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignFlowTest
{

	GameView view = Phone.mainMenu();

	void killSide(int side)
	{
		Side s = view.sides[side];
		// A side's units lie next to each other in view.units, starting at firstUnit and running
		// for unitCount entries.
		for(int k = s.firstUnit; k < s.firstUnit + s.unitCount; k++)
			view.units[k].dead = true;
	}

	@Test
	public void a_victoryPlaysTheClosingDialogueThenTheNextBriefing() throws Exception
	{
		// The first level loads the rest of the pack from a stream that, as a jar's may, hands
		// out fewer bytes than asked for: at most 10 a read.
		Field field = GameView.class.getDeclaredField("resourceStream");
		field.setAccessible(true);
		// Reflection swaps the private resourceStream for a wrapper that caps each read at 10
		// bytes. The loop below then requires every image from preloadCount up to resourceCount to
		// be loaded anyway.
		field.set(view, new FilterInputStream((InputStream)field.get(view))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 10));
			}
		});
		Phone.campaign(1);
		for(int n = GameView.preloadCount; n < view.resourceCount; n++)
			assertNotNull(view.images[n]);
		killSide(1);
		Phone.stage(16);
		// With side 1 dead, ending the turn gives state 40. Fire then opens level 2's briefing,
		// with savedLevel already 2.
		assertEquals(40, view.state);
		assertEquals(-2, view.script[3 + 1][0]);
		Phone.key(Phone.FIRE);
		assertEquals(33, view.state);
		assertEquals(2, view.level);
		assertEquals(2, view.savedLevel);
		Phone.key(Phone.FIRE);
		Phone.until(29);
		// Phone.campaign uses 99 + level as the briefing text, so level 2 gets 101.
		assertEquals(101, view.briefingTextId);
	}

	@Test
	public void b_defeatThenTryAgainReplaysTheLevel()
	{
		Phone.campaign(3);
		killSide(0);
		Phone.stage(16);
		// Defeat is state 41. The right soft key leads to state 39, where the left soft key
		// replays the level from its briefing with its units alive again.
		assertEquals(41, view.state);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(39, view.state);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(33, view.state);
		Phone.key(Phone.FIRE);
		Phone.until(29);
		assertEquals(3, view.level);
		assertFalse(Phone.unit(1).dead);
		// The other answer leads to the main menu.
		killSide(0);
		Phone.key(Phone.LEFT_SOFT);
		Phone.stage(16);
		// The second right soft press, made in state 39, goes to the main menu, state 1.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, view.state);
	}

	@Test
	public void c_saveContinueAndLoadRestoreTheBattle()
	{
		Phone.campaign(4);
		GameUnit engineer = Phone.unit(1);
		// The engineer walks from (1, 9) to (1, 7) through unit menu entry 33. It is then given
		// health 3, upgradeXp, an order and an AI group's kind and wait, so that the load can be
		// checked field by field.
		Phone.fireAt(1, 9);
		Phone.choose(view.unitMenu, 33);
		Phone.fireAt(1, 7);
		Phone.until("the walk", () -> view.sides[0].action == 10);
		Phone.choose(view.unitMenu, 33);
		engineer.health = 3;
		view.sides[0].upgradeXp[2] = 2;
		view.sides[0].placeOrder(32, 32, 2);
		AiSide ai = (AiSide)view.sides[1];
		ai.aiKinds[2] = 6;
		ai.aiWaitTurns[2] = 4;
		// Entry 22 saves, and two ticks later the map is back. Entry 23 returns to the main menu,
		// where Continue (26) now shows and resumes the same battle.
		Phone.stage(22);
		Phone.ticks(2);
		assertEquals(5, view.state);
		Phone.stage(23);
		assertFalse(view.mainMenu.hidden[0]);
		Phone.choose(view.mainMenu, 26);
		assertEquals(5, view.state);
		assertEquals(7, engineer.tileY);
		// As after a restart: Load game, Campaign.
		view.finished = true;
		view.changeState(1);
		// Load game (28) and campaign mode (42) reach the briefing, and fire goes straight to the
		// map.
		Phone.choose(view.mainMenu, 28);
		Phone.choose(view.modeMenu, 42);
		Phone.until("the briefing", () -> view.state == 33);
		Phone.key(Phone.FIRE);
		// The opening dialogue is not played again.
		assertEquals(5, view.state);
		assertEquals(4, view.level);
		engineer = Phone.unit(1);
		assertEquals(7, engineer.tileY);
		assertEquals(3, engineer.health);
		assertTrue(engineer.movePoints < engineer.movement);
		assertFalse(view.sides[0].fog[1][5]);
		assertEquals(2, view.sides[0].upgradeXp[2]);
		assertEquals(2, view.sides[0].orderIdx);
		ai = (AiSide)view.sides[1];
		assertEquals(6, ai.aiKinds[2]);
		assertEquals(4, ai.aiWaitTurns[2]);
		assertEquals(9, view.sides[1].armyPos[0][0]);
	}

	@Test
	public void d_surrenderLosesTheCampaignLevel()
	{
		Phone.campaign(2);
		// Entry 24 asks in state 42. The right soft key declines, back to the map; the left soft
		// key accepts, which is defeat, state 41.
		Phone.stage(24);
		assertEquals(42, view.state);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(5, view.state);
		// Declined, the battle goes on and can still be continued and saved.
		assertFalse(view.finished);
		Phone.stage(24);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(41, view.state);
	}

	@Test
	public void e_newGameOverASaveAsksFirst()
	{
		// With a save at level 3, New game asks first in state 25: the right soft key backs out to
		// the menu, and the left soft key goes on to state 36. Entry 47 there resets savedLevel to
		// 1 and sets extrasChoice to 2.
		view.savedLevel = 3;
		Phone.choose(view.mainMenu, 27);
		Phone.choose(view.modeMenu, 42);
		assertEquals(25, view.state);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, view.state);
		Phone.choose(view.mainMenu, 27);
		Phone.choose(view.modeMenu, 42);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(36, view.state);
		Phone.choose(view.extrasMenu, 47);
		assertEquals(1, view.savedLevel);
		assertEquals(2, view.extrasChoice);
	}

	@Test
	public void f_theLastVictoryShowsTheEnding()
	{
		Phone.campaign(10);
		killSide(1);
		Phone.stage(16);
		assertEquals(40, view.state);
		Phone.key(Phone.LEFT_SOFT);
		// At level 10 the victory leads to state 44, and fire from there returns to the main menu.
		assertEquals(44, view.state);
		// The ending's two lines stand 8 px apart.
		assertTrue(view.font.charHeight <= 8);
		Phone.key(Phone.FIRE);
		assertEquals(1, view.state);
	}

	@Test
	public void g_winAndLoseRules()
	{
		// Level 2: win by the enemy knight's death, lose by the own knight's.
		Phone.campaign(2);
		assertFalse(view.checkWinCondition());
		Phone.unit(20).dead = true;
		assertTrue(view.checkWinCondition());
		assertFalse(view.checkLoseCondition());
		Phone.unit(1).dead = true;
		assertTrue(view.checkLoseCondition());
		// Level 3: the scout in the north-east box; losing every unit always loses.
		Phone.campaign(3);
		Phone.place(Phone.unit(2), 12, 0);
		assertFalse(view.checkWinCondition());
		Phone.place(Phone.unit(1), 13, 1);
		assertTrue(view.checkWinCondition());
		killSide(0);
		assertTrue(view.checkLoseCondition());
		// Level 4: a marker of the player's in the yard; the raider in the camp.
		Phone.campaign(4);
		Side me = view.sides[0];
		// Group 0's marker at (12, 2) counts toward the win only once me.dead[0] is false.
		me.armyPos[0][0] = 12;
		me.armyPos[0][1] = 2;
		assertFalse(view.checkWinCondition());
		me.dead[0] = false;
		assertTrue(view.checkWinCondition());
		assertFalse(view.checkLoseCondition());
		// Unit 51 standing at (2, 9) is enough to lose the level.
		Phone.place(Phone.unit(51), 2, 9);
		assertTrue(view.checkLoseCondition());
	}

	@Test
	public void h_scriptRowsPlayAtTheirRoundAndTheBriefingReplays()
	{
		Phone.campaign(1);
		Phone.endTurn(0);
		// Level 1 has a row for round 1, shown when the player's second turn begins.
		assertEquals(29, view.state);
		assertEquals(2, view.turnCount);
		Phone.key(Phone.FIRE);
		assertEquals(5, view.state);
		// Entry 19 plays the briefing again as a dialogue that takes two fire presses to leave.
		Phone.stage(19);
		assertEquals(29, view.state);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(5, view.state);
		killSide(1);
		Phone.stage(16);
		assertEquals(40, view.state);
	}

	@Test
	public void z_exitFromTheStageMenuSavesAndCloses()
	{
		Phone.campaign(5);
		Phone.place(Phone.unit(3), 2, 6);
		// Entry 25 asks in state 31. The left soft key saves and clears gameThread, so unit 3,
		// moved afterward, is put back at tileX 2 by loading "CompanyLevel".
		Phone.stage(25);
		assertEquals(31, view.state);
		Phone.key(Phone.LEFT_SOFT);
		assertNull(view.gameThread);
		Phone.place(Phone.unit(3), 1, 6);
		view.loadGame("CompanyLevel");
		assertEquals(2, Phone.unit(3).tileX);
	}

}
