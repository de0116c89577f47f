/*
 * Loads a span of texts from a UTF-8 resource and draws them with a fixed-width bitmap font.
 * setSpan must run before any text is read. showMessage then wraps one text into lines, and
 * drawMessage, the scroll methods and resetPage show a page of those lines starting at scrollPos.
 * Widths come from character counts alone, so measuring and drawing use the same charWidth +
 * spacing step.
 */
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the texts of text.res with the fixed-width glyphs of a font image. The image holds the
 * printable ASCII characters 32 to 126 in rows of glyphsPerRow cells.
 */
public class TextRenderer
{

	public int charWidth;

	public int spacing = 0;

	public int charHeight;

	public int lineCount;

	public int textWidth;

	public int scrollPos;

	public int scrollMax;

	private String path;

	private Image glyphs;

	private int glyphsPerRow;

	private String[] texts;

	private int firstId;

	private String[] lines = new String[0];

	private int pageLines;

	public TextRenderer(String path, Image glyphs, int glyphsPerRow)
	{
		this.path = path;
		this.glyphs = glyphs;
		this.glyphsPerRow = glyphsPerRow;
		charWidth = glyphs.getWidth() / glyphsPerRow;
		// The number of rows is 95 glyphs divided by glyphsPerRow, rounded up: 16 per row gives 6
		// rows, so an image 60 px high makes charHeight 10.
		charHeight = glyphs.getHeight() / ((95 + glyphsPerRow - 1) / glyphsPerRow);
	}

	/**
	 * Reads the texts first to last: text.res holds one UTF-8 line per id, from id 0.
	 */
	public void setSpan(int first, int last) throws Exception
	{
		InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
		texts = new String[last - first + 1];
		firstId = first;
		StringBuffer line = new StringBuffer();
		int id = 0;
		int c;
		// Reading stops after the line of id last; the lines before first are read and dropped.
		while(id <= last && (c = reader.read()) != -1)
		{
			if(c != '\n')
			{
				line.append((char)c);
				continue;
			}
			// A final line with no newline is never stored, and text returns an empty string for
			// it.
			if(id >= first)
				texts[id - first] = line.toString();
			line.setLength(0);
			id++;
		}
		reader.close();
	}

	private String text(int id)
	{
		String s = texts[id - firstId];
		return s == null ? "" : s;
	}

	private int stringWidth(String s)
	{
		// Spacing follows every character, the last one included.
		return s.length() * (charWidth + spacing);
	}

	public int widthOf(int id)
	{
		return stringWidth(text(id));
	}

	private int lineStep()
	{
		return charHeight + 2;
	}

	/**
	 * anchor is a Graphics anchor: HCENTER centres the text on x, RIGHT ends it at x, else it starts
	 * at x.
	 */
	private void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		for(int k = 0; k < s.length(); k++)
		{
			int glyph = s.charAt(k) - 32;
			// Characters outside the font are drawn as '?'.
			if(glyph < 0 || glyph >= 95)
				glyph = '?' - 32;
			// Glyph 0 is the space: it draws nothing but still advances.
			if(glyph != 0)
				g.drawRegion(glyphs, (glyph % glyphsPerRow) * charWidth, (glyph / glyphsPerRow) * charHeight, charWidth,
						charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth + spacing;
		}
	}

	public void drawTextAligned(Graphics g, int id, int x, int y, int anchor)
	{
		drawString(g, text(id), x, y, anchor);
	}

	public void drawNumber(Graphics g, int n, int x, int y, int anchor)
	{
		drawString(g, String.valueOf(n), x, y, anchor);
	}

	/**
	 * Wraps text id at spaces into lines at most width px wide. height px is one page; less than a
	 * line makes one page of all lines.
	 */
	public void showMessage(int id, int width, int height)
	{
		String s = text(id);
		Vector wrapped = new Vector();
		int start = 0;
		while(start < s.length())
		{
			int end = start;
			int next = s.indexOf(' ', start);
			// Takes whole words while they fit; a word longer than the line is cut.
			while(true)
			{
				int wordEnd = next < 0 ? s.length() : next;
				// Example with charWidth 6, spacing 0 and width 30: "ab cdefgh ij" wraps to "ab",
				// then "cdefg" cut from the overlong word, then "h ij".
				if(stringWidth(s.substring(start, wordEnd)) > width)
					break;
				end = wordEnd;
				if(next < 0)
					break;
				next = s.indexOf(' ', next + 1);
			}
			if(end == start)
				end = start + Math.max(1, width / (charWidth + spacing));
			if(end > s.length())
				end = s.length();
			wrapped.addElement(s.substring(start, end));
			start = end;
			// Spaces at a break are dropped rather than starting the next line.
			while(start < s.length() && s.charAt(start) == ' ')
				start++;
		}
		lineCount = wrapped.size();
		lines = new String[lineCount];
		wrapped.copyInto(lines);
		textWidth = 0;
		for(int k = 0; k < lineCount; k++)
			if(stringWidth(lines[k]) > textWidth)
				textWidth = stringWidth(lines[k]);
		// Example: charHeight 10 gives a 12 px line step, so 50 px holds 4 lines.
		pageLines = height / lineStep();
		if(pageLines < 1)
			pageLines = lineCount;
		scrollMax = lineCount > pageLines ? lineCount - pageLines : 0;
	}

	/**
	 * Height of the block of lines one page shows.
	 */
	public int pageHeight()
	{
		return Math.min(pageLines, lineCount) * lineStep();
	}

	public void drawMessage(Graphics g, int x, int y, int anchor)
	{
		drawLines(g, x, y, scrollPos, pageLines, anchor);
	}

	public void drawLines(Graphics g, int x, int y, int first, int count, int anchor)
	{
		// Stops at the last line, so a short final page draws fewer lines.
		for(int k = first; k < first + count && k < lineCount; k++)
			drawString(g, lines[k], x, y + (k - first) * lineStep(), anchor);
	}

	public void scrollDown(int n)
	{
		// scrollPos stays within 0 .. scrollMax.
		scrollPos = Math.min(scrollPos + n, scrollMax);
	}

	public void scrollUp(int n)
	{
		scrollPos = Math.max(scrollPos - n, 0);
	}

	public void resetPage(int page)
	{
		scrollPos = page * pageLines;
	}

}
