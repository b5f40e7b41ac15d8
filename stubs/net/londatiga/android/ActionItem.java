/*
 * Small working replacement for the QuickAction library's ActionItem (net.londatiga.android), which no
 * registry serves: an action id, an icon and the sticky flag, the members the app calls.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Unlike the library's ActionItem, this stub keeps no title.
 */
public class ActionItem {

	private final int actionId;
	private final Drawable icon;
	private boolean sticky;

	public ActionItem(int actionId, Drawable icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSticky() {
		return sticky;
	}

	/** A sticky item keeps the popup open when clicked. */
	public ActionItem setSticky(boolean sticky) {
		this.sticky = sticky;
		return this;
	}
}
