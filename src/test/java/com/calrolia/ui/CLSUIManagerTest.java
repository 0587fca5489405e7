/*
 * Covers CLSUIManager's static helpers: centring a window, showing an HTML message dialog, window
 * and global key bindings, and component path names. Global bindings live in a registry shared by
 * the whole program, so every test that registers one unregisters it in finally.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.onEdt;
import static com.calrolia.ui.SwingTestSupport.robot;
import static com.calrolia.ui.SwingTestSupport.show;
import static com.calrolia.ui.SwingTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CLSUIManagerTest
{
	/**
	 * Polls every 100 ms for up to five seconds, because the dialog is shown asynchronously.
	 */
	static Dialog findDialog(String title) throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			for (Window window : Window.getWindows())
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle()))
					return (Dialog) window;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void placesWindowsAndShowsDialogs() throws Exception
	{
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("placed");
			f.setSize(200, 100);
			CLSUIManager.centerWindowOnScreen(f);
			return f;
		});
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Centred within the usable screen bounds: in a 1024x768 area at the origin, the 200x100
		// frame lands at (412, 334).
		assertEquals(screen.x + (screen.width - 200) / 2, frame.getX());
		assertEquals(screen.y + (screen.height - 100) / 2, frame.getY());

		// Posted with invokeLater because the message dialog is modal and blocks its caller until
		// it is closed; the test thread finds it by title and disposes of it.
		SwingUtilities.invokeLater(() -> CLSUIManager.showHTMLMessageDialog(null, "Saved", "All <b>done</b>"));
		Dialog dialog = findDialog("Saved");
		assertNotNull(dialog);
		onEdt(() -> { dialog.dispose(); return null; });
		frame.dispose();
	}

	@Test
	public void windowAndGlobalShortcutsFire() throws Exception
	{
		AtomicInteger windowAction = new AtomicInteger();
		AtomicInteger global = new AtomicInteger();
		JTextField field = onEdt(() -> new JTextField(10));
		JFrame frame = show(field);
		CLSKeyBinding binding = new CLSKeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), "global", () -> global.incrementAndGet());
		try
		{
			onEdt(() -> {
				CLSUIManager.addAction(frame, KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK, new AbstractAction("window")
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						windowAction.incrementAndGet();
					}
				});
				CLSUIManager.registerKeyBinding(binding);
				return null;
			});
			// type presses Control, then W, and releases them in reverse order, as a real chord
			// would.
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_W);
			assertEquals(1, windowAction.get());
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_G);
			assertEquals(1, global.get());
			assertTrue(CLSUIManager.isRegisteredKeyStroke(binding.getKeyStroke()));
		}
		finally
		{
			CLSUIManager.unregisterKeyBinding(binding);
			frame.dispose();
		}
	}

	@Test
	public void disabledGlobalBindingDoesNotFire() throws Exception
	{
		AtomicInteger global = new AtomicInteger();
		JTextField field = onEdt(() -> new JTextField(10));
		JFrame frame = show(field);
		CLSKeyBinding binding = new CLSKeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "off", () -> global.incrementAndGet());
		binding.setEnabled(false);
		try
		{
			onEdt(() -> { CLSUIManager.registerKeyBinding(binding); return null; });
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_T);
			// Gives a wrongly dispatched binding time to run before the count is checked.
			robot.delay(200);
			assertEquals(0, global.get());
		}
		finally
		{
			CLSUIManager.unregisterKeyBinding(binding);
			frame.dispose();
		}
	}

	@Test
	public void bindingsMayUnregisterThemselvesAsTheyFire() throws Exception
	{
		AtomicInteger fired = new AtomicInteger();
		JFrame frame = show(onEdt(() -> new JTextField(10)));
		// An array lets each lambda refer to its own binding, which does not yet exist when the
		// lambda is created.
		CLSKeyBinding[] once = new CLSKeyBinding[2];
		for (int i = 0; i < once.length; i++)
		{
			final int index = i;
			once[i] = new CLSKeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK), "once" + i, () -> { fired.incrementAndGet(); CLSUIManager.unregisterKeyBinding(once[index]); });
		}
		try
		{
			onEdt(() -> { CLSUIManager.registerKeyBinding(once[0]); CLSUIManager.registerKeyBinding(once[1]); return null; });
			type(KeyEvent.VK_CONTROL, KeyEvent.VK_U);
			// Both bindings share Control+U and each unregisters itself while firing; a count of
			// two shows that removal during dispatch does not skip the other binding.
			assertEquals(2, fired.get());
		}
		finally
		{
			CLSUIManager.unregisterKeyBinding(once[0]);
			CLSUIManager.unregisterKeyBinding(once[1]);
			frame.dispose();
		}
	}

	@Test
	public void pathNameEndsAtAnUnnamedRoot() throws Exception
	{
		String path = onEdt(() -> {
			JPanel panel = new JPanel();
			JButton button = new JButton("OK");
			button.setName("ok");
			panel.add(new JButton("other"));
			panel.add(button);
			return CLSUIManager.getComponentPathName(button);
		});
		// The path runs from the named button up to its unnamed parent panel, which is the root
		// here.
		assertEquals("ok/JPanel0", path);
	}
}
