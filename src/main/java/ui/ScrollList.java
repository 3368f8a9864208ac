/*
 * A screen holding a vertical list of widgets, tracking their total height, the selected index and
 * scrollOffset, the first item painted. drawContent paints from scrollOffset until the content
 * height is passed, recording how many items fit and where the list starts; the up and down keys
 * call navigate, which uses those recorded values to wrap, skip unfocusable items and adjust
 * scrolling. Appending picks the first focusable item as the selection while none is selected.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollList extends BaseScreen {
	private final Vector items = new Vector();
	private int totalHeight;
	/**
	 * -1 means no selection.
	 */
	private int selectedIndex = -1;
	private int scrollOffset;
	/**
	 * Content taller than this gets scroll arrows.
	 */
	protected static final int scrollThreshold = MainCanvas.SCREEN_HEIGHT - BaseScreen.TOP_Y - BaseScreen.TITLE_HEIGHT + 5;
	public static final int itemWidth = MainCanvas.SCREEN_WIDTH - 2;
	protected static final int scrollLimit = BaseScreen.TOP_Y + scrollThreshold;
	private int visibleCount = 0;
	private int viewY;

	public ScrollList(Image icon, String title) {
		setIconAndTitle(icon, title);
	}
	
	public final void append(Widget item) {
		items.addElement(item);
		trackItem(item);
	}
	
	public final Widget getItem(int i) {
		return (Widget) items.elementAt(i);
	}
	
	private final void trackItem(Widget item) {
		totalHeight += item.getItemHeight();
		if (selectedIndex == -1 && item.isFocusable())
			selectedIndex = indexOf(item);
	}
	
	/**
	 * An index at or past the end appends instead.
	 */
	public final void insertItem(Widget item, int index) {
		if (items.size() > index) {
			items.insertElementAt(item, index);
			trackItem(item);
		} else
			append(item);
	}
	
	public final int size() {
		return items.size();
	}
	
	public final void drawContent(Graphics g, int x, int y) {
		viewY = y;
		int count = size();
		if (count == 0)
			return;
			
		int y2 = y + 1;
		int visible = 0;
		for (int i = scrollOffset; i < count; ++i) {
			Widget item = (Widget) items.elementAt(i);
			int height = item.getItemHeight();
			// The highlight is only drawn when x is 0.
			item.paintSelected(g, x, y2, i == selectedIndex && x == 0);
			y2 += height + 1;
			// The item that crosses the bottom is painted but not counted as visible.
			if (y2 > CONTENT_HEIGHT)
				break;
			++visible;
		}
		
		visibleCount = visible;

		if (totalHeight > scrollThreshold)
			drawDirectionArrows(g, x, CONTENT_HEIGHT + 2, selectedIndex > 0, selectedIndex < size() - 1);
	}
	
	protected void handleKeys() {
		if (downHeld)
			moveSelection(1);
	 	else if (upHeld)
			moveSelection(-1);
	}
	
	private final void moveSelection(int delta) {
		navigate(selectedIndex, delta);
	}
	
	/**
	 * Returns at once when there is no focusable item, which also guarantees the recursion below
	 * ends. Past the top it wraps to the last item and scrolls back by the visible count, e.g. 12
	 * items with 5 visible give target 11 and offset 6; past the bottom it wraps to 0.
	 */
	private final void navigate(int current, int delta) {
		if (size() < 1 || firstFocusable() == null)
			return;
			
		int target = current + delta;
		if (target < 0) {
			target = items.size() - 1;
			int offset = target - visibleCount;
			if (offset < 0)
				offset = 0;
			scrollOffset =  offset;
	 	} else if (target >= items.size()) {
			target = 0;
			scrollOffset = 0;
		}
			
		// Scrolls down until every item from scrollOffset through the target fits below the list's
		// top.
		while (exceedsView(viewY, scrollOffset, target))
			++scrollOffset;
				
		Widget item = (Widget) items.elementAt(target);
		if (item.isFocusable()) {
			selectedIndex = target;
			// Landing on the first focusable item scrolls to the top so any items above it show; a
			// target at or above the offset is scrolled to with one item above it.
			if (isSelected(item))
				scrollOffset = 0;
			else if (scrollOffset >= target) {
				scrollOffset = target;
				if (target - 1 >= 0)
					scrollOffset = target - 1;
			}
		} else
			navigate(target, delta);
	}
	
	private boolean exceedsView(int y, int s, int to) {
		for (int i = s; i <= to; ++i) {
			Widget item = (Widget) items.elementAt(i);
			y += item.getItemHeight();
			if (y > CONTENT_HEIGHT)
				return true;
		}
		return false;
	}
	
	private final boolean isSelected(Widget item) {
		return firstFocusable() == item;
	}
	
	private final Widget firstFocusable() {
		int count = items.size();
		for (int i = 0; i < count; ++i) {
			Widget item = (Widget) items.elementAt(i);
			if (item.isFocusable())
				return item;
		}
		return null;
	}

	protected final int getSelectedIndex() {
		return selectedIndex;
	}
	
	protected final Widget getSelectedItem() {
		if (selectedIndex < 0)
			return null;
				
		return (Widget) items.elementAt(selectedIndex);
	}
	
	/**
	 * Indices past the end fall back to 0, and indices above 5 are scrolled so five rows sit above
	 * them, e.g. 8 gives offset 3.
	 */
	public final void setSelectedIndex(int n) {
		if (n >= size())
			n = 0;
		selectedIndex = n;
		scrollOffset = 0;
		if (n > 5)
			scrollOffset = n - 5;
	}
	
	public final void selectItem(Widget item) {
		// An item not in the list yields -1, leaving no selection.
		selectedIndex = indexOf(item);
		scrollOffset = 0;
	}
	
	private int indexOf(Widget item) {
		return items.indexOf(item);
	}
	
	protected final void clearItems() {
		items.removeAllElements();
		scrollOffset = 0;
		selectedIndex = -1;
		totalHeight = 0;
	}
	
	public final void selectFirst() {
		selectItem(firstFocusable());
	}
}
