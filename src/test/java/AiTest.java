/*
 * Drives the computer's side of a campaign level through whole turns, then checks where its units
 * stand and which behaviour each of its groups holds. campaign starts a level and keeps the
 * computer's AiSide, so a test can read or set aiKinds, aiWaitTurns and orders directly before
 * handing over a turn. endTurn returns only once the player's turn has come back, so every
 * assertion after it sees the state left by one full computer turn. All tests share the one view
 * that Phone.mainMenu returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The computer's turn in the campaign: each family of behaviours, its orders, the hand-back of the
 * turn and its win.
 */
public class AiTest
{

	GameView view = Phone.mainMenu();

	AiSide ai;

	void campaign(int level)
	{
		Phone.campaign(level);
		// sides[1] is the computer's side, and the cast throws unless the level gives it an
		// AiSide.
		ai = (AiSide)view.sides[1];
	}

	/** Ends the player's turn; the dialogue of a round is skipped. */
	void endTurn()
	{
		Phone.endTurn(0);
		// Phone.endTurn also stops on state 29, so the left soft key is pressed only when the turn
		// comes back in that state.
		if(view.state == 29)
			Phone.key(Phone.LEFT_SOFT);
	}

	@Test
	public void holdDefendHomeAndHunt()
	{
		campaign(1);
		GameUnit holder = Phone.unit(10);
		GameUnit defender = Phone.unit(11);
		endTurn();
		assertEquals(9, holder.tileX);
		assertEquals(10, defender.tileX);
		// An enemy near home draws the defender out.
		Phone.place(Phone.unit(1), 7, 7);
		endTurn();
		assertTrue(defender.tileX < 10);
		assertEquals(9, holder.tileX);
		// Setting group 0 to kind 2, the kind the marcher below takes up once it hunts, lets the
		// holder leave tile 9.
		ai.aiKinds[0] = 2;
		endTurn();
		assertTrue(holder.tileX < 9);
	}

	@Test
	public void marchAndTakePositionEndAtTheirTarget()
	{
		campaign(3);
		GameUnit marcher = Phone.unit(30);
		endTurn();
		assertTrue(marcher.tileX < 12);
		assertEquals(3, ai.aiKinds[0]);
		// Once at its target the marcher hunts.
		Phone.place(marcher, 3, 9);
		endTurn();
		assertEquals(2, ai.aiKinds[0]);
		// The taker holds once it stands on its tile.
		campaign(4);
		GameUnit taker = Phone.unit(50);
		endTurn();
		assertEquals(4, ai.aiKinds[0]);
		endTurn();
		endTurn();
		assertEquals(11, taker.tileX);
		assertEquals(6, taker.tileY);
		assertEquals(0, ai.aiKinds[0]);
	}

	@Test
	public void triggersSwitchToBehaviourB()
	{
		campaign(5);
		// Group 2 gets kind 6 with a wait of 2 turns; it still holds kind 6 after one turn and has
		// taken its aiNextKind after the second.
		ai.aiKinds[2] = 6;
		ai.aiWaitTurns[2] = 2;
		endTurn();
		assertEquals(5, ai.aiKinds[0]);
		assertEquals(12, Phone.unit(60).tileX);
		assertEquals(6, ai.aiKinds[2]);
		// A player's unit standing at (10, 4) is what switches groups 0 and 1 to kind 2 on the
		// next computer turn.
		Phone.place(Phone.unit(2), 10, 4);
		endTurn();
		assertEquals(2, ai.aiKinds[0]);
		assertEquals(2, ai.aiKinds[1]);
		assertEquals(ai.aiNextKind[2], ai.aiKinds[2]);
	}

	@Test
	public void turnComesBackOrdersAndTheComputerCanWin()
	{
		campaign(5);
		// Entry 16 of the stage menu ends the turn, as in Phone.endTurn, but here the test ticks
		// through the computer's turn itself so it can watch the cursor.
		Phone.stage(16);
		// The cursor glides to each of its units in turn.
		Phone.until("the cursor on its first unit", () -> view.turn == 1 && view.cursorTileX() == 12 && view.cursorTileY() == 3);
		Phone.until("the player's turn", () -> view.turn == 0 && view.state == 5);
		assertEquals(2, view.turnCount);
		// Its bombard is placed at a player's unit.
		assertEquals(0, ai.orderIdx);
		assertNotNull(view.unitAt(ai.orderTileX, ai.orderTileY));
		assertEquals(0, view.unitAt(ai.orderTileX, ai.orderTileY).owner);
		// The player's last unit falls: defeat.
		view.units[0].dead = view.units[2].dead = view.units[3].dead = true;
		GameUnit last = Phone.unit(2);
		last.health = 1;
		Phone.place(last, 10, 4);
		view.sides[0].clearFog(10, 4, last.sight);
		GameView.random = BattleTest.HIT;
		Phone.stage(16);
		Phone.until(41);
	}

}
