/*
 * Shows a CLSPasswordField and checks its caps-lock warning, which appears as a separate JWindow
 * placed relative to the field. warningWindow finds it by scanning every showing JWindow, so the
 * tests assume no other such window is on screen.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.onEdt;
import static com.calrolia.ui.SwingTestSupport.robot;
import static com.calrolia.ui.SwingTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JWindow;

import org.junit.Test;

public class CLSPasswordFieldTest
{
	static JWindow warningWindow() throws Exception
	{
		return onEdt(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JWindow && window.isShowing())
					return (JWindow) window;
			return null;
		});
	}

	@Test
	public void capsLockWarningShowsAndHides() throws Exception
	{
		CLSPasswordField field = onEdt(() -> new CLSPasswordField());
		JFrame frame = show(field);
		try
		{
			onEdt(() -> { field.setWarningEnabled(true); field.setWarningText("Caps!"); field.showCapsTooltip(true); return null; });
			JWindow warning = warningWindow();
			assertNotNull(warning);
			Point fieldAt = onEdt(() -> field.getLocationOnScreen());
			// The warning is expected 10 pixels to the right of the field's left edge.
			assertEquals(fieldAt.x + 10, warning.getX());
			onEdt(() -> { field.showCapsTooltip(false); return null; });
			assertFalse(warning.isVisible());
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void warningBackgroundIsPainted() throws Exception
	{
		CLSPasswordField field = onEdt(() -> new CLSPasswordField());
		JFrame frame = show(field);
		try
		{
			onEdt(() -> { field.setWarningBackground(Color.YELLOW); field.showCapsTooltip(true); return null; });
			// Polled rather than waited for: the warning hides itself 8 s after it is shown.
			JWindow warning = warningWindow();
			Point at = onEdt(() -> warning.getLocationOnScreen());
			Color seen = null;
			// Up to 40 polls 50 ms apart, two seconds in all, waiting for a pixel 3 pixels inside
			// the warning's top-left corner to show the background colour.
			for (int i = 0; i < 40 && !Color.YELLOW.equals(seen = robot.getPixelColor(at.x + 3, at.y + 3)); i++)
				Thread.sleep(50);
			assertEquals(Color.YELLOW, seen);
			assertTrue(warning.isVisible());
			// Hidden explicitly so the warning does not outlive the test.
			onEdt(() -> { field.showCapsTooltip(false); return null; });
		}
		finally
		{
			frame.dispose();
		}
	}
}
