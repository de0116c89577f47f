/*
 * Boots the MIDlet under the headless phone and walks the main menu's screens, in name order
 * because the tests share Phone's one view. a_ boots with the game on its own thread and then
 * calls Phone.mainMenu, which stops that thread, so the later tests tick the game themselves. e_
 * exits the MIDlet and so comes last. Screens are reached by menu entry ids through Phone.choose
 * and are checked by view.state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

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
		// images[1] is loaded at boot and released once the main menu opens.
		assertNull(view.images[1]);
		assertEquals(27, view.mainMenu.firstId + view.mainMenu.selected);
		// Continue and Load game are hidden without a save: down goes from New game to Help.
		assertTrue(view.mainMenu.hidden[0] && view.mainMenu.hidden[2]);
		Phone.key(Phone.DOWN);
		assertEquals(29, view.mainMenu.firstId + view.mainMenu.selected);
		// Going up from Help passes over the hidden 28 back to 27, and a second up stays on 27
		// because Continue is hidden.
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
		// Each DOWN or UP moves scrollPos by one line, and fire leaves Help for the menu. About is
		// state 7, left with the right soft key.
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
		// Choosing 48 turns sound off and hides that entry, index 0, so the highlight falls on 49.
		Phone.choose(view.settingsMenu, 48);
		assertFalse(view.soundOn);
		assertEquals(49, view.settingsMenu.firstId + view.settingsMenu.selected);
		assertTrue(view.settingsMenu.hidden[0]);
		// With sound off, the track of a lost unit still vibrates.
		Device phone = DeviceFactory.getDevice();
		int[] vibrations = {0};
		// The proxy counts vibrate calls on the emulator's device and passes every call on. The
		// real device is put back before the count is checked.
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) ->
				{
					if(method.getName().equals("vibrate"))
						vibrations[0]++;
					return method.invoke(phone, args);
				}));
		view.soundPending = false;
		view.playTrack(3);
		DeviceFactory.setDevice(phone);
		assertEquals(1, vibrations[0]);
		Phone.choose(view.settingsMenu, 50);
		assertFalse(view.vibrateOn);
		assertEquals(51, view.settingsMenu.firstId + view.settingsMenu.selected);
		// The panel, drawn at x 20, holds its widest entry within the screen.
		assertTrue(20 + view.settingsMenu.width + 20 <= 128);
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
		// pauseApp shows state 15, and startApp returns to the screen that was open, Help (6).
		assertEquals(15, view.state);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertEquals(6, view.state);
		Phone.key(Phone.FIRE);
		// The main menu draws only on demand: resumed, it is drawn again.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(view.repaintNeeded);
	}

	@Test
	public void e_exitClosesTheMidletAndKeepsTheSettings()
	{
		GameView view = Phone.view;
		MIDlet midlet = GameMIDlet.getInstance();
		Phone.choose(view.mainMenu, 32);
		// Exit (32) clears gameThread, and the emulator no longer holds this MIDlet as its current
		// one.
		assertNull(view.gameThread);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Started again, the game reads the settings it left.
		GameView again = new GameView();
		// A new GameView reads back the sound and vibration settings that c_ turned off.
		again.loadOptions();
		assertFalse(again.soundOn);
		assertFalse(again.vibrateOn);
	}

}
