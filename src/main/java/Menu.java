/**
 * A list of text ids firstId .. firstId + count - 1. Entry k is skipped while hidden[k] is set.
 * GameView draws it (drawPanel) and sizes it (layoutMenu).
 */
public class Menu
{

	public int count;

	public int firstId;

	public boolean[] hidden;

	/**
	 * Index of the entry, from 0 to count - 1, not its text id.
	 */
	public int selected = 0;

	public int scrollTop = 0;

	public int maxVisible;

	public int width;

	public int height;

	public Menu(int count, int firstId)
	{
		this.count = count;
		this.firstId = firstId;
		hidden = new boolean[count];
		maxVisible = count;
	}

	/**
	 * Does not move the selection; rebuild has to follow if the selected entry was hidden.
	 */
	public void setHidden(int id, boolean hide)
	{
		hidden[id - firstId] = hide;
	}

	public void addItem(int id)
	{
		hidden[id - firstId] = false;
		selected = id - firstId;
		rebuild();
	}

	public int fitRows(int from, int to)
	{
		int rows = 0;
		for(int k = from; k <= to; k++)
			if(!hidden[k])
				rows++;
		return rows;
	}

	public void adjust(boolean up)
	{
		int k = selected;
		do
		{
			// Example: with entry 1 hidden, moving down from 0 lands on 2.
			k += up ? -1 : 1;
		}
		while(k >= 0 && k < count && hidden[k]);
		// At either end the selection stays where it is.
		if(k >= 0 && k < count)
			selected = k;
		keepVisible();
	}

	public void rebuild()
	{
		// If every entry is hidden, both adjust calls leave the selection where it was.
		if(selected >= count)
			selected = count - 1;
		// A hidden selection moves to the next shown entry, or else to the previous one.
		if(hidden[selected])
		{
			adjust(false);
			if(hidden[selected])
				adjust(true);
		}
		keepVisible();
	}

	/**
	 * drawPanel draws the first maxVisible shown entries from scrollTop, so scrollTop follows the
	 * selection until it is among them.
	 */
	private void keepVisible()
	{
		if(scrollTop > selected)
			scrollTop = selected;
		// Example: maxVisible 3, nothing hidden, selected 5 and scrollTop 0: fitRows(0, 5) is 6,
		// so scrollTop climbs to 3, where entries 3 to 5 fill the three rows.
		while(fitRows(scrollTop, selected) > maxVisible)
			scrollTop++;
	}

}
