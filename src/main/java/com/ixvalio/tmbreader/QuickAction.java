/*
 * Builds a vertical list of text rows inside a focusable PopupWindow, adding one row per
 * addActionItem call. Rows must be added before show, because show measures the list to place the
 * popup above the anchor.
 */
package com.ixvalio.tmbreader;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu shown just above its anchor, one row per ActionItem with its icon and title.
 */
public class QuickAction {
	private final View anchor;
	private final LinearLayout list;
	private final PopupWindow window;
	private int animStyle;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		list = new LinearLayout(anchor.getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// Focusable, so the popup takes touches and the Back key while open.
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background set and outside touches enabled, a touch outside the popup closes it.
		window.setBackgroundDrawable(new ColorDrawable(0xEE222222));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		Context context = anchor.getContext();
		// 10 dp in pixels, truncated. At density 2 this is 20 px, so each row gets 20 px padding
		// on the left, top and bottom, and 40 px on the right.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(0xFFFFFFFF);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		row.setCompoundDrawablePadding(pad);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setOnClickListener(item.listener);
		list.addView(row);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The popup has not been laid out yet, so the list is measured without limits to learn its
		// height.
		list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Places the popup's bottom edge on the anchor's top edge. For example, an anchor at y 800
		// and a list 300 px tall gives y 500.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0],
				location[1] - list.getMeasuredHeight());
	}

	public void dismiss() {
		window.dismiss();
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}
}
