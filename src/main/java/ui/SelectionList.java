/*
 * Adds fire-key activation to the scrolling list, passing the selected item, or null if none, to
 * onItemActivated; onItemChanged is a hook items can call.
 */
package ui;

import javax.microedition.lcdui.Image;

public class SelectionList extends ScrollList {
	public SelectionList(Image icon, String title) {
		super(icon, title);
	}
	
	protected void handleKeys() {
		super.handleKeys();
		if (fireHeld)
			activateSelected();
	}
	
	protected final void activateSelected() {
		onItemActivated(getSelectedItem());
	}

	protected void onItemActivated(Widget item) {
	}
	
	protected void onItemChanged(Widget item) {
	}
}
