/*
 * Checks the Menu rules of selection, scrolling and hiding, and the TextRenderer rules of width,
 * wrapping and paging, on objects made directly. A boot is needed only to provide the font image
 * and the text resource.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules of Menu and TextRenderer that the screens rest on.
 */
public class MenuTextRulesTest
{

	@Test
	public void menuSkipsHiddenEntriesAndStaysAtTheEnds()
	{
		// Menu(5, 10) has ids 10 to 14 at indices 0 to 4, and ids 11 and 14 are hidden. Down goes
		// 0 to 2 to 3 and then stays on 3; up comes back to 0 and stays there.
		Menu menu = new Menu(5, 10);
		menu.setHidden(11, true);
		menu.setHidden(14, true);
		menu.adjust(false);
		assertEquals(2, menu.selected);
		menu.adjust(false);
		menu.adjust(false);
		assertEquals(3, menu.selected);
		menu.adjust(true);
		menu.adjust(true);
		menu.adjust(true);
		assertEquals(0, menu.selected);
		assertEquals(3, menu.fitRows(0, 4));
	}

	@Test
	public void menuScrollsToKeepTheSelectionAmongTheDrawnRows()
	{
		Menu menu = new Menu(8, 0);
		// With index 1 hidden, five downs go 0, 2, 3, 4, 5, 6.
		menu.maxVisible = 3;
		menu.setHidden(1, true);
		for(int k = 0; k < 5; k++)
			menu.adjust(false);
		assertEquals(6, menu.selected);
		// Shown entries 4, 5 and 6 are the three rows drawn.
		assertEquals(4, menu.scrollTop);
		for(int k = 0; k < 5; k++)
			menu.adjust(true);
		assertEquals(0, menu.scrollTop);
	}

	@Test
	public void menuRebuildLeavesAHiddenSelection()
	{
		Menu menu = new Menu(4, 0);
		menu.selected = 2;
		menu.setHidden(2, true);
		// rebuild moves a hidden selection to the next shown entry (2 to 3), or back to the last
		// shown one when none follows (3 to 1). addItem(3) shows entry 3 and selects it.
		menu.rebuild();
		assertEquals(3, menu.selected);
		menu.setHidden(3, true);
		menu.rebuild();
		assertEquals(1, menu.selected);
		menu.addItem(3);
		assertEquals(3, menu.selected);
		assertFalse(menu.hidden[3]);
	}

	@Test
	public void textWrapsPagesAndScrollsWithinBounds() throws Exception
	{
		Phone.boot();
		TextRenderer font = new TextRenderer("/text.res", Image.createImage("/font_image.png"), 30);
		font.setSpan(0, 203);
		// A width is charWidth per character: eight characters for entry 27.
		assertEquals(font.charWidth * "New game".length(), font.widthOf(27));
		font.showMessage(82, 112, 96);
		assertTrue(font.lineCount > 7);
		assertTrue(font.textWidth <= 112);
		// 96 px hold 9 lines of 10 px; the rest scroll.
		assertEquals(font.lineCount - 9, font.scrollMax);
		assertEquals(9 * 10, font.pageHeight());
		// Scrolling clamps to 0 and scrollMax, and resetPage puts scrollPos back to 0.
		font.scrollDown(100);
		assertEquals(font.scrollMax, font.scrollPos);
		font.scrollUp(100);
		assertEquals(0, font.scrollPos);
		font.scrollDown(3);
		font.resetPage(0);
		assertEquals(0, font.scrollPos);
		// Less than a line of height makes one page of every line.
		font.showMessage(85, 85, 0);
		assertTrue(font.lineCount > 1);
		assertEquals(0, font.scrollMax);
		assertEquals(font.lineCount * 10, font.pageHeight());
	}

}
