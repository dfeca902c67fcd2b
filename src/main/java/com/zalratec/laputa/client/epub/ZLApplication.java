package com.zalratec.laputa.client.epub;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The application with its actions, the button panels that show their states, and the widget that
 * shows its view.
 */
public abstract class ZLApplication extends org.geometerplus.zlibrary.core.application.ZLApplication {

	public static ZLApplication Instance() {
		return (ZLApplication) org.geometerplus.zlibrary.core.application.ZLApplication.Instance();
	}

	public interface ButtonPanel {
		void hide();
		void updateStates();
	}

	protected abstract class ZLAction {
		public boolean isEnabled() {
			return true;
		}

		public abstract void run();
	}

	private static View ourWidget;
	private final HashMap<String, ZLAction> myIdToActionMap = new HashMap<String, ZLAction>();
	private final List<ButtonPanel> myButtonPanels = new ArrayList<ButtonPanel>();

	/**
	 * The widget that shows the current view; it registers itself when it is created.
	 */
	public static void setWidget(View widget) {
		ourWidget = widget;
	}

	protected final Activity getActivity() {
		final Context context = ourWidget == null ? null : ourWidget.getContext();
		return context instanceof Activity ? (Activity) context : null;
	}

	protected final void addAction(String actionId, ZLAction action) {
		myIdToActionMap.put(actionId, action);
	}

	public final boolean isActionEnabled(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isEnabled();
	}

	public final void doAction(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		if (action != null && action.isEnabled()) {
			action.run();
		}
	}

	public final void registerButtonPanel(ButtonPanel panel) {
		myButtonPanels.add(panel);
	}

	protected final void unregisterButtonPanels() {
		myButtonPanels.clear();
	}

	public void repaintView() {
		if (ourWidget != null) {
			ourWidget.postInvalidate();
		}
	}

	/**
	 * Called after the widget drew the view; the panels then show the actions' current states.
	 */
	public void onRepaintFinished() {
		for (ButtonPanel panel : myButtonPanels) {
			panel.updateStates();
		}
	}
}
