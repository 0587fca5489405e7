package com.calrolia.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

/**
 * Tray icon that shows a Swing popup menu.
 *
 */
public class CLSTrayIcon extends TrayIcon {
	/**
	 * Static, so it is registered once for all tray icons and never removed.
	 */
	static AWTEventListener globalEventListener = null;

	private JPopupMenu popupMenu = null;

	private final JLabel popupInvoker = new JLabel();

	// Set up tray icon listener used for displaying popup menu
	public CLSTrayIcon(Image image, String hint, JPopupMenu popupMenu) {
		super(image, hint);

		initPopupMenu();
		setPopupMenu(popupMenu);
	}

	/**
	 * Tests ancestors only, starting at the parent, and returns null when none is a Window.
	 */
	private Window getParentWindow(Container c) {
		while(c != null) {
			c = c.getParent();
			if(c instanceof Window)
				return (Window) c;
		}
		return null;
	}

	private void initPopupMenu() {
		// Global event listener that intercepts all tray icon mouse events.
		if(globalEventListener == null) {
			globalEventListener = new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent e) {
					// Applies to mouse events from every TrayIcon, not only this class.
					if(e.getSource() instanceof TrayIcon)
						e.setSource(null); // Do not pass the tray icon event any further.
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(globalEventListener, AWTEvent.MOUSE_EVENT_MASK);
		}
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// Clear the source of the event so it is not passed any further.
				e.setSource(null);

				if(popupMenu == null) return;

				switch(e.getButton()) {
					// Left click
					case MouseEvent.BUTTON1 :
						if(e.getClickCount() > 1) { // Double click performs the first action of the menu
							// Only a button in the first slot is triggered; any other component is
							// ignored.
							Component c = popupMenu.getComponent(0);
							if(c instanceof AbstractButton)
								((AbstractButton) c).doClick();
						}
						break;
					// Right click
					case MouseEvent.BUTTON3:
						// An invoker makes Swing track the menu as an open popup menu, so choosing an
						// item closes it. The tray icon is no component, so a hidden one stands in.
						popupMenu.setInvoker(popupInvoker);
						popupMenu.setLocation(e.getX(), e.getY());
						popupMenu.setVisible(true);

						// Keep the window holding the popup menu on top.
						Window w = getParentWindow(popupMenu);
						w.setAlwaysOnTop(true);

						break;
				}
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
	}

	/**
	 * Final because the constructor calls it, so a subclass cannot override it and run before its
	 * own fields are set.
	 */
	public final void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}
}
