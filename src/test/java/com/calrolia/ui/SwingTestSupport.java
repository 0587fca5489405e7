package com.calrolia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Runs Swing code on the event thread and drives real input with a Robot, under Xvfb. */
class SwingTestSupport
{
	static final Robot robot = createRobot();

	static Robot createRobot()
	{
		try
		{
			Robot robot = new Robot();
			robot.setAutoDelay(30);
			return robot;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static <T> T onEdt(Callable<T> work) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(work.call());
			}
			catch (Exception e)
			{
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Shows the component alone in a frame and waits until it is on screen and focused. */
	static JFrame show(JComponent content) throws Exception
	{
		JLabel spot = new JLabel("focus");
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("test");
			f.add(content);
			f.add(spot, BorderLayout.SOUTH);
			f.setBounds(100, 100, 300, 300);
			f.setVisible(true);
			return f;
		});
		robot.waitForIdle();
		robot.delay(300);
		// A click where nothing reacts gives the window the focus; the content then takes it.
		click(spot, 2, 2);
		onEdt(() -> content.requestFocusInWindow());
		robot.waitForIdle();
		return frame;
	}

	/** Clicks at a point relative to the component. */
	static void click(Component c, int x, int y) throws Exception
	{
		Point p = onEdt(() -> c.getLocationOnScreen());
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		robot.delay(100);
	}

	static void type(int... keys)
	{
		for (int key : keys)
			robot.keyPress(key);
		for (int i = keys.length - 1; i >= 0; i--)
			robot.keyRelease(keys[i]);
		robot.waitForIdle();
		robot.delay(100);
	}
}
