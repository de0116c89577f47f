import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and the main menu's screens, with the game on its own thread as the phone runs it
 * until the first test hands the ticks to the test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{

	@Test
	public void a_bootLoadsThenSplashThenMenuOnNewGame()
	{
		GameView view = Phone.boot();
		// The loading bar counted every preloaded image, the font step, the menus and 8 tracks.
		assertEquals(view.loadTotal, view.progress - 1);
		assertNotNull(view.images[1]);
		assertNotNull(view.music[7]);
		Phone.mainMenu();
		assertNull(view.images[1]);
		assertEquals(27, view.mainMenu.firstId + view.mainMenu.selected);
		// Continue and Load game are hidden without a save: down goes from New game to Help.
		assertTrue(view.mainMenu.hidden[0] && view.mainMenu.hidden[2]);
		Phone.key(Phone.DOWN);
		assertEquals(29, view.mainMenu.firstId + view.mainMenu.selected);
		Phone.key(Phone.UP);
		Phone.key(Phone.UP);
		assertEquals(27, view.mainMenu.firstId + view.mainMenu.selected);
	}

	@Test
	public void b_helpScrollsAndAboutReturns()
	{
		GameView view = Phone.view;
		Phone.choose(view.mainMenu, 29);
		assertEquals(6, view.state);
		assertTrue(view.font.scrollMax > 0);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(2, view.font.scrollPos);
		Phone.key(Phone.UP);
		assertEquals(1, view.font.scrollPos);
		Phone.key(Phone.FIRE);
		assertEquals(1, view.state);
		Phone.choose(view.mainMenu, 31);
		assertEquals(7, view.state);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, view.state);
	}

	@Test
	public void c_settingsSwitchSoundAndVibration()
	{
		GameView view = Phone.view;
		Phone.choose(view.mainMenu, 30);
		assertEquals(21, view.state);
		Phone.choose(view.settingsMenu, 48);
		assertFalse(view.soundOn);
		assertEquals(49, view.settingsMenu.firstId + view.settingsMenu.selected);
		assertTrue(view.settingsMenu.hidden[0]);
		Phone.choose(view.settingsMenu, 50);
		assertFalse(view.vibrateOn);
		assertEquals(51, view.settingsMenu.firstId + view.settingsMenu.selected);
		Phone.choose(view.settingsMenu, 52);
		assertEquals(1, view.state);
	}

	@Test
	public void d_pauseAndResumeComeBackToTheSameScreen() throws Exception
	{
		GameView view = Phone.view;
		Phone.choose(view.mainMenu, 29);
		MIDlet midlet = GameMIDlet.getInstance();
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(15, view.state);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals(6, view.state);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void e_exitClosesTheMidletAndKeepsTheSettings()
	{
		GameView view = Phone.view;
		MIDlet midlet = GameMIDlet.getInstance();
		Phone.choose(view.mainMenu, 32);
		assertNull(view.gameThread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Started again, the game reads the settings it left.
		GameView again = new GameView();
		again.loadOptions();
		assertFalse(again.soundOn);
		assertFalse(again.vibrateOn);
	}

}
