/*
 * Keeps a vertical list of bitmap-text items in one font, a selected index and a window of items
 * from firstVisible up to visibleEnd (exclusive). select and its wrapping helpers move the
 * selection and shift the window, restacking the visible items; render draws a highlight bar
 * behind the selected item and then the window. selected starts at -1, so a selection must be made
 * before render.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu
extends Drawable
{
	private Vector items;
	private Sheet font;
	public int selected, firstVisible, visibleEnd, itemCount;
	private int padding;
	public int color;

	public ScrollMenu(Sheet font, int containedItems)
	{
		this.font = font;
		items = new Vector();
		this.padding = 2;
		selected = -1;
		firstVisible = 0;
		visibleEnd = containedItems;
	}

	public final void addItem(String string)
	{
		BitmapText item = new BitmapText(font, string);
		items.addElement(item);
		itemCount = items.size();
		// Height counts only rows inside the window: with a window of 4, a sixth item leaves
		// height at four rows.
		width = Math.max(item.width + padding + padding, width);
		int itemsOnscreen = Math.min(visibleEnd - firstVisible, itemCount);
		height = Math.max((item.height+padding) * itemsOnscreen, height);
		item.setPosition(x, y + (item.height + padding) * (itemsOnscreen - 1));
	}

	public final void select(int item)
	{
		// An invalid or unchanged index keeps selected, but the window checks below still run.
		if (item != selected && item > -1 && item < itemCount) selected = item;

		int vStart;
		// Window 0 to 4, selecting 4: dif is 0, so both bounds move by 1 to 1 to 5 and item 4 sits
		// in the last row.
		int dif = (visibleEnd - selected);
		vStart = selected - (firstVisible);
		// selection at or past the visible end: scroll the window forward
		if (dif <= 0) {

			firstVisible += -dif + 1;
			visibleEnd += -dif + 1;

			for (int i = firstVisible; i < visibleEnd; i++) {
				BitmapText bmt = (BitmapText)items.elementAt(i);

				bmt.setPosition(x, y +
				(bmt.height + padding) * (i-firstVisible));
			}

			return;
		}
		// selection before the first visible item: scroll the window back
		if (vStart < 0) {

			firstVisible += vStart;
			visibleEnd = visibleEnd + vStart;
			for (int i = firstVisible; i < visibleEnd; i++) {
				BitmapText bmt = (BitmapText)items.elementAt(i);

				bmt.setPosition(x, y +
				(bmt.height + padding) * (i-firstVisible));
			}

		}
	}

	public final void selectNext()
	{
		if (selected < itemCount-1)
			select(selected + 1);
			else
		select(0);
	}

	public final void selectPrevious()
	{
		if (selected == 0)
			select(itemCount-1);
			
		else
			select(selected - 1);
	}

	public final void render(Graphics g)
	{
		Drawable highlight = (BitmapText)items.elementAt(selected);
		g.setColor(color);
		g.fillRect(x, highlight.y, width + padding , highlight.height);
		// Stops at the list end when there are fewer items than window rows.
		int vEnd = Math.min(visibleEnd, itemCount);
		for (int i = firstVisible; i < vEnd; i++) {
			BitmapText b = (BitmapText)items.elementAt(i);
			b.paint(g);
		 }
	}

	public final void setPosition(int x, int y)
	{
		super.setPosition(x, y);
		int length = items.size();
		for (int i = 0; i < length; i++) {
			BitmapText b = (BitmapText)items.elementAt(i);
			b.setPosition(x + padding, y);
			y = y + b.height + padding;
		}

	}

}
