import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest
{

	@Test
	public void bootShowsSplashThenMainMenu()
	{
		GameView view = Phone.boot();
		assertNotNull(view.images[1]);
		Phone.mainMenu();
		assertEquals(27, view.mainMenu.firstId + view.mainMenu.selected);
	}

}
