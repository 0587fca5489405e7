/*
 * Starts trayer as a system tray host and adds a CLSTrayIcon with a popup menu. A right click is
 * simulated by calling the icon's mouse listeners directly; the test then clicks the first menu
 * item and checks that its action ran once and the menu closed.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.click;
import static com.calrolia.ui.SwingTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.junit.Test;

/** Runs Debian's trayer on the Xvfb display as the tray host. */
public class CLSTrayIconTest
{
	@Test
	public void iconSitsInTheTrayAndRightClickShowsItsMenuThatAnItemCloses() throws Exception
	{
		Process trayer = new ProcessBuilder("trayer", "--edge", "top").start();
		try
		{
			// Waits up to five seconds for a tray to appear, then half a second more before using
			// it.
			for (int i = 0; i < 50 && !SystemTray.isSupported(); i++)
				Thread.sleep(100);
			Thread.sleep(500);
			assertTrue(SystemTray.isSupported());
			AtomicInteger opened = new AtomicInteger();
			JPopupMenu menu = onEdt(() -> {
				JPopupMenu m = new JPopupMenu();
				m.add("Open").addActionListener(e -> opened.incrementAndGet());
				m.add("Quit");
				return m;
			});
			CLSTrayIcon icon = new CLSTrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "tray test", menu);
			SystemTray.getSystemTray().add(icon);
			assertTrue(java.util.Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon));
			// MouseEvent needs a Component source and TrayIcon is not a Component, so a JLabel
			// serves as the source. The event is a single right-button click at (40, 10), flagged
			// as a popup trigger.
			MouseEvent rightClick = new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 40, 10, 1, true, MouseEvent.BUTTON3);
			onEdt(() -> {
				for (MouseListener listener : icon.getMouseListeners())
					listener.mouseClicked(rightClick);
				return null;
			});
			assertTrue(onEdt(() -> menu.isVisible()));
			click(menu.getComponent(0), 5, 5);
			assertEquals(1, opened.get());
			assertFalse(onEdt(() -> menu.isVisible()));
			SystemTray.getSystemTray().remove(icon);
		}
		finally
		{
			// Destroyed in finally so the tray host never outlives a failing test.
			trayer.destroy();
		}
	}
}
