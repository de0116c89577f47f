/*
 * Plays a two-player game through Phone's simulated keys and menu choices, checking GameView's
 * fields after each step. The first test gives each side a turn, checks that selection and fog are
 * kept per side, saves, resumes through the load entry and ends by surrender. The second kills the
 * second side's units and checks the result. Both need the same opening: two menu choices, a wait
 * for state 33, then fire twice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Two players on one phone: turns, each player's own view and units, the result, the save.
 */
public class TwoPlayerTest
{

	@Test
	public void turnsViewsResultAndResume()
	{
		GameView view = Phone.mainMenu();
		Phone.choose(view.mainMenu, 27);
		Phone.choose(view.modeMenu, 43);
		Phone.until("the briefing", () -> view.state == 33);
		assertEquals(99, view.briefingTextId);
		Phone.key(Phone.FIRE);
		assertEquals(35, view.state);
		assertEquals(0, view.turn);
		Phone.key(Phone.FIRE);
		assertEquals(5, view.state);
		// Player 1 cannot select player 2's knight.
		Phone.fireAt(14, 4);
		assertNotEquals(view.unitIndexById(5), view.sides[0].selUnit);
		Phone.endTurn(1);
		assertEquals(35, view.state);
		assertEquals(1, view.mySide);
		Phone.key(Phone.FIRE);
		Side two = view.sides[1];
		assertFalse(two instanceof AiSide);
		assertEquals(view.unitIndexById(5), two.selUnit);
		// Player 2 sees through its own fog: player 1's start is hidden.
		assertTrue(two.fog[1][4]);
		assertFalse(view.sides[0].fog[1][4]);
		Phone.fireAt(14, 6);
		assertEquals(view.unitIndexById(6), two.selUnit);
		Phone.fireAt(12, 6);
		// Waits for action 10 before reading the unit's tile, since the walk runs over several
		// ticks.
		Phone.until("the walk", () -> two.action == 10);
		assertEquals(12, Phone.unit(6).tileX);
		// Saved on Save; Load game with Two players resumes it on player 2's turn.
		Phone.stage(22);
		Phone.ticks(2);
		// Sets finished before going to state 1, the state the first test also ends in.
		view.finished = true;
		view.changeState(1);
		Phone.choose(view.mainMenu, 28);
		Phone.choose(view.modeMenu, 43);
		Phone.until("the briefing", () -> view.state == 33);
		Phone.key(Phone.FIRE);
		assertEquals(35, view.state);
		assertEquals(1, view.turn);
		assertEquals(12, Phone.unit(6).tileX);
		// The reach shown is that of player 2's selected unit, not player 1's.
		GameUnit one = view.units[view.sides[0].selUnit];
		// A distance of -1 at the first side's unit shows that the reach is not built around it.
		assertEquals(-1, view.distanceAt(one.tileX, one.tileY));
		assertTrue(view.distanceAt(12, 6) >= 0);
		Phone.key(Phone.FIRE);
		// Player 2 surrenders: the result on player 2's turn, then the main menu.
		Phone.stage(24);
		assertEquals(42, view.state);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(43, view.state);
		assertEquals(67, view.resultTextId);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, view.state);
	}

	@Test
	public void destroyingTheOtherSideEndsWithTheResult()
	{
		GameView view = Phone.mainMenu();
		Phone.choose(view.mainMenu, 27);
		Phone.choose(view.modeMenu, 43);
		Phone.until("the briefing", () -> view.state == 33);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		// Units of a side fill the range from firstUnit up to firstUnit plus unitCount, so this
		// loop kills every unit of the second side before the next stage.
		for(int k = view.sides[1].firstUnit; k < view.sides[1].firstUnit + view.sides[1].unitCount; k++)
			view.units[k].dead = true;
		Phone.stage(16);
		assertEquals(43, view.state);
		assertEquals(68, view.resultTextId);
	}

}
