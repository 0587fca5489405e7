package com.calrolia.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*
 *	Encapsulate a password field that tests the caps-lock status
 */

/**
 * Provides a version of JPasswordField that can show a warning tooltip in case Caps Lock key is on.
 *
 */
public class CLSPasswordField extends JPasswordField {

	private static final Color	defaultWarningColor = SystemColor.windowText;
	private static final Color	defaultWarningBackground = SystemColor.window;
	private static final String	defaultWarningText = "<html><b>Caps Lock is On</b><p>Having Caps Lock on may cause you to enter password incorrectly.<p><p>You should press Caps Lock to turn it off before entering your password.</html>";

	/**
	 * Static, so all fields share one hide timer. While it is pending, another show does not
	 * restart it, so the warning hides 8 s after the first show.
	 */
	private static Timer	tooltipTimer = null;

	private JFrame		capsFrame;
	private JWindow		capsWindow;
	private JLabel		capsLabel;

	private String		warningText = defaultWarningText;
	private Color		warningColor = defaultWarningColor;
	private Color		warningBackground = defaultWarningBackground;
	private ImageIcon	warningIcon = null;
	private boolean		bWarningEnabled = false;

	private boolean		bShowOnZeroPasswordLength = true;
	private boolean		bNewFocus = false;

	/**
	 * Build the warning window and add the key, mouse, document, hierarchy bounds and focus listeners that control its visibility.
	 */
	public CLSPasswordField() {
		capsFrame = new JFrame("");
		capsLabel = new JLabel(defaultWarningText);
		JPanel capsPanel = new JPanel();
		capsPanel.add(capsLabel);
		capsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
		capsWindow = new JWindow(capsFrame);
		capsWindow.add(capsPanel);

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if(bWarningEnabled) {
					// Any key other than Caps Lock hides the warning. A Caps Lock press shows it
					// only if the lock state reads as on.
					showCapsTooltip(evt.getKeyCode() == KeyEvent.VK_CAPS_LOCK && isCapsLockEnabled());
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if(bWarningEnabled) {
					// The click that gave the field focus keeps the warning shown; any later click hides it.
					if(! bNewFocus) {
						// Hides only when the click is not the one that gave the field focus.
						showCapsTooltip(false);
					}
					bNewFocus = false;
				}
			}
		});

		capsPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if(bWarningEnabled) {
					// Clicking the warning itself dismisses it.
					showCapsTooltip(false);
				}
			}
		});

		getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent evt)  { updateCapsTooltip(evt); }
			@Override public void removeUpdate(DocumentEvent evt)  { updateCapsTooltip(evt); }
			@Override public void changedUpdate(DocumentEvent evt) { updateCapsTooltip(evt); }

			private void updateCapsTooltip(DocumentEvent evt) {
				if(bWarningEnabled) {
					// Shows only while the field is empty, Caps Lock is on, and no earlier show in
					// this focus session has cleared the flag. Typing the first character hides
					// it.
					showCapsTooltip(bShowOnZeroPasswordLength && evt.getDocument().getLength() == 0 && isCapsLockEnabled());
				}
			}
		});

		// Hierarchy bound listener to detect parent container move and resize events. Hide tooltip, if visible.
		addHierarchyBoundsListener(new HierarchyBoundsListener() {
			@Override public void ancestorMoved(HierarchyEvent evt)   { updateCapsTooltip(evt); }
			@Override public void ancestorResized(HierarchyEvent evt) { updateCapsTooltip(evt); }

			private void updateCapsTooltip(HierarchyEvent evt) {
				if(bWarningEnabled) {
					showCapsTooltip(false);
				}
			}
		});

		// On focus loss hide the tooltip. On focus gain make bNewFocus true, so that a following click does not hide the warning,
		// and show the warning again if the Caps Lock key is on.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent evt) {
				if(bWarningEnabled) {
					bNewFocus = false;
					// Re-arms the empty-field warning for the next focus session.
					bShowOnZeroPasswordLength = true;
					showCapsTooltip(false);
				}
			}

			@Override
			public void focusGained(FocusEvent evt) {
				if(bWarningEnabled) {
					// Set before showing, so the click that brought focus leaves the warning up.
					bNewFocus = true;
					showCapsTooltip(isCapsLockEnabled());
				}
			}
		});
	}

	/**
	 * Enable or disable the warning.
	 *
	 * @param bEnabled true to enable the warning.
	 */
	public void setWarningEnabled(boolean bEnabled) {
		// Only gates the listeners; a warning already visible stays until hidden.
		bWarningEnabled = bEnabled;
	}

	/**
	 * Set the foreground color of the warning. Fallback to default: SystemColor.windowText
	 *
	 * @param color The foreground color to use.
	 */
	public void setWarningColor(Color color) {
		// Null restores the default. The value takes effect at the next show.
		if(color == null)
			warningColor = defaultWarningColor;
		else
			warningColor = color;
	}

	/**
	 * Set the background color of the warning. Fallback to default: SystemColor.window
	 *
	 * @param color The background color to use.
	 */
	public void setWarningBackground(Color color) {
		if(color == null)
			warningBackground = defaultWarningBackground;
		else
			warningBackground = color;
	}

	/**
	 * Set the text of the warning. Fallback to default.
	 *
	 * @param text The warning text.
	 */
	public void setWarningText(String text) {
		if(text == null)
			warningText = defaultWarningText;
		else
			warningText = text;
	}

	/**
	 * Set the visibility of the warning.
	 *
	 * @param bVisible true to show the warning.
	 */
	public void showCapsTooltip(boolean bVisible) {
		if(bVisible) {
			// Built once and cached. If the look and feel has no icon or painting fails, the label
			// shows without an icon and the build is retried next time.
			if(warningIcon == null) {
				Icon icon = UIManager.getIcon("OptionPane.warningIcon");
				if(icon != null) {
					try {
						// Sizes truncate, e.g. a 32x32 icon becomes a 25x25 image.
						double scale = 0.8;
						BufferedImage bi = new BufferedImage((int)(scale * icon.getIconWidth()), (int)(scale * icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2d = bi.createGraphics();
						g2d.scale(scale, scale);
						icon.paintIcon(null, g2d, 0, 0);
						g2d.dispose();
						warningIcon = new ImageIcon(bi);
					} catch(Exception e) { }
				}
			}

			if(warningIcon != null) {
				capsLabel.setIcon(warningIcon);
				capsLabel.setIconTextGap(8);
			}

			capsLabel.setText(warningText);
			capsLabel.setForeground(warningColor);
			// The label is not opaque: the panel behind it shows the background.
			capsLabel.getParent().setBackground(warningBackground);

			// Requires the field to be showing on screen. The window sits 10 px right of the
			// field's left edge and 10 px below its bottom.
			Point p = getLocationOnScreen();
			capsWindow.setLocation(p.x+10, p.y+getHeight()+10);

			// Packed after the text and icon are set, so the window fits the new content.
			capsWindow.pack();
			capsFrame.pack();

			// Make the warning disappear after 8 seconds
			if(tooltipTimer == null) {
				try {
					tooltipTimer = new Timer();
					tooltipTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Runs on the timer's own thread, so the hide is handed to the Swing
							// event thread, which also owns tooltipTimer.
							SwingUtilities.invokeLater(() -> {
								showCapsTooltip(false);
								tooltipTimer = null;
							});
						}
					}, 8000);
				} catch(Exception e) { }
			}

			bShowOnZeroPasswordLength = false; // Once shown, do not show the warning again on zero password length until focus is lost.

			capsWindow.setAlwaysOnTop(true);
		} else {
			// Stop timer to avoid double set of visibility
			if(tooltipTimer != null) {
				tooltipTimer.cancel();
				tooltipTimer = null;
			}
		}

		capsWindow.setVisible(bVisible);
	}

	/**
	 * Return the actual state of the Caps Lock.
	 *
	 * @return true if Caps Lock is on.
	 */
	public boolean isCapsLockEnabled() {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (final UnsupportedOperationException e) {
			// Platforms that cannot report the lock state count as off, so lock checks never show
			// the warning.
			return false;
		}
	}
}
