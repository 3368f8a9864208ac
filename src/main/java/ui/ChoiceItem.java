/*
 * Acts as a drop-down field whose choices sit in a CallbackList created with this item as its
 * callback. The setItems methods fill that list from string arrays. paintAt draws the chosen text
 * in a box with an arrow and, when present, a sprite frame matching the selected index. When the
 * list reports back through callBack, an OK result copies the selected item's text and notifies
 * the owning SelectionList. The owner screen is then pushed back in either case.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.account.Commands;
import app.core.Callback;

public final class ChoiceItem extends Widget implements Callback {

	private String text;
	private String displayText;
	/**
	 * The pop-up choice list; it calls back into this item when closed.
	 */
	private final CallbackList list;
	private final SelectionList owner;

	private final Image icon;
	private final Sprite sprite;

	/**
	 * Constructor
	 */
	public ChoiceItem(Image icon, Sprite sprite, String text, SelectionList owner) {
		setText(text);

		this.icon = icon;
		this.sprite = sprite;

		this.owner = owner;

		// The list is titled with the item's initial text and shares its icon and sprite.
		list = new CallbackList(icon, text, sprite, this);
			
	}

	public void setItems(String[] strings) {
		list.clearItems();
		for (int i = 0; i < strings.length; i++) {
			// Items added here and through setItemsFromDelimited get sprite index -1, while
			// setItemsWithSprite uses each item's position.
			addItem(strings[i], -1);
		}
	}

	/**
	 * Each item's text is what follows the second delimiter.
	 */
	public void setItemsFromDelimited(String[] strings, char delim) {

		int pos;

		list.clearItems();
		for (int i = 0; i < strings.length; i++) {
			// Find the second occurrence of the delimiter
			pos = strings[i].indexOf(delim);
			// For example, "a|b| Name" gives pos 1 and then 3, and substring(4).trim() yields
			// "Name". With fewer than two delimiters the second search returns -1, so the whole
			// string is kept.
			pos = strings[i].indexOf(delim, pos + 1);
			addItem(strings[i].substring(pos + 1).trim(), -1);
		}
	}


	public void setItemsWithSprite(String[] strings, char delim, Sprite sprite) {
		int pos;

		list.clearItems();
		for (int i = 0; i < strings.length; i++) {
			// Find the first occurrence of the delimiter
			pos = strings[i].indexOf(delim);
			// The text after the first delimiter becomes the item, and row i gets sprite index i.
			addItem(strings[i].substring(pos + 1).trim(), i);
		}
	}

	private void addItem(String s, int sprite) {
		list.addItem(s, sprite);
	}

	public CallbackList getList() {
		return list;
	}

	public void setText(String text) {
		this.text = text;
		// Text as wide as the box or wider is cut to fitLength - 1 characters followed by "...".
		if (getFont().measureWidth(text) >= ITEM_WIDTH) {
			int charsThatFit = getFont().fitLength(text, ITEM_WIDTH);
			displayText = text.substring(0, charsThatFit-1) + "...";

		}else{
			displayText = text;
		}
	}

	public void select(int i) {
		list.setSelectedIndex(i);
		setText(((IconTextItem)list.getSelectedItem()).getText());
	}

	protected boolean isFocusable() {
		return true;
	}

	protected BitmapFont getFont() {
		return BitmapFont.PLAIN;
	}

	/**
	 * Draws the sprite or icon, then the text box with its drop-down arrow.
	 */
	protected void paintAt(Graphics g, int x, int y) {
		int left;
		int top;

		left = x;
		left += 2; // padding

		MainCanvas.getInstance().clipToScreen(g);

		if (sprite != null) {
			// The sprite frame follows the list's selected index, so the frames must line up with
			// the items.
			sprite.setFrame(getSelectedIndex());

			top = y + (getItemHeight() - sprite.getHeight()) / 2;

			sprite.setPosition(left, top);
			sprite.paint(g);
			left += sprite.getWidth() + 2;
		}else if (icon != null) {
			top = y + (getItemHeight() - icon.getHeight()) / 2;
			g.drawImage(icon, left, top, Graphics.LEFT | Graphics.TOP);
			left += icon.getWidth() + 2;
		}

		// Draw the selection box behind the text, white if not currently selected
		if (selected) {
			g.setColor(0xdff7fb);
		} else {
			g.setColor(0xffffff);
		}
		g.fillRect(left, y + (getItemHeight() - ITEM_HEIGHT) / 2, ITEM_WIDTH, ITEM_HEIGHT);

		top = y + (getItemHeight() - getFont().height) / 2;
		getFont().drawText(g, displayText, left+3, top);

		// Drawing the border
		top = y;

		MainCanvas.getInstance().clipToScreen(g);
		g.setColor(0x000000);
		g.drawRect(left, top, ITEM_WIDTH, ITEM_HEIGHT);

		// Drawing menu arrow
		final int ARROW_SIZE = 5;
		// Right-aligns the arrow inside the box, inset by half the vertical slack. For example,
		// with ITEM_HEIGHT 20 and size 5 the inset is (20 - 10) / 2 = 5, giving arrowX = left +
		// ITEM_WIDTH - 10.
		final int arrowX = left + ITEM_WIDTH - ARROW_SIZE - ((ITEM_HEIGHT - (ARROW_SIZE * 2)) / 2);
		final int arrowY = top + (ITEM_HEIGHT / 2);
		GraphicsUtil.drawArrow(g, arrowX, arrowY, ARROW_SIZE, true, false, false);

		// Now draw the highlighted border and a smaller arrow if it's selected
		if (selected) {
			g.setColor(0x508ffc);
			g.drawRect(left+1, top+1, ITEM_WIDTH-2, ITEM_HEIGHT-2);
			final int smallArrowX = left + ITEM_WIDTH - (ARROW_SIZE-1) - ((ITEM_HEIGHT - ((ARROW_SIZE-1) * 2)) / 2);
			GraphicsUtil.drawArrow(g, smallArrowX, arrowY, ARROW_SIZE-1, true, false, false);
		}
	}

	public String toString() {
		return text;
	}

	public String getText() {
		return text;
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}

	public void callBack(Object caller, Object data) {
		// Compared by identity; any other result, such as back, leaves the text unchanged.
		if(data == Commands.okCommand) {
			setText(((IconTextItem)list.getSelectedItem()).getText());
			owner.onItemChanged(this);
		}
		// Always returns to the owner with direction 0, which slides it in from the left.
		MainCanvas.getInstance().pushScreen(owner, 0);
	}
}
