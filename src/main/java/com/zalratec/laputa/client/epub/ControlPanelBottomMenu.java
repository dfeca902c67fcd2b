/*
 * Each of the three constructors forwards to the matching AbsoluteLayout constructor and then
 * calls initContentView, whose body is empty, so the view adds no children or behavior of its own.
 */
package com.zalratec.laputa.client.epub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

public class ControlPanelBottomMenu extends AbsoluteLayout {

	public ControlPanelBottomMenu(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initContentView();
	}

	public ControlPanelBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}

	public ControlPanelBottomMenu(Context context) {
		super(context);
		initContentView();
	}

	private void initContentView() {
		
	}
}
