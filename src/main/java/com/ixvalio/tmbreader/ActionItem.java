package com.ixvalio.tmbreader;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of a QuickAction menu: its title, icon and click listener.
 */
public class ActionItem {
	/**
	 * Package-private so QuickAction reads them directly when it builds the row.
	 */
	String title;
	Drawable icon;
	View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
